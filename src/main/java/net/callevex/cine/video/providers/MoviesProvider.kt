package net.callevex.cine.video.providers

import net.callevex.cine.video.models.Movie

class MoviesProvider {
    companion object {
        /**
         * A fixed local list, empty until movies are added to it.
         */
        val moviesList: MutableList<Movie> = mutableListOf()
    }
}

package net.callevex.cine.video.adapters

import net.callevex.cine.video.interfaces.OnClickListenerMovie
import net.callevex.cine.video.models.Movie

/**
 * The general search's grid, where movies and series are listed together as movies.
 */
class GeneralMoviesAdapter(
    movies: MutableList<Movie> = arrayListOf(),
    listenerMovie: OnClickListenerMovie
) : MoviesAdapter(movies, listenerMovie)

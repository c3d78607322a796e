/*
 * Builds two fixed home genre rows in the companion object, and fills both with the same-package
 * MoviesProvider.moviesList.
 */
package net.callevex.cine.video.providers

import net.callevex.cine.video.models.HomeGenre

class HomeGenresProvider {
    companion object {
        val homeGenres: List<HomeGenre> = mutableListOf(
            HomeGenre(1, "Terror", MoviesProvider.moviesList),
            HomeGenre(2, "Action", MoviesProvider.moviesList)
        )
    }
}

/*
 * Fits series onto MoviesAdapter's movie listener: a row tap goes to onClickSerie, a favourite tap
 * to onClickFavoriteSerie, and hideFavorite is passed through unchanged.
 */
package net.callevex.cine.video.adapters

import net.callevex.cine.video.interfaces.OnClickListenerMovie
import net.callevex.cine.video.interfaces.OnClickListenerSerie
import net.callevex.cine.video.models.Movie

/**
 * The series grid: MoviesAdapter's rows, with taps reported to an OnClickListenerSerie.
 */
class SeriesAdapter(
    series: MutableList<Movie> = arrayListOf(),
    listenerSerie: OnClickListenerSerie,
    hideFavorite: Boolean = false
) : MoviesAdapter(series, object : OnClickListenerMovie {
    override fun onClickMovie(movie: Movie) = listenerSerie.onClickSerie(movie)
    override fun onClickFavoriteMovie(movie: Movie) = listenerSerie.onClickFavoriteSerie(movie)
}, hideFavorite)

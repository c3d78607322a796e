/*
 * Reuses MoviesAdapter for stored favourites by converting every entity to a Movie up front and
 * converting back on each tap, so the favourites screen deals only in entities while the rows deal
 * in movies.
 */
package net.callevex.cine.video.adapters

import net.callevex.cine.video.database.MovieEntity
import net.callevex.cine.video.interfaces.OnClickListenerFavorite
import net.callevex.cine.video.interfaces.OnClickListenerMovie
import net.callevex.cine.video.models.Movie
import net.callevex.cine.video.utils.ConverterModels

/**
 * The stored favourites in MoviesAdapter's rows: a tap opens one, its checkbox asks to delete it.
 */
class FavoritesAdapter(
    favorites: List<MovieEntity>,
    listenerFavorite: OnClickListenerFavorite
) : MoviesAdapter(favorites.map(ConverterModels::entityToMovie).toMutableList(), object : OnClickListenerMovie {
    override fun onClickMovie(movie: Movie) =
        listenerFavorite.onClickFavorite(ConverterModels.movieToEntity(movie))
    override fun onClickFavoriteMovie(movie: Movie) =
        listenerFavorite.onClickDeleteFavorite(ConverterModels.movieToEntity(movie))
}) {
    // Converts back to a Movie because the rows hold Movies, not entities.
    fun delete(movieEntity: MovieEntity) = delete(ConverterModels.entityToMovie(movieEntity))
}

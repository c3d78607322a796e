/*
 * Converts between the Movie model and the MovieEntity database row by copying the same thirteen
 * named fields in each direction. Any other constructor parameters of either class are left at
 * their defaults.
 */
package net.callevex.cine.video.utils

import net.callevex.cine.video.database.MovieEntity
import net.callevex.cine.video.models.Movie

object ConverterModels {

    /**
     * A field added to both classes is dropped on save unless it is also copied here and in
     * entityToMovie.
     */
    fun movieToEntity(movie: Movie): MovieEntity {
        return MovieEntity(
            idMovie = movie.idMovie,
            type = movie.type,
            title = movie.title,
            details = movie.details,
            director = movie.director,
            release = movie.release,
            runtime = movie.runtime,
            quality = movie.quality,
            genre = movie.genre,
            rating = movie.rating,
            cover = movie.cover,
            poster = movie.poster,
            isFavorite = movie.isFavorite
        )
    }

    /**
     * isFavorite is taken from the stored row, so the rebuilt Movie carries the saved favorite
     * flag.
     */
    fun entityToMovie(movieEntity: MovieEntity): Movie {
        return Movie(
            idMovie = movieEntity.idMovie,
            type = movieEntity.type,
            title = movieEntity.title,
            details = movieEntity.details,
            director = movieEntity.director,
            release = movieEntity.release,
            runtime = movieEntity.runtime,
            quality = movieEntity.quality,
            genre = movieEntity.genre,
            rating = movieEntity.rating,
            cover = movieEntity.cover,
            poster = movieEntity.poster,
            isFavorite = movieEntity.isFavorite
        )
    }
}

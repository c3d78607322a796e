package net.callevex.cine.video.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Favourites. A movie is a favourite while its row exists. The calls block, so callers run them
 * off the main thread.
 */
@Dao
interface MovieDao {
    @Query("SELECT EXISTS(SELECT 1 FROM favorite_movies WHERE idMovie = :id)")
    fun getFavoriteMovieById(id: Long): Boolean

    @Query("DELETE FROM favorite_movies WHERE idMovie = :id")
    fun deleteFavoriteMovieById(id: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addFavoriteMovie(movieEntity: MovieEntity)

    @Query("SELECT * FROM favorite_movies")
    fun getAllFavoriteMovies(): List<MovieEntity>

    @Delete
    fun deleteFavoriteMovie(movieEntity: MovieEntity)
}

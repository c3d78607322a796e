package net.callevex.cine.video.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A favourite, stored with the same fields as models.Movie. A row is kept per movie id.
 */
@Entity(tableName = "favorite_movies")
data class MovieEntity(
    @PrimaryKey
    var idMovie: Long,
    var type: String,
    var title: String,
    var details: String,
    var director: String,
    var release: String,
    var runtime: String,
    var quality: String,
    var genre: String,
    var rating: Double,
    var cover: String,
    var poster: String,
    var isFavorite: Boolean = false
)

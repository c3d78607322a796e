package net.callevex.cine.video.models

import com.google.gson.annotations.SerializedName

/**
 * One home row: a genre with its movies.
 */
data class HomeGenre(
    @SerializedName("id")
    var id: Int,
    @SerializedName("title")
    var title: String,
    @SerializedName("movies")
    var movies: MutableList<Movie> = mutableListOf()
)

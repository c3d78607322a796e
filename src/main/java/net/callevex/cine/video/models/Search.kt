package net.callevex.cine.video.models

import com.google.gson.annotations.SerializedName

/**
 * A search by type fills only the list of that type; the other stays null.
 */
data class Search(
    @SerializedName("movies")
    var movies: List<Movie>?,
    @SerializedName("tvseries")
    var series: List<Movie>?
)

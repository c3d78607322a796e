package net.callevex.cine.video.models

import com.google.gson.annotations.SerializedName

/**
 * Movies and series together, both under movies.
 */
data class SearchGeneral(
    @SerializedName("movies")
    var movies: List<Movie>?
)

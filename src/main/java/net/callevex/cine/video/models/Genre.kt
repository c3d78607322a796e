/*
 * A genre's id and title, as Gson reads them from the home response.
 */
package net.callevex.cine.video.models

import com.google.gson.annotations.SerializedName

data class Genre(
    @SerializedName("id")
    var id: Int,
    @SerializedName("title")
    var title: String
)

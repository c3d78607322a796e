/*
 * An episode of a season, read from JSON by Gson, with the streams that play it.
 */
package net.callevex.cine.video.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

data class Episode(
	@SerializedName("episodes_name")
	var episodesName: String,
	@SerializedName("streams")
	var streams: List<Video> = ArrayList()
)
: Serializable

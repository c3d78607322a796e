package net.callevex.cine.video.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

/**
 * The playable side of an item: sources (videos) for a movie, seasons for a series.
 */
data class SingleDetails(
	@SerializedName("title")
	var title: String,
	@SerializedName("poster")
	var poster: String,
	@SerializedName("cover")
	var cover: String,
	@SerializedName("type")
	var type: String,
	@SerializedName("videos")
	var videos: List<StreamVideo> = ArrayList(),
	@SerializedName("season")
	var season: List<Season> = ArrayList()
)
: Serializable

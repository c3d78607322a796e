package net.callevex.cine.video.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * A movie or a series in the API's lists; type tells which. Rating is on a 10-point scale.
 */
data class Movie(
	@SerializedName("id")
	var idMovie: Long,
	@SerializedName("type")
	var type: String,
	@SerializedName("title")
	var title: String,
	@SerializedName("details")
	var details: String,
	@SerializedName("director")
	var director: String,
	@SerializedName("release")
	var release: String,
	@SerializedName("runtime")
	var runtime: String,
	@SerializedName("quality")
	var quality: String,
	@SerializedName("genre")
	var genre: String,
	@SerializedName("rating")
	var rating: Double,
	@SerializedName("cover")
	var cover: String,
	@SerializedName("poster")
	var poster: String,
	@SerializedName("is_favorite")
	var isFavorite: Boolean = false
)
: Serializable

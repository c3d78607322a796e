/*
 * Groups Video streams under one label, with Gson mapping the JSON keys to fields through the
 * serialized names.
 */
package net.callevex.cine.video.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

data class StreamVideo(
	@SerializedName("label")
	var label: String,
	@SerializedName("streams")
	var streams: List<Video> = ArrayList()
)
: Serializable

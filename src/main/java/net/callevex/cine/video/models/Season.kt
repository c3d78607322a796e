/*
 * A series season from the details response: its name and its episodes, each with its own streams.
 */
package net.callevex.cine.video.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

data class Season(
	@SerializedName("seasons_name")
	var seasonsName: String,
	@SerializedName("episodes")
	var episodes: List<Episode> = ArrayList()
)
: Serializable

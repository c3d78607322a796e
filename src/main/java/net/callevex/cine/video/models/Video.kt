/*
 * Holds one video file's id, label, stream key, file type and URL, which Gson maps from snake_case
 * JSON keys, and is Serializable.
 */
package net.callevex.cine.video.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Video(
	@SerializedName("video_file_id")
	var videoFileId: Long,
	@SerializedName("label")
	var label: String,
	@SerializedName("stream_key")
	var streamKey: String,
	@SerializedName("file_type")
	var fileType: String,
	@SerializedName("file_url")
	var fileUrl: String
)
: Serializable

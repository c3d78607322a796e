/*
 * Gson maps reproductor_enable to repEnable, which stays false when absent.
 */
package net.callevex.cine.video.models

import com.google.gson.annotations.SerializedName

data class AppConfig(
    @SerializedName("reproductor_enable")
    var repEnable: Boolean = false
)

package net.callevex.cine.video.models

import com.google.gson.annotations.SerializedName

/**
 * One build's entry in the remote version control, found by version code and package.
 */
data class ControlVersion(
    @SerializedName("apk_version_code")
    var apkVersionCode: String,
    @SerializedName("apk_version_name")
    var apkVersionName: String,
    @SerializedName("apk_package")
    var apkPackage: String,
    @SerializedName("apk_url")
    var apkUrl: String,
    @SerializedName("apk_banned")
    var apkBanned: Boolean,
    @SerializedName("apk_maintenance_mode")
    var apkMaintenanceMode: Boolean
)

/*
 * Root of the configuration JSON, nesting AppConfig under app_config and AdsConfig under
 * ads_config.
 */
package net.callevex.cine.video.models

import com.google.gson.annotations.SerializedName

/**
 * The control_versions and pop_up arrays deserialize into ControlVersion and PopUpShare lists.
 */
data class Config (
    @SerializedName("app_config")
    var appConfig: AppConfig,
    @SerializedName("ads_config")
    var adsConfig: AdsConfig,
    @SerializedName("control_versions")
    var controlVersion: MutableList<ControlVersion> = mutableListOf(),
    @SerializedName("pop_up")
    var popUpShare: MutableList<PopUpShare> = mutableListOf()
)

/*
 * Holds the ad settings section of the configuration, which Gson fills by mapping each snake_case
 * JSON key named in @SerializedName onto its property. Every field is a String, even those named
 * as flags or counts, so any code that needs a boolean or number must convert the text itself.
 */
package net.callevex.cine.video.models

import com.google.gson.annotations.SerializedName

/**
 * Only the three count fields are nullable, so the JSON may omit them; every other property is
 * declared non-null.
 */
data class AdsConfig(
    @SerializedName("ads_enable")
    var adsEnable : String,
    @SerializedName("ads_splash_enable")
    var adsSplashEnable : String,
    @SerializedName("ads_splash_count_show")
    var adsSplashCountShow : String?,
    @SerializedName("ads_count_show")
    var adsCountShow: String?,
    @SerializedName("ads_count_native_item_show")
    var adsCountNativeItemShow : String?,
    @SerializedName("mobile_ads_network")
    var mobileAdsNetwork: String,

    @SerializedName("applovin_enable")
    var appLovinEnable: String,
    @SerializedName("applovin_native_ads_id")
    var appLovinNativeID: String,

    @SerializedName("ironsource_enable")
    var ironsourceEnable: String,
    @SerializedName("ironsource_app_id")
    var ironsourceAppID: String,
    @SerializedName("ironsource_banner_ads_id")
    var ironsourceBannerID: String,
    @SerializedName("ironsource_interstitial_ads_id")
    var ironsourceInterstitialID: String,
    @SerializedName("ironsource_rewarded_ads_id")
    var ironsourceRewardedID: String
)

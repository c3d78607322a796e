package net.callevex.cine.video.models

import com.google.gson.annotations.SerializedName

/**
 * The share popup's texts for one build. A missing text falls back to a string resource.
 */
data class PopUpShare(
    @SerializedName("apk_version_code_popup")
    var apkVersionCodePopup: String,
    @SerializedName("apk_package_popup")
    var apkPackagePopup: String,
    @SerializedName("apk_image_popup")
    var apkImagePopup: String?,
    @SerializedName("apk_title_popup")
    var apkTitlePopup: String?,
    @SerializedName("apk_description_popup")
    var apkDescriptionPopup: String?,
    @SerializedName("apk_btn_share_popup")
    var apkBtnSharePopup: String?,
    @SerializedName("apk_btn_cancel_popup")
    var apkBtnCancelPopup: String?,
    @SerializedName("apk_share_text_popup")
    var apkShareTextPopup: String?
)

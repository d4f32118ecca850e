/*
 * Gson model for one campaign; each property is filled from the JSON key named in its
 * @SerializedName, and sections nests a list of Section objects that each carry a Banner.
 */
package jp.telrolix.vplayer.free.Model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Several property names differ from their JSON keys, such as slugName from campaign_slug and
 * watchNowTitle from watch_now_btn_title. startDate and endDate stay raw strings with no date
 * parsing. Gson fills fields by reflection, so a key missing from the JSON can leave a non-null
 * String property null.
 */
class Campaign(
    @Expose
    @SerializedName("banner_image_app")
    val bannerImage: String,
    @Expose
    @SerializedName("campaign_image")
    val campaignImage: String,
    @Expose
    @SerializedName("campaign_title")
    val campaignTitle: String,
    @Expose
    @SerializedName("campaign_description")
    val campaignDescription: String,
    @Expose
    @SerializedName("campaign_site")
    val campaignSite: String,
    @Expose
    @SerializedName("sections")
    val sections: List<Section>,

    @Expose
    @SerializedName("start_date")
    val startDate: String,
    @Expose
    @SerializedName("end_date")
    val endDate: String,

    @Expose
    @SerializedName("open_site_btn_title")
    val openSiteBtnTitle: String,

    @Expose
    @SerializedName("campaign_slug")
    val slugName: String,

    @Expose
    @SerializedName("watch_now_btn_title")
    val watchNowTitle: String,

    @Expose
    @SerializedName("open_site_main_thumbnail")
    val opensiteMainThumbnail: String,
    @Expose
    @SerializedName("page_type")
    val pageType: String,
    @Expose
    @SerializedName("genre")
    val genre: String,
    @Expose
    @SerializedName("campaign_short_title")
    val shortTitle: String
)

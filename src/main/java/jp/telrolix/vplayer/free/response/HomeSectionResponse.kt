/*
 * Collects home sections from "home_sections" and starts as an empty list, so a reply without that
 * key gives none.
 */
package jp.telrolix.vplayer.free.response

import com.google.gson.annotations.SerializedName

import jp.telrolix.vplayer.free.Model.HomeSection

class HomeSectionResponse {
    @SerializedName("home_sections")
    var homeSectionList = ArrayList<HomeSection>()
}

/*
 * Mutable Gson target for one guide entry, where the no-argument constructor lets any missing key
 * keep its empty default.
 */
package jp.telrolix.vplayer.free.response

import com.google.gson.annotations.SerializedName

class GuideItem() {
    @SerializedName("channel")
    var channel: String = ""

    @SerializedName("icons")
    var icons: MutableList<String> = mutableListOf()

    @SerializedName("image")
    var image: String = ""

    @SerializedName("title")
    var title: String = ""

    @SerializedName("description")
    var description: String = ""

    @SerializedName("net")
    var net: String = ""

    /**
     * The annotation is required because "4k" cannot be a Kotlin property name.
     */
    @SerializedName("4k")
    var four_k: String = ""

    @SerializedName("program_id")
    var program_id: String = ""

    @SerializedName("end_time")
    var end_time: String = ""

    @SerializedName("genres")
    var genres: MutableList<String> = mutableListOf()

    @SerializedName("cast")
    var casts: MutableList<String> = mutableListOf()

    /**
     * These five carry no annotation, so under Gson's default naming they match JSON keys spelled
     * exactly as their field names.
     */
    var date: String = ""
    var start_time: String = ""
    var episode_id: String = ""
    var mdasId: String = ""
    var episode_title: String = ""
}

/*
 * Describes one news entry as Gson maps it from JSON; every property is nullable and defaults to
 * null, so keys absent from the JSON stay null.
 */
package jp.telrolix.vplayer.free.Model

import com.google.gson.annotations.SerializedName

class NewsItem(
    @SerializedName("date")
    var date:String? = null,

    @SerializedName("body")
    var body:String? = null,

    @SerializedName("tags")
    val tags:List<String>? = null,

    @SerializedName("smallimg")
    val smallImg:String? = null,

    @SerializedName("text")
    val text: String? = null,

    @SerializedName("url")
    val url: String? = null,

    @SerializedName("largeimg")
    val largeImg:String? = null,

    @SerializedName("category")
    val category:String? = null,

    @SerializedName("title")
    val title:String? = null,

    @SerializedName("id")
    val id:String? = null
)

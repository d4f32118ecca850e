/*
 * Gson model for one entry of Campaign.sections, holding a title, a type, item strings, a nested
 * Banner, a multi-thumbnail flag and a display unit.
 */
package jp.telrolix.vplayer.free.Model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Section(
    @Expose
    @SerializedName("title")
    val title: String,

    @Expose
    @SerializedName("type")
    val type: String,

    @Expose
    @SerializedName("items")
    val items : List<String> = ArrayList(),

    @Expose
    @SerializedName("banner")
    val banner : Banner,

    @Expose
    @SerializedName("multi_thumbnail")
    val multiThumbnail : Boolean,

    @Expose
    @SerializedName("display_unit")
    val displayUnit : String
)

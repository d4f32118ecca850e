/*
 * Gson model for one banner entry, filled from JSON by key.
 */
package jp.telrolix.vplayer.free.Model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * section_title and type have no JSON annotations and are mutable vars, unlike the read-only
 * mapped fields.
 */
class Banner(
    @Expose
    @SerializedName("title")
    val title: String,
    @Expose
    @SerializedName("sub_title")
    val sub_title: String,
    @Expose
    @SerializedName("thumbnail")
    val thumbnail: String,
    @Expose
    @SerializedName("service_name")
    val service_name: String,
    @Expose
    @SerializedName("service_url")
    val service_url: String,
    var section_title: String,
    var type: String
)

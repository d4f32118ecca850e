/*
 * Gson target for one program's JSON, where each property maps to a snake_case key and stays null
 * when that key is missing.
 */
package jp.telrolix.vplayer.free.Model

import com.google.gson.annotations.SerializedName

class ProgramInfo2(

    @SerializedName("summary")
    var summary: String? = null,

    @SerializedName("name")
    var name: String? = null,

    @SerializedName("thumbnail_url")
    var thumbnailUrl: String? = null,

    @SerializedName("delivery_start_at")
    var deliveryStartAt: String? = null,

    @SerializedName("id")
    var id: String? = null,

    @SerializedName("program_url")
    var programUrl: String? = null,

    @SerializedName("delivery_end_at")
    var deliveryEndAt: String? = null
)

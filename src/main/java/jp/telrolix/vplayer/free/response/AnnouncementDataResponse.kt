/*
 * Gson model mapping a JSON "data" object to the announcement entries; null if missing.
 */
package jp.telrolix.vplayer.free.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AnnouncementDataResponse {
    @SerializedName("data")
    @Expose
    internal val data: AnnouncementEntriesResponse? = null
}

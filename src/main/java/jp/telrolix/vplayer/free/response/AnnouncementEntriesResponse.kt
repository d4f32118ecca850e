/*
 * Gson model reading the "postarticles" JSON array into the Announcement list exposed as
 * entriesDetails; null when absent.
 */
package jp.telrolix.vplayer.free.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import jp.telrolix.vplayer.free.Model.Announcement

class AnnouncementEntriesResponse {
    @SerializedName("postarticles")
    @Expose
    internal val entriesDetails: List<Announcement>? = null
}

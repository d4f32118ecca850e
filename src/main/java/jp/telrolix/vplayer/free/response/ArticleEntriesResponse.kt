/*
 * Gson model reading the "entriesDetails" JSON array into a mutable ContentItem list; null when
 * absent.
 */
package jp.telrolix.vplayer.free.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import jp.telrolix.vplayer.free.Model.ContentItem

class ArticleEntriesResponse{
    @SerializedName("entriesDetails")
    @Expose
    internal val entriesDetails: MutableList<ContentItem>? = null
}

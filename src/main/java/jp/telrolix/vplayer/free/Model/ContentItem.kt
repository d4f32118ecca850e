package jp.telrolix.vplayer.free.Model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Model class for a content item, mapped by Gson.
 */
class ContentItem(
    @Expose @SerializedName("smallimg") var smallImage: String? = null,
    @Expose @SerializedName("text") val text: String? = null,
    @Expose @SerializedName("date") val date: String? = null,
    @Expose @SerializedName("url") val url: String? = null,
    @Expose @SerializedName("largeimg") val largeImage: String? = null,
    @Expose @SerializedName("ids") val ids: String? = null,
    @Expose @SerializedName("title") val title: String? = null,
    @Expose @SerializedName("tags") val tags: String? = null,
    @Expose @SerializedName("body") var body: String? = null,
    @Expose @SerializedName("category") val category: String? = null,
    @Expose @SerializedName("episodeMdasId") val episodeId: String? = null,
    @Expose @SerializedName("programId") val programId: String? = null
)

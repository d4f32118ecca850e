/*
 * Reads the JSON array "keyword" into keywords, which start empty.
 */
package jp.telrolix.vplayer.free.response

import com.google.gson.annotations.SerializedName

class KeywordResponse {
    @SerializedName("keyword")
    var keywords: ArrayList<String> = ArrayList()
}

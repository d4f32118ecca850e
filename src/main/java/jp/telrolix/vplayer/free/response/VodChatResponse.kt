/*
 * Gson parses the JSON array vod_chats into ProgramEpisodes2 items, and the list stays empty when
 * the key is missing.
 */
package jp.telrolix.vplayer.free.response

import com.google.gson.annotations.SerializedName
import jp.telrolix.vplayer.free.Model.ProgramEpisodes2

class VodChatResponse {
    @SerializedName("vod_chats")
    var vodChats: ArrayList<ProgramEpisodes2> = ArrayList()
}

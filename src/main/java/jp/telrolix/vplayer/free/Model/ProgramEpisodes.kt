/*
 * Gson model pairing a program_id string with its list of episode strings.
 */
package jp.telrolix.vplayer.free.Model

import com.google.gson.annotations.SerializedName

class ProgramEpisodes (
    @SerializedName("program_id")
    val program_id: String,

    @SerializedName("episodes")
    val episodes: ArrayList<String>
)

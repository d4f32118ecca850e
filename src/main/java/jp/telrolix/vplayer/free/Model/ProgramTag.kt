/*
 * Gson model linking a program id to one tag; both default to null.
 */
package jp.telrolix.vplayer.free.Model

import com.google.gson.annotations.SerializedName

class ProgramTag(
    @SerializedName("program_id")
    val programId: String? = null,

    @SerializedName("tag")
    val tag: String? = null
)

/*
 * Wraps the JSON "programs" array as a list that stays null when the key is absent.
 */
package jp.telrolix.vplayer.free.Model

import com.google.gson.annotations.SerializedName

data class ProgramMedias (

    @SerializedName("programs")
    val programs:List<ProgramMediaDetail>? = null
){
    fun getProgramsValue():List<ProgramMediaDetail>?{
        return this.programs
    }
}

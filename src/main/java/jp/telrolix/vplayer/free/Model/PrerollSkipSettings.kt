/*
 * Gson model of skip_preroll_programs; the list starts empty when no value is given.
 */
package jp.telrolix.vplayer.free.Model

import com.google.gson.annotations.SerializedName

class PrerollSkipSettings(
    @SerializedName("skip_preroll_programs")
    var skipPrerollPrograms: ArrayList<String> = arrayListOf()
)

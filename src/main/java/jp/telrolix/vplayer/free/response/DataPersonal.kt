/*
 * Data holder mapping the JSON "personals" array to a Personal list.
 */
package jp.telrolix.vplayer.free.response

import com.google.gson.annotations.SerializedName

data class DataPersonal(
        @SerializedName("personals")
        val personals: List<Personal>
)

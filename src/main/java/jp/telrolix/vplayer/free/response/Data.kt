/*
 * Data holder mapping the JSON "policies" array to a Policy list.
 */
package jp.telrolix.vplayer.free.response

import com.google.gson.annotations.SerializedName

data class Data(
        @SerializedName("policies")
        val policies: List<Policy>
)

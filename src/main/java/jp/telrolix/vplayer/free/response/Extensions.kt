/*
 * Data holder mapping the hyphenated "Complexity-Cost-Left" and "Effective-Complexity-Limit" JSON
 * keys to nullable Long values.
 */
package jp.telrolix.vplayer.free.response

import com.google.gson.annotations.SerializedName

data class Extensions(
        @SerializedName("Complexity-Cost-Left")
        val complexityCostLeft: Long?,
        @SerializedName("Effective-Complexity-Limit")
        val effectiveComplexityLimit: Long?
)

/*
 * Gson model of a category whose numeric id maps to categoryId, with its program strings.
 */
package jp.telrolix.vplayer.free.Model

import com.google.gson.annotations.SerializedName

class Category(
    @SerializedName("id")
    val categoryId: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("programs")
    val programs: List<String>
)

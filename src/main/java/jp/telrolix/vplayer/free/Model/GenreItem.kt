/*
 * Gson-mapped genre entry; label has no annotation, so Gson matches it by its field name.
 */
package jp.telrolix.vplayer.free.Model

import com.google.gson.annotations.SerializedName

class GenreItem(@SerializedName("index") val index: Int? = null, @SerializedName("genre") val genre: String? = null, val label: String? = null)

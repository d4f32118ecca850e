/*
 * Gson-mapped home section; the JSON key home_index fills homeIndex, and every field is nullable.
 */
package jp.telrolix.vplayer.free.Model

import com.google.gson.annotations.SerializedName

class HomeSection(@SerializedName("id") val id: String? = null, @SerializedName("name") val name: String? = null, @SerializedName("home_index") val homeIndex: Int? = null)

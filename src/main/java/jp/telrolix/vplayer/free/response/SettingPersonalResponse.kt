/*
 * Gson unwraps the response's JSON data object into a DataPersonal.
 */
package jp.telrolix.vplayer.free.response

import com.google.gson.annotations.SerializedName

data class SettingPersonalResponse(@SerializedName("data") val data: DataPersonal)

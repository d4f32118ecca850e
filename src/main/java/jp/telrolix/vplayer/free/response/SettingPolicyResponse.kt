/*
 * Gson unwraps the response's JSON data object into a Data.
 */
package jp.telrolix.vplayer.free.response

import com.google.gson.annotations.SerializedName

data class SettingPolicyResponse(@SerializedName("data") val data: Data)

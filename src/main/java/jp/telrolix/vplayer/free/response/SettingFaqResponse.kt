/*
 * Gson unwraps the response's JSON data object into a DataFaq.
 */
package jp.telrolix.vplayer.free.response

import com.google.gson.annotations.SerializedName

data class SettingFaqResponse(@SerializedName("data") val data: DataFaq)

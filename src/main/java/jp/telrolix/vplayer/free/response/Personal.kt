/*
 * Keeps a single text value taken from the JSON key "content".
 */
package jp.telrolix.vplayer.free.response

import com.google.gson.annotations.SerializedName

data class Personal(@SerializedName("content") val content: String)

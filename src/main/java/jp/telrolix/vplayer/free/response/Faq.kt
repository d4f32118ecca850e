/*
 * Holds one content string, read from the JSON key "content".
 */
package jp.telrolix.vplayer.free.response

import com.google.gson.annotations.SerializedName

data class Faq(@SerializedName("content") val content: String)

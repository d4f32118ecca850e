/*
 * Data holder mapping the JSON "faqs" array to the Faqs list of Faq.
 */
package jp.telrolix.vplayer.free.response

import com.google.gson.annotations.SerializedName

data class DataFaq(
        @SerializedName("faqs")
        val Faqs: List<Faq>
)

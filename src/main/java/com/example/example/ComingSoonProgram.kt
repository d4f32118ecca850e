package com.example.example

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Model pro seznam zaznamu z nasledujicich poradu
 */
@Parcelize
data class ComingSoonProgram 
(
   /**
    * ID pořadu
    */
    @SerializedName("id")
    var id: String? = null,

    /**
     * Název
     */
    @SerializedName("title")
    var title : String? = null,

    /**
     * Informace o vysílání
     */
    @SerializedName("onair_info")
    var onairInfo : String? = null,

    /**
     * Zdrojový web
     */
    @SerializedName("site")
    var site: String? = null,

    /**
     * Klíčová slova
     */
    @SerializedName("keywords")
    var keywords : String? = null,

    /**
     * Pole žánrů
     */
    @SerializedName("genre")
    var genre : ArrayList<String> = ArrayList(),

    /**
     *  Streamovací data od kdy
     */
    @SerializedName("streaming_start_date")
    var streamingStartDate : String? = null,

    /**
     * ID typu
     */
    var type: Int = -1
) : Parcelable

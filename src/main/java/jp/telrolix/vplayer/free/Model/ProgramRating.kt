/*
 * One program's rating entry as Gson reads it: id, logo, title and a Float rating, all mutable and
 * null by default.
 */
package jp.telrolix.vplayer.free.Model

import com.google.gson.annotations.SerializedName

data class ProgramRating(

    @SerializedName("id")
    var id: String? = null,

    @SerializedName("logo")
    var logo: String? = null,

    @SerializedName("title")
    var title: String? = null,

    @SerializedName("rating")
    var rating: Float? = null
){
    fun getIdValue():String?{
        return this.id
    }

    fun getLogoValue():String?{
        return this.logo
    }

    fun getRatingValue():Float?{
        return this.rating
    }

    fun getTitleValue():String?{
        return this.title
    }
}

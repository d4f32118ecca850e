/*
 * Holds one program's strings for x, instagram, tiktok, facebook and line under an id, as Gson
 * maps them from JSON; each getter returns its field unchanged.
 */
package jp.telrolix.vplayer.free.Model

import com.google.gson.annotations.SerializedName

data class ProgramMediaDetail(

    @SerializedName("id")
    val id:String?,

    @SerializedName("x")
    val x: String? = null,

    @SerializedName("instagram")
    val instagram:String? = null,

    @SerializedName("tiktok")
    val tiktok:String? = null,

    @SerializedName("facebook")
    val facebook:String? = null,

    @SerializedName("line")
    val line:String? = null
){
    fun getIdValue():String?{
        return this.id
    }

    fun getXValue():String?{
        return this.x
    }

    fun getInstagramValue():String?{
        return this.instagram
    }

    fun getTiktokValue():String?{
        return this.tiktok
    }

    fun getFacebookValue():String?{
        return this.facebook
    }

    fun getLineValue():String?{
        return this.line
    }

}

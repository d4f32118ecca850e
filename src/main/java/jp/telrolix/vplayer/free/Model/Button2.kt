/*
 * Holds a button's nullable id, label, annotation, type and link, read through plain getters, and
 * passes the name "Button" to its base class.
 */
package jp.telrolix.vplayer.free.Model

import jp.telrolix.vplayer.free.Interface.TypenameHolder

data class Button2(

    val id:String?,

    val label:String?,

    val annotation:String?,

    val type:String?,

    val link:String?
): TypenameHolder("Button") {
    fun getAnnotationValue():String?{
        return this.annotation
    }

    fun getIdValue():String?{
        return this.id
    }

    fun getLabelValue():String?{
        return this.label
    }

    fun getLinkValue():String?{
        return this.link
    }

    fun getTypeValue():String?{
        return this.type
    }

    /**
     * Prints the class as "Button" rather than Button2, the same name given to the base.
     */
    override fun toString(): String {
        return "Button(id=$id, label=$label, annotation=$annotation, type=$type, link=$link)"
    }
}

/*
 * Base class holding the JSON "__typename" field that Gson maps. The field is open so subclasses
 * can override it.
 */
package jp.telrolix.vplayer.free.Interface

import com.google.gson.annotations.SerializedName

open class TypenameHolder(
    @SerializedName("__typename")
    open val typename: String? = null
)

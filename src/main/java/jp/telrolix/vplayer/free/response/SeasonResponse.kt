/*
 * Gson maps the JSON key seasons to a list of Category items.
 */
package jp.telrolix.vplayer.free.response

import com.google.gson.annotations.SerializedName
import jp.telrolix.vplayer.free.Model.Category

class SeasonResponse(@SerializedName("seasons") val seasons: ArrayList<Category>)

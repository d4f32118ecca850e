/*
 * Wraps StampItem in a Gson TypeToken so its Type can be handed to Gson.
 */
package jp.telrolix.vplayer.free.Control

import com.google.gson.reflect.TypeToken
import jp.telrolix.vplayer.free.Model.StampItem

class ModelTypeToken : TypeToken<StampItem>()

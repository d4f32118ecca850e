/*
 * Gson type token that carries the StampItem type at runtime.
 */
package jp.telrolix.vplayer.free.UI.EpisodeDetail

import com.google.gson.reflect.TypeToken
import jp.telrolix.vplayer.free.Model.StampItem

internal class ModelTypeToken : TypeToken<StampItem>()

/*
 * Gson maps the JSON array related_episodes into this list of ProgramEpisodes items.
 */
package jp.telrolix.vplayer.free.response

import com.google.gson.annotations.SerializedName
import jp.telrolix.vplayer.free.Model.ProgramEpisodes

class RelatedEpisodeResponse(@SerializedName("related_episodes") val relatedEpisodes: ArrayList<ProgramEpisodes>)

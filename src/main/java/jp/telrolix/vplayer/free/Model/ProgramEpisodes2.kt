/*
 * Gson-mapped program record holding an id, a program string, four reaction strings and an episode
 * list. When it is built without arguments, fields default to null or to an empty list.
 */
package jp.telrolix.vplayer.free.Model

import com.google.gson.annotations.SerializedName

class ProgramEpisodes2 (
  @SerializedName("id") var id: String? = null,
  @SerializedName("episodes") var episodes: ArrayList<String> = arrayListOf(),
  @SerializedName("program") var program: String? = null,
  @SerializedName("reaction1") var reaction1: String? = null,
  @SerializedName("reaction2") var reaction2: String? = null,
  @SerializedName("reaction3") var reaction3: String? = null,
  @SerializedName("reaction4") var reaction4: String? = null
)

/*
 * Gson-mapped named group holding a mutable list of ProgramInfo2 entries.
 */
package jp.telrolix.vplayer.free.Model

import com.google.gson.annotations.SerializedName

class ProgramGroup(
  @SerializedName("programs") var programs: ArrayList<ProgramInfo2> = arrayListOf(),
  @SerializedName("name") var name : String? = null
)

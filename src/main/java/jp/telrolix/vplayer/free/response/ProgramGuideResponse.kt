/*
 * Reads program_guide shaped as [{key: [{key: GuideItem}]}], defaulting to an empty list.
 */
package jp.telrolix.vplayer.free.response

import com.google.gson.annotations.SerializedName

class ProgramGuideResponse(
    @SerializedName("program_guide")
    val program_guide: List<Map<String, List<Map<String, GuideItem>>>> = ArrayList()
)

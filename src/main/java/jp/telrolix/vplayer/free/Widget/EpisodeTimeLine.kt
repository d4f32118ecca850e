/*
 * Holds one timeline entry as an immutable value; every property is nullable, so an absent value
 * stays null rather than taking a default.
 */
package jp.telrolix.vplayer.free.Widget

/**
 * Dates are kept as strings, while opentime and closetime are Long; equality and copy() cover all
 * twenty-six properties.
 */
data class EpisodeTimeLine(
    val title:String?,
    val description:String?,
    val onair_start_date:String?,
    val next_onair_start_date:String?,
    val streaming_start_date:String?,
    val streaming_end_date:String?,
    val cast:String?,
    val thumbnail:List<String>?,
    val video_id:String?,
    val streaks_ref_id:String?,
    val duration:Int?,
    val share_url:String?,
    val mdas_id:String?,
    val vr_beacon_flag:Boolean?,
    val episode_number:Int?,
    val display_streaming_end_date:Boolean?,
    val oadate:String?,
    val url:String?,
    val pgname:String?,
    val img:String?,
    val ikkyoflag:Boolean?,
    val liveflag:Boolean?,
    val opentime:Long?,
    val closetime:Long?,
    val tvchannel:String?,
    val durationTop:Int?,
)

/*
 * Groups five non-null strings: thumbnail, episode and program titles, mDasId, streakId.
 */
package jp.telrolix.vplayer.free.Widget

data class WidgetEpisode(
    val thumbnail: String,
    val mDasId: String,
    val streakId: String,
    val episodeTitle: String,
    val programTitle: String
)

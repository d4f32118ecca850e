/*
 * Pairs a videoId string with an integer playcount as one ranking entry.
 */
package jp.telrolix.vplayer.free.Widget

data class VideoRankingItem(val videoId: String, val playcount: Int)

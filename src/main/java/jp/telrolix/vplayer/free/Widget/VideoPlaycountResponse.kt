/*
 * Wraps a list of maps, each pairing string keys with PlayCountObject values.
 */
package jp.telrolix.vplayer.free.Widget

data class VideoPlaycountResponse(
    val videos: List<Map<String, PlayCountObject>>
)

/*
 * Wraps a single play count as a non-null Int.
 */
package jp.telrolix.vplayer.free.Widget

data class PlayCountObject(
    val playcount: Int
)

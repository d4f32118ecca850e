/*
 * Whether the video is on demand or a live stream.
 */
package jp.co.zenneno.videoplayerlib.model

enum class VideoType {
    VOD,
    LIVE
}

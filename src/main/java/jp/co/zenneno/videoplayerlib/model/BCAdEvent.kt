/*
 * Ad playback lifecycle stages: start, pause, resume, completion, leaving.
 */
package jp.co.zenneno.videoplayerlib.model

enum class BCAdEvent {
    START,
    PAUSE,
    RESUME,
    COMPLETED,
    LEAVE
}

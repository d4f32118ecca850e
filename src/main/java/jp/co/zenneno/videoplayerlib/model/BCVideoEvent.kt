/*
 * Video lifecycle events, plus a change of player location.
 */
package jp.co.zenneno.videoplayerlib.model

enum class BCVideoEvent {
    LOADED,
    START,
    PAUSE,
    RESUME,
    COMPLETED,
    LEAVE,
    CHANGE_PLAYER_LOCATION
}

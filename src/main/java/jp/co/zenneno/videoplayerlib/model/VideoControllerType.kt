/*
 * Controller layouts: none, full screen, inline, or mini window.
 */
package jp.co.zenneno.videoplayerlib.model

enum class VideoControllerType {
    NONE,
    FULLSCREEN,
    INLINE,
    MINI_WINDOW
}

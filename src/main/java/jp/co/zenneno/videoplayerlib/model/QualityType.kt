/*
 * Playback quality choices: automatic or one of three fixed levels.
 */
package jp.co.zenneno.videoplayerlib.model

enum class QualityType {
    AUTO,
    HIGH,
    MIDDLE,
    LOW
}

/*
 * Serializable snapshot of one video's identity, position, controller type, network type, volume,
 * speed, bitrate and quality, all set field by field.
 */
package jp.co.zenneno.videoplayerlib.model

import java.io.Serializable
import java.util.Locale

class VideoInfo : Serializable {

    var videoId: String? = null

    var reference: String? = null

    var duration: Int = 0

    var currentPosition: Int = 0

    var controllerType: VideoControllerType? = null

    var networkType: Int = 0

    var volume: Float = 0.toFloat()

    var speed: Float = 0.toFloat()

    var bitrate: Int = 0

    var quality: Int = 0

    /**
     * Uses the default locale. Volume, speed, bitrate and quality are not printed, and a null
     * controller type prints as null.
     */
    override fun toString(): String {
        return String.format(
            Locale.getDefault(),
            "[%s [id=%s, ref=%s, duration=%d, currentPosition=%d, controllerType=%s, networkType=%d]]",
            super.toString(),
            videoId,
            reference,
            duration,
            currentPosition,
            controllerType.toString(),
            networkType
        )
    }

    companion object {
        const val serialVersionUID = 8522104699060068458L
    }
}

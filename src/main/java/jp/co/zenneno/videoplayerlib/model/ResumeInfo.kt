/*
 * Serializable record of a video id with its start position and duration for resuming.
 */
package jp.co.zenneno.videoplayerlib.model

import java.io.Serializable

class ResumeInfo : Serializable {

    var videoId: String? = null

    var startPosition: Int = 0

    var duration: Int = 0

    companion object {
        const val serialVersionUID = 8522101699060068458L
    }
}

package jp.co.zenneno.videoplayerlib.listener

import jp.co.zenneno.videoplayerlib.model.AdInfo
import jp.co.zenneno.videoplayerlib.model.BCAdEvent
import jp.co.zenneno.videoplayerlib.model.BCVideoEvent
import jp.co.zenneno.videoplayerlib.model.ErrorCode
import jp.co.zenneno.videoplayerlib.model.QualityType
import jp.co.zenneno.videoplayerlib.model.VideoInfo

/**
 * listen player events
 */
abstract class BCEventListener {
    /**
     * called on playing state changed
     * @param playing playback playing state
     */
    open fun onPlayingChanged(playing: Boolean) {}

    /**
     * called on ad event
     * @param event ad event
     * @param info video info
     * @param current current ad info
     */
    open fun onAdEvent(event: BCAdEvent?, info: VideoInfo?, current: AdInfo?) {}

    /**
     * called on error
     * @param code errorcode
     */
    open fun onError(code: ErrorCode?) {}

    /**
     * called with message and code
     * @param message error message
     * @param code error code
     */
    open fun onMessageWithCode(message: String, code: Int) {}

    /**
     * on video program changed
     * @param programId current loaded programId
     */
    open fun onProgramChanged(programId: String) {}

    /**
     * on video soure changed
     * @param url current loaded source url
     */
    open fun onSourceChanged(url: String?) {}

    /**
     * on player buffering state changed
     */
    open fun onBufferingChanged(buffering: Boolean) {}

    /**
     * on fullscreen toggled
     */
    open fun onFullscreenChanged(fullscreen: Boolean) {}

    /**
     * on player state changed
     * @param fromValue old state
     * @param toValue new state
     */
    open fun onStateChanged(fromValue: String, toValue: String) {}

    /**
     * when finish playing
     */
    open fun onFinished() {}

    /**
     * when progress updated
     * @param currentPosition present position
     * @param duration duration
     * @param buffered buffered position
     */
    open fun onProgressUpdated(currentPosition: Int, duration: Int, buffered: Int) {}

    /**
     * player method is ready to use
     */
    open fun onStarted() {}

    /**
     * called on player event changed
     */
    open fun onVideoEvent(event: BCVideoEvent?, info: VideoInfo?) {}

    /**
     * called on sound volume changed
     */
    open fun onVolumeChanged(volume: Float) {}

    /**
     * called with a message
     */
    open fun onMessage(message: String) {}

    /**
     * called on paused
     */
    open fun onPaused() {}

    /**
     * called on resumed
     */
    open fun onResumed() {}

    /**
     * called on changed to another index list video
     */
    open fun onIndexChanged(newIndex: Int) {}

    /**
     * called on mute state changed
     */
    open fun onMutedChanged(muted: Boolean) {}

    /**
     * called on after changing video quality
     * @param qualityType change pixel size type
     */
    open fun onQualityUpdated(qualityType: QualityType?) {}

    open fun onSpeedChanged(speed: Float) {}
    open fun onReactionCount(love: Int, surprised: Int, sad: Int) {}
    open fun onReactionFullscreen(fullscreen: Boolean) {}
    open fun onReactionVisibility(visible: Boolean) {}
}

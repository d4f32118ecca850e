package jp.co.zenneno.videoplayerlib.listener

import android.view.MotionEvent
import jp.co.zenneno.videoplayerlib.model.AdInfo
import jp.co.zenneno.videoplayerlib.model.QualityType
import jp.co.zenneno.videoplayerlib.model.VideoControllerType
import jp.co.zenneno.videoplayerlib.model.VideoInfo

/**
 * listen outer events
 */
abstract class BCPlayerEventListener {
    /**
     * enum to listen event
     */
    enum class EventType {
        /**
         * Passed as eventType to onEvent and onEventDetailed, which both also accept null.
         */
        SHOW,
        CANCEL,
        SELECTED,
        HIDE
    }

    /**
     * called on BCPlayer is ready to display
     */
    abstract fun onReady()

    /**
     * Unlike onReady, onStop and onRelease, this has an empty default, so overriding it is
     * optional.
     */
    open fun onReset(){}

    /**
     * called on BCPlayer already stopped
     */
    abstract fun onStop()

    /**
     * called on BCPlayer to release source
     */
    abstract fun onRelease()

    /**
     * called on seekbar changed by user
     */
    open fun onSeekingChanged(isSeeking: Boolean) {}

    /**
     * called on playing state changed
     */
    open fun onPlaybackChanged(isPlaying: Boolean) {}

    /**
     * called on sound volume changed by user
     */
    open fun onVolumeChanged(volume: Float) {}

    /**
     * called after video changed. to get current video id.
     */
    open fun onVideoIdChanged(videoId: String?) {}

    /**
     * called on on video started to play
     */
    open fun onPlayed() {}

    /**
     * called on on video paused
     */
    open fun onPaused() {}

    /**
     * called on on video finished
     */
    open fun onFinished() {}

    /**
     * called on on seek completed
     */
    open fun onSeekCompleted() {}

    /**
     * on on advertisement class started
     */
    open fun onAdStarted(adInfo: AdInfo?, videoInfo: VideoInfo) {}

    /**
     * on some event detailed listener
     * @param eventType see EventType
     * @param info event info
     * @param url url
     * @param elapsed elapsed time
     * @param isAutoPlay whether auto play mode or not
     */
    open fun onEventDetailed(eventType: EventType?, info: VideoInfo?, url: String?, elapsed: Int, isAutoPlay: Boolean) {}

    /**
     * on some custom event listener
     */
    open fun onCustomEvent(eventName: String, seekTime: Long, time: String?) {}

    /**
     * called on on video full screen mode changed
     */
    open fun onFullscreenChanged(isFullscreen: Boolean) {}

    /**
     * called on controller view visibility changed
     */
    open fun onControllerVisibilityChanged(visibility: Boolean) {}

    open fun onProgressChanged(progress: Float) {}

    open fun onAdBreakStarted() {}

    /**
     * adInfo may be null while videoInfo is never null, the same as in onAdStarted.
     */
    open fun onAdCompleted(adInfo: AdInfo?, videoInfo: VideoInfo) {}

    /**
     * Duration arrives here as a Long, whereas onVideoProgress passes it as a Float.
     */
    open fun onDurationChanged(duration: Long) {}

    open fun onVideoChanged() {}

    /**
     * EventListener for clicked or selected event on LinkPanel
     */
    open fun onEvent(eventType: EventType?, info: VideoInfo?, url: String?) {}

    /**
     * currentVideoId is non-null, unlike the videoId passed to onVideoIdChanged.
     */
    open fun onCurrentVideoChanged(currentVideoId: String) {}

    /**
     * OnTouchListener to onddle touch event
     */
    open fun onTouchEvent(event: MotionEvent, action: Int) {}

    open fun onControllerShown() {}

    /**
     * called on playing video
     * @param videoId playing video id
     * @param pastTime playing video past time
     * @param duration playing video duration
     */
    open fun onVideoProgress(videoId: String, pastTime: Float, duration: Float) {}

    /**
     * called on on mute state changed
     */
    open fun onMutedChanged(isMuted: Boolean) {}

    /**
     * set video controller type change listener
     */
    open fun onControllerTypeChanged(controllerType: VideoControllerType?) {}

    /**
     * on set looping listener
     */
    open fun onLoopingChanged(isLooping: Boolean) {}

    /**
     * on quality change
     * @param qualityType change pixel size type
     */
    open fun onQualityChanged(qualityType: QualityType?) {}


    open fun onShareClick() {}
    open fun onSettingClick(time: Long) {}
    open fun onSettingQuality(qualityType: QualityType?) {}
    open fun onSettingSubtitle(enabled: Boolean) {}
    open fun onSettingFeature(supported: Boolean) {}
    open fun onSettingVideoId(videoId: String?) {}
    open fun onExitFullscreen() {}
    open fun onCloseClick() {}
    open fun onNextClick(videoId: String) {}
    open fun onPreviousClick() {}
    open fun onSpeedClick() {}
    open fun onScaleChanged(videoId: String, scale: Float, speed: Float) {}
    open fun onRecommendClick() {}
}

package jp.co.quarator.videoplayer

import android.content.BroadcastReceiver
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import jp.co.zenneno.videoplayerlib.CircleClipTapView
import jp.co.zenneno.videoplayerlib.SecondsView
import jp.co.zenneno.videoplayerlib.listener.BCEventListener
import jp.co.zenneno.videoplayerlib.listener.BCPlayerEventListener
import jp.co.zenneno.videoplayerlib.model.AdInfo
import jp.co.zenneno.videoplayerlib.model.BCAdEvent
import jp.co.zenneno.videoplayerlib.model.BCVideoEvent
import jp.co.zenneno.videoplayerlib.model.QualityType
import jp.co.zenneno.videoplayerlib.model.Recommendation
import jp.co.zenneno.videoplayerlib.util.CuePoint
import jp.co.zenneno.videoplayerlib.util.Util
import jp.co.zenneno.videoplayerlib.util.VrTrackingHelper
import jp.co.zenneno.videoplayerlib.view.BCAdController
import jp.co.zenneno.videoplayerlib.view.BCEndScreenController
import jp.co.zenneno.videoplayerlib.view.BCQualityController
import jp.co.zenneno.videoplayerlib.view.BCSpeedController
import jp.co.zenneno.videoplayerlib.view.BCUpNextController
import jp.co.zenneno.videoplayerlib.view.BaseController
import jp.co.zenneno.videoplayerlib.view.ReactionController
import jp.co.quarator.videoplayer.view.StreaksBCVideoController
import jp.melrovio.streaksplayer.enums.LifecycleEvent
import jp.melrovio.streaksplayer.model.STRAd
import jp.melrovio.streaksplayer.player.CompanionAdSlotParams
import jp.melrovio.streaksplayer.player.STRPlayerListener
import jp.melrovio.streaksplayer.subtitle.STRSubtitleView
import jp.melrovio.streaksplayer.widget.STRAdLayout
import jp.melrovio.streaksplayer.widget.StreaksAspectRatioFrameLayout
import kotlinx.coroutines.Job
import java.util.Locale
import java.util.concurrent.TimeUnit

class StreaksBCVideoPlayerFragment : Fragment() {

    companion object {
        private const val KEY_SSAI_ENABLE: String = "ssai_enable"
        private const val INSTANCE_STATE_KEY: String = "instance_state"
        /**
         * The preference key for the user's playback speed, stored as a float and read with a
         * default of 1.0.
         */
        private const val SPEED_VALUE_KEY: String = "speed_value"
        private const val VIDEO_ID_KEY: String = "videoId"
    }

    // region Views

    private var videoController: StreaksBCVideoController? = null

    private var surfaceView: SurfaceView? = null
    private var adOverlayView: View? = null
    private var container: ViewGroup? = null
    private var adViewGroup: ViewGroup? = null

    private var adLayout: STRAdLayout? = null

    private var titleView: TextView? = null
    private var videoLayout: StreaksAspectRatioFrameLayout? = null

    private var adContainerView: View? = null
    private var subtitleView: STRSubtitleView? = null

    private var playerContainer: ConstraintLayout? = null

    private var adControlsLayout: ConstraintLayout? = null

    private var controlsLayout: ConstraintLayout? = null

    private var defaultScaleText: AppCompatTextView? = null

    private var secondsView: SecondsView? = null
    private var tapView: CircleClipTapView? = null
    private var controllerHolder: ControllerHolder? = null

    private var recommendedIds: ArrayList<String>? = null
    private var currentEpisode: Recommendation? = null
    private var playlistItems: List<Recommendation>? = null
    private var adInfo: AdInfo? = AdInfo()
    private var reactionController: ReactionController? = null
    // endregion

    // region Dependencies
    private var vrListener: VrTrackingHelper.TrackingCallback? = null
    private var adIdCallback: AdIdCallback? = null
    private var playerEventListener: BCPlayerEventListener? = null
    private var videoEventListener: BCEventListener? = null
    private var networkReceiver: BroadcastReceiver? = null
    // endregion

    private var startTimeMillis: Long = 0L
    private var preferences: SharedPreferences? = null
    private var programInfo: MovieInfo? = null
    private var adTitle: String? = null
    private var adsEnabled: Boolean = false
    private var isLiveStream: Boolean = false
    private var isLive: Boolean = false
    private var isSubtitle: Boolean = false
    private var isPaused: Boolean = false
    private var isAdFinished: Boolean = false
    private var isStopped: Boolean = false
    private var dragVideoView: Boolean = false
    private var isAutoPlayEnabled: Boolean = false
    private var companionFlag: Boolean = false
    private var adPlaying: Boolean = false
    private var adLoaded: Boolean = false
    private var adPaused: Boolean = false
    private var isContentPaused: Boolean = false
    private var controlsEnabled: Boolean = false
    private var controlsHidden: Boolean = false
    private var isPrepared: Boolean = false

    private var companionAdSlotParams: CompanionAdSlotParams? = null
    private var defaultQuality: QualityType = QualityType.AUTO
    private var seekPosition: Long = 0L
    private var adEventTimestamp: Long = 0L
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0
    /**
     * playbackRate starts at 1.0, while playbackSpeed stays 0 until an ad start or a PLAY event
     * sets it.
     */
    private var playbackRate: Double = 1.0
    private var playbackSpeed: Float = 0f

    /**
     * Fade time is 300 ms, and controls auto-hide after 5000 ms.
     */
    private val fadeDurationMs: Int = 300
    private val autoHideDelayMs: Int = 5000

    // region Controllers
    private var qualityController: BCQualityController? = null
    private var speedController: BCSpeedController? = null
    private var adController: BCAdController? = null
    private var upNextController: BCUpNextController? = null
    private var endScreenController: BCEndScreenController? = null
    // endregion

    // region State
    private var coroutineJob: Job? = null
    // endregion

    // region Listeners & Callbacks
    private var playerListener: STRPlayerListener? = null
    private var videoControllerListener: StreaksBCVideoController.ControllerListener? = null
    private var overlayClickListener: View.OnClickListener? = null
    private var controllerClickListener: View.OnClickListener? = null
    private var adClickListener: View.OnClickListener? = null
    private var adControllerListener: BCAdController.AdControllerListener? = null
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    // endregion

    private var touchListener: View.OnTouchListener? = null
    private var hideControlsRunnable: Runnable? = null
    private var hideControlsTask: Runnable? = null
    private var progressTask: Runnable? = null

    /**
     * The handler is bound to the main looper, so posted runnables such as clearSeeking run on the
     * UI thread.
     */
    private var handler: Handler? = Handler(Looper.getMainLooper())
    private var delayedRunnable: Runnable? = Runnable { clearSeeking() }
    private var cuePoints: List<CuePoint>? = ArrayList()
    private var cuePointsEnabled: Boolean = true
    private var isAdPlayedOnce: Boolean = true

    /**
     * Runs at construction, before any view exists, so every listener here reads the view fields
     * only when it is called back, not when it is created.
     */
    init {
        layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val vl = videoLayout
                if (vl != null) {
                    val observer = vl.getViewTreeObserver()
                    if (observer != null && observer.isAlive) {
                        // Removes itself on the first layout pass so the setup below runs once.
                        // isAlive is checked first because calling remove on a dead
                        // ViewTreeObserver throws IllegalStateException.
                        observer.removeOnGlobalLayoutListener(this)
                    }
                }
                // The layout callback can arrive after the fragment has been detached, so nothing
                // is built unless it is still added and has a context.
                if (isAdded) {
                    val ctx = context
                    if (ctx != null) {
                        val fragment = this@StreaksBCVideoPlayerFragment
                        if (fragment.isAdded && fragment.context != null) {
                            // The sizes fall back to 0 when videoLayout is gone, and the same
                            // values are stored as viewWidth and viewHeight.
                            val width = videoLayout?.width ?: 0
                            val height = videoLayout?.height ?: 0
                            viewWidth = width
                            viewHeight = height
                            // The holder is only rebuilt when both the surface and the scale label
                            // exist. Otherwise controllerHolder keeps whatever value it had
                            // before.
                            if (surfaceView != null && defaultScaleText != null) {
                                val dv = surfaceView!!
                                val scaleText = defaultScaleText!!
                                val layoutWidth = viewWidth
                                val layoutHeight = viewHeight
                                val dvc = videoController
                                val vc = getPlayBackController()
                                val surfaceViewContainer = surfaceView
                                val dve = videoEventListener
                                val cb: () -> Unit = { onLayoutReady() }
                                val holder = ControllerHolder(
                                    ctx, dv,
                                    scaleText, layoutWidth, layoutHeight, dvc, vc, surfaceViewContainer,
                                    dve, cb
                                )
                                controllerHolder = holder
                            }
                            // The touch listener is installed even when no ControllerHolder was
                            // built.
                            touchListener = TouchListener(fragment)
                            videoLayout?.setOnTouchListener(touchListener)
                        }
                    }
                }
            }

            private fun onLayoutReady() {
                forwardRefresh()
            }
        }
        playerListener = object : STRPlayerListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                handlePlayerStateChanged(playWhenReady, playbackState)
            }

            override fun onAdEvent(strAd: STRAd) {
                // Progress ticks are filtered out before the when, so they never reach the else
                // branch, which hides the loading view.
                if (strAd.getEventType() == STRAd.STRAdEventType.AD_PROGRESS) {
                    // progress events are ignored
                } else {
                    when (strAd.getEventType()) {
                        STRAd.STRAdEventType.LOADED -> {
                            // Ad positions within a pod start at 1, so the loading view is shown
                            // only for the first ad of each pod.
                            if (strAd.getAdPodInfo().getAdPosition() == 1) {
                                loadingView?.show()
                            }
                            // With VR tracking enabled, the video controller stays visible during
                            // ads.
                            if (!vrTrackingEnabled) {
                                videoController?.hide()
                            }
                        }

                        STRAd.STRAdEventType.CONTENT_PAUSE_REQUESTED -> {
                            if (!vrTrackingEnabled) {
                                videoController?.hide()
                            }
                            upNextController?.hide()
                        }

                        STRAd.STRAdEventType.STARTED -> {
                            // Ads always play at 1.0. The user's speed is restored from
                            // preferences on ALL_ADS_COMPLETED and on the PLAY lifecycle event.
                            playbackSpeed = 1.0f
                            setSpeed(playbackSpeed)
                            // Locale.ROOT keeps the lowercased title the same whatever the device
                            // language is, for example for a dotted or dotless I.
                            adTitle = strAd.getTitle()
                                .lowercase(Locale.ROOT)

                            if (!vrTrackingEnabled) {
                                val cs = videoController
                                cs?.hide()
                            }
                            loadingView?.hide()
                            controllerHolder?.resetZoom()
                            setActiveAd(strAd)
                            forwardAd(strAd)
                            setCompanionAd(strAd)
                            setAdPlayingFor(true)
                            handleAdEvent(BCAdEvent.START, strAd)
                            setCurrentAd(strAd)

                            // With the progress bar on, the ad text is hidden. Otherwise the label
                            // reads "<expression title> <position>/<total>", for example "<title>
                            // 2/3" for the second of three ads.
                            if (isAdProgressBarEnabled()) {
                                val ac = adController
                                ac?.hideAdText()
                            } else {
                                val ac = adController
                                ac?.setExpressTitle(
                                    getAdExpressionTitle() + " " +
                                            strAd.getAdPodInfo()
                                                .getAdPosition() + "/" + strAd.getAdPodInfo().getTotalAds()
                                )
                            }
                        }

                        STRAd.STRAdEventType.PAUSED -> {
                            handleAdEvent(BCAdEvent.PAUSE, strAd)
                        }

                        STRAd.STRAdEventType.RESUMED -> {
                            handleAdEvent(BCAdEvent.RESUME, strAd)
                        }

                        STRAd.STRAdEventType.COMPLETED -> {
                            // The overlay and ad container are hidden after each ad, before the
                            // active ad is cleared to null.
                            adOverlayView?.visibility = View.GONE
                            adContainerView?.visibility = View.GONE
                            handleAdEvent(BCAdEvent.COMPLETED, strAd)
                            setActiveAd(null)
                        }

                        STRAd.STRAdEventType.ALL_ADS_COMPLETED -> {
                            setAdPlayingFor(false)
                            val ac = adController
                            ac?.hide()
                            // The speed falls back to 1.0 when no value was saved or when
                            // preferences is null.
                            val speed = preferences?.getFloat(SPEED_VALUE_KEY, 1.0f) ?: 1.0f
                            playbackSpeed = speed
                            setSpeed(playbackSpeed)
                        }

                        else -> loadingView?.hide()
                    }
                }
            }

            override fun onReceiveLifecycleEvent(state: LifecycleEvent?) {
                super.onReceiveLifecycleEvent(state)
                // The match is on the enum constant's name as a string, so a renamed constant
                // falls through silently and nothing happens.
                when (state?.name) {
                    "ALL_COMPLETE" -> {
                        // PLAY_COMPLETED is always shown first. END_SCREEN replaces it only when
                        // recommendations are ready or already shown.
                        showViewType(ViewType.PLAY_COMPLETED)
                        if (isReadyFor() || isRecommendationShown()) {
                            showViewType(ViewType.END_SCREEN)
                        }
                        setAllComplete(true)
                        val st = instanceState
                        st?.setRearBumperFinished(true)
                        forwardVideoEvent(BCVideoEvent.COMPLETED)
                        val c = getPlayBackController()
                        // The duration falls back to 0 when no playback controller is available.
                        seekBackward(c?.duration ?: 0L)
                    }

                    "END" -> {
                        val c = getPlayBackController()
                        seekForward(c?.duration ?: 0L)
                        getPlayBackController()?.let { attachPlayBack(it) }
                    }

                    "PLAY" -> {
                        // A PLAY event that arrives while an ad is playing pauses playback, but
                        // the saved speed is still applied.
                        if (isAdPlayingOf()) {
                            pausePlayback()
                        }

                        val speed = preferences?.getFloat(SPEED_VALUE_KEY, 1.0f) ?: 1.0f
                        playbackSpeed = speed
                        setSpeed(playbackSpeed)
                    }

                    "READY" -> {
                        forwardVideoEvent(BCVideoEvent.START)
                        getPlayBackController()?.let { attachPlayBack(it) }
                        getCuePoints()?.let { setCuePoints(it) }
                        instanceState?.setMainMovieEnded(true)
                    }

                    "BUFFER_EMPTY" -> {
                        // Buffering is cleared only after at least one retry and once playback is
                        // ready. A first empty buffer leaves the state unchanged.
                        if (getRetryCount() > 0 && isPlaybackReady()) {
                            setBuffering(false)
                        }
                    }
                }
            }
        }
        videoControllerListener = object : StreaksBCVideoController.ControllerListener {
            override fun onShare() {
                if (playerEventListener != null) {
                    playerEventListener?.onShareClick()
                }
            }

            override fun onPlayStateChange(isPlaying: Boolean) {
                if (playerEventListener != null) {
                    playerEventListener?.onPlayStateChanged(isPlaying)
                }
            }

            override fun onTimeSettingSelected(timestamp: Long) {
                // Records whether content was playing before pausing for the settings panel. The
                // quality and speed close handlers read this flag to decide whether to resume,
                // then reset it to false.
                val state = instanceState
                if (state != null) {
                    val c = getPlayBackController()
                    state.setPlayingVideo(c?.isPlaying ?: false)
                }
                val c = getPlayBackController()
                if (c != null && c.isPlaying) {
                    pausePlayback()
                }

                instanceState?.setVideoVisible(true)

                if (playerEventListener != null) {
                    playerEventListener?.onSettingClick(timestamp)
                    playerEventListener?.onSettingQuality(defaultQuality)
                    playerEventListener?.onSettingSubtitle(getSubtitleEnabled())
                    // The "already_click_setting" flag is only persisted when a listener exists.
                    preferences?.edit()?.putBoolean("already_click_setting", true)?.apply()
                    playerEventListener?.onSettingFeature(getFeatureSupported())
                    playerEventListener?.onSettingVideoId(getVideoId())
                }
            }

            override fun onRewind(view: View?) {
                Util.log("# video controller : rew click!!")
                setSeeking(false)
                upNextController?.hide()
                // -1 clears the selected index after a rewind; fast forward and seek stop do the
                // same.
                setSelectedIndex(-1)
                notifySeekChanged()
            }

            override fun onSeekStart(seekBar: SeekBar?) {
                setFullscreen(true)
                setSeeking(false)
                // The current position is taken when the drag starts, or 0 when there is no
                // controller.
                setSelectedIndex2(getPlayBackController()?.currentPosition ?: 0L)
                setSeekValue(getSeekValue())
                Util.log("# seek in : " + getSeekValue())
                upNextController?.hide()
            }

            override fun onDetailViewClick(view: View?) {
                val state = instanceState
                if (state != null) {
                    val c = getPlayBackController()
                    state.setPlayingVideo(c?.isPlaying ?: false)
                }
                val c = getPlayBackController()
                if (c != null && c.isPlaying) {
                    pausePlayback()
                }
                instanceState?.setVideoVisible(true)
                showViewType(ViewType.SELECT_SPEED)
            }

            override fun onBack(view: View?) {
                if (playerEventListener != null) {
                    // Back exits fullscreen only when the tracking flag is off and fullscreen was
                    // requested. Every other case closes the player.
                    if (!getTrackingFlag() && isFullscreenRequested()) {
                        playerEventListener?.onExitFullscreen()
                    } else {
                        playerEventListener?.onCloseClick()
                    }
                }
            }

            override fun onNextEpisode() {
                val l = playerEventListener
                // An empty string is passed when the program has no next video id.
                l?.onNextClick(programInfo?.nextVideoId ?: "")
            }

            override fun onPreviousEpisode() {
                // Seeking is marked and the controller hidden before the listener is told about
                // the previous-episode click.
                setSeekingFor(true)
                videoController?.hide()
                val l = playerEventListener
                l?.onPreviousClick()
            }

            override fun onSpeedSettingClick() {
                // The click is dropped while loading is shown, and also when loadingView is null,
                // because a null isShown does not equal false.
                if (loadingView?.isShown == false) {
                    playerEventListener?.onSpeedClick()
                }
            }

            override fun onScaleSettingClick() {
                refreshPlayer()
            }

            override fun onScaleChanged(type: Float, scale: Float) {
                playerEventListener?.onScaleChanged(
                    getVideoId() ?: "",
                    type,
                    scale
                )
            }

            override fun onScreenModeChange(view: View?, fullscreen: Boolean) {
                setFullScreenVertical(false)
                if (playerEventListener != null) {
                    playerEventListener?.onScreenModeChanged(fullscreen)
                }
            }

            override fun onPauseClick() {
                pausePlayback()
            }

            override fun onPlayClick() {
                resumePlayback()
            }

            override fun onRecommend(view: View?) {
                if (playerEventListener != null) {
                    playerEventListener?.onRecommendClick()
                }
            }

            override fun onFastForward(view: View?) {
                Util.log("# video controller : ffwd click!!")
                setSeeking(false)
                upNextController?.hide()
                setSelectedIndex(-1)
                notifySeekChanged()
            }

            override fun onSpeedSelected(speed: Float) {
                setSpeed(speed)
            }

            override fun onSeekStop(seekBar: SeekBar?) {
                setFullscreen(false)
                setSeeking(true)
                setSelectedIndex(-1)
                // The seek target comes from the bar's progress, or 0 without a bar. The position
                // is read again after seekTo and stored as the new seek position.
                setSeekTarget(seekBar?.progress ?: 0)

                val c = getPlayBackController()
                if (c != null) {
                    c.seekTo(getSeekTarget())
                }
                notifySeekChanged()
                setSeekPositionTo(getPlayBackController()?.currentPosition ?: 0L)
                forwardVideoEvent(BCVideoEvent.CHANGE_PLAYER_LOCATION)
            }
        }
        adControllerListener = object : BCAdController.AdControllerListener {
            override fun onClose(view: View?) {
                if (playerEventListener != null) {
                    playerEventListener?.onCloseClick()
                }
            }

            override fun onScreenSizeChange(view: View?, fullscreen: Boolean) {
                if (playerEventListener != null) {
                    playerEventListener?.onScreenModeChanged(fullscreen)
                }
            }

            override fun onPause(view: View?) {
                // Pause and play both keep the ad-playing flag set; only adFinished differs, true
                // on pause and false on play.
                adFinished = true
                setAdPlayingFor(true)
                pausePlayback()
            }

            override fun onPlay(view: View?) {
                adFinished = false
                setAdPlayingFor(true)
                resumePlayback()
            }
        }
        qualityControllerListener = object : BCQualityController.QualityControllerListener {
            override fun onQualityChanged(view: View?, type: QualityType?) {}
            override fun onClose(view: View?) {
                val state = instanceState
                state?.setVideoPaused(false)
                qualityController?.hide()
                val state2 = instanceState
                // Reads the playing state saved when the panel was opened, so playback resumes
                // only if it was running before.
                val flag = state2?.isPlayingVideo()!!
                if (flag) {
                    resumePlayback()
                    val state3 = instanceState
                    state3?.setPlayingVideo(false)
                }

                // The new quality is applied only when the closed panel's type differs from
                // defaultQuality.
                if (qualityController?.getQualityType() != defaultQuality) {
                    applyQuality(qualityController?.getQualityType())
                }
            }
        }
        speedControllerListener = object : BCSpeedController.SpeedControllerListener {
            override fun onSpeedSelected(view: View?) {}
            override fun onClose(view: View?) {
                val state = instanceState
                state?.setVideoVisible(false)
                speedController?.hide()
                val state2 = instanceState
                val flag = state2?.isPlayingVideo()!!
                if (flag) {
                    resumePlayback()
                    val state3 = instanceState
                    state3?.setPlayingVideo(false)
                }

                // The speed defaults to 1.0 when there is no speed controller. The same value is
                // then reported to the event listener.
                setSpeed(speedController?.speed ?: 1.0f)
                if (videoEventListener != null) {
                    val al = videoEventListener
                    if (al != null) {
                        al.onSpeedChanged(speedController?.speed ?: 1.0f)
                    }
                }
            }
        }
        upNextListener = object : BCUpNextController.UpNextListener {
            override fun onHide(controller: BaseController) {
                forwardPlayerMessage(BCPlayerEventListener.EventType.HIDE, null)
                videoController?.setInlineLayoutHidden(false)
                reactionController?.refreshLayout()
            }

            override fun onShow(controller: BaseController) {
                forwardPlayerMessage(BCPlayerEventListener.EventType.SHOW, null)
                videoController?.setInlineLayoutHidden(true)
                reactionController?.refreshLayout()
            }

            override fun onCloseClick(view: View?) {
                forwardPlayerMessage(BCPlayerEventListener.EventType.CANCEL, null)
                upNextController?.hide()
            }

            override fun onThumbnailClick(view: View?) {
                // When recommendations are ready, the source URL is sent. Otherwise the first
                // playlist item's id is sent. An empty or null playlist sends nothing, but the
                // panel is hidden either way.
                if (isReadyFor() || isRecommendationShown()) {
                    val sourceUrl = getSourceUrl().toString()
                    forwardPlayerMessage(BCPlayerEventListener.EventType.SELECTED, sourceUrl)
                } else if ((playlistItems?.size ?: 0) > 0) {
                    forwardPlayerMessage(BCPlayerEventListener.EventType.SELECTED, playlistItems!![0].id)
                }
                upNextController?.hide()
            }
        }
        endScreenListener = object : BCEndScreenController.EndScreenListener {
            override fun onHide(controller: BaseController) {
                forwardPlayerEvent(BCPlayerEventListener.EventType.HIDE)
            }

            override fun onShow(controller: BaseController) {
                forwardPlayerEvent(BCPlayerEventListener.EventType.SHOW)
            }

            override fun onBackClick(view: View?) {
                if (playerEventListener != null) {
                    playerEventListener?.onCloseClick()
                }
            }

            override fun onCancelClick(view: View?) {
                forwardPlayerEvent(BCPlayerEventListener.EventType.CANCEL)
                endScreenController?.hide()
            }

            override fun onRecommendationSelected(
                item: Recommendation?,
                position: Int,
                isUserSelection: Boolean
            ) {
                forwardPlayerEvent(
                    BCPlayerEventListener.EventType.SELECTED,
                    item?.id,
                    position,
                    isUserSelection
                )
                endScreenController?.hide()
            }
        }
        reactionListener = object : ReactionController.ReactionListener {
            override fun onEpisodeChanged(eventName: String, value: String?) {
                if (playerEventListener != null) {
                    // The position is converted from milliseconds to whole seconds by truncation,
                    // for example 1999 ms is reported as 1.
                    playerEventListener?.onReaction(
                        eventName,
                        TimeUnit.MILLISECONDS.toSeconds(
                            getPlayBackController()?.currentPosition ?: 0L
                        ),
                        value
                    )
                }
            }

            override fun onCountsUpdated(nice: Int, sad: Int, cool: Int) {
                videoEventListener?.onReactionCount(nice, sad, cool)
            }

            override fun onFullscreenChanged(enabled: Boolean) {
                videoEventListener?.onReactionFullscreen(enabled)
            }

            override fun onTotalChanged(count: Int) {
                if (videoController != null) {
                    videoController?.setTotalCount(count)
                }
            }

            override fun onReactionSent() {}

            override fun onVisibilityChanged(visible: Boolean) {
                videoEventListener?.onReactionVisibility(visible)
            }
        }
    }
}

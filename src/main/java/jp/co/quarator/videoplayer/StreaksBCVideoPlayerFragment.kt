package jp.co.quarator.videoplayer

import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import jp.co.zenneno.videoplayerlib.CircleClipTapView
import jp.co.zenneno.videoplayerlib.SecondsView
import jp.co.zenneno.videoplayerlib.listener.BCEventListener
import jp.co.zenneno.videoplayerlib.listener.BCPlayerEventListener
import jp.co.zenneno.videoplayerlib.model.AdInfo
import jp.co.zenneno.videoplayerlib.model.QualityType
import jp.co.zenneno.videoplayerlib.model.Recommendation
import jp.co.zenneno.videoplayerlib.task.AdvertisingIdTask
import jp.co.zenneno.videoplayerlib.util.CuePoint
import jp.co.zenneno.videoplayerlib.util.VrTrackingHelper
import jp.co.zenneno.videoplayerlib.view.BCAdController
import jp.co.zenneno.videoplayerlib.view.BCEndScreenController
import jp.co.zenneno.videoplayerlib.view.BCQualityController
import jp.co.zenneno.videoplayerlib.view.BCSpeedController
import jp.co.zenneno.videoplayerlib.view.BCUpNextController
import jp.co.zenneno.videoplayerlib.view.LoadingView
import jp.co.zenneno.videoplayerlib.view.ReactionController
import jp.co.quarator.videoplayer.view.StarRatingLayout
import jp.co.quarator.videoplayer.view.StreaksBCVideoController
import jp.melrovio.streaksplayer.model.STRAd
import jp.melrovio.streaksplayer.player.CompanionAdSlotParams
import jp.melrovio.streaksplayer.player.STRPlayBackController
import jp.melrovio.streaksplayer.player.STRPlayerListener
import jp.melrovio.streaksplayer.subtitle.STRSubtitleView
import jp.melrovio.streaksplayer.widget.STRAdLayout
import jp.melrovio.streaksplayer.widget.StreaksAspectRatioFrameLayout
import kotlinx.coroutines.c2

class StreaksBCVideoPlayerFragment : Fragment() {

    /**
     * info may be null, so implementations must handle a missing advertising ID.
     */
    interface AdIdCallback {
        fun onAdvertisingIdLoaded(info: AdvertisingIdClient.Info?)
    }

    /**
     * States passed to updateViewVisibility to decide which controllers are shown.
     */
    private enum class ViewType {
        SEAL_VIEWS,
        STAND_BY,
        PLAYING_MOVIE,
        PLAYING_AD,
        PLAY_COMPLETED,
        SELECT_QUALITY,
        SELECT_RESUME,
        END_SCREEN,
        SELECT_SPEED,
        PLAYING_CAST,
    }

    companion object {
        private const val KEY_VIDEO_REF_ID = "videoRefId"
        private const val KEY_VIDEO_TYPE = "videoType"
        private const val KEY_CHANNEL_ID = "channelId"
        private const val KEY_QUALITY_TYPE = "qualityType"
        private const val KEY_PLAY_HEAD_TIME = "playHeadTime"
        private const val KEY_PRE_ROLL_ENABLED = "prerollEnabled"
        private const val KEY_RESUME_ID = "resumeId"
        private const val KEY_RESUME_ENABLED = "resumeEnabled"
        private const val KEY_RECOMMENDATION_SETTING = "recommendationSetting"
        private const val KEY_VR_BEACON_FLAG = "vrBeaconFlag"
        private const val KEY_GENDER = "gender"
        private const val KEY_BIRTH = "birth"
        private const val KEY_APP_BUILD_VARIANT = "appBuildVariant"
        private const val KEY_PROGRAM_EXIST_SKIP_PRE_ROLL = "program_exist_skip_pre_roll"
        private const val KEY_PLAYLIST_ID = "playlistId"
        private const val KEY_THUMBNAIL_URL = "thumbnail_url"
        private const val KEY_VIDEO_TITLE = "video_title"
        private const val KEY_GENERAL_MAX_BITRATE = "general_max_bitrate"
        private const val KEY_MAX_LOW_BITRATE = "max_low_bitrate"
        private const val KEY_AD_CONFIG_ID = "adConfigId"
        private const val KEY_SSAI_ENABLE = "ssai_enable"
        private const val KEY_CHECK_RATING = "check_rating"
        private const val KEY_AD_RESUME = "AD_RESUME"
        private const val KEY_COMPANION_AD_ENABLE = "companionAdEnable"
        private const val KEY_PROGRAM_ID = "programId"
        private const val KEY_PROGRAM_TITLE = "program_title"
        private const val KEY_IS_LAST_EPISODE = "is_last_episode"
        private const val KEY_IS_VISIBLE_PLAYER_NEXT_LAYOUT = "is_visible_player_next_layout"
        private const val KEY_AD = "ad"
        private const val AD_PREROLL_LABEL = "PRE-ROLL"
        private const val AD_POSTROLL_LABEL = "POST-ROLL"
        private const val KEY_INSTANCE_STATE = "instance_state"
        /**
         * 10000 ms is 10 seconds.
         */
        private const val INTERVAL_MILLIS = 10000
        private const val KEY_OPTOUT = "optout"
        private const val KEY_SPEED_VALUE = "speed_value"
        private const val KEY_POLICY_KEY = "policyKey"
        private const val KEY_VIDEO_ID = "videoId"
        private const val KEY_MDAS_ID = "mdasId"
        private const val KEY_NEXT_VIDEO_ID = "NextvideoId"
        private const val KEY_NEXT_VIDEO_TITLE = "NextvideoTitle"
        private const val KEY_NEXT_VIDEO_THUMBNAIL = "NextvideoThumnail"

        /**
         * This list lives in the companion object, so every instance of this fragment shares it.
         */
        private var integerList: MutableList<Int> = ArrayList()

        /**
         * A null activity makes this a no-op. Writing 0 clears every system UI flag, so the status
         * and navigation bars come back.
         */
        fun showSystemUi(activity: Activity?) {
            if (activity == null) return
            // systemUiVisibility is deprecated on newer Android versions but still applied, hence
            // the suppression.
            @Suppress("DEPRECATION")
            activity.window.decorView.systemUiVisibility = 0
        }

        /**
         * IMMERSIVE_STICKY hides both bars again on its own after the user swipes them in, without
         * a visibility callback.
         */
        fun hideSystemUi(activity: Activity?) {
            if (activity == null) return
            @Suppress("DEPRECATION")
            activity.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    private var container: ViewGroup? = null
    private var controlsContainer: ViewGroup? = null
    private var videoScale: Double = 1.0
    private var isLiveStream = false
    private var isResumeRequested = false
    private var isPendingAutoStart = false
    private var fadeDurationMs: Int = 0
    private var retryCount = 0
    private var startTimeMillis = 0L
    private var enabledFlag: Boolean = false
    private var companionAdEnable = false
    private var learnMoreText: TextView? = null
    private var clickListener: View.OnClickListener? = null
    private var eventHandler: EventHandler? = null
    private var adTagUrl: String? = null
    private var adOverlayView2: View? = null
    private var surfaceView: SurfaceView? = null
    private var subtitleView: STRSubtitleView? = null
    private var adLayout: STRAdLayout? = null
    private var aspectRatioLayout: StreaksAspectRatioFrameLayout? = null
    private var videoController: StreaksBCVideoController? = null
    private var controllerClickListener: View.OnClickListener? = null
    private var reactionController: ReactionController? = null
    private var closeClickListener: View.OnClickListener? = null
    private var adController: BCAdController? = null
    private var qualityController: BCQualityController? = null
    private var speedController: BCSpeedController? = null
    private var upNextController: BCUpNextController? = null
    private var endScreenController: BCEndScreenController? = null
    private var adContainer: FrameLayout? = null
    private var settingsClickListener: View.OnClickListener? = null
    private var touchListener: View.OnTouchListener? = null
    private var isFullscreen = false
    private var isFullscreen2 = false
    private var bufferPercent = 0
    private var playHeadTime = 0
    private var contentRef: String? = null
    private var contentTitle: String? = null
    private var qualityType: QualityType? = null
    private var touchDownX: Float = 0f
    private var loadingView: LoadingView? = null
    private var isCaptionVisible = false
    private var programId: String? = null
    private var titleView: TextView? = null
    private var autoHideDelayMs: Int = 0
    private var db: SQLiteDatabase? = null
    private var hasRecommendations = false
    private var tvRemainingTime: TextView? = null
    private var selectedIndex = 0
    private var isPaused = false
    private var isContentPaused = false
    private var recommendedIds: ArrayList<String>? = null
    private var instanceState: InstanceState? = null
    private var playerEventListener: BCPlayerEventListener? = null
    private var adEventListener: BCEventListener? = null
    private var networkBroadcastReceiver: BroadcastReceiver? = null
    private var bitrateMode: Int = 0
    private var playlistItems: List<Recommendation>? = null
    private var isAdPlayedOnce = false
    private var checkRating: Boolean = false
    private var preferences: SharedPreferences? = null
    private var isLive = false
    /**
     * adInfo starts as a non-null empty AdInfo, so reads before any ad data arrives do not meet
     * null.
     */
    private var adInfo: AdInfo? = AdInfo()
    private var overlayContainer: ViewGroup? = null
    private var adEventTimestamp = 0L
    private var playbackSpeed: Float = 1f
    /**
     * AUTO is the quality used until another is chosen.
     */
    private var defaultQuality: QualityType = QualityType.AUTO
    private var destroyAds = false
    private var mutedState: Boolean = false
    private var isAdPlaying = false
    private var appBuildVariant: String? = null
    private var channelCode: String? = null
    private var tapView: CircleClipTapView? = null
    private var secondsView: SecondsView? = null
    private var overlayLayout: ConstraintLayout? = null
    private var seekPosition: Long = 0
    private val economyBitrate: Int = 0
    private val usBitrate: Int = 0
    private var timeoutHandler: Handler? = null
    private var releaseTimeoutRunnable: Runnable? = null
    private var hideControlsTask: Runnable? = null
    private var progressTask: Runnable? = null
    private var restartAdCountdownRunnable: Runnable? = null
    private var controlsVisible: Boolean = false
    private var isMuted: Boolean = false
    private var contentReleased: Boolean = false
    private var engagementStarted: Boolean = false
    private var isAutoPlayEnabled = false
    private var isSkippedOnce: Boolean = false
    private var recTriggered: Boolean = false
    private var adOverlayView: View? = null
    private var videoTouchListener: View.OnTouchListener? = null
    private var overlayTextView: AppCompatTextView? = null
    private var adLabelView: AppCompatTextView? = null
    private var fadeAnimatorListener: AnimatorListenerAdapter? = null
    private var playerStatus: STRPlayerStatus? = null
    private var isAdFinished = false
    private var playBackController: STRPlayBackController? = null
    private var playbackRepository: PlaybackRepository? = null
    private var playerJob: c2? = null
    private var adIndex = 0
    private var lastAdPosition: Int = 0
    private var isAdIdFetching = false
    private var cuePoints: List<CuePoint>? = null
    private var cuePointsEnabled: Boolean = false
    private var initialTouchX = 0f
    private var lastTopRatio = 0f
    private var isAdIdCollected = false
    private var isEpisodeTransition = false
    private var infoManuallyClosed: Boolean = false
    private var isLocked = false
    private var verticalMode = false
    private var currentRecommendation: Recommendation? = null
    private var adSlotParams: CompanionAdSlotParams? = null
    private var companionAdListener: CompanionAdSlotParams.Listener? = null
    private var advertisingTask: AdvertisingIdTask? = null
    private var adIdCallback: AdIdCallback? = null
    private var vrListener: VrTrackingHelper.TrackingCallback? = null
    private var controlsLayout: ConstraintLayout? = null
    private var compactView: View? = null
    private var secondsTextView: AppCompatTextView? = null
    private var controlBar: ConstraintLayout? = null
    private var starRatingLayout: StarRatingLayout? = null
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var playerListener: STRPlayerListener? = null
    private var videoControllerListener: StreaksBCVideoController.ControllerListener? = null
    private var adControllerListener: BCAdController.AdControllerListener? = null
    private var qualityControllerListener: BCQualityController.QualityControllerListener? = null
    private var speedControllerListener: BCSpeedController.SpeedControllerListener? = null
    private var upNextControllerListener: BCUpNextController.UpNextControllerListener? = null
    private var endScreenListener: BCEndScreenController.EndScreenListener? = null
    private var reactionControllerListener: ReactionController.ReactionControllerListener? = null
    private var currentAd: STRAd? = null

    /**
     * Does nothing when no player event listener has been set.
     */
    private fun dispatchPlaybackEvent() {
        playerEventListener?.onReady()
    }

    private fun registerConnectivityReceiver() {
        // The receiver instance is built once and reused on later calls, so repeated calls never
        // create a second receiver object.
        removeStateChangeListener()
        if (networkBroadcastReceiver == null) {
            networkBroadcastReceiver =
                object : BroadcastReceiver() {
                    // With no Handler passed at registration, onReceive runs on the main thread,
                    // so it may touch views through updateAdState.
                    override fun onReceive(
                        context: Context,
                        intent: Intent,
                    ) {
                        // The receiver keeps a reference to this fragment for as long as it stays
                        // registered.
                        updateAdState(this@StreaksBCVideoPlayerFragment)
                    }
                }
        }
        val intentFilter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        // requireContext throws IllegalStateException when the fragment is not attached. The
        // registration is on the application context, so it must be unregistered through that same
        // context.
        requireContext().applicationContext?.registerReceiver(networkBroadcastReceiver, intentFilter)
    }

    // Hides every controller, then shows only what the given state needs.
    private fun updateViewVisibility(state: ViewType) {
        adOverlayView2?.visibility = View.INVISIBLE
        videoController?.hide()
        adController?.hide()
        qualityController?.hide()
        speedController?.hide()
        endScreenController?.hide()

        // GONE frees the ad container's space, and no branch below shows it again, so every state
        // leaves it hidden.
        adContainer?.visibility = View.GONE

        // In PLAYING_MOVIE, SELECT_QUALITY and SELECT_SPEED the up-next controller is left as it
        // was, so an up-next prompt already on screen stays through those states.
        if (state != ViewType.PLAYING_MOVIE && state != ViewType.SELECT_QUALITY && state != ViewType.SELECT_SPEED) {
            upNextController?.hide()
        }

        // PLAYING_MOVIE, PLAYING_AD and PLAYING_CAST reach the else branch, so all the controllers
        // hidden above stay hidden.
        when (state) {
            ViewType.STAND_BY -> {
                adOverlayView2?.visibility = View.VISIBLE
                videoController?.show(false)
            }

            ViewType.SEAL_VIEWS -> {
                adOverlayView2?.visibility = View.INVISIBLE
            }

            ViewType.PLAY_COMPLETED -> {
                videoController?.show(false)
            }

            ViewType.SELECT_RESUME -> {
                adOverlayView2?.visibility = View.VISIBLE
                // setResumeState runs before the flag is set, so that call still sees the previous
                // isResumeRequested value.
                setResumeState(true)
                isResumeRequested = true
            }

            ViewType.END_SCREEN -> {
                endScreenController?.showCountdown()
            }

            ViewType.SELECT_QUALITY -> {
                qualityController?.show(false)
            }

            else -> Unit
        }
    }

    /**
     * Puts per-content playback state back to its starting values before new content is set up.
     */
    private fun resetPlaybackState() {
        isPendingAutoStart = false
        isResumeRequested = false
        // Both fullscreen flags are cleared, but no system UI call happens here, so the window's
        // bar visibility is left as it was.
        isFullscreen = false
        isFullscreen2 = false
        bufferPercent = 0
        playHeadTime = 0
        // contentRef becomes an empty string here, not null, unlike its initial null.
        contentRef = ""
        // -1 lies outside every list index, unlike the field's initial 0, which would point at the
        // first item.
        selectedIndex = -1
        isPaused = false
        isContentPaused = false
        // The list is emptied in place and not replaced, and a null list stays null.
        recommendedIds?.clear()
        // A fresh InstanceState is built from the current isLive. isLive itself is not reset, so
        // the live flag carries over into the new state.
        instanceState = InstanceState(isLive)
        videoController?.clearMarks()
        videoController?.setInlineLayoutHidden(false)
        reactionController?.refreshVisibility()
    }
}

package jp.co.quarator.videoplayer

import android.app.Activity
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import jp.co.zenneno.videoplayerlib.CircleClipTapView
import jp.co.zenneno.videoplayerlib.ResourceIds
import jp.co.zenneno.videoplayerlib.SecondsView
import jp.co.zenneno.videoplayerlib.util.Util
import jp.co.zenneno.videoplayerlib.util.VrTrackingHelper
import jp.co.zenneno.videoplayerlib.view.BCAdController
import jp.co.zenneno.videoplayerlib.view.BCEndScreenController
import jp.co.zenneno.videoplayerlib.view.BCQualityController
import jp.co.zenneno.videoplayerlib.view.BCSpeedController
import jp.co.zenneno.videoplayerlib.view.BCUpNextController
import jp.co.zenneno.videoplayerlib.view.LoadingView
import jp.co.zenneno.videoplayerlib.view.ReactionController
import jp.co.quarator.videoplayer.view.StreaksBCVideoController
import jp.melrovio.streaksplayer.player.PlayerParams
import jp.melrovio.streaksplayer.player.STRPlayBackController
import jp.melrovio.streaksplayer.player.STRPlayerListener
import jp.melrovio.streaksplayer.subtitle.STRSubtitleView
import jp.melrovio.streaksplayer.widget.STRAdLayout
import jp.melrovio.streaksplayer.widget.StreaksAspectRatioFrameLayout

class StreaksBCVideoPlayerFragment : Fragment() {
    interface AdvertisingIdCallback {
        fun onAdvertisingIdLoaded(adInfo: AdvertisingIdClient.Info?)
    }

    /**
     * The companion is named SystemUiHelper, so callers reach these helpers as
     * SystemUiHelper.showSystemUi and SystemUiHelper.hideSystemUi.
     */
    companion object SystemUiHelper {
        private const val CHANNEL_ID_KEY = "channelId"
        private const val KEY_QUALITY_TYPE = "qualityType"
        private const val KEY_PLAY_HEAD_TIME = "playHeadTime"
        private const val PREROLL_ENABLED_KEY = "prerollEnabled"
        private const val RESUME_ID_KEY = "resumeId"
        private const val RESUME_ENABLED_KEY = "resumeEnabled"
        private const val RECOMMENDATION_SETTING_KEY = "recommendationSetting"
        private const val BIRTH_KEY = "birth"
        private const val POST_ROLL_LABEL = "POST-ROLL"
        private const val INSTANCE_STATE_KEY = "instance_state"

        /**
         * Setting the flags to 0 clears every system UI flag, which brings back both the status
         * bar and the navigation bar. A null activity is ignored.
         */
        fun showSystemUi(activity: Activity?) {
            if (activity != null) {
                val decorView = activity.window.decorView
                decorView.systemUiVisibility = 0
            }
        }

        fun hideSystemUi(activity: Activity?) {
            if (activity != null) {
                val decorView = activity.window.decorView
                // With IMMERSIVE_STICKY, a swipe reveals the bars only for a moment and they hide
                // again on their own, so playback stays fullscreen.
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            }
        }
    }

    /**
     * These flags live in a singleton object, so every fragment instance in the process reads and
     * writes the same two values.
     */
    object PlaybackFlags {
        var adsEnabled: Boolean = false
        var debugEnabled: Boolean = false
    }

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
        PLAYING_CAST
    }

    private var playBackController: STRPlayBackController? = null
    private var videoController: StreaksBCVideoController? = null
    private var qualityController: BCQualityController? = null
    private var speedController: BCSpeedController? = null
    private var adController: BCAdController? = null
    private var upNextController: BCUpNextController? = null
    private var endScreenController: BCEndScreenController? = null
    private var reactionController: ReactionController? = null
    private var surfaceView: SurfaceView? = null
    private var subtitleView: STRSubtitleView? = null
    private var adLayout: STRAdLayout? = null
    private var aspectRatioLayout: StreaksAspectRatioFrameLayout? = null
    private var tapView: CircleClipTapView? = null
    private var secondsView: SecondsView? = null
    private var controlsLayout: ConstraintLayout? = null
    private var adIdText: TextView? = null
    private var adContainer: FrameLayout? = null
    private var overlayContainer: ViewGroup? = null
    private var loadingView: LoadingView? = null
    private var titleView: TextView? = null
    private var learnMoreText: TextView? = null
    private var adOverlayView2: View? = null

    private var overlayClickListener: View.OnClickListener? = null
    private var touchListener: View.OnTouchListener? = null
    private var selectedIndex = 0
    private var isContentPaused = false
    private var isLive = false
    private var isPaused = false
    private var playbackSpeed3 = 0f
    private var controllerClickListener: View.OnClickListener? = null
    private var preferences: SharedPreferences? = null
    private var container: ViewGroup? = null
    private var clickListener: View.OnClickListener? = null

    private var playerListener: STRPlayerListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            instanceState = savedInstanceState.getSerializable(INSTANCE_STATE_KEY) as InstanceState
        }
        // A new InstanceState is built only when nothing was restored from the saved bundle.
        if (instanceState == null) {
            instanceState = InstanceState(isLiveStream)
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext().applicationContext)
        preferences = prefs
        // If no speed has been stored, playback falls back to normal speed, 1.0.
        playbackSpeed = prefs?.getFloat("speed_value", 1.0f) ?: 1.0f
        hasControllerType = resources.getBoolean(ResourceIds.BoolIds.isTablet)

        isFullscreen = false
        isFullscreen2 = false
        bufferPercent = 0
        playHeadTime = 0
        contentRef = ""
        qualityType = Util.qualityFromCode(prefs?.getInt("video_quality", 0) ?: 0)
        recommendationEnabled = false
        adTagUrl = ""
        bitrateMode = -1
        recommendedIds = ArrayList()
        playlistItems = ArrayList()
        playbackRepository = PlaybackRepository()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(ResourceIds.LayoutIds.streaks_bc_video_player_fragment, null)
    }

    private fun initView(rootView: View) {
        adOverlayView2 = rootView.findViewById(ResourceIds.ViewIds.bc_seal_layout)
        titleView = rootView.findViewById(ResourceIds.ViewIds.tv_indicate_ad)
        surfaceView = rootView.findViewById(ResourceIds.ViewIds.surface_view)
        subtitleView = rootView.findViewById(ResourceIds.ViewIds.subtitle_view)
        adLayout = rootView.findViewById(ResourceIds.ViewIds.ad_layout)
        aspectRatioLayout = rootView.findViewById(ResourceIds.ViewIds.aspect_layout)
        learnMoreText = rootView.findViewById(ResourceIds.ViewIds.tv_learn_more)
        learnMoreText?.visibility = View.GONE
        val displayMetrics = requireContext().resources.displayMetrics
        val width = displayMetrics?.widthPixels ?: 0
        // The height keeps a 16:9 ratio using integer division. For example, a width of 1080 gives
        // 1080 * 9 / 16 = 607. If the display metrics are null, both the width and the height are
        // 0.
        val height = width * 9 / 16
        // Max and min video sizes are set to the same width and height, so track selection is held
        // to that one size.
        val playerParams = PlayerParams()
            .maxVideoSize(width, height)
            .minVideoSize(width, height)
            .maxAudioChannelCount(2)
            .viewportSize(width, height, true)
            .maxAudioBitrate(100)
            .preferredAudioLanguage("ja")
            .preferredTextLanguage("ja")
        // The application context is used so the controller does not hold a reference to the
        // activity.
        playBackController = STRPlayBackController.Builder(requireContext().applicationContext).build()
        playBackController?.createPlayer(playerParams
            .surfaceView(surfaceView)
            .subtitleView(subtitleView)
            .retrySetting(1, 1000L))

        // The listener is added only after createPlayer, so it attaches to a player that already
        // exists.
        playBackController?.addPlayerListener(playerListener)

        if (preferences?.getBoolean("isTablet", false) == true) {
            val displayMetrics2 = resources.displayMetrics
            val isLandscape = isLandscape()
            val width2 = displayMetrics2.widthPixels
            // Landscape uses width * 9 / 16 and portrait uses width / 1.78. For a width of 1200,
            // these give 675 and 674.
            resizeViews(if (isLandscape) width2 * 9 / 16 else (width2 / 1.78).toInt())
        } else {
            resizePlayerViews(isLandscape())
        }

        bindViews(rootView)
        addLayoutListener()

        // Each of these casts throws if the view found under the id is not the expected controller
        // type.
        videoController = rootView.findViewById<View>(ResourceIds.ViewIds.bc_video_controller) as StreaksBCVideoController
        videoController?.setVideoView(playBackController)
        videoController?.setVideoControllerListener(videoControllerListener)
        controllerClickListener = View.OnClickListener { v: View? -> onReactionClick(this, v) }
        videoController?.emojisBtn?.setOnClickListener(controllerClickListener)
        // Every overlay controller starts dismissed. Which one is visible is decided later from
        // the current ViewType.
        videoController?.dismiss()

        reactionController = rootView.findViewById<View>(ResourceIds.ViewIds.bc_reaction_controller) as ReactionController
        reactionController?.setReactionListener(reactionListener)
        clickListener = View.OnClickListener { v: View? -> this.onReactionViewClick(this, v) }
        reactionController?.setOnClickListener(clickListener)
        reactionController?.dismiss()

        adController = rootView.findViewById<View>(ResourceIds.ViewIds.bc_ad_controller) as BCAdController
        adController?.setControllerListener(adControllerListener)
        adController?.dismiss()

        qualityController = rootView.findViewById<View>(ResourceIds.ViewIds.bc_quality_controller) as BCQualityController
        qualityController?.setControllerListener(qualityControllerListener)
        qualityController?.dismiss()

        speedController = rootView.findViewById<View>(ResourceIds.ViewIds.bc_speed_controller) as BCSpeedController
        speedController?.setControllerListener(speedControllerListener)
        speedController?.dismiss()

        upNextController = rootView.findViewById<View>(ResourceIds.ViewIds.bc_up_next_controller) as BCUpNextController
        upNextController?.setControllerListener(upNextListener)
        upNextController?.dismiss()

        endScreenController = rootView.findViewById<View>(ResourceIds.ViewIds.bc_end_screen_controller) as BCEndScreenController
        endScreenController?.setControllerListener(endScreenListener)
        endScreenController?.dismiss()

        adContainer = rootView.findViewById<View>(ResourceIds.ViewIds.bc_ads_tap_layout) as FrameLayout
        overlayClickListener = View.OnClickListener { v: View? -> this.onCloseAdClick(this, v) }
        adContainer?.setOnClickListener(overlayClickListener)
        touchListener = View.OnTouchListener { v: View?, event: MotionEvent? -> this.handleTouch(this, v, event) }
        adContainer?.setOnTouchListener(touchListener)

        adIdText = rootView.findViewById<View>(ResourceIds.ViewIds.tv_ad_id) as TextView
        overlayContainer = rootView.findViewById(ResourceIds.ViewIds.ad_frame)
        loadingView = rootView.findViewById<View>(ResourceIds.ViewIds.bc_loading_view) as LoadingView
        loadingView?.hide()

        tapView = rootView.findViewById(ResourceIds.ViewIds.circleClipTapView)
        secondsView = rootView.findViewById(ResourceIds.ViewIds.seconds_view)
        controlsLayout = rootView.findViewById(ResourceIds.ViewIds.root_constraint_layout)
        controlsLayout?.visibility = View.GONE
        secondsView?.forward = true
        seekByButton(true)
        if (tapView != null) {
            // When the tap animation finishes, the controls are hidden.
            tapView!!.setPerformAtEnd { hideControls(this) }
        }
        bindRatingViews(rootView)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Tablets skip this block. On phones, portrait shows the system bars, while landscape
        // hides them and resets the surface layout.
        if (!this.resources.getBoolean(ResourceIds.BoolIds.isTablet)) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                SystemUiHelper.showSystemUi(this.requireActivity())
            } else {
                SystemUiHelper.hideSystemUi(this.requireActivity())
                this.resetSurfaceLayout()
            }
            videoController?.refreshLayout()
        }
        super.onConfigurationChanged(newConfig)
        adPlaybackHelper?.resetZoom()
        // Any pending notification is cancelled before a new one is posted. This way, several
        // configuration changes in a row produce only one size notification, 500 ms after the last
        // change.
        if (hideControlsTask != null) {
            handler?.removeCallbacks(hideControlsTask!!)
        }
        hideControlsTask = Runnable { notifyViewSizeChanged(this) }
        handler?.postDelayed(hideControlsTask!!, 500L)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The fragment starts in SEAL_VIEWS. A selectedIndex of -1 means no item is selected yet.
        updateViewVisibility(ViewType.SEAL_VIEWS)
        selectedIndex = -1
        isContentPaused = false
        isPaused = false
        // If tracking setup fails, the exception is only logged, so the rest of the setup still
        // runs.
        try {
            VrTrackingHelper.initialize(this.requireActivity(), getString(ResourceIds.StringIds.app_name), StreaksTrackingCallback())
        } catch (e: Exception) {
            Util.log("onCreate exception : $e")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Resources are released together with the view, because the views bound in initView
        // belong to this view hierarchy.
        releaseResources()
    }

    override fun onDestroy() {
        super.onDestroy()
        // cleanUp runs before saveAdPlayingList.
        cleanUp(true)
        saveAdPlayingList()
    }

    private var videoControllerListener: StreaksBCVideoController.ControllerListener? = null

    private var adControllerListener: BCAdController.AdControllerListener? = null

    private var qualityControllerListener: BCQualityController.QualityControllerListener? = null

    private var speedControllerListener: BCSpeedController.SpeedControllerListener? = null

    private var upNextListener: BCUpNextController.UpNextListener? = null

    private var endScreenListener: BCEndScreenController.EndScreenListener? = null

    private var reactionListener: ReactionController.ReactionListener? = null
}

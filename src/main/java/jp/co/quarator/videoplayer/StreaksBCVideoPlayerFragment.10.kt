package jp.co.quarator.videoplayer

import android.app.Activity
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.ArrayList
import java.util.Locale
import jp.co.zenneno.videoplayerlib.listener.BCEventListener
import jp.co.zenneno.videoplayerlib.listener.BCPlayerEventListener
import jp.co.zenneno.videoplayerlib.model.ErrorCode
import jp.co.zenneno.videoplayerlib.model.QualityType
import jp.co.zenneno.videoplayerlib.model.VideoControllerType
import jp.co.zenneno.videoplayerlib.util.BuildTypeConfig
import jp.co.zenneno.videoplayerlib.util.Util
import jp.co.zenneno.videoplayerlib.util.VrTrackingHelper
import jp.co.zenneno.videoplayerlib.view.BCAdController
import jp.co.zenneno.videoplayerlib.view.BCEndScreenController
import jp.co.zenneno.videoplayerlib.view.BCQualityController
import jp.co.zenneno.videoplayerlib.view.BCUpNextController
import jp.co.zenneno.videoplayerlib.view.LoadingView
import jp.co.zenneno.videoplayerlib.view.ReactionController
import jp.co.quarator.videoplayer.view.StreaksBCVideoController
import jp.melrovio.streaksplayer.player.STRPlayBackController
import jp.melrovio.streaksplayer.subtitle.STRSubtitleView
import jp.melrovio.streaksplayer.widget.STRAdLayout
import jp.melrovio.streaksplayer.widget.StreaksAspectRatioFrameLayout
import kotlinx.coroutines.Job

class StreaksBCVideoPlayerFragment : Fragment() {

    private var instanceState: InstanceState? = null
    private var playerEventListener: BCPlayerEventListener? = null
    private var isMuted: Boolean = false
    private var adListener: BCEventListener? = null
    private var adPlaying: Boolean = false
    private var isLocked: Boolean = false
    private var bitrateMode: Int = 0
    private var qualityType: QualityType? = null

    private var dragVideoView: Boolean = false
    private var container: ViewGroup? = null
    private var companionFlag: Boolean = false
    private var controlBar: ConstraintLayout? = null
    private var adEventTimestamp: Long = 0L
    private var isPlaybackReady: Boolean = false
    private var preferences: SharedPreferences? = null
    private var adIdCallback: AdIdCallback? = null
    private var programInfo: MovieInfo? = null
    private var appBuildVariant: String? = null
    private var isLive: Boolean = false

    private var adLabelView: AppCompatTextView? = null
    private var featureSupported: Boolean = false
    private var subtitleView: STRSubtitleView? = null
    private var adLayout: STRAdLayout? = null
    private var enabledFlag: Boolean = false
    private var programId: String? = null
    private var loadingView: LoadingView? = null
    private var aspectRatioLayout: StreaksAspectRatioFrameLayout? = null
    private var videoController: StreaksBCVideoController? = null
    private var controlsContainer: ViewGroup? = null
    private var clickListener: View.OnClickListener? = null
    private var seekPosition: Long = 0L
    private var playbackSpeed2: Double = 1.0
    var defaultQuality: QualityType = QualityType.AUTO
    private var cuePointsEnabled: Boolean = false
    private var isAutoPlayEnabled: Boolean = false

    private var adController: BCAdController? = null
    private var qualityController: BCQualityController? = null
    private var upNextController: BCUpNextController? = null
    private var endScreenController: BCEndScreenController? = null
    private var isFullscreen: Boolean = false
    private var adPlaying2: Boolean = false
    private var isFullScreenVertical: Boolean = false
    private var surfaceView: SurfaceView? = null
    private var coroutineJob: Job? = null
    private var controllerListener: StreaksBCVideoController.ControllerListener? = null
    private var reactionListener: ReactionController.ReactionListener? = null

    interface AdIdCallback {
        fun onAdvertisingIdInfo(info: AdvertisingIdClient.Info?)
    }

    private fun onPlaybackStateChanged2(playWhenReady: Boolean, playbackState: Int) {
        // The controller sees every state, including ones not handled below.
        videoController?.onPlaybackStateChanged(playbackState)
        when (playbackState) {
            // ready
            3 -> {
                if (playWhenReady) {
                    loadingView?.hide()
                    setAdPlaying(false)
                }
                videoController?.handlePlaybackEvent(if (playWhenReady) "didPlay" else "didPause")
            }
            // buffering
            2 -> {
                if (!isFullscreen && !dragVideoView) {
                    if (cuePointsEnabled) {
                        loadingView?.show()
                        // Clearing the flag means the spinner is forced visible only once per
                        // setting of cuePointsEnabled.
                        cuePointsEnabled = false
                    }
                    // Buffering is reported only while the spinner is visible.
                    if (loadingView?.isShown == true) {
                        videoController?.onBuffering()
                    }
                }
            }
        }
    }

    private fun cancelCoroutineJob() {
        coroutineJob?.cancel()
        // Nulling the field lets later code tell that no job is running.
        coroutineJob = null
    }

    private fun hideAdLabel() {
        // INVISIBLE keeps the label's layout space, so the surrounding views do not shift.
        adLabelView?.visibility = View.INVISIBLE
    }

    private fun checkNewUserPreRoll() {
        isAutoPlayEnabled = false
        // This is a one-shot flag: it is cleared as soon as it is read, so only the next
        // configuration enables autoplay.
        if (preferences?.getBoolean("is_new_user_to_skip_pre_roll", false) == true) {
            isAutoPlayEnabled = true
            preferences?.edit()?.putBoolean("is_new_user_to_skip_pre_roll", false)?.apply()
        }
        // The preference defaults to true, so the controller is shown only when it was stored as
        // false.
        if (isAutoPlayEnabled && isMuted && preferences?.getBoolean("ff_first_preroll_enable", true) == false) {
            playerEventListener?.onControllerShown()
        }
    }

    // Pins both the maximum and the minimum bitrate to the value picked for the quality type.
    private fun applyBitrateLimit(type: QualityType) {
        qualityType = type
        val isMobile = bitrateMode == 1
        var bitrate = 0
        if (integerList.isNotEmpty()) {
            when (qualityType) {
                // In mobile mode (bitrateMode 1) AUTO takes the lowest listed bitrate, otherwise
                // the highest.
                QualityType.AUTO -> bitrate = if (isMobile) integerList[0] else integerList[integerList.size - 1]
                QualityType.LOW -> bitrate = integerList[0]
                // MEDIUM reads index 1, so the list must hold at least two entries whenever it is
                // not empty; an empty list leaves the bitrate at 0 for both limits.
                QualityType.MEDIUM -> bitrate = integerList[1]
                QualityType.HIGH -> bitrate = integerList[integerList.size - 1]
                else -> {}
            }
        }
        // The grouping flag inserts locale separators, e.g. 1500000 prints as 1,500,000 in an
        // English locale.
        val message = String.format(Locale.getDefault(), "** limit bitrate changed = %,3d", bitrate)
        Util.log(message)
        playBackController?.setMaxBitrate(bitrate)
        playBackController?.setMinBitrate(bitrate)
        playerEventListener?.onQualityChanged(type)
        adListener?.onQualityUpdated(type)
    }

    fun getWatchProgressPercent(): Int {
        // While an ad plays, the position is taken as the full duration, so the result is 100.
        val position = if (adPlaying) getDuration() else (playBackController?.getCurrentPosition() ?: 0)
        var percent = 0
        if (getDuration() > 0 && position > 0) {
            // Integer division truncates, e.g. 45000 of 60000 gives 75.
            percent = (position * 100) / getDuration()
            val editor = preferences?.edit()
            val pushtiming = preferences?.getLong("push_timing_rate", 20L) ?: 20L
            // The popup flag is rewritten on every call with a positive duration and position;
            // with the default rate of 20, a result of 75 sets it true.
            editor?.putBoolean("is_show_custom_notification_popup", percent >= pushtiming)?.apply()
        }
        return percent
    }

    fun enableTooltip() {
        videoController?.setAbleShowTooltip(true)
    }

    fun setBuildType(buildType: String) {
        appBuildVariant = buildType
        BuildTypeConfig.setBuildType(buildType)
    }

    fun setControllerType(type: VideoControllerType) {
        videoController?.setControllerType(type)
        playerEventListener?.onControllerTypeChanged(type)
        adController?.setControllerType(type)
        qualityController?.setControllerType(type)
        upNextController?.setControllerType(type)
        upNextController?.let { upNext ->
            val params = upNext.layoutParams as RelativeLayout.LayoutParams
            // Controller types other than INLINE and FULLSCREEN keep the current margin.
            if (type == VideoControllerType.INLINE) {
                params.topMargin = Util.dpToPx(requireContext().applicationContext, 16f).toInt()
            } else if (type == VideoControllerType.FULLSCREEN) {
                params.topMargin = Util.dpToPx(requireContext().applicationContext, 52f).toInt()
            }
            upNext.layoutParams = params
        }
        endScreenController?.setControllerType(type)
        // Every controller type change drops the vertical fullscreen mode.
        setFullScreenVertical(false)
    }

    fun setProgramId(programId: String) {
        this.programId = programId
    }

    fun setSubtitleTextSize(textSize: Float) {
        subtitleView?.setFractionalTextSize(textSize)
    }

    fun setOverlayContainer(view: ViewGroup) {
        controlsContainer = view
    }

    fun configurePlayer(params: Bundle?) {
        // Earlier playback state is cleared before the new parameters are read.
        resetPlayback()
        val success = loadParams(params)
        if (success) {
            val isPlaylistMode = programInfo?.posterUrl != null || isPlaybackReady
            upNextController?.setDisplayAsPlaylist(isPlaylistMode)
            endScreenController?.setDisplayAsPlaylist(isPlaylistMode)
            updateUpNextLayout()
            checkNewUserPreRoll()
        } else {
            notifyError(ErrorCode.SYSTEM_ERROR)
        }
    }

    fun setFullScreenVertical(isFullVerticle: Boolean) {
        isFullScreenVertical = isFullVerticle
        videoController?.setFullScreenVertical(isFullScreenVertical)
    }

    fun setContainerView(view: ViewGroup) {
        container = view
    }

    fun setLocked(lock: Boolean) {
        isLocked = lock
    }

    fun setPlayerEventListener(listener: BCPlayerEventListener?) {
        playerEventListener = listener
    }

    fun resetPlayback() {
        cleanUp(false)
    }

    private var database: SQLiteDatabase? = null

    fun setDatabase(db: SQLiteDatabase?) {
        database = db
    }

    fun setEnabledFlag(value: Boolean) {
        enabledFlag = value
    }

    fun dpToPx(dp: Int): Int {
        val displayMetrics = resources.displayMetrics
        // This scales by the horizontal physical dpi over 160, e.g. 10 dp at an xdpi of 320 gives
        // 20 px.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT))
    }

    fun setSubtitleVisible(enable: Boolean) {
        subtitleView?.visibility = if (enable) View.VISIBLE else View.GONE
    }

    fun setPlaybackSpeed2(speed: Float) {
        // The controller display is updated before the player speed changes.
        videoController?.setSpeedVideo(speed)
        setPlaybackSpeed(speed)
    }

    fun setSubtitleAdded(mIsSubTitleAdd: Boolean) {
        featureSupported = mIsSubTitleAdd
    }

    fun setVrTrackingEnabled(enable: Boolean) {
        isLive = enable
    }

    private var playBackController: STRPlayBackController? = null

    fun resizePlayerViews(isFullScreen: Boolean) {
        // Returns early when the fragment is detached, because resources would be unavailable.
        if (!isAdded || context == null) return

        val displayMetrics = context?.resources?.displayMetrics
        // Despite its name, widthBy16x9 holds the video height: the screen height in fullscreen,
        // otherwise the screen width divided by 1.78, e.g. 1080 / 1.78 gives 606.
        val widthBy16x9 = if (isFullScreen) (displayMetrics?.heightPixels ?: 0) else ((displayMetrics?.widthPixels ?: 0) / 1.78).toInt()
        // Multiplying by 16 before dividing by 9 keeps integer precision, e.g. a height of 1080
        // gives 17280 / 9 = 1920.
        val widthBy6x9 = widthBy16x9 * 16
        val videoWidth = if (isFullScreen) widthBy6x9 / 9 else (displayMetrics?.widthPixels ?: 0)
        val videoHeight = widthBy16x9

        if (isFullScreen) {
            hideOverlays()
        }

        val adLayoutParams = adLayout?.layoutParams
        adLayoutParams?.width = videoWidth
        adLayoutParams?.height = videoHeight

        val aspectLayoutParams = aspectRatioLayout?.layoutParams
        aspectLayoutParams?.width = videoWidth
        aspectLayoutParams?.height = videoHeight

        val surfaceLayoutParams = surfaceView?.layoutParams
        surfaceLayoutParams?.width = videoWidth
        surfaceLayoutParams?.height = videoHeight

        // Reassigning the params makes each view pick up the new size.
        adLayout?.layoutParams = adLayoutParams
        surfaceView?.layoutParams = surfaceLayoutParams
        aspectRatioLayout?.layoutParams = aspectLayoutParams

        playBackController?.setViewportSize(videoWidth, videoHeight, true)
    }

    fun setScaleFactor(textSize: Double) {
        playbackSpeed2 = textSize
    }

    fun getAdExpressionTitle(): String = preferences?.getString("ad_expression_title", "") ?: ""

    class VrTrackingCallback : jp.co.zenneno.videoplayerlib.util.VrTrackingHelper.TrackingCallback {
        override fun onInitialized(initialized: Boolean) {
            val message = "vr tracking initialize result = $initialized"
        }
    }

    companion object {
        private const val VIDEO_ID_KEY: String = "videoId"
        private const val MDAS_ID_KEY: String = "mdasId"
        private const val NEXT_THUMBNAIL_KEY: String = "NextvideoThumnail"
        private const val KEY_NEXT_VIDEO_ID: String = "NextvideoId"
        private const val KEY_MAX_LOW_BITRATE: String = "max_low_bitrate"
        private const val KEY_IS_VISIBLE_PLAYER_NEXT_LAYOUT: String = "is_visible_player_next_layout"
        private const val KEY_POLICY_KEY: String = "policyKey"
        private const val SPEED_VALUE_KEY: String = "speed_value"
        private const val POST_ROLL_LABEL: String = "POST-ROLL"

        /**
         * This list lives in the companion object, so every fragment instance reads the same
         * bitrate ladder.
         */
        private var integerList: MutableList<Int> = ArrayList()

        fun hideSystemUi(activity: Activity?) {
            if (activity != null) {
                val decorView = activity.window.decorView
                // With sticky immersive mode, bars shown by a swipe hide again on their own.
                val flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                decorView.systemUiVisibility = flags
            }
        }

        fun showSystemUi(activity: Activity?) {
            if (activity != null) {
                // Zero clears every flag set in hideSystemUi.
                activity.window.decorView.systemUiVisibility = 0
            }
        }
    }
}

package jp.co.quarator.videoplayer

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.Locale
import jp.co.zenneno.videoplayerlib.R
import jp.co.zenneno.videoplayerlib.listener.BCPlayerEventListener
import jp.co.zenneno.videoplayerlib.model.AdInfo
import jp.co.zenneno.videoplayerlib.model.BCVideoEvent
import jp.co.zenneno.videoplayerlib.model.QualityType
import jp.co.zenneno.videoplayerlib.model.Recommendation
import jp.co.zenneno.videoplayerlib.task.AdvertisingIdTask
import jp.co.zenneno.videoplayerlib.util.CuePoint
import jp.co.zenneno.videoplayerlib.util.VrTrackingHelper
import jp.co.zenneno.videoplayerlib.view.BCAdController
import jp.co.zenneno.videoplayerlib.view.BCQualityController
import jp.co.zenneno.videoplayerlib.view.BCSpeedController
import jp.co.zenneno.videoplayerlib.view.BCUpNextController
import jp.co.zenneno.videoplayerlib.view.LoadingView
import jp.co.zenneno.videoplayerlib.view.ReactionController
import jp.co.quarator.videoplayer.view.StreaksBCVideoController
import jp.melrovio.streaksplayer.model.STRAd
import jp.melrovio.streaksplayer.player.STRPlayBackController
import jp.melrovio.streaksplayer.widget.StreaksAspectRatioFrameLayout

class StreaksBCVideoPlayerFragment : Fragment() {

    // Maximum interval between two taps that counts as a double tap
    private val fadeDurationMs: Int
    private var fadeAnimatorListener: AnimatorListenerAdapter? = null
    private var scheduledRunnable: Runnable? = null
    private var playlistItems: List<Recommendation>? = null
    private var hasRecommendations: Boolean = false
    private var retryCount: Int = 0
    private var defaultScaleText: AppCompatTextView? = null
    private var overlayContainer: ViewGroup? = null
    private var controlsHidden: Boolean = false
    private var isPaused: Boolean = false
    private var wasPlayingBeforePause: Boolean = false
    private var wasPlayingOnTouchStart: Boolean = false
    private var upNextController: BCUpNextController? = null
    private var adController: BCAdController? = null
    private var loadingView: LoadingView? = null
    private var playerState: PlayerState? = null
    private var advertisingTask: AdvertisingIdTask? = null
    private var lastAdPosition: Int = 0
    private var adPodIndex: Int = 0
    private var startTimeMs: Long = 0L
    private var videoId: String? = null
    private var hasStarted: Boolean = false
    private var isCompleted: Boolean = false
    private var dragVideoView: Boolean = false
    private var isAudioActive: Boolean = false

    interface AdIdCallback {
        fun onAdvertisingIdLoaded(info: AdvertisingIdClient.Info?)
    }

    /**
     * The container stays hidden unless the title contains "companion". onAdCompleted is only
     * reported in that case.
     */
    private fun showCompanion(companion: STRAd) {
        container?.visibility = View.GONE

        if (companion.getTitle().contains("companion")) {
            container?.visibility = View.VISIBLE

            val info = currentVideoInfo()
            playerEventListener?.onAdCompleted(adInfo, info)
        }
    }
    private var selectedIndex: Int = 0
    private var isPlaybackReady: Boolean = false
    private var isContentPaused: Boolean = false
    private var isLocked: Boolean = false

    private fun resetOverlays() {
        videoController?.hide()
        adPlaybackHelper?.resetZoom()
        animateDefaultScale()
    }
    private var handler: Handler? = null
    private var container: ViewGroup? = null
    private var surfaceView: SurfaceView? = null
    private var playbackRepository: PlaybackRepository? = null
    private var qualityType: QualityType? = null
    private var preferences: SharedPreferences? = null
    private var seekPosition: Long = 0
    private var videoController: StreaksBCVideoController? = null
    private var adInfo: AdInfo? = AdInfo()
    private var qualityController: BCQualityController? = null
    private var closeClickListener: View.OnClickListener? = null
    private var defaultQuality: QualityType = QualityType.AUTO
    private var speedControllerListener: BCSpeedController.SpeedControllerListener? = null
    private var qualityControllerListener: BCQualityController.QualityControllerListener? = null
    private var controlBar: ConstraintLayout? = null
    private var adControlsLayout: ConstraintLayout? = null
    private var speedController: BCSpeedController? = null
    private var learnMoreText: TextView? = null
    private var aspectRatioLayout: StreaksAspectRatioFrameLayout? = null
    private var isAdPlaying: Boolean = false
    private var instanceState: InstanceState? = null
    private var adsEnabled: Boolean = false
    private var reactionListener: ReactionController.ReactionListener? = null
    private var isFullscreen: Boolean = false
    private var vrListener: VrTrackingHelper.TrackingCallback? = null
    private var isLive: Boolean = false

    private var adPlaybackHelper: ControllerHolder? = null
    private var controlsEnabled: Boolean = false

    /**
     * This object is process-wide and shared by every fragment instance. It is separate from the
     * fragment's own adsEnabled field.
     */
    object PlaybackFlags {
        private var adsEnabled = false
        private var debugEnabled = false

        fun setAdsEnabled(enabled: Boolean) {
            adsEnabled = enabled
        }

        fun getEnabledState(): Boolean {
            return adsEnabled
        }

        fun setDebugEnabled(enabled: Boolean) {
            debugEnabled = enabled
        }

        fun getDebugEnabled(): Boolean {
            return debugEnabled
        }
    }

    /**
     * The lowercased title must contain "_clickable", must not contain "_non-clickable_clickable",
     * and must not contain "survey".
     */
    private fun updateLearnMore(ad: STRAd) {
        val shown = ad.getTitle().lowercase(Locale.ROOT).let {
            it.contains("_clickable") &&
                    !it.contains("_non-clickable_clickable") && !it.contains("survey")
        }

        learnMoreText?.visibility = if (shown) View.VISIBLE else View.GONE

        if (shown) {
            // The URL is the text after "clickThroughUrl=" up to the next comma. If the pattern is
            // absent, an empty string is used.
            val regex = Regex("""clickThroughUrl=([^,]+)""")
            val url = regex.find(ad.getAdString())?.groupValues?.get(1) ?: ""
            closeClickListener = View.OnClickListener { openClickThrough(url, it) }
            learnMoreText?.setOnClickListener(closeClickListener)
        }
    }

    /**
     * Only POINT_IN_TIME is refined by the cue point's name; other types are kept as they are.
     */
    private  fun resolvePositionType(cuePoint: CuePoint): CuePoint.PositionType =
        cuePoint.positionType().takeUnless { it == CuePoint.PositionType.POINT_IN_TIME }
            ?: detectPositionType(cuePoint)

    private var adIdCallback: AdIdCallback? = null

    private  fun openClickThrough(url: String, view: View) {
        openLink(url)
    }

    /**
     * Uppercasing with Locale.ENGLISH keeps the prefix match independent of the device locale. For
     * example, "pre-roll-1" gives BEFORE.
     */
    private  fun detectPositionType(cuePoint: CuePoint): CuePoint.PositionType =
        when {
            (cuePoint.properties()?.get("name") as String?)?.uppercase(Locale.ENGLISH)?.let {
                it.startsWith("PRE-ROLL")
            } == true -> CuePoint.PositionType.BEFORE
            (cuePoint.properties()?.get("name") as String?)?.uppercase(Locale.ENGLISH)?.let {
                it.startsWith("POST-ROLL")
            } == true -> CuePoint.PositionType.AFTER
            else -> CuePoint.PositionType.POINT_IN_TIME
        }

    private var playerEventListener: BCPlayerEventListener? = null

    companion object {
        private const val KEY_PROGRAM_EXIST_SKIP_PRE_ROLL = "program_exist_skip_pre_roll"
        private const val KEY_AD_RESUME = "AD_RESUME"
        private const val KEY_IS_VISIBLE_PLAYER_NEXT_LAYOUT = "is_visible_player_next_layout"
        private const val PRE_ROLL = "PRE-ROLL"
        private const val TEN_SECONDS_MS = 10000
        private const val KEY_VIDEO_ID = "videoId"
        private const val KEY_MDAS_ID = "mdasId"
        private var positions: List<Int> = ArrayList()

        fun showSystemUi(activity: Activity?) {
            if (activity != null) {
                // Setting 0 clears every flag set by hideSystemUi.
                activity.window.decorView.systemUiVisibility = 0
            }
        }

        fun hideSystemUi(activity: Activity?) {
            if (activity != null) {
                val decorView = activity.window.decorView
                // IMMERSIVE_STICKY lets a swipe show the bars briefly, and they hide again without
                // clearing these flags.
                decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            }
        }

    }

    /**
     * Reports at time 0 (or at retryCount) while playing, at 0 while paused, and on every whole
     * minute, such as 60 or 120. The same time is never reported twice in a row, and nothing is
     * sent in fullscreen.
     */
    private  fun checkPlayhead(time: Int) {
        val was25 = ((!isPaused && (time == 0 && time == 0 && retryCount == 0 || time == retryCount)
                || isPaused && time == 0) || (time > 0 && time % 60 == 0))
        val num = playBackController?.let {
            time == it.getDuration() && isContentPaused
        } ?: false

        if (was25 && selectedIndex != time && !isFullscreen) {
            if (!num) {
                // isContentPaused latches once time reaches the duration. After that the final
                // position is not reported again.
                isContentPaused = playBackController?.let {
                    time == it.getDuration() || isContentPaused
                } ?: isContentPaused
                selectedIndex = time
                sendVrTracking(time)
            }
        }
    }

    private  fun showControlBar() {
        controlBar?.visibility = View.VISIBLE
    }

    private  fun showNotJapanDialog(context: Context) {
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setMessage(R.string.not_japan)
            .setPositiveButton(android.R.string.ok, null)
            .setCancelable(false)
            .create().show()
    }

    /**
     * The threshold is duration minus 10 in the player's units. For example, a duration of 600
     * starts at 590.
     */
    private  fun showUpNextNearEnd(player: STRPlayBackController) {
        val endThreshold = (player.getDuration() - 10)
        if ((isPlaybackReady || hasRecommendations) && player.getCurrentPosition() >= endThreshold) {
            // hideAfter is only called while the view is not visible, so repeated progress ticks
            // near the end do not re-trigger it.
            if (upNextController?.visibility != View.VISIBLE) upNextController?.hideAfter(10000)
        }
    }

    /**
     * Touches are ignored while the quality or speed menu is open. seekPosition holds the time of
     * the last handled tap in ms, so a second tap within fadeDurationMs takes the double-tap
     * branch. qualityController, speedController and instanceState must be set before touches
     * arrive, because their values are read with !!.
     */
    private  fun onScreenTouch(event: MotionEvent) {
        val effectiveScale =
            adPlaybackHelper?.getScale() ?: 1.0f
        videoController?.setScaleFactor(effectiveScale)
        if (!qualityController?.isShowing!! && !speedController?.isShowing!!) {
            val currentTime = System.currentTimeMillis()
            if (currentTime - seekPosition < fadeDurationMs) {
                if (instanceState?.isPlayingAd!! || controlsEnabled || loadingView?.isShown == true) return

                // The first double tap switches on seek mode and restarts the delayed task. Later
                // taps while in seek mode go straight to handleSeekGesture.
                if (!controlsHidden) { controlsHidden = true; rescheduleDelayedTask() }

                if (controlsHidden) handleSeekGesture(event.x, event.y)
            }
            else if (controlsHidden) {
                if (instanceState?.isPlayingAd!! || controlsEnabled  || loadingView?.isShown == true) return

                handleSeekGesture(event.x, event.y)
            } else {
                if (isLocked) return
                if (loadingView?.isShown == true) return

                if (instanceState?.isPlayingAd!!) {
                    adController?.hide()
                } else {
                    videoController?.let {
                        it.hide()
                        showTooltipIfNeeded()
                    }
                }
            }

            // The early returns above skip this update, so a refused tap does not count toward the
            // next double tap.
            seekPosition = currentTime
        }
    }

    private  fun animateDefaultScale() {
        defaultScaleText?.visibility = View.VISIBLE
        defaultScaleText?.scaleX = 0.7f
        defaultScaleText?.scaleY = 0.7f

        // Any pending hide from an earlier call is removed, so only the latest one runs 700 ms
        // after this 300 ms grow from 0.7 to 1.0.
        fadeAnimatorListener = object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                scheduledRunnable?.let { handler?.removeCallbacks(it) }
                // Hide the label shortly after the animation ends
                scheduledRunnable = Runnable { defaultScaleText?.visibility = View.GONE }
                scheduledRunnable?.let { handler?.postDelayed(it, 700L) }
            }
        }

        defaultScaleText?.animate()?.apply {
            scaleX(1.0f)                        // scale to full size
            scaleY(1.0f)
            setDuration(300)
            setListener(fadeAnimatorListener)
        }

    }

    /**
     * PAUSE is only reported when ads are disabled and the rear bumper has not finished. Resume
     * always reports RESUME.
     */
    private fun pausePlayback() {
        playBackController?.let {
            it.pause()
            if (!adsEnabled && instanceState?.isRearBumperFinished()?.not() == true) {
                handleVideoEvent(BCVideoEvent.PAUSE)
            }
        }
    }

    private fun resumePlayback() {
        playBackController?.let {
            it.play()
            handleVideoEvent(BCVideoEvent.RESUME)
        }
    }

    private  fun openLink(link: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            requireContext().applicationContext.startActivity(intent)
        } catch (e: Exception) {
        }
    }

    private var playBackController: STRPlayBackController? = null

}

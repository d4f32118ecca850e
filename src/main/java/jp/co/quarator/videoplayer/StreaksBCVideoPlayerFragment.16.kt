package jp.co.quarator.videoplayer

import android.app.Activity
import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import jp.co.zenneno.videoplayerlib.listener.BCEventListener
import jp.co.zenneno.videoplayerlib.util.VrTrackingHelper
import jp.co.zenneno.videoplayerlib.view.BCAdController
import jp.co.zenneno.videoplayerlib.view.ReactionController
import jp.co.quarator.videoplayer.view.StreaksBCVideoController
import jp.melrovio.streaksplayer.player.STRPlayBackController
import jp.melrovio.streaksplayer.subtitle.STRSubtitleView
import jp.melrovio.streaksplayer.widget.STRAdLayout
import jp.melrovio.streaksplayer.widget.StreaksAspectRatioFrameLayout
import kotlin.math.sqrt

class StreaksBCVideoPlayerFragment : Fragment() {

    private var adController: BCAdController? = null
    private var isAdPlaying = false
    private var containerView: ViewGroup? = null
    private var isCasting = false
    private var isCompleted = false
    private var isEndScreenShown = false
    private var isResumeSelected = false
    private var resumePosition = 0L
    private var isFullScreen = false
    private var isMuted = false
    private var playerCallback: PlayerCallback? = null
    private var videoId: String? = null
    private var playerRootView: View? = null
    private var isReleased = false
    private var surfaceView: SurfaceView? = null
    private var subtitleView: STRSubtitleView? = null
    private var adLayout: STRAdLayout? = null
    private var aspectRatioLayout: StreaksAspectRatioFrameLayout? = null
    private var videoController: StreaksBCVideoController? = null
    private var playbackSpeed: Double = 1.0
    private var reactionListener: ReactionController.Listener? = null

    interface AdvertisingIdListener {
        fun onAdvertisingIdInfo(info: AdvertisingIdClient.Info?)
    }

    companion object {
        private const val KEY_INSTANCE_STATE = "instance_state"
        private const val TEN_THOUSAND = 10000
        private const val KEY_VIDEO_ID = "videoId"

        /**
         * A visibility of 0 clears every system UI flag set by hideSystemUi, so the bars return.
         */
        fun showSystemUi(activity: Activity?) {
            if (activity != null) {
                activity.window.decorView.systemUiVisibility = 0
            }
        }

        fun hideSystemUi(activity: Activity?) {
            if (activity != null) {
                val decorView = activity.window.decorView
                // Immersive sticky full screen with the navigation bar hidden
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            }
        }
    }

    class VrTrackingInitializeCallback : VrTrackingHelper.InitializeCallback {
        override fun onInitialized(result: Boolean) {
            StringBuilder().append("vr tracking initialize result = ").append(result)
        }
    }

    /**
     * One process-wide object, so every VideoZoomHandler reads and writes the same flags.
     */
    object PlaybackFlags {
        private var debugEnabled = false
        private var adsEnabled = false

        var scaleStarted: Boolean
            get() = debugEnabled
            set(value) { debugEnabled = value }

        var enabledState: Boolean
            get() = adsEnabled
            set(value) { adsEnabled = value }
    }

    class VideoZoomHandler(
        private val context: Context,
        private val videoView: View,
        private val tvScale: AppCompatTextView,
        private val baseWidth: Int,
        private val baseHeight: Int,
        private val controller: StreaksBCVideoController?,
        private val playbackController: STRPlayBackController?,
        private val surfaceView: SurfaceView?,
        private val listener: BCEventListener?,
        private val showOriginalFunction: () -> Unit
    ) {
        private var pointerCount = 0
        private var gestureState = 0

        private val scaleDetector: ScaleGestureDetector =
            ScaleGestureDetector(context, ZoomScaleListener())
        private val maxScale = 8f
        private val minScale = 1f
        private var currentScale = 1f
        private var fitScaleX = 1f
        private var fitScaleY = 1f
        private val defaultScale = 1f
        private var lastTouchX = 0f
        private var lastTouchY = 0f

        private var translateX = 0f
        private var translateY = 0f

        /**
         * Until setViewSize or updateScreenHeight is called, these hold the base width and height.
         */
        init {
            pointerCount = baseWidth
            gestureState = baseHeight
        }

        /**
         * Every event goes to the scale detector first, so pinch state is current before the pan
         * logic below reads isInProgress.
         */
        fun handleTouch(event: MotionEvent): Boolean {
            scaleDetector.onTouchEvent(event)
            when (event.action and MotionEvent.ACTION_MASK) {
                // DOWN falls through to record the touch point, so the first MOVE measures its
                // delta from where the finger landed.
                MotionEvent.ACTION_DOWN -> Unit
                MotionEvent.ACTION_MOVE -> {
                    // No panning while a pinch is in progress, or after a pinch has started and
                    // the active flag has since been cleared.
                    if (scaleDetector.isInProgress) return true
                    if (PlaybackFlags.scaleStarted && !PlaybackFlags.enabledState) return true
                    // At 1x there is nothing to pan, so the translation stays at zero.
                    if (currentScale == minScale) return true

                    val dx = event.x - lastTouchX
                    val dy = event.y - lastTouchY
                    translateX += dx
                    translateY += dy
                    // Clamping right after each delta keeps the running translation from building
                    // up past the limit.
                    clampTranslation()

                    val moveDistance = sqrt((dx * dx + dy * dy).toDouble())
                    // A pan longer than 10 px while zoomed keeps the shared active flag set, which
                    // lets the next MOVE keep panning.
                    if (moveDistance > 10f && currentScale != minScale) {
                        PlaybackFlags.enabledState = true
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // Only a release at 1x clears the flag, so a zoomed view stays pannable
                    // between gestures.
                    if (currentScale == minScale) {
                        PlaybackFlags.enabledState = false
                    }
                    return true
                }
                else -> return true
            }
            lastTouchX = event.x
            lastTouchY = event.y
            return true
        }

        fun updateScreenHeight() {
            gestureState = context.resources.displayMetrics.heightPixels
        }

        fun setViewSize(width: Int, height: Int) {
            pointerCount = width
            gestureState = height
        }

        private inner class ZoomScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            private var lastScale = 1f

            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                tvScale.visibility = View.VISIBLE
                PlaybackFlags.scaleStarted = true
                PlaybackFlags.enabledState = true
                // The controller is hidden so it does not cover the video while zooming.
                if (controller?.isShowing() == true) controller.hide()
                return super.onScaleBegin(detector)
            }

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // The scale stays within 1x to 8x; from 6x, a factor of 2 gives 8x, not 12x.
                currentScale = (currentScale * detector.scaleFactor)
                    .coerceAtLeast(minScale)
                    .coerceAtMost(maxScale)

                tvScale.text = "%.1f".format(currentScale) + "x"

                // Back at 1x, the offset is reset so the video is centred again.
                if (currentScale <= minScale) {
                    translateX = 0f
                    translateY = 0f
                }

                if (currentScale > minScale && currentScale <= maxScale) {
                    // The offset scales with the same factor, so the visible area grows or shrinks
                    // around the same point.
                    translateX *= detector.scaleFactor
                    translateY *= detector.scaleFactor
                    applyZoom()
                    surfaceView?.scaleX = currentScale
                    surfaceView?.scaleY = currentScale
                }
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                tvScale.visibility = View.GONE

                // This runs only when a pinch ends at 1x after starting above it.
                if (lastScale > minScale && currentScale == minScale) {
                    showOriginalFunction()
                }

                if (lastScale != currentScale) {
                    listener?.let {
                        val from = "%.1f".format(lastScale) + "x"
                        val to = "%.1f".format(currentScale) + "x"
                        it.onStateChanged(from, to)
                    }
                    // Below the fit scale, snap to whichever of the minimum and fit scale is nearer
                    if (currentScale < fitScaleX) {
                        // With a fit scale of 2, the threshold is 0.5: 1.6x snaps to 2x and 1.4x
                        // snaps to 1x.
                        val autoRevertThreshold = (fitScaleX - minScale) / 2
                        currentScale = if (currentScale >= minScale + autoRevertThreshold) {
                            fitScaleX
                        } else {
                            minScale
                        }
                        applyZoom()
                        surfaceView?.scaleX = currentScale
                        surfaceView?.scaleY = currentScale
                    }
                }
                // Set after the report, so the next change is reported from this end scale.
                lastScale = currentScale
                super.onScaleEnd(detector)
            }
        }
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

}

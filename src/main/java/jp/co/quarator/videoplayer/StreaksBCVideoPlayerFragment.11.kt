package jp.co.quarator.videoplayer

import android.content.SharedPreferences
import android.os.Build
import android.view.SurfaceView
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import jp.co.zenneno.videoplayerlib.CircleClipTapView
import jp.co.zenneno.videoplayerlib.SecondsView
import jp.co.zenneno.videoplayerlib.listener.BCEventListener
import jp.co.zenneno.videoplayerlib.listener.BCPlayerEventListener
import jp.co.zenneno.videoplayerlib.model.QualityType
import jp.co.zenneno.videoplayerlib.view.BCAdController
import jp.co.zenneno.videoplayerlib.view.BCEndScreenController
import jp.co.zenneno.videoplayerlib.view.BCUpNextController
import jp.co.zenneno.videoplayerlib.view.ReactionController
import jp.co.quarator.videoplayer.view.StarRatingLayout
import jp.co.quarator.videoplayer.view.StreaksBCVideoController
import jp.melrovio.streaksplayer.player.STRPlayBackController
import jp.melrovio.streaksplayer.player.STRPlayerListener
import jp.melrovio.streaksplayer.widget.STRAdLayout
import jp.melrovio.streaksplayer.widget.StreaksAspectRatioFrameLayout

class StreaksBCVideoPlayerFragment() : Fragment() {
    companion object  {
        private const val INSTANCE_STATE_KEY = "instance_state"
        private const val KEY_POLICY_KEY = "policyKey"
        private const val MDAS_ID_KEY = "mdasId"
        private const val KEY_OPTOUT = "optout"
        /**
         * As a companion member, this list is shared by every instance of the fragment.
         */
        private var integerList: MutableList<Int> = mutableListOf()
        private const val KEY_NEXT_VIDEO_ID = "NextvideoId"
        private const val KEY_NEXT_VIDEO_TITLE = "NextvideoTitle"
        private const val NEXT_THUMBNAIL_KEY = "NextvideoThumnail"
        private const val KEY_PROGRAM_EXIST_SKIP_PRE_ROLL: String = "program_exist_skip_pre_roll"

    }


    private var playerListener: STRPlayerListener? = null

    private var videoController: StreaksBCVideoController? = null

    private var preferences: SharedPreferences? = null

    private var isFullscreen2 = false


    private var qualityType: QualityType? = null

    private var featureSupported = false

    private var secondsView: SecondsView? = null

    private var playerEventListener: BCPlayerEventListener? = null

    private var defaultQuality: QualityType = QualityType.AUTO

    private var isLive = false

    private var defaultSpeed = 1.0f

    private var selectedIndex = 0

    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    private var adContainer: FrameLayout? = null

    private var adLayout: STRAdLayout? = null


    private var controlBar: ConstraintLayout? = null

    private var compactView: View? = null

    private var starRatingLayout: StarRatingLayout? = null

    private var adControlsLayout: ConstraintLayout? = null


    private var isPaused2 = false

    private var aspectRatioLayout: StreaksAspectRatioFrameLayout? = null

    private var surfaceView: SurfaceView? = null

    private var adPlaybackHelper: VideoZoomHandler? = null

    private var adOverlayView: View? = null

    private var adListener: BCEventListener? = null

    private var adControllerListener: BCAdController.AdControllerListener? = null

    private var upNextListener: BCUpNextController.UpNextListener? = null

    private var endScreenListener: BCEndScreenController.EndScreenListener? = null

    private var endScreenController: BCEndScreenController? = null

    private var programInfo: ProgramInfo? = null


    private var adLabelView: AppCompatTextView? = null

    private var controlsLayout: ConstraintLayout? = null

    private var reactionController: ReactionController? = null

    private var reactionListener: ReactionController.ReactionListener? = null

    private var tapView: CircleClipTapView? = null


    private var playBackController: STRPlayBackController? = null


    private var instanceState: InstanceState? = null

    fun resizeViews(streakHeight: Int) {
        val laidHeight = streakHeight
        // Width is derived from the height at a fixed 16:9 ratio, truncated by integer division:
        // height 540 gives width 960, and 541 gives 961 (8656 / 9).
        val laidWidth = (laidHeight * 16) / 9

        val zoomParams = adOverlayView?.layoutParams
        val containerParams = aspectRatioLayout?.layoutParams
        val surfaceParams = surfaceView?.layoutParams
        val adContentParams = adLayout?.layoutParams

        containerParams?.height = laidHeight
        containerParams?.width = laidWidth

        zoomParams?.height = laidHeight
        zoomParams?.width = laidWidth

       surfaceParams?.height = laidHeight
       surfaceParams?.width = laidWidth

        adContentParams?.height = laidHeight
        adContentParams?.width = laidWidth
        // Reassigning layoutParams makes the view request a new layout with the updated size.
        adLayout?.layoutParams = adContentParams
        aspectRatioLayout?.layoutParams = containerParams

            // The player viewport gets the same 16:9 box as the views so the rendered picture
            // matches their size.
            playBackController?.setViewportSize(
            laidWidth,
            laidHeight,
            true
            )
    }

    fun updateTitleVisibility(isFullscreen: Boolean) {
        videoController?.setTitleVisible(isFullscreen)
    }

    /**
     * Defaults to true when preferences are missing or the key is absent.
     */
    fun isAdProgressBarEnabled(): Boolean = preferences?.getBoolean("ad_progress_bar_enable", true) ?: true

    fun restorePlayerState() {
        // instanceState must be set before this runs; the !! throws otherwise.
        if (instanceState?.isPlayingVideo()!!) {
           hideSeekControlsInternal()
            instanceState?.setPlayingVideo(false)
        }
        setPlaybackSpeed(defaultSpeed)
        adListener?.onVolumeChanged(defaultSpeed)
        // The bitrate limit is reapplied only when the selected quality differs from the current
        // one.
        if (defaultQuality != qualityType) {
            applyBitrateLimit(defaultQuality)
        }
        setSubtitleVisible(isSubtitleEnabled())
    }

    fun setPlaybackListener(listener: BCEventListener?) {
        adListener = listener
    }

    fun handleSeekGesture(x: Float, y: Float) {
        // A null side means the tap hit neither edge, and the method returns without rescheduling
        // the delayed task.
        val side = getEdgeSwipeSide(x)
        videoController?.setVisibility(View.GONE)
        if (side == false) {
            controlsLayout?.visibility = View.VISIBLE
            // Changing direction resets the counter to 0 before the 10 is added. A counter at 30
            // going forward shows 10 after a left tap.
            if(secondsView?.isForward() == true){
                seekByButton(false)
                secondsView?.setForward(false)
                secondsView?.setSeconds(0)
            }
            // At position 0 there is nothing to rewind, so the controls are hidden again.
            if (playBackController?.getCurrentPosition() == 0) {
                controlsLayout?.visibility = View.GONE
            }
            isFullscreen2 = false
            selectedIndex = -1
           saveResumeIfPlaying()

            videoController?.onPreviousEpisode()
            secondsView?.visibility = View.VISIBLE
            // secondsView must be non-null here, because a null sum fails the cast to Int.
            secondsView?.setSeconds(secondsView?.getSeconds()?.plus(10) as Int)
            tapView?.performSilently { onDoubleTapLeft(this, x, y) }

        } else if (side == true) {
            controlsLayout?.visibility = View.VISIBLE
            // Repeated taps in the same direction keep the counter, which grows 10, 20, 30.
            if(secondsView?.isForward() == true) {
            } else {
                seekByButton(true)
                secondsView?.setForward(true)
                secondsView?.setSeconds(0)
            }
            // At the end of the media the controls are hidden again.
            if (playBackController?.getCurrentPosition() == playBackController?.getDuration()) {
                controlsLayout?.visibility = View.GONE
            }
            isFullscreen2 = false
            selectedIndex = -1
           saveResumeIfPlaying()
            videoController?.seekForward()
            secondsView?.visibility = View.VISIBLE
            secondsView?.setSeconds(secondsView?.getSeconds()?.plus(10) as Int)
            tapView?.performSilently { onDoubleTapRight(this@StreaksBCVideoPlayerFragment, x, y) }
        } else {
            return
        }
        // Reached only for a recognised left or right tap.
        rescheduleDelayedTask()
    }

    fun getPlaybackPosition(): Int {
        // -1 marks that no playback controller exists yet.
        if (playBackController == null) {
            return -1
        }
        // A completed playback reports its full duration as the position
        return if (instanceState?.isCompleted()!!) {
            getDuration()
        } else {
            playBackController?.getCurrentPosition() ?: 0
        }
    }

    /**
     * -1 when there is no playback controller.
     */
    fun getDuration(): Int = playBackController?.getDuration() ?: -1

    fun getSurfaceView(): SurfaceView? = surfaceView

    fun stopSeekHandler() {
        adPlaybackHelper?.updateScreenHeight()
        adPlaybackHelper?.resetZoom()
    }

    fun getSelectedQuality(): QualityType = defaultQuality

    fun isSubtitleEnabled(): Boolean {
        // The subtitle preference defaults to false and is also stored in isLive as a side effect.
        isLive = preferences?.getBoolean("subTitle_enable", false) ?: false
        return isLive && isFeatureSupported()
    }

    fun updateReactionCounts(love: Int, surprised: Int, sad: Int) {
        reactionController?.setReactionCounts(love, surprised, sad)
    }

    fun onRatingSubmitted(value: Float) {
        starRatingLayout?.setRating(value)
        compactView?.visibility = View.VISIBLE
        adControlsLayout?.visibility = View.VISIBLE
        refreshRatingOverlay()
        hideAdLabel()
        // The current rating is forwarded, or 0 when the rating layout is null.
        playerEventListener?.onVolumeChanged(starRatingLayout?.getRating() ?: 0f)
        playerEventListener?.onSeekingChanged(true)
    }

    fun isFeatureSupported(): Boolean =
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) false else featureSupported

    fun getVideoId(): String? = programInfo?.getChannelName()

    fun getPlaybackController(): STRPlayBackController? = playBackController

    fun showInfoText() {
        adLabelView?.visibility = View.VISIBLE
    }

    fun showSeekControls() {
        showSeekControlsInternal()
    }

    fun hideSeekControls() {
        hideSeekControlsInternal()
    }

    fun hideOverlays() {
        compactView?.visibility = View.GONE
        adControlsLayout?.visibility = View.GONE
        hideAdLabel()
        hideControlBar()
        playerEventListener?.onSeekingChanged(false)
    }

    fun hideControlBar() {
        controlBar?.visibility = View.INVISIBLE
    }

}

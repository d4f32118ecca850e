package jp.co.quarator.videoplayer

import android.animation.AnimatorListenerAdapter
import android.content.SharedPreferences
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
import androidx.lifecycle.lifecycleScope

import jp.co.zenneno.videoplayerlib.CircleClipTapView
import jp.co.zenneno.videoplayerlib.R
import jp.co.zenneno.videoplayerlib.SecondsView
import jp.co.zenneno.videoplayerlib.listener.AdEventListener
import jp.co.zenneno.videoplayerlib.listener.BCPlayerEventListener
import jp.co.zenneno.videoplayerlib.model.AdInfo
import jp.co.zenneno.videoplayerlib.model.Episode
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
import jp.co.quarator.videoplayer.view.RangeChangeListener
import jp.co.quarator.videoplayer.view.StarRatingLayout
import jp.co.quarator.videoplayer.view.StreaksBCVideoController
import jp.melrovio.streaksplayer.model.STRAd
import jp.melrovio.streaksplayer.player.CompanionAdSlotParams
import jp.melrovio.streaksplayer.player.STRPlayBackController
import jp.melrovio.streaksplayer.player.STRPlayerListener
import jp.melrovio.streaksplayer.subtitle.STRSubtitleView
import jp.melrovio.streaksplayer.widget.STRAdLayout
import jp.melrovio.streaksplayer.widget.StreaksAspectRatioFrameLayout

import kotlinx.coroutines.cancelChildren

/**
 * Fragment that hosts the player views, ad layers and controllers. Every reference is nullable so
 * that releaseResources can detach and drop each one.
 */
class StreaksBCVideoPlayerFragment : Fragment() {
    private var videoController: StreaksBCVideoController? = null

    private var playerEventListener: BCPlayerEventListener? = null

    private var playlistItems: List<Episode>? = null

    private var preferences: SharedPreferences? = null

    private var currentEpisode: Episode? = null

    private var companionAdSlotParams: CompanionAdSlotParams? = null

    private var companionAdListener: CompanionAdSlotParams.Listener? = null

    private var adOverlayView: View? = null

    private var overlayTextView: AppCompatTextView? = null

    private var defaultScaleText: AppCompatTextView? = null

    private var adIdText: TextView? = null

    private var titleView: TextView? = null

    private var learnMoreText: TextView? = null

    private var secondsView: SecondsView? = null

    private var controlsLayout: ConstraintLayout? = null

    private var tapView: CircleClipTapView? = null

    private var adLayout: STRAdLayout? = null

    private var aspectRatioLayout: StreaksAspectRatioFrameLayout? = null

    private var loadingView: LoadingView? = null

    private var subtitleView: STRSubtitleView? = null

    private var surfaceView: SurfaceView? = null

    private var instanceState: InstanceState? = null

    private var container: ViewGroup? = null

    private var playbackRepository: PlaybackRepository? = null

    private var controlsContainer: ViewGroup? = null

    private var playBackController: STRPlayBackController? = null

    private var overlayContainer: ViewGroup? = null

    private var adPlaybackHelper: VideoZoomHandler? = null

    private var adContainer: FrameLayout? = null

    private var adListener: AdEventListener? = null

    private var playerListener: STRPlayerListener? = null

    private var programInfo: MovieInfo? = null

    private var videoControllerListener: StreaksBCVideoController.ControllerListener? = null

    private var advertisingTask: AdvertisingIdTask? = null

    private var adController: BCAdController? = null

    private var appBuildVariant: String? = null

    private var adControllerListener: BCAdController.AdControllerListener? = null

    private var isLive = false

    private var qualityController: BCQualityController? = null

    private var cuePoints: List<CuePoint>? = null

    private var qualityControllerListener: BCQualityController.QualityControllerListener? = null

    private var isFullscreen = false

    private var speedController: BCSpeedController? = null

    private var bufferPercent = 0

    private var playbackSpeed = 0f

    private var handler: Handler? = null

    private var adTagUrl: String? = null

    private var progressTask: Runnable? = null

    private var contentRef: String? = null

    private var hideControlsTask: Runnable? = null

    private var recommendedIds: ArrayList<String>? = null

    private var hideControlsRunnable: Runnable? = null

    private var adInfo: AdInfo? = AdInfo()

    private var delayedRunnable: Runnable? = null

    private var adIdCallback: AdIdCallback? = null

    private var upNextController: BCUpNextController? = null

    private var vrListener: VrTrackingHelper.Listener? = null

    private var touchListener: View.OnTouchListener? = null

    private var endScreenController: BCEndScreenController? = null

    private var overlayTouchListener: View.OnTouchListener? = null

    private var reactionController: ReactionController? = null

    private var overlayClickListener: View.OnClickListener? = null

    private var closeClickListener: View.OnClickListener? = null

    private var clickListener: View.OnClickListener? = null

    private var fadeAnimatorListener: AnimatorListenerAdapter? = null

    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    private var adOverlayView2: View? = null

    private var controllerClickListener: View.OnClickListener? = null

    /**
     * Hides both the reaction panel and the video controls. onReactionViewClick hides only the
     * reaction panel.
     */
    private fun onReactionClick(view: View) {
        val reactionController = this.reactionController
        if (reactionController != null) {
            reactionController.hide()
        }
        val streaksBCVideoController = videoController
        if (streaksBCVideoController != null) {
            streaksBCVideoController.hide()
        }
    }

    private fun onReactionViewClick(view: View) {
        val reactionController = this.reactionController
        if (reactionController != null) {
            reactionController.hide()
        }
    }

    /**
     * Order matters: each listener is detached from its controller before that controller is
     * released or dropped, so no callback reaches a half-released fragment. This calls
     * viewLifecycleOwner and requireContext, so it must run while the fragment still has its view
     * and is attached; otherwise those calls throw IllegalStateException.
     */
    private fun releaseResources() {
        adPlaybackHelper = null
        instanceState = null
        VrTrackingHelper.release()
        val bCEndScreenController = endScreenController
        if (bCEndScreenController != null) {
            bCEndScreenController.setControllerListener(null)
        }
        endScreenListener = null
        val bCEndScreenController2 = endScreenController
        if (bCEndScreenController2 != null) {
            bCEndScreenController2.release()
        }
        endScreenController = null
        val bCAdController = adController
        if (bCAdController != null) {
            bCAdController.setControllerListener(null)
        }
        adControllerListener = null
        adController = null
        val reactionController1 = reactionController
        if (reactionController1 != null) {
            reactionController1.setReactionListener(null)
        }
        val reactionController2 = reactionController
        if (reactionController2 != null) {
            reactionController2.setOnClickListener(null)
        }
        clickListener = null
        reactionListener = null
        val reactionController3 = reactionController
        if (reactionController3 != null) {
            reactionController3.release()
        }
        reactionController = null
        val runnable = delayedRunnable
        if (runnable != null) {
            val handler = this.handler
            if (handler != null) {
                // Pending posts are removed while the handler reference still exists; once it is
                // nulled they could no longer be cancelled.
                handler.removeCallbacks(runnable)
            }
        }
        delayedRunnable = null
        val runnable2 = hideControlsRunnable
        if (runnable2 != null) {
            val handler2 = handler
            if (handler2 != null) {
                handler2.removeCallbacks(runnable2)
            }
        }
        val runnable3 = hideControlsTask
        if (runnable3 != null) {
            val handler3 = handler
            if (handler3 != null) {
                handler3.removeCallbacks(runnable3)
            }
        }
        val runnable4 = progressTask
        if (runnable4 != null) {
            val handler4 = handler
            if (handler4 != null) {
                handler4.removeCallbacks(runnable4)
            }
        }
        hideControlsRunnable = null
        hideControlsTask = null
        progressTask = null
        val handler5 = handler
        if (handler5 != null) {
            // A null token removes every remaining callback and message on this handler, including
            // ones not tracked in the fields above.
            handler5.removeCallbacksAndMessages(null)
        }
        handler = null
        val bCQualityController = qualityController
        if (bCQualityController != null) {
            bCQualityController.setControllerListener(null)
        }
        qualityControllerListener = null
        qualityController = null
        val bCSpeedController = speedController
        if (bCSpeedController != null) {
            bCSpeedController.setControllerListener(null)
        }
        speedControllerListener = null
        speedController = null
        val bCUpNextController = upNextController
        if (bCUpNextController != null) {
            bCUpNextController.setControllerListener(null)
        }
        upNextListener = null
        upNextController = null
        val streaksBCVideoController = videoController
        if (streaksBCVideoController != null) {
            streaksBCVideoController.dispose()
        }
        // Cancels the running coroutines but leaves the view lifecycle scope itself usable.
        viewLifecycleOwner.lifecycleScope.coroutineContext.cancelChildren()
        val view = adOverlayView
        if (view != null) {
            val viewTreeObserver = view.viewTreeObserver
            // Removing a listener from a dead ViewTreeObserver throws, so the isAlive check comes
            // first.
            if (viewTreeObserver != null && viewTreeObserver.isAlive) {
                viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            }
        }
        layoutListener = null
        releaseAdditionalResources()
        val streaksBCVideoController2 = videoController
        if (streaksBCVideoController2 != null) {
            val emojisBtn = streaksBCVideoController2.emojisBtn
            if (emojisBtn != null) {
                emojisBtn.setOnClickListener(null)
            }
        }
        overlayClickListener = null
        val streaksBCVideoController3 = videoController
        if (streaksBCVideoController3 != null) {
            streaksBCVideoController3.setVideoControllerListener(null)
        }
        videoControllerListener = null
        val circleClipTapView = tapView
        if (circleClipTapView != null) {
            // The end action is replaced with a no-op before cancelling, so anything
            // cancelAnimation triggers at the end runs nothing from this fragment.
            circleClipTapView.setPerformAtEnd { }
        }
        val circleClipTapView2 = tapView
        if (circleClipTapView2 != null) {
            circleClipTapView2.cancelAnimation()
        }
        tapView = null
        val frameLayout = adContainer
        if (frameLayout != null) {
            frameLayout.setOnTouchListener(null)
        }
        val frameLayout2 = adContainer
        if (frameLayout2 != null) {
            frameLayout2.setOnClickListener(null)
        }
        controllerClickListener = null
        touchListener = null
        adContainer = null
        val view2 = adOverlayView
        if (view2 != null) {
            view2.setOnTouchListener(null)
        }
        overlayTouchListener = null
        adOverlayView = null
        val textView = learnMoreText
        if (textView != null) {
            textView.setOnClickListener(null)
        }
        closeClickListener = null
        learnMoreText = null
        currentEpisode = null
        val companionAdSlotParams1 = companionAdSlotParams
        if (companionAdSlotParams1 != null) {
            companionAdSlotParams1.setListener(null)
        }
        companionAdListener = null
        companionAdSlotParams = null
        val advertisingIdTask = advertisingTask
        if (advertisingIdTask != null) {
            advertisingIdTask.cancel(true)
        }
        advertisingTask = null
        adIdCallback = null
        vrListener = null
        fadeAnimatorListener = null
        defaultScaleText = null
        aspectRatioLayout = null
        val secondsView1 = secondsView
        if (secondsView1 != null) {
            secondsView1.stopAnimation()
        }
        val secondsView2 = secondsView
        if (secondsView2 != null) {
            secondsView2.release()
        }
        secondsView = null
        adLayout = null
        subtitleView = null
        surfaceView = null
        programInfo = null
        controlsLayout = null
        preferences = null
        overlayContainer = null
        val loadingView1 = loadingView
        if (loadingView1 != null) {
            loadingView1.release()
        }
        loadingView = null
        container = null
        ArrayList<String>()
        overlayTextView = null
        titleView = null
        controlsContainer = null
        adIdText = null
        adOverlayView2 = null
        adTagUrl = null
        adInfo = null
        appBuildVariant = null
        contentRef = null
        recommendedIds = null
        cuePoints = null
        val bCAdController2 = adController
        if (bCAdController2 != null) {
            bCAdController2.setControllerListener(null)
        }
        // The player listener is removed before release, so release-time events are not delivered
        // here.
        val sTRPlayBackController = playBackController
        if (sTRPlayBackController != null) {
            sTRPlayBackController.removePlayerListener(playerListener)
        }
        playerListener = null
        val sTRPlayBackController2 = playBackController
        if (sTRPlayBackController2 != null) {
            // The playback controller is released before the repository.
            sTRPlayBackController2.release()
        }
        val playbackRepository1 = playbackRepository
        if (playbackRepository1 != null) {
            playbackRepository1.release()
        }
        playBackController = null
        playbackRepository = null
        videoController = null
        playerEventListener = null
        adListener = null
        playlistItems = null
        // This runs last because it needs requireContext.
        unregisterReceiver()
    }

    /**
     * Registers layoutListener on the ad overlay's ViewTreeObserver. releaseResources removes it
     * only while that observer is still alive.
     */
    private fun addLayoutListener() {
        val view = adOverlayView
        if (view != null) {
            val viewTreeObserver = view.viewTreeObserver
            if (viewTreeObserver != null) {
                viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            }
        }
    }

    /**
     * Binds the rating popup views and forwards rating changes to playerEventListener.
     */
    private fun bindRatingViews(rootView: View) {
        ratingPopup = rootView.findViewById<ConstraintLayout>(R.id.rating_popup)
        thanksText = rootView.findViewById<AppCompatTextView>(R.id.tv_thanks)
        controlBar = rootView.findViewById<ConstraintLayout>(R.id.rating_view)
        val starRatingLayout = rootView.findViewById<StarRatingLayout>(R.id.rating_bar)
        this.starRatingLayout = starRatingLayout
        if (starRatingLayout != null) {
            starRatingLayout.setRatingChangedListener(object : RangeChangeListener {
                // Only the second value of the range reaches the listener; the first is ignored.
                override fun onRangeChanged(i: Int, i2: Int) {
                    // The listener is read at callback time, so clearing playerEventListener later
                    // silences these events without unregistering.
                    val playerEventListener = this@StreaksBCVideoPlayerFragment.playerEventListener
                    if (playerEventListener != null) {
                        playerEventListener.onProgressChanged(i2)
                    }
                }
            })
        }
        // Runs after binding, so the newly found rating views exist when overlays are hidden.
        hideOverlays()
    }

    /**
     * Unregisters through the application context, so the receiver must have been registered on
     * that same context.
     */
    private fun unregisterReceiver() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException. The
        // null check plus the reset below make repeat calls do nothing.
        if (networkReceiver == null) {
            return
        }
        // requireContext throws if the fragment is no longer attached.
        val applicationContext = requireContext().applicationContext
        if (applicationContext != null) {
            applicationContext.unregisterReceiver(networkReceiver)
        }
        networkReceiver = null
    }

    /**
     * Only mid-roll ads clear cue markers. The cue time is in ms, and the ad offset is in seconds.
     */
    private fun seekToMidRollCues(strAd: STRAd) {
        if (strAd.role == STRAd.STRAdRoll.MID_ROLL) {
            val list = cuePoints
            if (list != null) {
                // map is used only for its side effects; its result is discarded.
                list.map { cuePoint ->
                    if (cuePoint.positionType == CuePoint.PositionType.POINT_IN_TIME) {
                        val time = cuePoint.time
                        // This 0 fallback is never used for removal, because a null time makes the
                        // comparison below false.
                        val timeMs = time ?: 0L
                        val time2 = cuePoint.time
                        // The ms value is divided as an integer before the comparison, so
                        // fractions are dropped. A cue at 90500 ms gives 90.0 and matches an
                        // offset of 90.0 but not 90.5.
                        if ((if (time2 != null) (time2 / 1000).toDouble() else null) == strAd.adPodInfo.timeOffset) {
                            val streaksBCVideoController = videoController
                            if (streaksBCVideoController != null) {
                                // The marker is removed at the cue's original ms value, not the
                                // truncated seconds.
                                streaksBCVideoController.removeMarksAt(timeMs)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Progress and duration are pushed to the controller as Int milliseconds.
     */
    private fun updateProgress(sTRPlayBackController: STRPlayBackController) {
        var currentMsPosition = sTRPlayBackController.currentMsPosition.toInt()
        val msDuration = sTRPlayBackController.msDuration.toInt()
        // Clamps the position to the duration. For example, a position of 61000 with a duration of
        // 60000 shows 60000.
        if (currentMsPosition >= msDuration) {
            currentMsPosition = msDuration
        }
        val streaksBCVideoController = videoController
        if (streaksBCVideoController != null) {
            streaksBCVideoController.setProgress(currentMsPosition)
        }
        val streaksBCVideoController2 = videoController
        if (streaksBCVideoController2 != null) {
            streaksBCVideoController2.setDuration(msDuration)
        }
    }

    // Fills the [ads_params.*] placeholders of an ad tag URL.
    private fun buildAdTagUrl(
        base: String, programKey: String, episodeKey: String, vpmute: String, tvcuGenderCode: String,
        rdid: String, vrUuid: String, idtype: String, tvcuPcode: String, tvcuCcode: String, tvcuZcode: String,
        tvcuGender: String, tvcuAge: String, tvcuAgeGrp: String, deliveryType: String, guid: String,
        interestUrle: String
    ): String {
        // Placeholders are replaced literally, not as regex, and every occurrence is replaced. The
        // closing bracket keeps "[ads_params.tvcu_age]" from matching inside
        // "[ads_params.tvcu_agegrp]", and the same holds for tvcu_gender and tvcu_gender_code, so
        // the order of these calls does not matter. Values are inserted unencoded. A value that
        // contains a later placeholder's text will be replaced again. Placeholders missing from
        // base leave base unchanged.
        return base
            .replace("[ads_params.programkey]", programKey)
            .replace("[ads_params.episodekey]", episodeKey)
            .replace("[ads_params.vpmute]", vpmute)
            .replace("[ads_params.tvcu_gender_code]", tvcuGenderCode)
            .replace("[ads_params.rdid]", rdid)
            .replace("[ads_params.vr_uuid]", vrUuid)
            .replace("[ads_params.idtype]", idtype)
            .replace("[ads_params.tvcu_pcode]", tvcuPcode)
            .replace("[ads_params.tvcu_ccode]", tvcuCcode)
            .replace("[ads_params.tvcu_zcode]", tvcuZcode)
            .replace("[ads_params.tvcu_gender]", tvcuGender)
            .replace("[ads_params.tvcu_age]", tvcuAge)
            .replace("[ads_params.tvcu_agegrp]", tvcuAgeGrp)
            .replace("[ads_params.delivery_type]", deliveryType)
            .replace("[ads_params.guid]", guid)
            .replace("[ads_params.interest_urle]", interestUrle)
    }
}

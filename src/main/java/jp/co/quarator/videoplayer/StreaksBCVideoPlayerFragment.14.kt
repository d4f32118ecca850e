package jp.co.quarator.videoplayer

import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.io.Serializable
import jp.co.zenneno.videoplayerlib.model.AppConfig
import jp.co.zenneno.videoplayerlib.model.BCVideoEvent
import jp.co.zenneno.videoplayerlib.model.Recommendation
import jp.co.zenneno.videoplayerlib.task.PlayerTask
import jp.co.zenneno.videoplayerlib.util.CuePoint
import jp.co.zenneno.videoplayerlib.util.Util
import jp.co.zenneno.videoplayerlib.util.VrTrackingHelper
import jp.co.zenneno.videoplayerlib.view.BCAdController
import jp.co.zenneno.videoplayerlib.view.BCEndScreenController
import jp.co.zenneno.videoplayerlib.view.BCQualityController
import jp.co.zenneno.videoplayerlib.view.BCSpeedController
import jp.co.zenneno.videoplayerlib.view.BCUpNextController
import jp.co.zenneno.videoplayerlib.view.ReactionController
import jp.co.quarator.videoplayer.view.StreaksBCVideoController
import jp.melrovio.streaksplayer.player.CompanionAdSlotParams
import jp.melrovio.streaksplayer.player.STRPlayBackController
import jp.melrovio.streaksplayer.player.STRPlayerListener
import jp.melrovio.streaksplayer.widget.STRAdLayout
import jp.melrovio.streaksplayer.widget.StreaksAspectRatioFrameLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StreaksBCVideoPlayerFragment : Fragment() {

    companion object {
        private const val VIDEO_ID_KEY = "videoId"
        private const val PRE_ROLL_LABEL = "PRE-ROLL"
        private const val KEY_IS_VISIBLE_PLAYER_NEXT_LAYOUT = "is_visible_player_next_layout"

        /**
         * Clearing all flags to 0 brings back the status and navigation bars. A null activity is a
         * no-op.
         */
        @Suppress("DEPRECATION")
        fun showSystemUi(activity: Activity?) {
            if (activity != null) {
                activity.window.decorView.systemUiVisibility = 0
            }
        }

        @Suppress("DEPRECATION")
        fun hideSystemUi(activity: Activity?) {
            if (activity != null) {
                val decorView: View = activity.window.decorView
                // 몰입형 전체 화면: IMMERSIVE_STICKY | FULLSCREEN | HIDE_NAVIGATION
                decorView.systemUiVisibility = 4102
            }
        }
    }

    private var container: ViewGroup? = null
    private var videoController: StreaksBCVideoController? = null
    private var endScreenController: BCEndScreenController? = null

    private var speedController: BCSpeedController? = null
    private var qualityController: BCQualityController? = null

    private var isCaptionVisible: Boolean = false

    private var reactionController: ReactionController? = null
    private var surfaceView: SurfaceView? = null
    private var adContainer: FrameLayout? = null

    @Suppress("DEPRECATION")
    private var clickListener: View.OnClickListener? = null
    private var cuePointsEnabled: Boolean = false
    @Suppress("DEPRECATION")
    private var playBackController: STRPlayBackController? = null
    private var eventListener: STRPlayerListener? = null
    private var upNextController: BCUpNextController? = null

    private var adController: BCAdController? = null

    private var isAdFinished: Boolean = false
    private var instanceState: InstanceState? = null
    private var adControlsLayout: ConstraintLayout? = null
    private var offlineTextView: AppCompatTextView? = null
    private var adLayout: STRAdLayout? = null
    private var aspectRatioLayout: StreaksAspectRatioFrameLayout? = null

    private var adLoaded: Boolean = false
    private var videoZoomHandler: VideoZoomHandler? = null
    private var playerHandler: PlayerHandler? = null
    private var playbackSpeed: Double = 1.0

    private var cuePoints: List<CuePoint>? = null
    private var companionAdSlotParams: CompanionAdSlotParams? = null
    private var selectedIndex: Int = 0
    private var isSeekable: Boolean = false

    private var errorCount: Int = 0
    private var isLive: Boolean = false
    private var adPlaying: Boolean = false
    private var currentEpisode: Recommendation? = null
    private var touchListener: View.OnTouchListener? = null
    private var playerNextEnabled: Boolean = false
    private var overlayClickListener: View.OnClickListener? = null
    private var controllerClickListener: View.OnClickListener? = null
    private var companionAdListener: CompanionAdSlotParams.Listener? = null

    private var vrListener: VrTrackingHelper.TrackingCallback? = null
    private var adIdCallback: AdvertisingIdCallback? = null
    private var companionFlag: Boolean = false
    private var adResume: Boolean = false
    private var isFullscreen: Boolean = false
    private var playlistItems: List<Recommendation>? = null
    private var advertisingTask: PlayerTask? = null
    private var enabledFlag: Boolean = false
    private var playbackSpeed3: Float = 0f
    private var startTimeMillis: Long = 0
    private var adsEnabled: Boolean = false
    private var isPaused: Boolean = false
    private var isStreamLive: Boolean = false
    private var preferences: SharedPreferences? = null
    private var videoControllerListener: StreaksBCVideoController.Listener? = null
    private var qualityControllerListener: BCQualityController.Listener? = null


    override fun onPause() {
        super.onPause()
        companionFlag = true
        Util.log("# playing ad : " + instanceState?.isPlayingAd)

        // A null instanceState counts as not playing an ad here, so nothing is saved.
        if (instanceState?.let { it.isPlayingAd } == true) {
            saveAdPlayingList()
        }

        // 최신 플레이어 상태 반영
        instanceState?.let {
            // This only ever raises isPlayingVideo; onResume is where it is lowered again.
            if (playBackController?.isPlaying == true) {
                it.isPlayingVideo = true
            }
        }
        Util.log("# playing video : " + instanceState?.isPlayingVideo)

        // The instanceState reads in onPause and onResume use !!, so instanceState must be set
        // before the fragment first pauses; a null state throws here rather than skipping.
        if (!instanceState?.isAdCompleted!!) {
            saveResumeIfPlaying()
        }
        unregisterReceiver()
        val mainEnded = instanceState?.isMainMovieEnded!!
        // The main-ended-without-rear-bumper case is tested first; both branches send LEAVE and
        // set adsEnabled, which onResume clears again.
        when {
            mainEnded && !instanceState?.isRearBumperFinished!! -> {
                // 메인 영상 끝났고 리어 범퍼가 끝나지 않았다면
                handleVideoEvent(BCVideoEvent.LEAVE)
                adsEnabled = true
            }
            instanceState?.isPlayingAd!! -> {
                handleVideoEvent(BCVideoEvent.LEAVE)
                adsEnabled = true
            }
        }

        // Zoom is reset only when enabledFlag was off. The flag is then always cleared, so the
        // next pause resets zoom unless it is turned on again.
        if (!enabledFlag) {
            videoZoomHandler?.resetZoom()
        }
        setEnabledFlag(false)
    }

    override fun onResume() {
        super.onResume()

        companionFlag = false
        // These undo the values onPause set, so every resume starts from the same flags.
        adsEnabled = false
        startTimeMillis = 0
        registerConnectivityReceiver()
        updateNetworkState()
        onResumePlayer()

        // 광고가 진행 중이었던 상태
        if (instanceState?.isPlayingAd == true) {
            adResume = true
            adController?.updatePlayPauseVisibility(true)
            if (preferences?.getBoolean("system_notification_popup_showing", false) == false) {
                preferences?.edit()?.putBoolean("system_notification_popup_showing", false)?.apply()

            }

        } else if (instanceState?.isPlayingVideo!!) {
            // 영상만 재생 중이었던 경우
            if (!qualityController?.isShowing()!! && !speedController?.isShowing()!!) {
                instanceState?.isPlayingVideo = false
            }
        }

        isCaptionVisible = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Util.log("*** ${this::class.java.simpleName}.onSaveInstanceState ***")
        // The whole InstanceState is written under "instance_state"; a null state is stored as
        // null.
        outState.putSerializable("instance_state", instanceState)
    }

    override fun onStart() {
        super.onStart()
        // Reset to -1 on every start, not to the field's initial 0.
        selectedIndex = -1
        adIdCallback = object : AdvertisingIdCallback {
            override fun onAdvertisingIdLoaded(info: AdvertisingIdClient.Info?) {
                // A null info still overwrites both fields, so an id from an earlier start is not
                // kept.
                if (info != null) {
                    isLimitAdTrackingEnabled = info.isLimitAdTrackingEnabled
                    advertisingId = info.id
                } else {
                    isLimitAdTrackingEnabled = false
                    advertisingId = ""
                }
                Util.log(
                    "** Advertising ID = $advertisingId, limit = $isLimitAdTrackingEnabled"
                )
            }
        }

        // 코루틴으로 백그라운드에서 AdvertisingIdClient 호출
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val adInfo: AdvertisingIdClient.Info =
                    AdvertisingIdClient.getAdvertisingIdInfo(requireContext().applicationContext)
                withContext(Dispatchers.Main) {
                    adIdCallback?.onAdvertisingIdLoaded(adInfo)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        isCaptionVisible = true
        onStopPlayer()

    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        isAdFinished = true


    }

    /**
     * Only episodeTitle is exposed through Recommendation.getTitle; programTitle stays outside
     * that interface.
     */
    class EpisodeItem(
        var episodeTitle: String,
        var programTitle: String,
        private var imgUrl: String,
        private var platformID: String
    ) : Recommendation {
        override fun getTitle(): String = episodeTitle
        override fun getImageUrl(): String = imgUrl
        override fun getPlatformId(): String = platformID

        fun setImgUrl(imgUrl: String) {
            this.imgUrl = imgUrl
        }

        fun setPlatformID(platformID: String) {
            this.platformID = platformID
        }
    }

    interface AdvertisingIdCallback {
        fun onAdvertisingIdLoaded(info: AdvertisingIdClient.Info?)
    }

    /**
     * Kept in the saved Bundle through Java serialization. serialVersionUID stays 1L, so field
     * changes must stay compatible with states already saved under it.
     */
    private class InstanceState(isPlayingAd: Boolean) : Serializable {
        var appConfig: AppConfig? = null
        var isPlayingVideo: Boolean = false
        var isVideoPaused: Boolean = false
        var isAdLoaded: Boolean = false
        var videoTitle: String? = null
        var isPlayingAd: Boolean = isPlayingAd
        /**
         * A fresh state always starts on the main movie, not the rear bumper.
         */
        var movieType: MovieType = MovieType.MAIN
        var isSeekable = false
        var isLive = false
        var isMuted: Boolean = false
        var playerId: String? = null
        var retryCount = 0
        var currentIndex = 0
        var isAdCompleted: Boolean = false
        var adIndex: Int = 0
        var isMainMovieEnded: Boolean = false
        var isRearBumperFinished: Boolean = false

        companion object {
            private const val serialVersionUID = 1L
        }
    }

    private enum class MovieType { MAIN, REARBUMPER }

    class VrTrackingInitListener : VrTrackingHelper.TrackingCallback {
        override fun onInitialized(result: Boolean) {
            "vr tracking initialize result = $result"
        }
    }

    /**
     * Process-wide flags shared by every fragment instance, not per-player state.
     */
    object PlaybackFlags {
        var isPlayingAd: Boolean = false
        var isAdsEnabled: Boolean = false
    }

}

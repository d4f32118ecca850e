package jp.co.quarator.videoplayer

import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import jp.co.zenneno.videoplayerlib.CircleClipTapView
import jp.co.zenneno.videoplayerlib.SecondsView
import jp.co.zenneno.videoplayerlib.listener.BCEventListener
import jp.co.zenneno.videoplayerlib.model.AppConfig
import jp.co.zenneno.videoplayerlib.model.ErrorCode
import jp.co.zenneno.videoplayerlib.task.LoadAppConfigTask
import jp.co.zenneno.videoplayerlib.util.CuePoint
import jp.co.zenneno.videoplayerlib.util.ResumeCache
import jp.co.zenneno.videoplayerlib.util.Util
import jp.co.zenneno.videoplayerlib.util.VrTrackingHelper
import jp.co.zenneno.videoplayerlib.view.BCAdController
import jp.co.zenneno.videoplayerlib.view.BCEndScreenController
import jp.co.zenneno.videoplayerlib.view.BCQualityController
import jp.co.zenneno.videoplayerlib.view.BCSpeedController
import jp.co.zenneno.videoplayerlib.view.LoadingView
import jp.co.zenneno.videoplayerlib.view.ReactionController
import jp.co.quarator.videoplayer.view.StreaksBCVideoController
import jp.melrovio.streaksplayer.model.STRAd
import jp.melrovio.streaksplayer.player.CompanionAdSlotParams
import jp.melrovio.streaksplayer.player.STRPlayBackController
import jp.melrovio.streaksplayer.player.STRPlayerListener
import jp.melrovio.streaksplayer.widget.StreaksAspectRatioFrameLayout
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class StreaksBCVideoPlayerFragment : Fragment() {

    private var advertisingTask: LoadAppConfigTask? = null
    private var adIdCallback: AdIdCallback? = null
    private var container: ViewGroup? = null
    private var bufferPercent = 0
    private var retryCount = 0
    private var castConnected = false
    private var adResume = false
    private var companionFlag = false
    private var companionAdSlotParams: CompanionAdSlotParams? = null

    private var startTimeMillis: Long = 0

    private var adPlaying = false

    private var playbackRepository: PlaybackRepository? = null

    // プレイヤーのインスタンスの状態
    private var instanceState: InstanceState? = null

    // コンテンツ映像のView
    private var videoView: SurfaceView? = null
    private var aspectRatioLayout: StreaksAspectRatioFrameLayout? = null

    // コントロールオーバーレイのコンテナ
    private var overlayContainer: ViewGroup? = null

    // 各種コントローラ
    private var videoController: StreaksBCVideoController? = null
    private var adController: BCAdController? = null
    private var endScreenController: BCEndScreenController? = null
    private var loadingView: LoadingView? = null

    // タッチ動作
    private var doubleTapView: CircleClipTapView? = null
    private var seekMsgView: SecondsView? = null
    private var touchDownX: Float = 0f
    private var touchDownY: Float = 0f
    private var dragVideoView = false

    // 再開機能
    private var isResumeRequested = false

    // 広告
    private var programInfo: MovieInfo? = null // 番組情報
    private var isAdPlaying = false
    private var seekPosition: Long = 0

    // 再生速度
    private var playbackSpeed = 1.0
    private var currentSpeed: Float = 0f

    private var clickListener: View.OnClickListener? = null
    private var isMuted: Boolean = false
    private val autoHideDelayMs = 0
    private var playBackController: STRPlayBackController? = null

    private var fadeAnimatorListener: AnimatorListenerAdapter? = null
    private var adIndex: Int = 0
    private var isLive: Boolean = false
    private var adContainer: FrameLayout? = null
    private var adPlaying2: Boolean = false
    private var currentAd: STRAd? = null
    private var adsEnabled: Boolean = false
    private var isPaused: Boolean = false
    private var adListener: BCEventListener? = null
    private var adPodIndex: Int = 0
    private var coroutineJob: Job? = null
    private var playHeadTime: Int = 0
    private var midRollPosition: Int = 0
    private var playerListener: STRPlayerListener? = null
    private var cuePoints: List<CuePoint>? = null
    private var qualityListener: BCQualityController.QualityListener? = null
    private var speedListener: BCSpeedController.SpeedListener? = null
    private var reactionListener: ReactionController.ReactionListener? = null

    interface AdIdCallback {
        fun onAdvertisingIdLoaded(result: AdvertisingIdClient.Info?)
    }

    companion object {
        private const val KEY_VIDEO_TYPE = "videoType"
        private const val KEY_VR_BEACON_FLAG = "vrBeaconFlag"
        private const val KEY_GENERAL_MAX_BITRATE = "general_max_bitrate"
        private const val KEY_IS_VISIBLE_PLAYER_NEXT_LAYOUT = "is_visible_player_next_layout"
        private const val KEY_AD = "ad"
        private const val KEY_VIDEO_ID = "videoId"
        private const val KEY_MDAS_ID = "mdasId"

        fun showSystemUi(activity: Activity?) {
            if (activity != null) {
                // Zero clears every flag, bringing back the status and navigation bars.
                activity.window.decorView.systemUiVisibility = 0
            }
        }

        fun hideSystemUi(activity: Activity?) {
            if (activity != null) {
                val decorView = activity.window.decorView
                // With immersive sticky, a swipe shows the bars briefly and they hide again on
                // their own.
                decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
        }
    }

    class VrTrackingCallback : VrTrackingHelper.TrackingCallback {
        override fun onInitialized(result: Boolean) {
            "vr tracking initialize result = $result"
        }
    }

    /**
     * フィーチャーフラグのセット
     */
    object PlaybackFlags {
        private var adsEnabled = false

        private var debugEnabled = false

        fun getEnabledState(): Boolean {
            return adsEnabled
        }

        fun setAdsEnabled(realAds: Boolean) {
            adsEnabled = realAds
        }
        fun isDebugEnabled(): Boolean {
            return debugEnabled
        }

        fun setDebugEnabled(debugEnabled: Boolean) {
            this.debugEnabled = debugEnabled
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
        PLAYING_CAST,
    }

    /**
     * True only when a tagline exists and is not empty; a null programInfo or tagline gives false.
     */
    private fun isTaglineSet(): Boolean = programInfo?.getTagline()?.equals("", ignoreCase = true) == false


    // =========================================
    // プレイヘッド位置進行タスク
    // =========================================
    private fun startProgressTask() {
        // Only one progress loop may run; a second call while the job is active returns here, so
        // updates are never pushed twice per second.
        if (coroutineJob?.isActive == true) {
            return
        }
        // The scope is not tied to the fragment lifecycle, so this loop ends only when
        // coroutineJob is cancelled. Main keeps view and controller access on the UI thread.
        coroutineJob = CoroutineScope(Dispatchers.Main).launch {
            // 1秒ごとに再生位置を反映する
            while (isActive) {
                val controller = playBackController

                // Nothing is forwarded in fullscreen or during an ad, so only the main content
                // playhead is reported.
                if (controller != null && !isFullscreen && !controller.isPlayingAd() ) {
                    // A position past the duration is not forwarded.
                    if ( controller.isPlaying() && controller.getCurrentPosition() <= controller.getDuration()) {
                        attachPlayBack(controller)
                        forwardPlayhead(controller.getCurrentPosition().toInt())
                        if (resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                            playerEventListener?.onRelease()
                        }
                        refreshPlayerState()
                        forwardPlaybackController(controller)
                    }
                }
                // delay is cancellable, so cancelling coroutineJob ends the loop here.
                delay(1000L)
            }
        }
    }


    private fun addCuePointMarks(cuepoints: List<CuePoint>) {
        // adPlaying2 makes this run once: later calls return even with different cue points.
        if (adPlaying2) return
        adPlaying2 = true
        instanceState?.retryCount = playBackController?.getDuration()?.toInt() ?: 0
        videoController?.clearMarks()
        for (cp in cuepoints) {
            // Only point-in-time ad cue points with a non-empty name get a mark. A cue point
            // without a position is marked at 0.
            if (isAdCuePoint(cp) && getPositionType(cp) === CuePoint.PositionType.POINT_IN_TIME) {
                val label = cp.getProperties()["name"] as String?
                val pos = cp.getPosition() ?: 0L
                if (!Util.isEmpty(label)) {
                    videoController?.addMark(pos, label)
                }
            }
        }
    }

    private fun seekForDrag(currentX: Float) {
        videoController?.setControlsEnabled(false)
        videoController?.hideInlineControls()
        videoController?.setDragVideoView(dragVideoView)
        val seekbar = videoController?.seekbar
        // With no controller or seekbar the current position is taken as 0.
        val curPosition = if ((videoController != null && seekbar != null)) seekbar.getProgress() else 0

        val nextPosition = when {
            // X方向のスワイプ操作に応じてプレイヘッドタイムを調整
            (currentX > touchDownX) -> {
                // スワイプ(右方向)
                val pos = curPosition + autoHideDelayMs
                // Clamped to the seekbar max, e.g. progress 5000 plus the step against a max of
                // 4000 gives 4000. With no seekbar the max is 0, so the result is 0.
                if (pos > (if (videoController != null && seekbar != null) seekbar.getMax() else 0)) (if (videoController != null && seekbar != null) seekbar.getMax() else 0) else pos
            }
            (currentX < touchDownX) -> {
                // スワイプ(左方向)
                val pos = curPosition - autoHideDelayMs
                // Clamped at 0 so a left swipe never seeks before the start.
                if (pos < 0) 0 else pos
            }
            else -> {
                // Equal X keeps the position, but it is still sent to seekTo below.
                curPosition
            }
        }
        videoController?.setProgress(nextPosition)
        videoController?.updateSeekThumbnail(nextPosition)
        // The seekbar progress is passed unchanged as the seek position, so the seekbar scale must
        // match the player's position unit.
        playBackController?.seekTo(nextPosition.toLong())
    }

    private fun applyResumeState(resumed: Boolean) {
        // Cleared before branching so the request is consumed whether or not playback resumes.
        isResumeRequested = false
        if (adResume) {
            if (resumed) {
                updateViewVisibility(ViewType.PLAYING_AD)
                // On ad resume the ad view is shown and its play/pause control updated.
                adController?.updatePlayPauseVisibility(resumed)
            } else {
                // When the ad is not resumed these ad flags are reset before onPaused is reported.
                instanceState?.playingAd = false
                instanceState?.mainMovieEnded = false
                instanceState?.rearBumperFinished = false
                adListener?.onPaused()
            }
        } else {
            updateViewVisibility(ViewType.SEAL_VIEWS)
            if (resumed) {
                // Lowered by 2 and floored at 0, e.g. 5 becomes 3 and 1 becomes 0.
                retryCount = max(retryCount - 2, 0)
            } else {
                retryCount = 0
                castConnected = true
            }
            loadingView?.show()
        }
    }

    private fun prepareConfig() {
        resetPlaybackState()

        // Config is built only once per instance state; when present, setup continues below.
        if (instanceState?.appConfig == null) {
            val appConfig = AppConfig.getConfig("tx")
            // Without a base config the error is reported and nothing else is set up.
            if (appConfig == null) {
                Util.log("Library init error.")
                this.notifyError(ErrorCode.INIT_ERROR)
                return
            }
            instanceState?.appConfig = AppConfig()
            instanceState?.appConfig?.copyFrom(appConfig)

            // adUrl が空で configId がある場合は、configId から設定を読み込む
            if (Util.isEmpty(instanceState?.appConfig?.getAdUrl()) && !Util.isEmpty(instanceState?.appConfig?.getConfigId())) {
                // The async path finishes in onPostExecute, which sets the movie type and hides
                // controls but skips the rating and reaction steps below.
                advertisingTask = object : LoadAppConfigTask() {
                    override fun onPostExecute(appConfig: AppConfig?) {
                        if (appConfig == null) {
                            Util.log("Load appConfig error.")
                            forwardError(ErrorCode.LOAD_XML_ERROR)
                            return
                        }
                        instanceState?.appConfig?.copyFrom(appConfig)

                        //　最大エントリー数設定
                        val timeOut = instanceState?.appConfig?.getTimeout() ?: 0
                        // Only a positive value is applied, so zero or a missing config leaves the
                        // ResumeCache limit unchanged.
                        if (timeOut > 0) {
                            // requireContext throws if the fragment is detached when this callback
                            // runs.
                            ResumeCache.setMaxEntries(requireContext().getApplicationContext(), instanceState?.appConfig?.getTimeout() ?: 0)
                        }

                        instanceState?.movieType = MovieType.MAIN
                        scheduleHideControlsOf()
                    }
                }
                advertisingTask?.execute(instanceState?.appConfig?.getConfigId())
                // Returning here keeps the synchronous steps from running before the loaded config
                // is merged.
                return
            }
        }

        val timeOut = instanceState?.appConfig?.getTimeout() ?: 0
        if (timeOut > 0) {
            ResumeCache.setMaxEntries(requireContext().getApplicationContext(), instanceState?.appConfig?.getTimeout() ?: 0)
        }
        instanceState?.movieType = MovieType.MAIN
        videoController?.setRating(programInfo?.isAutoPlay() ?: false)

        // Without a channel name setup stops here, so the reaction controller is not shown and
        // auto-hide is not scheduled.
        val channelName = programInfo?.getChannelName() ?: return

        reactionController?.setEpisodeId(channelName)
        reactionController?.onShow()
        scheduleHideControls()
    }

}

package jp.co.quarator.videoplayer

import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import jp.co.zenneno.videoplayerlib.model.Recommendation
import jp.co.zenneno.videoplayerlib.model.VideoInfo
import jp.co.zenneno.videoplayerlib.util.CuePoint
import jp.co.zenneno.videoplayerlib.util.VrTrackingHelper
import jp.co.zenneno.videoplayerlib.view.BCAdController
import jp.co.zenneno.videoplayerlib.view.BCEndScreenController
import jp.co.zenneno.videoplayerlib.view.BCQualityController
import jp.co.zenneno.videoplayerlib.view.BCUpNextController
import jp.co.zenneno.videoplayerlib.view.LoadingView
import jp.co.zenneno.videoplayerlib.view.ReactionController
import jp.melrovio.streaksplayer.model.STRMedia
import jp.melrovio.streaksplayer.player.STRPlayBackController
import jp.melrovio.streaksplayer.subtitle.STRSubtitleView
import jp.melrovio.streaksplayer.thumbnail.STRThumbnail
import jp.melrovio.streaksplayer.widget.STRAdLayout
import jp.melrovio.streaksplayer.widget.StreaksAspectRatioFrameLayout
import kotlinx.coroutines.launch
import kotlin.math.max

class StreaksBCVideoPlayerFragment : Fragment() {

    interface AdIdCallback {
        fun onAdvertisingIdLoaded(adInfo: AdvertisingIdClient.Info?)
    }

    private var bitrateMode = 0
    private var adIndex = 0
    private var maxBitrate = 0

    private var isPlaybackReady = false
    private var adController: BCAdController? = null
    private var upNextController: BCUpNextController? = null
    private var endScreenController: BCEndScreenController? = null
    private var adContainer: FrameLayout? = null
    private var controlsHidden = false
    private var isFullscreen = false
    private var playbackSpeed2 = 1.0

    private var adsEnabled = false
    private var isAdPlaying = false
    private var isAdCompleted = false
    private var debugMode = false

    private var isPaused = false
    private var gestureHandler: GestureHandler? = null
    private var appBuildVariant: String? = null

    companion object SystemUiHelper {
        private const val PLAYLIST_ID_KEY = "playlistId"
        private const val THUMBNAIL_URL_KEY = "thumbnail_url"
        private const val KEY_VIDEO_TITLE = "video_title"
        private const val GENERAL_MAX_BITRATE_KEY = "general_max_bitrate"
        private const val AD_CONFIG_ID_KEY = "adConfigId"
        private const val KEY_SSAI_ENABLE = "ssai_enable"
        private const val CHECK_RATING_KEY = "check_rating"

        /**
         * A null activity is a no-op. These flags are deprecated on newer APIs, hence the
         * suppression.
         */
        fun hideSystemUi(activity: Activity?) {
            if (activity != null) {
                val decorView = activity.window.decorView
                @Suppress("DEPRECATION")
                decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            }
        }

        fun showSystemUi(activity: Activity?) {
            if (activity != null) {
                @Suppress("DEPRECATION")
                activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
        }
    }

    private var hideControlsRunnable: Runnable? = null

    private var handler: Handler? = null
    private var loadingView: LoadingView? = null
    private var startTimeMillis: Long = 0

    private var adTagUrl: String? = null
    private var contentRef: String? = null
    private var programInfo: MovieInfo? = null
    private var retryCount = 0
    private var hasControllerType = false
    private var titleView: TextView? = null
    private var contentTitle: String? = null
    private var isLive = false
    private var enabledFlag = false

    private var cuePoints: List<CuePoint>? = null

    private var playlistItems: List<Recommendation>? = null
    private var adConfigId: String? = null
    private var playBackController: STRPlayBackController? = null

    private var container: ViewGroup? = null
    private var hasRecommendations = false
    private var defaultScaleText: AppCompatTextView? = null

    private var fadeAnimatorListener: AnimatorListenerAdapter? = null

    private var qualityControllerListener: (BCQualityController.QualityControllerListener)? = null

    private var reactionListener: ReactionController.ReactionListener? = null

    private var layoutAspectAdjust: StreaksAspectRatioFrameLayout? = null

    private var subtitleView: STRSubtitleView? = null

    private var surfaceView: SurfaceView? = null

    private var database: SQLiteDatabase? = null

    private var adLayout: STRAdLayout? = null
    private var overlayTextView: AppCompatTextView? = null
    private var overlayClickListener: View.OnClickListener? = null
    private var adIdCallback: AdIdCallback? = null

    /**
     * An object holds one copy for the whole process, so these flags are shared by every fragment
     * instance.
     */
    object PlaybackFlags {
        private var adsEnabled = false
        private  var debugEnabled = false

        fun setAdsEnabled(enabled: Boolean) { adsEnabled = enabled }
        /**
         * Returns adsEnabled, not debugEnabled.
         */
        fun getEnabledState(): Boolean { return adsEnabled }

        fun setDebugEnabled(state: Boolean) { debugEnabled = state }
        fun getDebugEnabled(): Boolean { return debugEnabled }
    }

    class VrTrackingCallback : VrTrackingHelper.TrackingCallback {
        override fun onInitialized(isSuccess: Boolean) {
            "vr tracking initialize result = $isSuccess"
        }
    }

    private fun saveRecommendation(cursor: Cursor?) {
        // Only the first row is read, from columns 0, 1, 2 and 8. A null or empty cursor leaves
        // every field unchanged.
        if ((cursor?.count ?: 0) > 0) {
            cursor?.moveToFirst()
            val titleStr = cursor?.getString(0)
            val programNameStr = cursor?.getString(1)
            val episodeIdStr = cursor?.getString(2)
            val imageStr = cursor?.getString(8)

            val recommendations = mutableListOf<Recommendation>()

            // Drops the last character and keeps the text before the first "\|" delimiter
            var coverUrl = ""
            if (imageStr != null) {
                // Requires a non-empty imageStr: for an empty string the end index would be -1 and
                // substring throws.
                val baseUrl = imageStr.substring(0, imageStr.length - 1)
                coverUrl = baseUrl.split("\\|").toTypedArray()[0]
            }
            // The id joins program name and episode id, e.g. "abc" and "12" give "abc_12". A null
            // part becomes the text "null" here and in the toString() below.
            val episode = EpisodeItem(
                "${programNameStr}_${episodeIdStr}",
                programNameStr.toString(),
                coverUrl.toString(),
                titleStr ?: ""
            )
            recommendations.add(episode)
            hasRecommendations = true
            isPlaybackReady = true

            endScreenController?.setRecommendations(recommendations)
            // Index 0 is always the episode added above, because the list is built fresh with
            // exactly one item.
            upNextController?.setTitle(recommendations[0].getTitle())
            upNextController?.setThumbnail(recommendations[0].getThumbnail())
            contentTitle = titleStr
        }
    }

    private fun loadThumbVtt(media: STRMedia) {
        val vttUrl = media.getTracks()?.getTracks()
            ?.firstOrNull { it.getKind() == "thumbnails" && !it.getSrc().isNullOrBlank() }
            ?.getSrc()

        // viewLifecycleOwner throws when there is no view, so the view is checked before
        // launching.
        if (!vttUrl.isNullOrEmpty() && isAdded && view != null) {
            viewLifecycleOwner.lifecycleScope.launch {
                val repository = playbackRepository ?: return@launch
                repository.loadThumbVtt(vttUrl).onSuccess { thumbnail: STRThumbnail ->
                    if (isAdded && view != null) {
                        videoController?.setThumbnail(thumbnail)
                    }
                }
            }
        }
    }

    private fun scheduleHideControls() {
        // Cancels a pending run first, so repeated calls leave at most one delayed load queued.
        hideControlsRunnable?.let { handler?.removeCallbacks(it) }
        hideControlsRunnable = Runnable {
            programInfo?.let { program ->
                contentRef = program.channelName
                // Negative limits are clamped, e.g. -3 becomes 0.
                retryCount = max(program.retryLimit, 0)
                val ref = contentRef
                if (ref != null && isAdded && view != null) {
                    val token = program.playbackToken ?: ""
                    // A channel name "abc" is passed as "ref:abc".
                    val refString = "ref:$ref"
                    val title = program.title2 ?: ""
                    val streamUrl = program.streamUrl ?: ""
                    loadMedia(token, refString, title, streamUrl)
                }
            }
        }
        // The load starts after 500 ms, but the loading view is shown at once.
        handler?.postDelayed(hideControlsRunnable!!, 500)
        loadingView?.show()
    }

    private fun clearSeeking() {
        controlsHidden = false
    }

    private fun buildVideoInfo(duration: Int, position: Int): VideoInfo {
        val info = VideoInfo()
        info.setVideoId(programInfo?.channelName)
        info.setReference(programInfo?.taglineOf)
        info.setDuration(duration)
        info.setCurrentPosition(position)
        info.setControllerType(videoController?.getControllerType())
        // Network type, bitrate and quality come from bitrateMode, maxBitrate and adIndex, in that
        // pairing.
        info.setNetworkType(bitrateMode)
        info.setBitrate(maxBitrate)
        info.setQuality(adIndex)
        return info
    }

    private fun setAdPlaying(isPlayingAd: Boolean) {
        instanceState?.isPlayingAd = isPlayingAd
        // Both flags are always given the same value.
        instanceState?.isAdCompleted = isPlayingAd
        adListener?.onMutedChanged(isPlayingAd)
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

    private fun seekByButton(isForward: Boolean) {
        // In ConstraintSet, 6 and 7 are START and END, and 0 is the parent. The opposite side is
        // cleared first so the view is held to one parent edge only.
        val constraintSet = ConstraintSet()
        constraintSet.clone(controlsLayout)

        if (isForward) {
            // Forward pins the seconds view to the parent's end, and backward pins it to the
            // parent's start.
            secondsView?.let {
                constraintSet.clear(it.id, 6)
                constraintSet.connect(it.id, 7, 0, 7)
            }
        } else {
            secondsView?.let {
                constraintSet.clear(it.id, 7)
                constraintSet.connect(it.id, 6, 0, 6)
            }
        }

        secondsView?.start()
        constraintSet.applyTo(controlsLayout)
    }

    private fun currentVideoInfo(): VideoInfo {
        // Durations and positions are cut to Int, so values past Int.MAX_VALUE ms (about 24.8
        // days) wrap. With no controller, both are 0.
        val duration = (playBackController?.getMsDuration() ?: 0L).toInt()
        val position = (playBackController?.getCurrentMsPosition() ?: 0L).toInt()
        // Keeps the position within the duration, e.g. 61000 against 60000 reports 60000.
        val actualPosition = if (position > duration) duration else position
        return buildVideoInfo(duration, actualPosition)
    }

    private fun resetSurfaceLayout() {
        val params = surfaceView?.layoutParams
        // Both dimensions go back to MATCH_PARENT. Reassigning layoutParams makes the view lay out
        // again.
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        params?.height = ViewGroup.LayoutParams.MATCH_PARENT
        surfaceView?.layoutParams = params
    }
}

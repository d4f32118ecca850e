package jp.co.quarator.videoplayer

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.SharedPreferences
import android.os.Handler
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import jp.co.zenneno.videoplayerlib.listener.BCPlayerEventListener
import jp.co.zenneno.videoplayerlib.model.AdInfo
import jp.co.zenneno.videoplayerlib.model.Recommendation
import jp.co.zenneno.videoplayerlib.util.CuePoint
import jp.co.zenneno.videoplayerlib.util.TooltipUtil
import jp.co.zenneno.videoplayerlib.util.VmapXmlParser
import jp.co.zenneno.videoplayerlib.util.Util
import jp.co.zenneno.videoplayerlib.util.VrTrackingHelper
import jp.co.zenneno.videoplayerlib.view.BCEndScreenController
import jp.co.zenneno.videoplayerlib.view.LoadingView
import jp.co.zenneno.videoplayerlib.view.ReactionController
import jp.co.quarator.videoplayer.view.StarRatingLayout
import jp.co.quarator.videoplayer.view.StreaksBCVideoController
import jp.melrovio.streaksplayer.model.STRCSAIAd
import jp.melrovio.streaksplayer.model.STRMedia
import jp.melrovio.streaksplayer.player.AdParams
import jp.melrovio.streaksplayer.player.CompanionAdSlotParams
import jp.melrovio.streaksplayer.player.STRPlayBackController
import jp.melrovio.streaksplayer.widget.STRAdLayout
import jp.melrovio.streaksplayer.widget.StreaksAspectRatioFrameLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StreaksBCVideoPlayerFragment : Fragment() {

    private var bitrateMode: Int = 0
    private var videoController: StreaksBCVideoController? = null
    private var adLayout: STRAdLayout? = null
    private var adPlaybackHelper: VideoZoomHandler? = null

    private var recommendedIds: ArrayList<String>? = null
    private var preferences: SharedPreferences? = null
    private var handler: Handler? = null
    private var retryCount: Int = 0
    private var isAutoPlayEnabled: Boolean = false
    private var adEventTimestamp: Long = 0
    private var isLive: Boolean = false
    private var isPlaybackReady: Boolean = false
    private var isPaused2: Boolean = false
    private var isMuted: Boolean = false
    private var cuePoints: MutableList<CuePoint>? = null
    private var playerLifecycleListener: BCPlayerEventListener? = null
    private var dragVideoView: Boolean = false
    private var isAdPlayedOnce: Boolean = false
    private var adPlaying2: Boolean = false
    private var adPlaying3: Boolean = false
    private var adsEnabled: Boolean = false
    private var playlistItems: List<Recommendation>? = null

    private var endScreenListener: BCEndScreenController.EndScreenListener? = null
    private var loadingView: LoadingView? = null
    private var reactionListener: ReactionController.ReactionListener? = null
    private var networkReceiver: BroadcastReceiver? = null

    private var adOverlayView: View? = null
    private var hasControllerType: Boolean = false
    private var playBackController: STRPlayBackController? = null
    private var surfaceView: SurfaceView? = null
    private var companionAdSlotParams: CompanionAdSlotParams? = null

    private var adInfo: AdInfo = AdInfo()
    private var playbackSpeed: Double = 1.0
    private var scaleFactor: Float = 0f
    private var mdasId: String? = null
    private var companionFlag: Boolean = false
    private var companionAdListener: CompanionAdSlotParams.Listener? = null
    private var aspectRatioLayout: StreaksAspectRatioFrameLayout? = null
    private var adIdCallback: AdvertisingIdCallback? = null
    private var starRatingLayout: StarRatingLayout? = null
    private var container: ViewGroup? = null
    private var controlsContainer: ViewGroup? = null
    private var playerLayout: ConstraintLayout? = null
    private var controlLayout: ConstraintLayout? = null
    private var contentTitle: String? = null

    interface AdvertisingIdCallback {
        fun onAdvertisingIdLoaded(info: AdvertisingIdClient.Info?)
    }

    class VrTrackingCallback : VrTrackingHelper.TrackingCallback {

        override fun onInitialized(result: Boolean) {
            StringBuilder().append("vr tracking initialize result = ").append(result)
        }
    }

    /**
     * These flags live in a process-wide object, so every fragment instance shares them.
     */
    object PlaybackFlags {

        var enabledState: Boolean = false

        var secondState: Boolean = false
    }

    /**
     * Depth-first search in child order that returns the first WebView found. The view itself
     * counts, and the result is null when the tree holds none.
     */
    private fun findWebView(view: View): WebView? {
        var result: WebView?
        if (view is WebView) {
            result = view
        } else {
            if (view is ViewGroup) {
                val count = view.childCount
                var i = 0
                while (i < count) {
                    val webView = this.findWebView(view.getChildAt(i))
                    if (webView != null) {
                        return webView
                    }
                    i++
                }
            }
            result = null
        }
        return result
    }

    private fun showTooltipIfNeeded() {
        // Requires videoController to be set, because the !! throws otherwise. The flag is cleared
        // after showing, so the tooltip appears once.
        if (videoController?.isAbleShowTooltip()!!) {
            val context = requireContext().applicationContext
            TooltipUtil.showTooltip(context, videoController?.tooltipLayout)
            videoController?.setAbleShowTooltip(false)
        }
    }

    /**
     * A media item without sources returns at once and leaves the ad params untouched.
     */
    private suspend fun setUpAds(media: STRMedia) {
        val sources = media.sources ?: return
        sources.forEach { source ->
            val guid = media.adFields["guid"]
            val episodekey = media.adFields["episodekey"]
            val programkey = media.adFields["programkey"]
            // A source with no CSAI ads is skipped. The remaining sources are still processed.
            val csaiAds = source.csaiAds ?: return@forEach
            csaiAds.forEach { csai ->
                val adUri = buildTrackingUrl(csai.src, guid, episodekey, programkey)
                cuePoints?.clear()
                val builder = STRCSAIAd.Builder()
                val ads = arrayListOf<STRCSAIAd>()
                // The builder runs on the IO dispatcher, so this function must be called from a
                // coroutine.
                withContext(Dispatchers.IO) { ads.add(builder.build()) }
                companionAdSlotParams = controlsContainer?.let { CompanionAdSlotParams(it, 300, 60) }
                val listener = CompanionAdSlotParams.Listener { notifyAdInfoUpdated() }
                companionAdListener = listener
                companionAdSlotParams?.setListener(listener)

                // Pre-roll is skipped on the first attempt only when autoplay and mute are both on
                // and "ff_first_preroll_enable" is stored as false. A missing key reads as true,
                // so the default is to play the pre-roll.
                val skipFirstPreroll = (isAutoPlayEnabled && isMuted && retryCount == 0 &&
                    preferences?.getBoolean("ff_first_preroll_enable", true) == false)
                // Ad params are set once per CSAI entry, so a media item with several entries
                // calls setAdParams several times.
                playBackController?.setAdParams(
                    AdParams()
                        .reuseMode(0)
                        .skipPreRoll(retryCount > 0 || skipFirstPreroll)
                        .resetAfterPostroll(false)
                        .needAdEventCallback(true)
                        .csaiAds(ads)
                        .adUri(adUri)
                        .adLayout(adLayout)
                        .companionAdSlots(listOf(companionAdSlotParams))
                )
            }
        }
    }

    private fun notifyAdInfoUpdated() {
        val info = currentVideoInfo()
        playerLifecycleListener?.onAdStarted(adInfo, info)
    }

    private fun notifyViewSizeChanged() {
        // When there is no overlay view, the size is reported as 0 x 0.
        adPlaybackHelper?.setViewSize(adOverlayView?.width ?: 0, adOverlayView?.height ?: 0)
    }

    private fun parseVariantBandwidths(url: String): List<Int> {
        return try {
            if (Util.isEmpty(url)) {
                emptyList<Int>()
            } else {
                val manifest = Util.splitList(url)
                // For example, "#EXT-X-STREAM-INF:BANDWIDTH=1280000,RESOLUTION=..." yields
                // 1280000. A bandwidth too large for Int throws, and the catch below then returns
                // an empty list for the whole manifest.
                Regex("EXT-X-STREAM-INF:BANDWIDTH=(\\d+)")
                    .findAll(manifest)
                    .map { it.groupValues[1].toInt() }
                    .toList()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList<Int>()
        }
    }

    /**
     * Returns null for an empty URL or any parse failure. A VMAP with no ad breaks gives an empty
     * list instead.
     */
    private fun parseCuePoints(url: String?): List<CuePoint>? {
        return try {
            if (Util.isEmpty(url)) {
                null
            } else {
                val vmapContent = Util.splitList(url ?: "")
                val parsed = arrayListOf<CuePoint>()
                VmapXmlParser.parseAdBreaks(vmapContent, parsed)
                parsed
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun applyMediaTracks(media: STRMedia) {
        // Caption state is reset first so that media without captions does not keep the previous
        // item's state.
        playerLifecycleListener?.onLoopingChanged(false)
        setSubtitleAdded(false)
        setSubtitleVisible(false)
        if (media.tracks.tracks.isNotEmpty()) {
            media.tracks.tracks.forEach {
                // Any "captions" track turns the flags on. Visibility then follows the user's
                // subtitle setting.
                if ("captions" == it.kind) {
                    playerLifecycleListener?.onLoopingChanged(true)
                    setSubtitleAdded(true)
                    setSubtitleVisible(isSubtitleEnabled())
                }
            }
        }
    }

    companion object {
        private const val AD_RESUME_KEY = "AD_RESUME"
        private const val COMPANION_AD_ENABLE_KEY = "companionAdEnable"

        private const val DELAY_MILLIS = 10000

        /**
         * This list sits in the companion object and is shared by all instances.
         */
        private var integerList: List<Int> = ArrayList()
        private const val MDAS_ID_KEY = "mdasId"
        private const val SPEED_VALUE_KEY = "speed_value"

        fun showSystemUi(activity: Activity?) {
            if (activity != null) {
                // Zero clears every system UI flag, so the bars are shown again.
                activity.window.decorView.setSystemUiVisibility(0)
            }
        }

        fun hideSystemUi(activity: Activity?) {
            activity?.let {
                val decorView = it.window.decorView
                // hide navigation, fullscreen, immersive sticky
                decorView.setSystemUiVisibility(4102)
            }
        }
    }
}

package jp.co.quarator.videoplayer

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.view.ScaleGestureDetector
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import jp.co.zenneno.videoplayerlib.listener.BCEventListener
import jp.co.zenneno.videoplayerlib.listener.BCPlayerEventListener
import jp.co.zenneno.videoplayerlib.model.AdInfo
import jp.co.zenneno.videoplayerlib.model.QualityType
import jp.co.zenneno.videoplayerlib.model.Recommendation
import jp.co.zenneno.videoplayerlib.model.RecommendationSetting
import jp.co.zenneno.videoplayerlib.model.VideoType
import jp.co.zenneno.videoplayerlib.task.AdvertisingIdTask
import jp.co.zenneno.videoplayerlib.util.CuePoint
import jp.co.zenneno.videoplayerlib.util.VrTrackingHelper
import jp.co.zenneno.videoplayerlib.view.LoadingView
import jp.co.zenneno.videoplayerlib.view.ReactionController
import jp.co.quarator.videoplayer.view.StreaksBCVideoController
import jp.melrovio.streaksplayer.player.CompanionAdSlotParams
import jp.melrovio.streaksplayer.player.STRPlayBackController
import jp.melrovio.streaksplayer.subtitle.STRSubtitleView
import jp.melrovio.streaksplayer.widget.STRAdLayout
import jp.melrovio.streaksplayer.widget.StreaksAspectRatioFrameLayout
import kotlin.math.abs

/**
 * Player fragment that hosts the video surface, the ad layout and the
 * player controller.
 */
class StreaksBCVideoPlayerFragment : Fragment() {

    private var currentEpisode: Recommendation? = null

    private var playlistItems: List<Recommendation>? = null

    private var recommendedIds: ArrayList<String>? = null

    private var isRecommended: Boolean = false

    private var selectedIndex: Int = 0

    private var database: SQLiteDatabase? = null

    private var callingActivityRequestCode: Int = 0

    private var preferences: SharedPreferences? = null

    /** Currently selected quality. */
    private var qualityType: QualityType? = null

    /**
     * AUTO applies until a quality is chosen. qualityType itself stays null until then.
     */
    private var defaultQuality: QualityType = QualityType.AUTO

    /**
     * 1.0 is normal playback speed.
     */
    private var playbackSpeed: Double = 1.0

    private var zoomScale: Float = 0f

    private var initialScale: Float = 0f

    /** Views from the layout. */
    private var videoController: StreaksBCVideoController? = null
    private var titleView: TextView? = null
    private var infoTextView: TextView? = null
    private var loadingView: LoadingView? = null
    private var reactionController: ReactionController? = null
    private var aspectRatioLayout: StreaksAspectRatioFrameLayout? = null
    private var container: ViewGroup? = null
    private var surfaceView: SurfaceView? = null
    private var subtitleView: STRSubtitleView? = null
    private var adLayout: STRAdLayout? = null
    private var adOverlayView2: View? = null
    private var adControlsLayout: ConstraintLayout? = null
    private var overlayContainer: ViewGroup? = null
    private var clickListener: View.OnClickListener? = null

    private var isInit: Boolean = false

    private var advertisingTask: AdvertisingIdTask? = null
    /** Callback for advertising id events. */
    private var adIdCallback: AdIdCallback? = null
    private var vrTrackingCallback: VrTrackingHelper.TrackingCallback? = null

    private var movieInfo: MovieInfo? = null
    /**
     * Starts as an empty instance rather than null, so it can be used before any ad data is
     * loaded.
     */
    private var adInfo: AdInfo? = AdInfo()

    /** Registered player event listener. */
    private var playerEventListener: BCPlayerEventListener? = null
    /** Registered ad event listener. */
    private var adListener: BCEventListener? = null
    private var companionAdSlotParams: CompanionAdSlotParams? = null
    private var companionAdListener: CompanionAdSlotParams.Listener? = null
    private var bitrateMode: Int = 0
    private var isPaused: Boolean = false

    private var networkReceiver: BroadcastReceiver? = null

    // 状態変数
    private var instanceState: InstanceState? = null

    private var videoId: String? = null
    private var accountId: String? = null
    private var playerId: String? = null
    private var playlistId: String? = null

    private var isControllerVisible: Boolean = false
    private var isFullscreenMode: Boolean = false
    private var isAdPlayedOnce = false
    private var isAdPlaying: Boolean = false
    private var isContentPaused: Boolean = false
    private var isLive: Boolean = false
    private var cuePointsEnabled: Boolean = false
    private var hasControllerType: Boolean = false
    private var adsEnabled: Boolean = false
    private var isLiveStream: Boolean = false
    private var dragVideoView: Boolean = false
    private var castConnected: Boolean = false
    private var musicOverlayEnabled: Boolean = false
    private var companionFlag: Boolean = false

    private var adEventTimestamp: Long = 0L
    private var playHeadTime: Int = 0
    private var bufferPercent: Int = 0
    private var startTimeMillis: Long = 0L

    private var cuePoints: List<CuePoint>? = null

    /**
     * Receives the advertising id result. The info argument may be null.
     */
    interface AdIdCallback {

        fun onAdvertisingIdLoaded(adIdInfo: AdvertisingIdClient.Info?)

    }

    /**
     * Provides convenience helpers for entering and exiting fullscreen.
     */
    companion object SystemUiHelper {

        /**
         * Key under which the instance state is stored in the saved state bundle.
         */
        private const val INSTANCE_STATE_KEY = "instance_state"

        /**
         * Hides the navigation and status bars. With IMMERSIVE_STICKY, a swipe shows the bars only
         * briefly, and they hide again without the flags being cleared.
         */
        private const val FULL_SCREEN_FLAGS =
            (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        /**
         * Returns the system UI to its default state.
         */
        fun showSystemUi(activity: Activity?) {
            // A null activity, such as one from a detached fragment, is ignored rather than
            // failing.
            if (activity != null) {
                // SYSTEM_UI_FLAG_VISIBLE is zero, so this clears every flag set by hideSystemUi in
                // one assignment.
                activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
        }

        /**
         * Applies an immersive mode so that the video view can occupy
         * the entire screen.
         */
        fun hideSystemUi(activity: Activity?) {
            if (activity != null) {
                val decorView = activity.window.decorView
                decorView.systemUiVisibility = FULL_SCREEN_FLAGS
            }
        }
    }

    /**
     * Receives the VR tracking initialization result.
     */
    class VrTrackingCallback : VrTrackingHelper.TrackingCallback {
        override fun onInitialized(success: Boolean) {
            "vr tracking initialize result = $success"
        }
    }

    /**
     * Static playback flags.
     */
    object PlaybackFlags {
        /**
         * These flags live in a process-wide object. Every fragment instance reads and writes the
         * same values.
         */
        private var adsEnabled = false
        private var debugEnabled = false

        fun setAdsEnabled(value: Boolean) {
            adsEnabled = value
        }

        /**
         * Returns the ads flag, not the debug flag.
         */
        fun getEnabledState(): Boolean = adsEnabled

        fun setDebugEnabled(value: Boolean) {
            debugEnabled = value
        }

        fun isDebugEnabled(): Boolean = debugEnabled
    }

    /**
     * Metadata describing the video currently played by the fragment.
     */
    private class MovieInfo {

        /**
         * Plain holder: every setter stores its argument as given, without validation.
         */
        private var streamUrl: String? = null
        private var category: String? = null
        private var playbackToken: String? = null
        private var searchKeyword: String? = null
        /**
         * Start and end positions both default to 0. Nothing here checks that the end comes after
         * the start.
         */
        private var startPosition: Long = 0L
        private var endPosition: Long = 0L
        private var isAutoPlay: Boolean = false
        private var isMuted: Boolean = false
        private var isHd: Boolean = false
        private var description: String? = null
        private var titleOverride: String? = null
        private var thumbnailUrl: String? = null
        private var posterUrl: String? = null
        private var imageUrl: String? = null

        private var isLiveEvent: Boolean = false
        private var nextContentId: String? = null
        private var accountId: String? = null
        /**
         * Unlike the other text fields, locale is never null.
         */
        private var locale: String = ""
        private var channelName: String? = null
        private var genreId: String? = null
        private var seasonId: String? = null
        private var episodeId: String? = null
        private var tagline: String? = null
        private var content: String? = null
        private var videoType: VideoType? = null
        private var caption: String? = null
        private var qualityType: QualityType? = null
        /**
         * Defaults to 0, unlike the fragment's playbackSpeed, which starts at normal speed 1.0.
         */
        private var speed: Float = 0f
        private var subtitle: String? = null
        private var isAdFree: Boolean = false
        private var trackingKey: String? = null
        private var recommendationSetting: RecommendationSetting? = null
        private var ageRating: String? = null
        private var sourceName: String? = null
        private var retryLimit: Int = 0

        private var autoStart: Boolean = false

        fun setStreamUrl(url: String?) {
            streamUrl = url
        }

        fun getStreamUrl(): String? {
            return streamUrl
        }

        fun setTitleOverride(title: String?) {
            titleOverride = title
        }

        fun getTitleOverride(): String? = titleOverride

        fun setPosterUrl(url: String?) {
            posterUrl = url
        }

        fun setThumbnailUrl(url: String?) {
            thumbnailUrl = url
        }

        fun getThumbnailUrl(): String? = thumbnailUrl

        fun getPosterUrl(): String? {
            return posterUrl
        }

        fun setAutoStart(autostart: Boolean) {
            autoStart = autostart
        }

        fun isAutoStart() = autoStart

        fun setAdFree(value: Boolean) {
            isAdFree = value
        }

        fun isAdFree() = isAdFree

        fun setPlaybackToken(playbackToken: String?) {
            this.playbackToken = playbackToken
        }

        fun setSearchKeyword(keyword: String?) {
            searchKeyword = keyword
        }

        fun getSearchKeyword(): String? = searchKeyword

        fun setMuted(value: Boolean) {
            isMuted = value
        }

        fun isMuted() = isMuted

        fun setHd(value: Boolean) {
            isHd = value
        }

        fun isHd() = isHd

        fun setCategory(category: String?) {
            this.category = category
        }

        fun getCategory(): String? = category

        fun setRecommendationSetting(setting: RecommendationSetting?) {
            recommendationSetting = setting
        }

        fun getRecommendationSetting(): RecommendationSetting? {
            return recommendationSetting
        }

        fun getPlaybackToken(): String?  = playbackToken

        fun setAutoPlay(autoPlay: Boolean) {
            isAutoPlay = autoPlay
        }

        fun isAutoPlay() = isAutoPlay

        fun setStartPosition(position: Long) {
            startPosition = position
        }

        fun getStartPosition(): Long {
            return startPosition
        }

        fun setEndPosition(position: Long) {
            endPosition = position
        }

        fun getEndPosition(): Long {
            return endPosition
        }

        fun setDescription(value: String?) {
            description = value
        }

        fun getDescription(): String? {
            return description
        }

        fun setImageUrl(imageUrl: String?) {
            this.imageUrl = imageUrl
        }

        fun getImageUrl(): String? {
            return imageUrl
        }

        fun setLiveEvent(value: Boolean) {
            isLiveEvent = value
        }

        fun isLiveEvent() = isLiveEvent

        fun setNextContentId(value: String?) {
            nextContentId = value
        }

        fun getNextContentId() = nextContentId

        fun setAccountId(accountId: String?) {
            this.accountId = accountId
        }

        fun getAccountId() = accountId

        fun setLocale(locale: String) {
            this.locale = locale
        }

        fun getLocale() = locale

        fun getChannelName(): String? = channelName

        fun setChannelName(channelName: String?) {
            this.channelName = channelName
        }

        fun setGenreId(genreId: String?) {
            this.genreId = genreId
        }

        fun getGenreId(): String? = genreId

        fun setSeasonId(seasonId: String?) {
            this.seasonId = seasonId
        }

        fun getSeasonId(): String? = seasonId

        fun setEpisodeId(episodeId: String?) {
            this.episodeId = episodeId
        }

        fun getEpisodeId(): String? = episodeId

        fun setTagline(tagline: String?) {
            this.tagline = tagline
        }

        fun getTagline(): String? = tagline

        fun setContent(content: String?) {
            this.content = content
        }

        fun getContent(): String? = content

        fun setVideoType(type: VideoType?) {
            videoType = type
        }

        fun getVideoType(): VideoType? = videoType

        fun setCaption(value: String?) {
            caption = value
        }

        fun getCaption(): String? = caption

        fun setQualityType(type: QualityType?) {
            qualityType = type
        }

        fun getQualityType(): QualityType? = qualityType

        fun setSpeed(speed: Float) {
            this.speed = speed
        }

        fun getSpeed(): Float = speed

        fun setSubtitle(value: String?) {
            subtitle = value
        }

        fun getSubtitle(): String? = subtitle

        fun setTrackingKey(value: String?) {
            trackingKey = value
        }

        fun getTrackingKey(): String? = trackingKey

        fun setSourceName(value: String?) {
            sourceName = value
        }

        fun getSourceName(): String? = sourceName

        fun setAgeRating(value: String?) {
            ageRating = value
        }

        fun getAgeRating(): String? = ageRating

        fun setRetryLimit(value: Int) {
            retryLimit = value
        }

        fun getRetryLimit(): Int = retryLimit
    }

    /**
     * Tracks pinch scale and pan offsets for the video surface and restores them through
     * resetZoom.
     */
    class VideoZoomHandler(
        private val context: Context,
        private val surfaceView: SurfaceView?,
        private val containerView: View,
        private val controller: StreaksBCVideoController?,
        private val playbackController: STRPlayBackController?,
        private val initialScale: Float,
        private val minScale: Float,
        private val maxScale: Float,
        private val scaleLabel: AppCompatTextView,
        private val displayWidth: Int,
        private val displayHeight: Int,
        private val eventListener: BCEventListener?,
        private val onReset: () -> Unit
    ) {
        /**
         * Starts at initialScale, and resetZoom returns it there.
         */
        private var currentScale = initialScale
        private var fitScaleX = 1.0f
        private var fitScaleY = 1.0f
        private var lastTouchX = 0f
        private var lastTouchY = 0f
        private var translateX = 0f
        private var translateY = 0f
        private var pointerCount = 0
        private var gestureState = 0

        /**
         * The listener overrides nothing, so scale gestures reach no code in this class.
         */
        private val scaleGestureDetector =
            ScaleGestureDetector(
                context,
                object : ScaleGestureDetector.SimpleOnScaleGestureListener() {},
            )

        fun getScale(): Float = currentScale

        /** Keeps the scale and the translation of the surface within the visible bounds. */
        private fun clampTranslation() {
            // With no surface view the call does nothing. Scale and translation stay as they are.
            surfaceView?.let { view ->
                fitScaleX = 1.0f
                fitScaleY = 1.0f

                // Only scales below 1.0 are bounded here, into [minScale, 1.0]. A scale above 1.0
                // passes through unchanged.
                if (currentScale < 1.0f) {
                    currentScale = currentScale.coerceIn(minScale, 1.0f)
                }

                val width = view.measuredWidth * currentScale
                val height = view.measuredHeight * currentScale

                // Both bounds come out equal, since abs() drops the sign. With a 1000 px wide view
                // at scale 1.5 the bound is (1500 - 1000) / 2 = 250 px. At scale 0.8 it is (1000 -
                // 800) / 2 = 100 px.
                val maxTranslationX = abs((width - view.measuredWidth) / 2.0f)
                val maxTranslationY = abs((height - view.measuredHeight) / 2.0f)

                val minTranslationX = abs((view.measuredWidth - width) / 2.0f)
                val minTranslationY = abs((view.measuredHeight - height) / 2.0f)

                // These hold the horizontal and vertical clamp results despite their names. They
                // are computed before the branch so the values can be written back below.
                val translationY2 = translateX.coerceIn(-minTranslationX, minTranslationX)
                val translationY3 = translateY.coerceIn(-minTranslationY, minTranslationY)

                // At exactly scale 1.0 nothing is clamped and the view keeps whatever translation
                // it already has. fitScaleX is always 1.0 at this point.
                if (currentScale != fitScaleX) {
                    translateX = translateX.coerceIn(-maxTranslationX, maxTranslationX)
                    translateY = translateY.coerceIn(-maxTranslationY, maxTranslationY)
                    // Forces translateX onto the clamped value. A drag of 400 px at scale 1.5 on a
                    // 1000 px view ends at 250 px.
                    if (translateX > translationY2 || translateX < translationY2) {
                        translateX = translationY2
                    }
                    view.translationX = translateX

                    // The vertical offset reaches the view only when zoomed in. Below 1.0,
                    // translateY is clamped but view.translationY is left as it was.
                    if (currentScale > fitScaleY) {
                        if (translateY > translationY3 || translateY < translationY3) {
                            translateY = translationY3
                        }
                        view.translationY = translateY
                    }
                }
            }
        }

        private fun animateScale() {
            val view = surfaceView ?: return
            // The X and Y animators run separately over the same 300 ms, from the current scale
            // back to initialScale.
            val scaleXAnimator = ObjectAnimator
                .ofFloat(view, "scaleX", currentScale, initialScale)
                .apply { duration = 300L }
            val scaleYAnimator = ObjectAnimator
                .ofFloat(view, "scaleY", currentScale, initialScale)
                .apply { duration = 300L }
            scaleXAnimator.start()
            scaleYAnimator.start()
        }

        fun resetZoom() {
            lastTouchY = 0.0f
            lastTouchX = 0.0f
            translateY = 0.0f
            translateX = 0.0f
            // Must run before currentScale is reset, because the animation starts from
            // currentScale. Resetting first would animate from initialScale to itself.
            animateScale()
            // The reset offsets go to containerView, while clampTranslation writes its offsets to
            // surfaceView.
            containerView.translationX = translateX
            containerView.translationY = translateY
            // Keeps the stored scale in step with where the animation ends, so the next clamp and
            // the controller both see initialScale.
            currentScale = initialScale
            controller?.setScaleFactor(currentScale)
            // The scale label is hidden only while an ad plays. Otherwise its visibility is left
            // unchanged.
            if (playbackController?.isPlayingAd() == true) {
                scaleLabel.visibility = View.GONE
            }
        }
    }
}

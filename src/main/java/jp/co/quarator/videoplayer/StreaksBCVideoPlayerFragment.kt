/*
 * Runs a video player inside a Fragment. It owns an STRPlayBackController, a set of controller
 * views and a VideoZoomHandler, and reports playback, ad and setting events to a
 * BCPlayerEventListener and a BCEventListener. The host calls configurePlayer with a Bundle:
 * loadParams fills a MovieInfo, prepareConfig obtains an AppConfig, and a runnable posted by
 * scheduleHideControls calls loadMedia, which loads the media, sets up ads and prepares the
 * player. After that, player callbacks and a one-second progress loop drive view state, resume
 * saving and tracking beacons. InstanceState carries the flags these paths share and survives
 * recreation through the saved-state Bundle.
 */
package jp.co.quarator.videoplayer

import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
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
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import jp.co.zenneno.videoplayerlib.CircleClipTapView
import jp.co.zenneno.videoplayerlib.SecondsView
import jp.co.zenneno.videoplayerlib.listener.BCEventListener
import jp.co.zenneno.videoplayerlib.listener.BCPlayerEventListener
import jp.co.zenneno.videoplayerlib.model.AdInfo
import jp.co.zenneno.videoplayerlib.model.QualityType
import jp.co.zenneno.videoplayerlib.model.Recommendation
import jp.co.zenneno.videoplayerlib.util.CuePoint
import jp.co.zenneno.videoplayerlib.util.VrTrackingHelper
import jp.co.zenneno.videoplayerlib.view.BCAdController
import jp.co.zenneno.videoplayerlib.view.BCEndScreenController
import jp.co.zenneno.videoplayerlib.view.BCQualityController
import jp.co.zenneno.videoplayerlib.view.BCSpeedController
import jp.co.zenneno.videoplayerlib.view.BCUpNextController
import jp.co.zenneno.videoplayerlib.view.LoadingView
import jp.co.zenneno.videoplayerlib.view.ReactionController
import jp.co.quarator.videoplayer.view.StarRatingLayout
import jp.co.quarator.videoplayer.view.StreaksBCVideoController
import jp.melrovio.streaksplayer.model.STRAd
import jp.melrovio.streaksplayer.player.CompanionAdSlotParams
import jp.melrovio.streaksplayer.player.STRPlayBackController
import jp.melrovio.streaksplayer.player.STRPlayerListener
import jp.melrovio.streaksplayer.subtitle.STRSubtitleView
import jp.melrovio.streaksplayer.widget.STRAdLayout
import jp.melrovio.streaksplayer.widget.StreaksAspectRatioFrameLayout
import androidx.lifecycle.lifecycleScope
import jp.co.zenneno.videoplayerlib.R
import jp.co.quarator.videoplayer.view.RangeChangeListener
import kotlinx.coroutines.cancelChildren
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import android.view.MotionEvent
import androidx.preference.PreferenceManager
import java.util.Locale
import java.util.concurrent.TimeUnit
import jp.co.zenneno.videoplayerlib.ResourceIds
import jp.co.zenneno.videoplayerlib.model.BCVideoEvent
import jp.co.zenneno.videoplayerlib.util.ResumeCache
import jp.co.zenneno.videoplayerlib.util.Util
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.database.Cursor
import androidx.constraintlayout.widget.ConstraintSet
import jp.co.zenneno.videoplayerlib.model.VideoInfo
import jp.melrovio.streaksplayer.model.STRMedia
import jp.melrovio.streaksplayer.thumbnail.STRThumbnail
import kotlin.math.max
import android.media.AudioManager
import jp.co.zenneno.videoplayerlib.model.BCAdEvent
import jp.co.zenneno.videoplayerlib.model.ErrorCode
import android.webkit.WebView
import jp.co.zenneno.videoplayerlib.util.TooltipUtil
import jp.co.zenneno.videoplayerlib.util.VmapXmlParser
import jp.melrovio.streaksplayer.model.STRCSAIAd
import jp.melrovio.streaksplayer.player.AdParams
import android.animation.Animator
import android.app.AlertDialog
import android.net.Uri
import jp.co.zenneno.videoplayerlib.model.AppConfig
import jp.co.zenneno.videoplayerlib.task.LoadAppConfigTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import android.os.Bundle
import android.util.DisplayMetrics
import android.widget.RelativeLayout
import java.util.ArrayList
import jp.co.zenneno.videoplayerlib.model.VideoControllerType
import jp.co.zenneno.videoplayerlib.util.BuildTypeConfig
import android.os.Build
import android.os.Looper
import android.widget.SeekBar
import jp.co.zenneno.videoplayerlib.view.BaseController
import jp.melrovio.streaksplayer.enums.LifecycleEvent
import android.view.LayoutInflater
import jp.melrovio.streaksplayer.player.PlayerParams
import java.io.Serializable
import android.animation.ObjectAnimator
import android.view.ScaleGestureDetector
import jp.co.zenneno.videoplayerlib.model.RecommendationSetting
import jp.co.zenneno.videoplayerlib.model.VideoType
import kotlin.math.abs
import kotlin.math.sqrt

class StreaksBCVideoPlayerFragment : Fragment() {

    /**
     * Receives the result of the advertising ID lookup. onStart installs the implementation. It
     * copies the limit-ad-tracking flag into optOut and the ID into adTagUrl, or resets both to
     * false and empty when the info is null.
     */
    interface AdIdCallback {
        fun onAdvertisingIdLoaded(info: AdvertisingIdClient.Info?)
    }

    /**
     * States accepted by updateViewVisibility. Every state first hides all controllers.
     * PLAYING_MOVIE, PLAYING_AD and PLAYING_CAST then show nothing more. PLAYING_MOVIE,
     * SELECT_QUALITY and SELECT_SPEED are the states that leave the up-next card as it was.
     */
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
     * Callback handed to VrTrackingHelper.sendEvent with each beacon that sendVrTracking builds; a
     * new instance is created for each beacon.
     */
    class VrTrackingCallback : VrTrackingHelper.TrackingCallback {
        override fun onResult(success: Boolean) {
            "vr tracking initialize result = $success"
        }
    }

    /**
     * Global flags. This is an object rather than per-instance state, so every VideoZoomHandler
     * shares them. enabledState marks a pan or pinch in progress, and a touch-up at 1x clears it.
     */
    object PlaybackFlags {
        var adsEnabled = false

        var debugEnabled = false

        fun isDebugEnabled(): Boolean = debugEnabled

        var enabledState: Boolean = false

        var secondState: Boolean = false

        var isPlayingAd: Boolean = false

        /**
         * Has no storage of its own: it reads and writes debugEnabled. When onScaleBegin sets it,
         * isDebugEnabled also returns true, and the two values cannot differ.
         */
        var scaleStarted: Boolean
            get() = debugEnabled
            set(value) { debugEnabled = value }
    }

    /**
     * Recommendation whose interface members map onto constructor fields: title returns
     * episodeTitle, thumbnail returns imgUrl and id returns platformID. saveRecommendation and
     * loadRecommendations build these from database rows. The setters change what thumbnail and id
     * return from then on.
     */
    class EpisodeItem(
        var episodeTitle: String,
        var programTitle: String,
        private var imgUrl: String,
        private var platformID: String
    ) : Recommendation {
        override val title: String get() = episodeTitle
        override val thumbnail: String get() = imgUrl
        override val id: String get() = platformID

        fun setImgUrl(imgUrl: String) {
            this.imgUrl = imgUrl
        }

        fun setPlatformID(platformID: String) {
            this.platformID = platformID
        }
    }

    /**
     * Flags that onSaveInstanceState stores under "instance_state" and onCreate reads back, so
     * they survive activity recreation. The constructor argument only seeds isPlayingAd. Many
     * handlers read its Boolean flags with !!, so an instance must exist whenever those handlers
     * can run. onCreate and onViewCreated create one when it is missing.
     */
    internal class InstanceState(isPlayingAd: Boolean) : Serializable {
        var appConfig: AppConfig? = null
        var isPlayingVideo: Boolean = false
        var isVideoPaused: Boolean = false
        var isAdLoaded: Boolean = false
        var videoTitle: String? = null
        var isPlayingAd: Boolean = isPlayingAd
        /**
         * prepareConfig sets MAIN for every load. While this is REARBUMPER, cleanUp skips both its
         * resume save and its isLive switch.
         */
        var movieType: MovieType = MovieType.MAIN
        var isSeekable = false
        var isLive = false
        var isMuted: Boolean = false
        var playerId: String? = null
        /**
         * addCuePointMarks stores the player duration here. notifyPlayerListener and
         * notifyPlayerMessage pass this value to buildVideoInfo in its duration slot, and
         * sendVrTracking sends it as its fourth beacon value.
         */
        var retryCount = 0
        var currentIndex = 0
        /**
         * setAdPlaying writes the same value here as into isPlayingAd, so the two read alike.
         * onPause and cleanUp save the resume point only while this is false.
         */
        var isAdCompleted: Boolean = false
        var adIndex: Int = 0
        /**
         * Set when the player reports READY and cleared by applyResumeState(false). While it is
         * true and isRearBumperFinished is still false, onPause sends LEAVE.
         */
        var isMainMovieEnded: Boolean = false
        /**
         * Set on ALL_COMPLETE. While it is false, pausePlayback can report PAUSE; once it is true,
         * pauses are no longer reported.
         */
        var isRearBumperFinished: Boolean = false
        /**
         * Set on ALL_COMPLETE; from then on getPlaybackPosition returns the duration instead of
         * the player's position.
         */
        var isCompleted: Boolean = false

        companion object {
            private const val serialVersionUID = 1L
        }
    }

    internal enum class MovieType { MAIN, REARBUMPER }

    /**
     * Metadata describing the video currently played by the fragment.
     */
    internal class MovieInfo {

        /**
         * Each field changes only through its setter. loadParams fills the subset it reads from
         * the Bundle and leaves the rest at these defaults.
         */
        private var streamUrl: String? = null
        private var category: String? = null
        private var playbackToken: String? = null
        private var searchKeyword: String? = null
        private var startPosition: Long = 0L
        private var endPosition: Long = 0L
        private var isAutoPlay: Boolean = false
        private var isMuted: Boolean = false
        private var isHd: Boolean = false
        private var description: String? = null
        /**
         * loadMedia passes this value to videoController.setTitles together with the next content
         * id.
         */
        private var titleOverride: String? = null
        private var thumbnailUrl: String? = null
        /**
         * loadParams stores the playlist id here. When it is non-null, updateRecommendations looks
         * this id up as the current episode, and configurePlayer switches the up-next card and end
         * screen to playlist mode.
         */
        private var posterUrl: String? = null
        private var imageUrl: String? = null

        private var isLiveEvent: Boolean = false
        private var nextContentId: String? = null
        private var accountId: String? = null
        /**
         * Empty by default rather than null. buildTrackingUrl puts it into the tvcu_gender_code
         * placeholder.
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
        private var speed: Float = 0f
        private var subtitle: String? = null
        /**
         * Set from the VR beacon flag in the Bundle. sendVrTracking sends beacons only while it is
         * true.
         */
        private var isAdFree: Boolean = false
        private var trackingKey: String? = null
        private var recommendationSetting: RecommendationSetting? = null
        private var ageRating: String? = null
        private var sourceName: String? = null
        /**
         * Holds the start play-head in seconds chosen by loadParams. scheduleHideControls copies
         * it into the fragment's retryCount, floored at 0, and loadMedia multiplies that by 1000
         * to get the start position in milliseconds.
         */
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

        fun setPlaybackSpeed2(speed: Float) {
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
     * Pinch zoom and panning for the video surface. A ScaleGestureDetector feeds
     * ZoomScaleListener, which keeps currentScale between 1x and 8x, writes it to the SurfaceView
     * and the controller, and shows it in tvScale. handleTouch pans the surface while it is
     * zoomed. The shared PlaybackFlags mark a pinch or pan in progress, and resetZoom animates
     * back to 1x. The fragment's layout listener builds a single instance and stores it in three
     * fields.
     */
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

        /**
         * handleTouch passes every event to this detector before the action switch, so the pinch
         * callbacks run even for actions that return early.
         */
        private val scaleDetector: ScaleGestureDetector =
            ScaleGestureDetector(context, ZoomScaleListener())

        /**
         * Limits for currentScale. onScale coerces into the range 1x to 8x, so 6x with a factor of
         * 1.5 is stored as 8x rather than 9x.
         */
        private val maxScale = 8f

        private val minScale = 1f

        private var currentScale = 1f

        /**
         * clampTranslation resets both fit scales to 1 on each call. onScaleEnd snaps toward
         * fitScaleX, and clampTranslation compares the scale against these values.
         */
        private var fitScaleX = 1f

        private var fitScaleY = 1f

        private val defaultScale = 1f

        /**
         * The previous pointer position. A MOVE measures its delta from here. Only DOWN and MOVE
         * update it at the end of handleTouch, because UP and the other actions return first.
         */
        private var lastTouchX = 0f

        private var lastTouchY = 0f

        /**
         * Pan offset in pixels. MOVE events add to it, onScale multiplies it by the pinch factor,
         * and clampTranslation limits it before it reaches the SurfaceView.
         */
        private var translateX = 0f

        private var translateY = 0f

        /**
         * pointerCount and gestureState start as the base width and height. setViewSize replaces
         * both, and updateScreenHeight replaces gestureState with the display height.
         */
        init {
            pointerCount = baseWidth
            gestureState = baseHeight
        }

        /**
         * Returns true for every event, so the view consumes the whole gesture. A MOVE pans only
         * when no pinch is in progress, the pan flag is set if a pinch has started, and the view
         * is zoomed. A step longer than 10 px then sets enabledState. For example, dx 6 and dy 8
         * is exactly 10 px and does not set it; dx 9 and dy 9 (about 12.7 px) does.
         */
        fun handleTouch(event: MotionEvent): Boolean {
            scaleDetector.onTouchEvent(event)
            // Masking strips the pointer index. Secondary-pointer actions such as
            // ACTION_POINTER_DOWN therefore land in the else branch and return without touching
            // the last position.
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> Unit
                MotionEvent.ACTION_MOVE -> {
                    if (scaleDetector.isInProgress) return true
                    // After a pinch has started, panning is possible only while enabledState is
                    // set. onScaleBegin sets it and a touch-up at 1x clears it.
                    if (PlaybackFlags.scaleStarted && !PlaybackFlags.enabledState) return true
                    if (currentScale == minScale) return true

                    // Delta since the previous DOWN or MOVE. It is added to the stored offset
                    // before clamping, so the surface follows the finger.
                    val dx = event.x - lastTouchX
                    val dy = event.y - lastTouchY
                    translateX += dx
                    translateY += dy
                    clampTranslation()

                    val moveDistance = sqrt((dx * dx + dy * dy).toDouble())
                    // 10 px is the threshold between a real drag and small finger movement. The
                    // repeated scale check keeps the flag from being set at 1x.
                    if (moveDistance > 10f && currentScale != minScale) {
                        PlaybackFlags.enabledState = true
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // A touch-up at 1x ends the pan state. When the view is zoomed, the flag stays
                    // set so the next drag pans at once.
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

        /**
         * stopSeekHandler calls this just before resetZoom, to refresh the stored height from the
         * current display metrics.
         */
        fun updateScreenHeight() {
            gestureState = context.resources.displayMetrics.heightPixels
        }

        fun setViewSize(width: Int, height: Int) {
            pointerCount = width
            gestureState = height
        }

        /**
         * lastScale holds the scale at the end of the previous pinch, so onScaleEnd can tell
         * whether this pinch changed anything.
         */
        private inner class ZoomScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            private var lastScale = 1f

            /**
             * Shows the scale label, sets both PlaybackFlags and hides the controller so the
             * overlay does not cover the zoom. It returns the superclass result so the gesture
             * continues.
             */
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                tvScale.visibility = View.VISIBLE
                PlaybackFlags.scaleStarted = true
                PlaybackFlags.enabledState = true
                if (controller?.isShowing() == true) controller.hide()
                return super.onScaleBegin(detector)
            }

            /**
             * Multiplies the running scale by the per-event factor and clamps it; for example, 2.0
             * with a factor of 1.25 gives 2.5, shown as "2.5x". At 1x the pan is cleared. Above 1x
             * the pan is scaled by the same factor, applyZoom clamps it, and the SurfaceView takes
             * the new scale.
             */
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                currentScale = (currentScale * detector.scaleFactor)
                    .coerceAtLeast(minScale)
                    .coerceAtMost(maxScale)

                tvScale.text = "%.1f".format(currentScale) + "x"

                if (currentScale <= minScale) {
                    translateX = 0f
                    translateY = 0f
                }

                if (currentScale > minScale && currentScale <= maxScale) {
                    translateX *= detector.scaleFactor
                    translateY *= detector.scaleFactor
                    applyZoom()
                    surfaceView?.scaleX = currentScale
                    surfaceView?.scaleY = currentScale
                }
                return true
            }

            /**
             * Hides the label. If a pinch started above 1x and ends at exactly 1x, it calls
             * showOriginalFunction, which the fragment wires to animateDefaultScale.
             */
            override fun onScaleEnd(detector: ScaleGestureDetector) {
                tvScale.visibility = View.GONE

                if (lastScale > minScale && currentScale == minScale) {
                    showOriginalFunction()
                }

                // The listener is told only about real changes, with both scales formatted to one
                // decimal, for example "1.0x" to "2.3x".
                if (lastScale != currentScale) {
                    listener?.let {
                        val from = "%.1f".format(lastScale) + "x"
                        val to = "%.1f".format(currentScale) + "x"
                        it.onStateChanged(from, to)
                    }
                    // Below the fit scale, snap to whichever of the minimum and fit scale is nearer
                    if (currentScale < fitScaleX) {
                        // Half the gap between the minimum and the fit scale. With a fit scale of
                        // 3 the threshold is 1, so 2.2x snaps to 3x and 1.8x snaps to 1x.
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
                // Remembered so the next pinch compares against where this one ended.
                lastScale = currentScale
                super.onScaleEnd(detector)
            }
        }

        private val scaleGestureDetector =
            ScaleGestureDetector(
                context,
                object : ScaleGestureDetector.SimpleOnScaleGestureListener() {},
            )

        /**
         * onScreenTouch reads this to pass the current zoom on to the controller.
         */
        fun getScale(): Float = currentScale

        /** Keeps the scale and the translation of the surface within the visible bounds. */
        private fun clampTranslation() {
            surfaceView?.let { view ->
                fitScaleX = 1.0f
                fitScaleY = 1.0f

                if (currentScale < 1.0f) {
                    currentScale = currentScale.coerceIn(minScale, 1.0f)
                }

                // Size of the scaled view; at 2x, a 1080x608 view covers 2160x1216.
                val width = view.measuredWidth * currentScale
                val height = view.measuredHeight * currentScale

                // The pan room is half the overflow on each side: (2160 - 1080) / 2 = 540
                // horizontally and (1216 - 608) / 2 = 304 vertically. The min values compute the
                // same magnitudes with the operands swapped, and abs makes the two equal.
                val maxTranslationX = abs((width - view.measuredWidth) / 2.0f)
                val maxTranslationY = abs((height - view.measuredHeight) / 2.0f)

                val minTranslationX = abs((view.measuredWidth - width) / 2.0f)
                val minTranslationY = abs((view.measuredHeight - height) / 2.0f)

                // The stored pan limited to that room. The branch below writes these values to the
                // view.
                val translationY2 = translateX.coerceIn(-minTranslationX, minTranslationX)
                val translationY3 = translateY.coerceIn(-minTranslationY, minTranslationY)

                // With the fit scale at 1, this runs whenever the view is zoomed. At exactly 1x
                // the view keeps whatever translation it last had.
                if (currentScale != fitScaleX) {
                    translateX = translateX.coerceIn(-maxTranslationX, maxTranslationX)
                    translateY = translateY.coerceIn(-maxTranslationY, maxTranslationY)
                    if (translateX > translationY2 || translateX < translationY2) {
                        translateX = translationY2
                    }
                    view.translationX = translateX

                    // The vertical offset is written only above the fit scale. At or below it,
                    // translationY is left unchanged.
                    if (currentScale > fitScaleY) {
                        if (translateY > translationY3 || translateY < translationY3) {
                            translateY = translationY3
                        }
                        view.translationY = translateY
                    }
                }
            }
        }

        /**
         * Clamps the pan for the current scale first, then reports the scale to the controller.
         */
        private fun applyZoom() {
            clampTranslation()
            controller?.setScaleFactor(currentScale)
        }

        /**
         * Does nothing without a surface. ObjectAnimator sets scaleX and scaleY by property name
         * through the view's setters.
         */
        private fun animateScale() {
            val view = surfaceView ?: return
            // The X and Y animators run separately over the same 300 ms, from the current scale
            // back to defaultScale.
            val scaleXAnimator = ObjectAnimator
                .ofFloat(view, "scaleX", currentScale, defaultScale)
                .apply { duration = 300L }
            val scaleYAnimator = ObjectAnimator
                .ofFloat(view, "scaleY", currentScale, defaultScale)
                .apply { duration = 300L }
            scaleXAnimator.start()
            scaleYAnimator.start()
        }

        /**
         * Clears the stored pan, animates the surface back to 1x and resets the scale the
         * controller sees. The scale label is hidden only while the player reports an ad.
         */
        fun resetZoom() {
            lastTouchY = 0.0f
            lastTouchX = 0.0f
            translateY = 0.0f
            translateX = 0.0f
            // Must run before currentScale is reset, because the animation starts from
            // currentScale. Resetting first would animate from defaultScale to itself.
            animateScale()
            // The reset offsets go to videoView, while clampTranslation writes its offsets to
            // surfaceView.
            videoView.translationX = translateX
            videoView.translationY = translateY
            // Keeps the stored scale in step with where the animation ends, so the next clamp and
            // the controller both see defaultScale.
            currentScale = defaultScale
            controller?.setScaleFactor(currentScale)
            if (playbackController?.isPlayingAd() == true) {
                tvScale.visibility = View.GONE
            }
        }
    }

    /**
     * Bundle keys used by loadParams and onCreate, plus two helpers that switch the activity's
     * decor view between normal system UI and immersive fullscreen.
     */
    companion object SystemUiHelper {
        private const val KEY_VIDEO_REF_ID = "videoRefId"

        private const val KEY_VIDEO_TYPE = "videoType"

        private const val KEY_CHANNEL_ID = "channelId"

        private const val KEY_QUALITY_TYPE = "qualityType"

        private const val KEY_PLAY_HEAD_TIME = "playHeadTime"

        private const val KEY_PRE_ROLL_ENABLED = "prerollEnabled"

        private const val KEY_RESUME_ID = "resumeId"

        private const val KEY_RESUME_ENABLED = "resumeEnabled"

        private const val KEY_RECOMMENDATION_SETTING = "recommendationSetting"

        private const val KEY_VR_BEACON_FLAG = "vrBeaconFlag"

        private const val KEY_GENDER = "gender"

        private const val KEY_BIRTH = "birth"

        private const val KEY_APP_BUILD_VARIANT = "appBuildVariant"

        private const val KEY_PROGRAM_EXIST_SKIP_PRE_ROLL = "program_exist_skip_pre_roll"

        private const val KEY_PLAYLIST_ID = "playlistId"

        private const val KEY_THUMBNAIL_URL = "thumbnail_url"

        private const val KEY_VIDEO_TITLE = "video_title"

        private const val KEY_GENERAL_MAX_BITRATE = "general_max_bitrate"

        private const val KEY_MAX_LOW_BITRATE = "max_low_bitrate"

        private const val KEY_AD_CONFIG_ID = "adConfigId"

        private const val KEY_SSAI_ENABLE = "ssai_enable"

        private const val KEY_CHECK_RATING = "check_rating"

        private const val KEY_AD_RESUME = "AD_RESUME"

        private const val KEY_COMPANION_AD_ENABLE = "companionAdEnable"

        private const val KEY_PROGRAM_ID = "programId"

        private const val KEY_PROGRAM_TITLE = "program_title"

        private const val KEY_IS_LAST_EPISODE = "is_last_episode"

        private const val KEY_IS_VISIBLE_PLAYER_NEXT_LAYOUT = "is_visible_player_next_layout"

        private const val KEY_AD = "ad"

        private const val AD_PREROLL_LABEL = "PRE-ROLL"

        private const val AD_POSTROLL_LABEL = "POST-ROLL"

        private const val KEY_INSTANCE_STATE = "instance_state"

        private const val INTERVAL_MILLIS = 10000

        private const val KEY_OPTOUT = "optout"

        private const val KEY_SPEED_VALUE = "speed_value"

        private const val KEY_POLICY_KEY = "policyKey"

        private const val KEY_VIDEO_ID = "videoId"

        private const val KEY_MDAS_ID = "mdasId"

        private const val KEY_NEXT_VIDEO_ID = "NextvideoId"

        private const val KEY_NEXT_VIDEO_TITLE = "NextvideoTitle"

        private const val KEY_NEXT_VIDEO_THUMBNAIL = "NextvideoThumnail"

        /**
         * Variant bitrates used by applyBitrateLimit, which treats index 0 as the lowest and the
         * last entry as the highest. The list lives in the companion object, so every fragment
         * instance shares it.
         */
        internal var integerList: MutableList<Int> = ArrayList()

        /**
         * Clearing every flag brings back the status and navigation bars. A null activity is
         * ignored.
         */
        fun showSystemUi(activity: Activity?) {
            if (activity == null) return
            @Suppress("DEPRECATION")
            activity.window.decorView.systemUiVisibility = 0
        }

        /**
         * Immersive sticky mode hides the status and navigation bars. An edge swipe shows them
         * only briefly before they hide again.
         */
        fun hideSystemUi(activity: Activity?) {
            if (activity == null) return
            @Suppress("DEPRECATION")
            activity.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }

        private const val VIDEO_ID_KEY = "videoId"

        private const val PREROLL_ENABLED_KEY = "prerollEnabled"

        private const val RESUME_ID_KEY = "resumeId"

        private const val RESUME_ENABLED_KEY = "resumeEnabled"

        private const val RECOMMENDATION_SETTING_KEY = "recommendationSetting"

        private const val GENDER_KEY = "gender"

        private const val BIRTH_KEY = "birth"

        private const val CHECK_RATING_KEY = "check_rating"

        private const val APP_BUILD_VARIANT_KEY = "appBuildVariant"

        private const val PLAYLIST_ID_KEY = "playlistId"

        private const val INSTANCE_STATE_KEY = "instance_state"

        private const val AD_KEY = "ad"

        private const val THUMBNAIL_URL_KEY = "thumbnail_url"

        private const val GENERAL_MAX_BITRATE_KEY = "general_max_bitrate"

        private const val AD_CONFIG_ID_KEY = "adConfigId"

        private const val COMPANION_AD_ENABLE_KEY = "companionAdEnable"

        private const val PRE_ROLL_LABEL = "PRE-ROLL"

        private const val AD_RESUME_KEY = "AD_RESUME"

        private const val DELAY_MILLIS = 10000

        private const val MDAS_ID_KEY = "mdasId"

        private const val SPEED_VALUE_KEY = "speed_value"

        private const val PRE_ROLL = "PRE-ROLL"

        private const val TEN_SECONDS_MS = 10000

        private var positions: List<Int> = ArrayList()

        private const val NEXT_THUMBNAIL_KEY: String = "NextvideoThumnail"

        private const val POST_ROLL_LABEL: String = "POST-ROLL"

        private const val CHANNEL_ID_KEY = "channelId"

        private const val FULL_SCREEN_FLAGS =
            (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        private const val TEN_THOUSAND = 10000
    }

    /**
     * Host view set by setContainerView. showCompanion hides it for every ad and shows it again
     * when the ad title contains "companion".
     */
    private var container: ViewGroup? = null

    /**
     * Set by setOverlayContainer. setUpAds builds the 300x60 companion ad slot on this view.
     */
    private var controlsContainer: ViewGroup? = null

    private var videoScale: Double = 1.0

    private var isLiveStream = false

    private var isResumeRequested = false

    private var isPendingAutoStart = false

    // Maximum interval between two taps that counts as a double tap
    private val fadeDurationMs: Int = 300

    /**
     * Start position in seconds for the next load. scheduleHideControls sets it from the
     * MovieInfo, loadMedia multiplies it by 1000, and applyResumeState either lowers it by 2 or
     * clears it. A non-zero value also makes setUpAds skip the pre-roll.
     */
    private var retryCount = 0

    private var startTimeMillis = 0L

    private var enabledFlag: Boolean = false

    private var companionAdEnable = false

    private var learnMoreText: TextView? = null

    private var clickListener: View.OnClickListener? = null

    /**
     * Holds the advertising ID written by onStart's callback. buildTrackingUrl and sendVrTracking
     * send it in place of "optout" when optOut is false.
     */
    private var adTagUrl: String? = null

    private var adOverlayView2: View? = null

    private var surfaceView: SurfaceView? = null

    private var subtitleView: STRSubtitleView? = null

    private var adLayout: STRAdLayout? = null

    /**
     * Its laid-out width lets getEdgeSwipeSide split taps into thirds. The layout listener also
     * reads its size to build the zoom handler.
     */
    private var aspectRatioLayout: StreaksAspectRatioFrameLayout? = null

    private var videoController: StreaksBCVideoController? = null

    private var controllerClickListener: View.OnClickListener? = null

    private var reactionController: ReactionController? = null

    private var closeClickListener: View.OnClickListener? = null

    private var adController: BCAdController? = null

    private var qualityController: BCQualityController? = null

    private var speedController: BCSpeedController? = null

    private var upNextController: BCUpNextController? = null

    private var endScreenController: BCEndScreenController? = null

    private var adContainer: FrameLayout? = null

    private var settingsClickListener: View.OnClickListener? = null

    /**
     * Assigned twice. initView sets a listener that calls handleTouch on adContainer; the layout
     * listener later replaces this field with a FragmentTouchListener attached to
     * aspectRatioLayout.
     */
    private var touchListener: View.OnTouchListener? = null

    /**
     * True from onSeekStart to onSeekStop, while the seek bar is being dragged. During that time
     * the progress loop, checkPlayhead and the buffering indicator all skip their work.
     */
    private var isFullscreen = false

    private var isFullscreen2 = false

    /**
     * Reset to 0 in onCreate and resetPlaybackState, and sent to adListener on every progress
     * tick.
     */
    private var bufferPercent = 0

    private var playHeadTime = 0

    private var contentRef: String? = null

    private var contentTitle: String? = null

    /**
     * The quality last applied. onCreate reads it from the "video_quality" preference.
     * updateNetworkState re-applies it when it is MIDDLE, and restorePlayerState replaces it with
     * defaultQuality when the two differ.
     */
    private var qualityType: QualityType? = null

    private var touchDownX: Float = 0f

    internal var loadingView: LoadingView? = null

    private var isCaptionVisible = false

    private var programId: String? = null

    private var titleView: TextView? = null

    private val autoHideDelayMs: Int = 5000

    private var db: SQLiteDatabase? = null

    /**
     * Together with isPlaybackReady, decides whether the up-next card appears near the end and
     * whether the end screen appears after completion.
     */
    private var hasRecommendations = false

    private var tvRemainingTime: TextView? = null

    /**
     * The play-head second that checkPlayhead last beaconed, so each second is sent at most once;
     * -1 lets the next tick through. onSeekStart temporarily stores the drag's start position
     * here.
     */
    private var selectedIndex = 0

    /**
     * Set by sendVrTracking after its first beacon. Until it is set, a beacon is tagged "start"
     * only at position 0 with startPosition 0, or at exactly startPosition.
     */
    private var isPaused = false

    /**
     * Set once checkPlayhead sees the play-head at the duration. After that, a tick at the
     * duration sends no further beacon.
     */
    private var isContentPaused = false

    private var recommendedIds: ArrayList<String>? = null

    internal var instanceState: InstanceState? = null

    private var playerEventListener: BCPlayerEventListener? = null

    private var adEventListener: BCEventListener? = null

    private var networkBroadcastReceiver: BroadcastReceiver? = null

    /**
     * -1 when no network is active; otherwise the type reported by ConnectivityManager.
     * applyBitrateLimit compares it with 1 to pick the AUTO bitrate, and buildVideoInfo sends it
     * as networkType.
     */
    private var bitrateMode: Int = 0

    private var playlistItems: MutableList<Recommendation>? = null

    private var isAdPlayedOnce = false

    private var checkRating: Boolean = false

    /**
     * The default shared preferences, loaded in onCreate and dropped in releaseResources. Speed,
     * subtitle, ad-label and one-shot pre-roll settings are read from here.
     */
    private var preferences: SharedPreferences? = null

    /**
     * Written from several places: isSubtitleEnabled stores the subtitle preference here, and
     * cleanUp and an ad-time LEAVE set it to true. updateNetworkState resumes playback on a
     * network change only while this is true and an ad is playing.
     */
    private var isLive = false

    /**
     * Replaced with a fresh AdInfo by dispatchAdEvent on every ad event. notifyAdInfoUpdated and
     * showCompanion pass the latest one to the host.
     */
    private var adInfo: AdInfo? = AdInfo()

    private var overlayContainer: ViewGroup? = null

    private var adEventTimestamp = 0L

    /**
     * Ads force this to 1.0; ALL_ADS_COMPLETED and the PLAY lifecycle event restore the saved
     * "speed_value" preference.
     */
    private var playbackSpeed: Float = 1f

    /**
     * The quality that restorePlayerState re-applies and getSelectedQuality returns. The quality
     * panel applies a selection only when it differs from this value.
     */
    private var defaultQuality: QualityType = QualityType.AUTO

    private var destroyAds = false

    private var mutedState: Boolean = false

    private var isAdPlaying = false

    private var appBuildVariant: String? = null

    /**
     * The loaded media's refId, sent as the second beacon value by sendVrTracking.
     */
    private var channelCode: String? = null

    private var tapView: CircleClipTapView? = null

    private var secondsView: SecondsView? = null

    private var overlayLayout: ConstraintLayout? = null

    /**
     * Time in milliseconds of the previous handled screen tap. onScreenTouch compares the gap with
     * fadeDurationMs to recognise a double tap.
     */
    private var seekPosition: Long = 0

    private val economyBitrate: Int = 0

    private val usBitrate: Int = 0

    private var timeoutHandler: Handler? = null

    private var releaseTimeoutRunnable: Runnable? = null

    private var hideControlsTask: Runnable? = null

    private var progressTask: Runnable? = null

    private var restartAdCountdownRunnable: Runnable? = null

    private var controlsVisible: Boolean = false

    private var isMuted: Boolean = false

    private var contentReleased: Boolean = false

    private var engagementStarted: Boolean = false

    /**
     * Set by checkNewUserPreRoll from a one-shot preference. It is one of the conditions that lets
     * setUpAds skip the first pre-roll.
     */
    private var isAutoPlayEnabled = false

    private var isSkippedOnce: Boolean = false

    private var recTriggered: Boolean = false

    private var adOverlayView: View? = null

    private var videoTouchListener: View.OnTouchListener? = null

    private var overlayTextView: AppCompatTextView? = null

    private var adLabelView: AppCompatTextView? = null

    private var fadeAnimatorListener: AnimatorListenerAdapter? = null

    private var isAdFinished = false

    /**
     * Created in initView. cleanUp(true) and releaseResources remove its listener and release it.
     */
    private var playBackController: STRPlayBackController? = null

    private var playbackRepository: PlaybackRepository? = null

    private var playerJob: Job? = null

    private var adIndex = 0

    private var lastAdPosition: Int = 0

    private var isAdIdFetching = false

    /**
     * Filled by addCueAds while setUpAds runs, and cleared before each CSAI entry. On READY,
     * addCuePointMarks draws them on the seek bar.
     */
    internal var cuePoints: MutableList<CuePoint>? = null

    private var cuePointsEnabled: Boolean = false

    private var initialTouchX = 0f

    private var lastTopRatio = 0f

    private var isAdIdCollected = false

    private var isEpisodeTransition = false

    /**
     * While true, ad LOADED, CONTENT_PAUSE_REQUESTED and STARTED events leave the video controller
     * visible instead of hiding it.
     */
    private var vrTrackingEnabled = false

    private var infoManuallyClosed: Boolean = false

    /**
     * Set by the host through setLocked. While it is true, a single tap does not toggle the
     * controller.
     */
    private var isLocked = false

    private var verticalMode = false

    private var currentRecommendation: Recommendation? = null

    private var adSlotParams: CompanionAdSlotParams? = null

    private var companionAdListener: CompanionAdSlotParams.Listener? = null

    private var advertisingTask: LoadAppConfigTask? = null

    internal var adIdCallback: AdIdCallback? = null

    private var vrListener: VrTrackingHelper.TrackingCallback? = null

    private var controlsLayout: ConstraintLayout? = null

    private var compactView: View? = null

    private var secondsTextView: AppCompatTextView? = null

    private var controlBar: ConstraintLayout? = null

    private var starRatingLayout: StarRatingLayout? = null

    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    private var playerListener: STRPlayerListener? = null

    private var videoControllerListener: StreaksBCVideoController.ControllerListener? = null

    private var adControllerListener: BCAdController.AdControllerListener? = null

    private var qualityControllerListener: BCQualityController.QualityControllerListener? = null

    private var speedControllerListener: BCSpeedController.SpeedControllerListener? = null

    private var endScreenListener: BCEndScreenController.EndScreenListener? = null

    private var currentAd: STRAd? = null

    private var currentEpisode: Recommendation? = null

    private var companionAdSlotParams: CompanionAdSlotParams? = null

    private var defaultScaleText: AppCompatTextView? = null

    private var adIdText: TextView? = null

    /**
     * The same VideoZoomHandler as controllerHolder and videoZoomHandler. The three fields are
     * read in different places, and releaseResources nulls only this one.
     */
    private var adPlaybackHelper: VideoZoomHandler? = null

    /**
     * Set by setPlaybackListener. It receives the progress, video, ad, quality, reaction and error
     * callbacks.
     */
    private var adListener: BCEventListener? = null

    /**
     * Built by loadParams for each configurePlayer call; releaseResources drops it.
     */
    internal var programInfo: MovieInfo? = null

    private var handler: Handler? = null

    private var hideControlsRunnable: Runnable? = null

    private var delayedRunnable: Runnable? = null

    private var overlayTouchListener: View.OnTouchListener? = null

    private var overlayClickListener: View.OnClickListener? = null

    /**
     * Mirrors the advertising ID's limit-tracking flag. When it is true, "optout" replaces the ID
     * in ad tags and beacons.
     */
    private var optOut = false

    private var adPlaying2 = false

    private var companionFlag = false

    /**
     * While true, double-tap seeking is ignored.
     */
    internal var controlsEnabled = false

    /**
     * True while double-tap seek mode is active. rescheduleDelayedTask sets it, and clearSeeking
     * clears it 800 ms after the last seek tap.
     */
    private var controlsHidden = false

    private var isAdPlaying2 = false

    private var playbackSpeed2 = 0f

    private var dragVideoView = false

    /**
     * A position in seconds. onSeekStop sets it to the player's position after a drop.
     * reportVideoEvent converts it to milliseconds for START, and sendVrTracking compares beacon
     * positions with it.
     */
    private var startPosition = 0

    private var reactionListener: ReactionController.ReactionListener? = null

    private var pendingRunnable: Runnable? = null

    private var titleTextView: AppCompatTextView? = null

    private var overlayView: View? = null

    private var isReleased: Boolean = false

    /**
     * Set by setDatabase. Without it, queryEpisodes returns null and loadRecommendations returns
     * an empty list.
     */
    private var database: SQLiteDatabase? = null

    private var isPlayerInitialized: Boolean = false

    private var volume: Float = 0f

    private var isCasting: Boolean = false

    private var isInPictureInPicture: Boolean = false

    private var recommendations: List<Recommendation>? = null

    private var startTimeMs: Long = 0L

    /**
     * Set by saveRecommendation when a database row yields a next episode. Together with
     * hasRecommendations, it gates the up-next card and the end screen.
     */
    private var isPlaybackReady: Boolean = false

    private var isAutoPlay: Boolean = false

    private var lastPositionMs: Long = 0L

    private var contentId: String? = null

    private var isCompleted: Boolean = false

    private var playbackRate: Double = 1.0

    private var maxBitrate = 0

    /**
     * Set in onPause after a LEAVE and cleared in onResume. While it is set, pausePlayback reports
     * no PAUSE event.
     */
    private var adsEnabled = false

    private var isAdCompleted = false

    private var debugMode = false

    private var hasControllerType = false

    private var adConfigId: String? = null

    private var layoutAspectAdjust: StreaksAspectRatioFrameLayout? = null

    private var resumePosition: Int = 0

    private var mPlayerListener: STRPlayerListener? = null

    private var mReactionListener: ReactionController.ReactionListener? = null

    private var onLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    private var recommendedVideoIds: ArrayList<String>? = null

    /**
     * While true, getWatchProgressPercent uses the duration as the position.
     */
    private var adPlaying: Boolean = false

    private var currentStrAd : STRAd? = null

    private var adCompleted: Boolean = false

    private var isPrepared: Boolean = false

    private var playBackSpeed: Float = 0f

    private var showPlaylist = false

    private var hasPlaylist = false

    private var lastDispatchAdTime: Long = 0

    private var isPaused2: Boolean = false

    private var adPlaying3: Boolean = false

    private var scaleFactor: Float = 0f

    private var mdasId: String? = null

    private var playerLayout: ConstraintLayout? = null

    private var controlLayout: ConstraintLayout? = null


    private var scheduledRunnable: Runnable? = null

    private var wasPlayingBeforePause: Boolean = false

    private var wasPlayingOnTouchStart: Boolean = false

    private var adPodIndex: Int = 0

    private var videoId: String? = null

    private var hasStarted: Boolean = false

    private var isAudioActive: Boolean = false

    private var adControlsLayout: ConstraintLayout? = null

    private var castConnected = false

    /**
     * Set in onResume when an ad was playing. applyResumeState then restores ad mode instead of
     * rewinding the content.
     */
    private var adResume = false

    // コンテンツ映像のView
    private var videoView: SurfaceView? = null

    // タッチ動作
    private var doubleTapView: CircleClipTapView? = null

    private var seekMsgView: SecondsView? = null

    private var touchDownY: Float = 0f

    private var currentSpeed: Float = 0f


    /**
     * The progress loop started by startProgressTask, stopped through cancelCoroutineJob.
     */
    private var coroutineJob: Job? = null

    private var midRollPosition: Int = 0

    private var featureSupported: Boolean = false

    private var isFullScreenVertical: Boolean = false

    private var controllerListener: StreaksBCVideoController.ControllerListener? = null

    /**
     * The rate that restorePlayerState applies on every resume.
     */
    private var defaultSpeed = 1.0f

    private var upNextListener: BCUpNextController.UpNextListener? = null

    private var adViewGroup: ViewGroup? = null

    private var adContainerView: View? = null

    private var playerContainer: ConstraintLayout? = null

    internal var controllerHolder: VideoZoomHandler? = null

    private var adTitle: String? = null

    private var isSubtitle: Boolean = false

    private var isStopped: Boolean = false

    private var adLoaded: Boolean = false

    private var adPaused: Boolean = false

    private var viewWidth: Int = 0

    private var viewHeight: Int = 0

    private var adClickListener: View.OnClickListener? = null

    private var playbackSpeed3 = 0f

    private var eventListener: STRPlayerListener? = null

    private var offlineTextView: AppCompatTextView? = null

    private var videoZoomHandler: VideoZoomHandler? = null

    private var isSeekable: Boolean = false

    private var errorCount: Int = 0

    private var playerNextEnabled: Boolean = false

    private var isStreamLive: Boolean = false

    private var isRecommended: Boolean = false

    private var callingActivityRequestCode: Int = 0

    private var zoomScale: Float = 0f

    private var initialScale: Float = 0f

    private var infoTextView: TextView? = null

    private var isInit: Boolean = false

    private var vrTrackingCallback: VrTrackingHelper.TrackingCallback? = null

    private var movieInfo: MovieInfo? = null

    private var accountId: String? = null

    private var playerId: String? = null

    private var playlistId: String? = null

    private var isControllerVisible: Boolean = false

    private var isFullscreenMode: Boolean = false

    private var musicOverlayEnabled: Boolean = false

    private var containerView: ViewGroup? = null

    private var isEndScreenShown = false

    private var isResumeSelected = false

    private var isFullScreen = false

    private var playerRootView: View? = null

    private var ctaReporter: LifecycleObserver? = null

    /**
     * Builds all listener objects in the constructor, so they exist before initView hands them to
     * the views. releaseResources sets them to null when the view is destroyed.
     */
    init {
        // Runs once after layout. It removes itself through aspectRatioLayout's ViewTreeObserver,
        // records the laid-out size, builds the VideoZoomHandler with that size and installs the
        // fragment touch listener. addLayoutListener registers it on adOverlayView.
        layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val vl = aspectRatioLayout
                if (vl != null) {
                    val observer = vl.getViewTreeObserver()
                    if (observer != null && observer.isAlive) {
                        observer.removeOnGlobalLayoutListener(this)
                    }
                }
                // The callback can arrive after the fragment is detached. Without a context the
                // handler cannot be built, so nothing is set up.
                if (isAdded) {
                    val ctx = context
                    if (ctx != null) {
                        val fragment = this@StreaksBCVideoPlayerFragment
                        if (fragment.isAdded && fragment.context != null) {
                            // The sizes fall back to 0 when aspectRatioLayout is gone, and the same
                            // values are stored as viewWidth and viewHeight.
                            val width = aspectRatioLayout?.width ?: 0
                            val height = aspectRatioLayout?.height ?: 0
                            viewWidth = width
                            viewHeight = height
                            // Zoom needs both the surface and the 1x label. Without them no
                            // handler is created and the three zoom fields stay null; their
                            // callers all use safe calls.
                            if (surfaceView != null && defaultScaleText != null) {
                                val dv = surfaceView!!
                                val scaleText = defaultScaleText!!
                                val layoutWidth = viewWidth
                                val layoutHeight = viewHeight
                                val dvc = videoController
                                val vc = getPlaybackController()
                                val surfaceViewContainer = surfaceView
                                val dve = adListener
                                // onScaleEnd calls this when a pinch returns to 1x, to flash the
                                // 1x label.
                                val cb: () -> Unit = { onLayoutReady() }
                                val holder = VideoZoomHandler(
                                    ctx, dv,
                                    scaleText, layoutWidth, layoutHeight, dvc, vc, surfaceViewContainer,
                                    dve, cb
                                )
                                controllerHolder = holder
                                adPlaybackHelper = holder
                                videoZoomHandler = holder
                            }
                            // Replaces the touch listener that initView set on adContainer; this
                            // one is attached to aspectRatioLayout.
                            touchListener = FragmentTouchListener(fragment)
                            aspectRatioLayout?.setOnTouchListener(touchListener)
                        }
                    }
                }
            }

            private fun onLayoutReady() {
                animateDefaultScale()
            }
        }
        // Player callbacks. State changes go to onPlaybackStateChanged2; ad events drive the ad UI
        // and ad analytics; lifecycle events, matched by their enum name, drive completion,
        // progress and playback speed.
        playerListener = object : STRPlayerListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                onPlaybackStateChanged2(playWhenReady, playbackState)
            }

            override fun onAdEvent(strAd: STRAd) {
                // AD_PROGRESS events are dropped before the switch, so they never hide the loading
                // view through the else branch.
                if (strAd.getEventType() == STRAd.STRAdEventType.AD_PROGRESS) {
                    // progress events are ignored
                } else {
                    when (strAd.getEventType()) {
                        STRAd.STRAdEventType.LOADED -> {
                            // The loading view appears only for the first ad of a pod.
                            if (strAd.getAdPodInfo().getAdPosition() == 1) {
                                loadingView?.show()
                            }
                            if (!vrTrackingEnabled) {
                                videoController?.hide()
                            }
                        }

                        STRAd.STRAdEventType.CONTENT_PAUSE_REQUESTED -> {
                            if (!vrTrackingEnabled) {
                                videoController?.hide()
                            }
                            upNextController?.hide()
                        }

                        // Ads run at 1x, and the saved speed comes back on ALL_ADS_COMPLETED. The
                        // zoom is reset, the Learn-more link and the companion container are set
                        // up from the ad, InstanceState switches to ad mode, and START is
                        // dispatched before currentAd is recorded.
                        STRAd.STRAdEventType.STARTED -> {
                            playbackSpeed = 1.0f
                            setPlaybackSpeed2(playbackSpeed)
                            adTitle = strAd.title
                                .lowercase(Locale.ROOT)

                            if (!vrTrackingEnabled) {
                                val cs = videoController
                                cs?.hide()
                            }
                            loadingView?.hide()
                            controllerHolder?.resetZoom()
                            currentStrAd = strAd
                            updateLearnMore(strAd)
                            showCompanion(strAd)
                            setAdPlaying(true)
                            dispatchAdEvent(BCAdEvent.START, strAd)
                            currentAd = strAd

                            // The ad progress bar preference defaults to on, which hides the ad
                            // text. When it is off, the text shows the configured label plus the
                            // pod position; for example, label "Ad", position 2 and 3 ads give "Ad
                            // 2/3".
                            if (isAdProgressBarEnabled()) {
                                val ac = adController
                                ac?.hideAdText()
                            } else {
                                val ac = adController
                                ac?.setExpressTitle(
                                    getAdExpressionTitle() + " " +
                                            strAd.getAdPodInfo()
                                                .getAdPosition() + "/" + strAd.getAdPodInfo().getTotalAds()
                                )
                            }
                        }

                        STRAd.STRAdEventType.PAUSED -> {
                            dispatchAdEvent(BCAdEvent.PAUSE, strAd)
                        }

                        STRAd.STRAdEventType.RESUMED -> {
                            dispatchAdEvent(BCAdEvent.RESUME, strAd)
                        }

                        // Hides the ad overlays and clears currentStrAd, so a later LEAVE has no
                        // ad to dispatch.
                        STRAd.STRAdEventType.COMPLETED -> {
                            adOverlayView?.visibility = View.GONE
                            adContainerView?.visibility = View.GONE
                            dispatchAdEvent(BCAdEvent.COMPLETED, strAd)
                            currentStrAd = null
                        }

                        // Leaves ad mode, hides the ad controls and restores the saved speed,
                        // defaulting to 1.0.
                        STRAd.STRAdEventType.ALL_ADS_COMPLETED -> {
                            setAdPlaying(false)
                            val ac = adController
                            ac?.hide()
                            val speed = preferences?.getFloat(SPEED_VALUE_KEY, 1.0f) ?: 1.0f
                            playbackSpeed = speed
                            setPlaybackSpeed2(playbackSpeed)
                        }

                        else -> loadingView?.hide()
                    }
                }
            }

            // Events are matched by the name of the LifecycleEvent. A null event matches no
            // branch.
            override fun onReceiveLifecycleEvent(state: LifecycleEvent?) {
                super.onReceiveLifecycleEvent(state)
                when (state?.name) {
                    "ALL_COMPLETE" -> {
                        updateViewVisibility(ViewType.PLAY_COMPLETED)
                        if (isPlaybackReady || hasRecommendations) {
                            updateViewVisibility(ViewType.END_SCREEN)
                        }
                        instanceState?.isCompleted = true
                        val st = instanceState
                        st?.isRearBumperFinished = true
                        handleVideoEvent(BCVideoEvent.COMPLETED)
                        val c = getPlaybackController()
                        checkPlayhead(c?.duration ?: 0)
                    }

                    "END" -> {
                        // Runs the beacon check for the duration and repaints progress, so the bar
                        // reaches its end even between loop ticks.
                        val c = getPlaybackController()
                        checkPlayhead(c?.duration ?: 0)
                        getPlaybackController()?.let { updateProgress(it) }
                    }

                    "PLAY" -> {
                        // If InstanceState still says an ad is playing, the PLAY is paused at
                        // once. The saved speed is then restored.
                        if (instanceState?.isPlayingAd == true) {
                            pausePlayback()
                        }

                        val speed = preferences?.getFloat(SPEED_VALUE_KEY, 1.0f) ?: 1.0f
                        playbackSpeed = speed
                        setPlaybackSpeed2(playbackSpeed)
                    }

                    "READY" -> {
                        // Sends START, paints progress and draws the cue-point marks;
                        // addCuePointMarks runs its body only once. isMainMovieEnded is then set,
                        // which onPause uses when deciding to send LEAVE.
                        handleVideoEvent(BCVideoEvent.START)
                        getPlaybackController()?.let { updateProgress(it) }
                        cuePoints?.let { addCuePointMarks(it) }
                        instanceState?.isMainMovieEnded = true
                    }

                    "BUFFER_EMPTY" -> {
                        // After a retry, and with a next episode known, an empty buffer hides the
                        // loading view.
                        if (retryCount > 0 && isPlaybackReady) {
                            loadingView?.hide()
                        }
                    }
                }
            }
        }
        // Bridges the controller's buttons to the host listener and to playback control.
        videoControllerListener = object : StreaksBCVideoController.ControllerListener() {
            override fun onShare() {
                if (playerEventListener != null) {
                    playerEventListener?.onShareClick()
                }
            }

            override fun onPlayStateChange(isPlaying: Boolean) {
                if (playerEventListener != null) {
                    playerEventListener?.onPlaybackChanged(isPlaying)
                }
            }

            // Records whether video was playing, so the quality and speed panels' onClose can
            // resume it. It then pauses, sends the current settings to the host and stores
            // "already_click_setting" in the preferences.
            override fun onTimeSettingSelected(timestamp: Long) {
                val state = instanceState
                if (state != null) {
                    val c = getPlaybackController()
                    state.isPlayingVideo = c?.isPlaying ?: false
                }
                val c = getPlaybackController()
                if (c != null && c.isPlaying) {
                    pausePlayback()
                }

                instanceState?.isVideoPaused = true

                if (playerEventListener != null) {
                    playerEventListener?.onSettingClick(timestamp)
                    playerEventListener?.onSettingQuality(defaultQuality)
                    playerEventListener?.onSettingSubtitle(isSubtitleEnabled())
                    preferences?.edit()?.putBoolean("already_click_setting", true)?.apply()
                    playerEventListener?.onSettingFeature(isFeatureSupported())
                    playerEventListener?.onSettingVideoId(getVideoId())
                }
            }

            // Clearing selectedIndex lets the next tick beacon again. The resume point is saved
            // for items loaded with resume enabled.
            override fun onRewind(view: View?) {
                Util.log("# video controller : rew click!!")
                isFullscreen2 = false
                upNextController?.hide()
                selectedIndex = -1
                saveResumeIfPlaying()
            }

            override fun onSeekStart(seekBar: SeekBar?) {
                isFullscreen = true
                isFullscreen2 = false
                // The position when the drag starts. While isFullscreen is set, this value is not
                // compared by checkPlayhead.
                selectedIndex = getPlaybackController()?.currentPosition ?: 0
                Util.log("# seek in : " + selectedIndex)
                upNextController?.hide()
            }

            override fun onDetailViewClick(view: View?) {
                val state = instanceState
                if (state != null) {
                    val c = getPlaybackController()
                    state.isPlayingVideo = c?.isPlaying ?: false
                }
                val c = getPlaybackController()
                if (c != null && c.isPlaying) {
                    pausePlayback()
                }
                instanceState?.isVideoPaused = true
                updateViewVisibility(ViewType.SELECT_SPEED)
            }

            override fun onBack(view: View?) {
                if (playerEventListener != null) {
                    // hasControllerType comes from the isTablet resource. On a phone in
                    // fullscreen, back exits fullscreen; otherwise it closes the player.
                    if (!hasControllerType && videoController?.controllerType == VideoControllerType.FULLSCREEN) {
                        playerEventListener?.onExitFullscreen()
                    } else {
                        playerEventListener?.onCloseClick()
                    }
                }
            }

            override fun onNextEpisode() {
                val l = playerEventListener
                // Sends the next content id, or an empty string when none was given.
                l?.onNextClick(programInfo?.getNextContentId() ?: "")
            }

            override fun onPreviousEpisode() {
                // Marks the state and hides the controller before the host is told.
                isFullscreen2 = true
                videoController?.hide()
                val l = playerEventListener
                l?.onPreviousClick()
            }

            override fun onSpeedSettingClick() {
                // Ignored while the loading view is shown.
                if (loadingView?.isShown == false) {
                    playerEventListener?.onSpeedClick()
                }
            }

            override fun onScaleSettingClick() {
                // Hides the controller, resets zoom to 1x and flashes the 1x label.
                resetOverlays()
            }

            override fun onScaleChanged(type: Float, scale: Float) {
                playerEventListener?.onScaleChanged(
                    getVideoId() ?: "",
                    type,
                    scale
                )
            }

            override fun onScreenModeChange(view: View?, fullscreen: Boolean) {
                // Leaves vertical fullscreen before reporting the new mode.
                setFullScreenVertical(false)
                if (playerEventListener != null) {
                    playerEventListener?.onFullscreenChanged(fullscreen)
                }
            }

            override fun onPauseClick() {
                pausePlayback()
            }

            override fun onPlayClick() {
                resumePlayback()
            }

            override fun onRecommend(view: View?) {
                if (playerEventListener != null) {
                    playerEventListener?.onRecommendClick()
                }
            }

            override fun onFastForward(view: View?) {
                Util.log("# video controller : ffwd click!!")
                isFullscreen2 = false
                upNextController?.hide()
                selectedIndex = -1
                saveResumeIfPlaying()
            }

            override fun onSpeedSelected(speed: Float) {
                setPlaybackSpeed2(speed)
            }

            override fun onSeekStop(seekBar: SeekBar?) {
                // Ends the drag state so the progress loop resumes. selectedIndex of -1 lets
                // checkPlayhead beacon the new position.
                isFullscreen = false
                isFullscreen2 = true
                selectedIndex = -1
                // The seek target comes from the bar's progress, or 0 without a bar. The position
                // is read again after seekTo and stored as the new start position.
                val c = getPlaybackController()
                if (c != null) {
                    c.seekTo((seekBar?.progress ?: 0).toLong())
                }
                saveResumeIfPlaying()
                startPosition = getPlaybackController()?.currentPosition ?: 0
                handleVideoEvent(BCVideoEvent.CHANGE_PLAYER_LOCATION)
            }
        }
        // Pause and play from the ad controls keep InstanceState in ad mode; isAdFinished follows
        // the paused state.
        adControllerListener = object : BCAdController.AdControllerListener() {
            override fun onClose(view: View?) {
                if (playerEventListener != null) {
                    playerEventListener?.onCloseClick()
                }
            }

            override fun onScreenSizeChange(view: View?, fullscreen: Boolean) {
                if (playerEventListener != null) {
                    playerEventListener?.onFullscreenChanged(fullscreen)
                }
            }

            override fun onPause(view: View?) {
                isAdFinished = true
                setAdPlaying(true)
                pausePlayback()
            }

            override fun onPlay(view: View?) {
                isAdFinished = false
                setAdPlaying(true)
                resumePlayback()
            }
        }
        qualityControllerListener = object : BCQualityController.QualityControllerListener() {
            override fun onQualityChanged(view: View?, type: QualityType?) {}
            // Resumes only when onTimeSettingSelected recorded that video was playing; the !! read
            // requires InstanceState to exist. A selection that differs from defaultQuality is
            // then applied as a bitrate limit.
            override fun onClose(view: View?) {
                val state = instanceState
                state?.isVideoPaused = false
                qualityController?.hide()
                val state2 = instanceState
                val flag = state2?.isPlayingVideo!!
                if (flag) {
                    resumePlayback()
                    val state3 = instanceState
                    state3?.isPlayingVideo = false
                }

                val selected = qualityController?.qualityType
                if (selected != null && selected != defaultQuality) {
                    applyBitrateLimit(selected)
                }
            }
        }
        speedControllerListener = object : BCSpeedController.SpeedControllerListener() {
            override fun onSpeedSelected(view: View?) {}
            // Resumes as the quality panel does, then applies the panel's speed (1.0 when there is
            // no panel) and reports it to adListener.
            override fun onClose(view: View?) {
                val state = instanceState
                state?.isVideoPaused = false
                speedController?.hide()
                val state2 = instanceState
                val flag = state2?.isPlayingVideo!!
                if (flag) {
                    resumePlayback()
                    val state3 = instanceState
                    state3?.isPlayingVideo = false
                }

                setPlaybackSpeed2(speedController?.speed ?: 1.0f)
                if (adListener != null) {
                    val al = adListener
                    if (al != null) {
                        al.onSpeedChanged(speedController?.speed ?: 1.0f)
                    }
                }
            }
        }
        // While the up-next card is on screen the inline controller layout is hidden, and
        // reactions refresh their visibility on each change. A thumbnail tap selects the current
        // episode id, or else the first playlist item.
        upNextListener = object : BCUpNextController.UpNextListener() {
            override fun onHide(controller: BaseController) {
                notifyPlayerMessage(BCPlayerEventListener.EventType.HIDE, null)
                videoController?.setInlineLayoutHidden(false)
                reactionController?.refreshVisibility()
            }

            override fun onShow(controller: BaseController) {
                notifyPlayerMessage(BCPlayerEventListener.EventType.SHOW, null)
                videoController?.setInlineLayoutHidden(true)
                reactionController?.refreshVisibility()
            }

            override fun onCloseClick(view: View?) {
                notifyPlayerMessage(BCPlayerEventListener.EventType.CANCEL, null)
                upNextController?.hide()
            }

            override fun onThumbnailClick(view: View?) {
                if (isPlaybackReady || hasRecommendations) {
                    val sourceUrl = currentEpisode?.id.toString()
                    notifyPlayerMessage(BCPlayerEventListener.EventType.SELECTED, sourceUrl)
                } else if ((playlistItems?.size ?: 0) > 0) {
                    notifyPlayerMessage(BCPlayerEventListener.EventType.SELECTED, playlistItems!![0].id)
                }
                upNextController?.hide()
            }
        }
        // Forwards the end screen's show, hide, cancel and selection events to the host with a
        // VideoInfo. A selection also closes the end screen.
        endScreenListener = object : BCEndScreenController.EndScreenListener() {
            override fun onHide(controller: BaseController) {
                notifyPlayerListener(BCPlayerEventListener.EventType.HIDE)
            }

            override fun onShow(controller: BaseController) {
                notifyPlayerListener(BCPlayerEventListener.EventType.SHOW)
            }

            override fun onBackClick(view: View?) {
                if (playerEventListener != null) {
                    playerEventListener?.onCloseClick()
                }
            }

            override fun onCancelClick(view: View?) {
                notifyPlayerListener(BCPlayerEventListener.EventType.CANCEL)
                endScreenController?.hide()
            }

            override fun onRecommendationSelected(
                item: Recommendation?,
                position: Int,
                isUserSelection: Boolean
            ) {
                notifyPlayerListener(
                    BCPlayerEventListener.EventType.SELECTED,
                    item?.id,
                    position,
                    isUserSelection
                )
                endScreenController?.hide()
            }
        }
        reactionListener = object : ReactionController.ReactionListener {
            override fun onEpisodeChanged(eventName: String, value: String?) {
                if (playerEventListener != null) {
                    // The position is sent in whole seconds; for example, 95,400 ms becomes 95.
                    playerEventListener?.onCustomEvent(
                        eventName,
                        TimeUnit.MILLISECONDS.toSeconds(
                            getPlaybackController()?.currentMsPosition ?: 0L
                        ),
                        value
                    )
                }
            }

            override fun onCountsUpdated(nice: Int, sad: Int, cool: Int) {
                adListener?.onReactionCount(nice, sad, cool)
            }

            override fun onFullscreenChanged(enabled: Boolean) {
                adListener?.onReactionFullscreen(enabled)
            }

            override fun onTotalChanged(count: Int) {
                if (videoController != null) {
                    videoController?.setTotalCount(count)
                }
            }

            override fun onReactionSent() {}

            override fun onVisibilityChanged(visible: Boolean) {
                adListener?.onReactionVisibility(visible)
            }
        }
    }

    private fun dispatchPlaybackEvent() {
        playerEventListener?.onReady()
    }

    /**
     * Unregisters any earlier receiver first, which also nulls the field, so a new receiver is
     * built on every call and registrations do not stack. Registration uses the application
     * context.
     */
    private fun registerConnectivityReceiver() {
        unregisterReceiver()
        if (networkBroadcastReceiver == null) {
            networkBroadcastReceiver =
                object : BroadcastReceiver() {
                    override fun onReceive(
                        context: Context,
                        intent: Intent,
                    ) {
                        updateNetworkState()
                    }
                }
        }
        val intentFilter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        requireContext().applicationContext?.registerReceiver(networkBroadcastReceiver, intentFilter)
    }

    // Hides every controller, then shows only what the given state needs.
    private fun updateViewVisibility(state: ViewType) {
        adOverlayView2?.visibility = View.INVISIBLE
        videoController?.hide()
        adController?.hide()
        qualityController?.hide()
        speedController?.hide()
        endScreenController?.hide()

        adContainer?.visibility = View.GONE

        // The up-next card stays as it is during playback and while the quality or speed panel is
        // open, so opening a panel does not close the card.
        if (state != ViewType.PLAYING_MOVIE && state != ViewType.SELECT_QUALITY && state != ViewType.SELECT_SPEED) {
            upNextController?.hide()
        }

        when (state) {
            ViewType.STAND_BY -> {
                adOverlayView2?.visibility = View.VISIBLE
                videoController?.show(false)
            }

            ViewType.SEAL_VIEWS -> {
                adOverlayView2?.visibility = View.INVISIBLE
            }

            ViewType.PLAY_COMPLETED -> {
                videoController?.show(false)
            }

            // applyResumeState(true) clears isResumeRequested, and the flag is set true again
            // right after it.
            ViewType.SELECT_RESUME -> {
                adOverlayView2?.visibility = View.VISIBLE
                applyResumeState(true)
                isResumeRequested = true
            }

            ViewType.END_SCREEN -> {
                // Shows the end screen and starts its countdown.
                endScreenController?.show(false)
                endScreenController?.showCountdown()
            }

            ViewType.SELECT_QUALITY -> {
                qualityController?.show(false)
            }

            ViewType.SELECT_SPEED -> {
                speedController?.show(false)
            }

            else -> Unit
        }
    }

    /**
     * Called first in prepareConfig, so each load starts with cleared positions, marks and a fresh
     * InstanceState. The new state has no AppConfig, so prepareConfig loads the configuration
     * again.
     */
    private fun resetPlaybackState() {
        isPendingAutoStart = false
        isResumeRequested = false
        isFullscreen = false
        isFullscreen2 = false
        bufferPercent = 0
        playHeadTime = 0
        contentRef = ""
        selectedIndex = -1
        isPaused = false
        isContentPaused = false
        recommendedIds?.clear()
        // A fresh InstanceState is built with no ad playing. isLive itself is not reset.
        instanceState = InstanceState(false)
        videoController?.clearMarks()
        videoController?.setInlineLayoutHidden(false)
        reactionController?.refreshVisibility()
    }

    /**
     * The emoji button hides both the reaction panel and the video controller.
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
     * Called from onDestroyView. It detaches listeners from their views, cancels handler posts and
     * coroutines, releases the player and repository, and nulls view references so the destroyed
     * view tree is not held. Listeners are cleared before their controllers are released, and the
     * player listener is removed before the player is released.
     */
    private fun releaseResources() {
        adPlaybackHelper = null
        // onViewCreated builds a new InstanceState when the view is created again.
        instanceState = null
        VrTrackingHelper.reset()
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
        // Pending runnables are removed one by one before the handler itself is dropped.
        val runnable = delayedRunnable
        if (runnable != null) {
            val handler = this.handler
            if (handler != null) {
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
            // Clears anything else still posted on this handler, such as the 700 ms label hide and
            // the seek-mode timer.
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
            streaksBCVideoController.detach()
        }
        // Cancels loadMedia, the thumbnail load and the advertising ID lookup, which all run in
        // the view lifecycle scope.
        viewLifecycleOwner.lifecycleScope.coroutineContext.cancelChildren()
        val view = adOverlayView
        if (view != null) {
            val viewTreeObserver = view.viewTreeObserver
            if (viewTreeObserver != null && viewTreeObserver.isAlive) {
                viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            }
        }
        layoutListener = null
        // The progress loop runs in its own scope, not the view's, so it has to be cancelled
        // separately.
        cancelCoroutineJob()
        val streaksBCVideoController2 = videoController
        if (streaksBCVideoController2 != null) {
            val emojisBtn = streaksBCVideoController2.getEmojisBtn()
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
            circleClipTapView.performAtEnd = { }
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
            // Cancels a configuration load still in flight, so its onPostExecute does not act on
            // the released fragment.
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
            secondsView1.stop()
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
        val sTRPlayBackController = playBackController
        if (sTRPlayBackController != null) {
            // The listener is removed before release, so no callback reaches the fragment during
            // teardown.
            sTRPlayBackController.removePlayerListener(playerListener)
        }
        playerListener = null
        val sTRPlayBackController2 = playBackController
        if (sTRPlayBackController2 != null) {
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
        // Needs the fragment to still be attached, because unregisterReceiver calls
        // requireContext.
        unregisterReceiver()
    }

    /**
     * Registers layoutListener on adOverlayView's tree observer. bindViews must already have set
     * adOverlayView, otherwise nothing is registered.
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
     * Finds the rating popup views. A rating change reports its second range value to the host as
     * progress. The whole rating overlay starts hidden.
     */
    private fun bindRatingViews(rootView: View) {
        compactView = rootView.findViewById<ConstraintLayout>(R.id.rating_popup)
        adLabelView = rootView.findViewById<AppCompatTextView>(R.id.tv_thanks)
        controlBar = rootView.findViewById<ConstraintLayout>(R.id.rating_view)
        val starRatingLayout = rootView.findViewById<StarRatingLayout>(R.id.rating_bar)
        this.starRatingLayout = starRatingLayout
        if (starRatingLayout != null) {
            starRatingLayout.setRatingChangedListener(object : RangeChangeListener {
                override fun onRangeChanged(i: Int, i2: Int) {
                    val playerEventListener = this@StreaksBCVideoPlayerFragment.playerEventListener
                    if (playerEventListener != null) {
                        playerEventListener.onProgressChanged(i2.toFloat())
                    }
                }
            })
        }
        hideOverlays()
    }

    /**
     * Returns at once when nothing is registered, so calling it twice, for example from onPause
     * and then releaseResources, is harmless.
     */
    private fun unregisterReceiver() {
        if (networkBroadcastReceiver == null) {
            return
        }
        val applicationContext = requireContext().applicationContext
        if (applicationContext != null) {
            applicationContext.unregisterReceiver(networkBroadcastReceiver)
        }
        networkBroadcastReceiver = null
    }

    /**
     * For a mid-roll ad, removes the seek-bar mark whose cue position, truncated to whole seconds,
     * equals the pod's time offset. For example, a cue at 300500 ms becomes 300 and matches an
     * offset of 300.0.
     */
    private fun seekToMidRollCues(strAd: STRAd) {
        if (strAd.role == STRAd.STRAdRoll.MID_ROLL) {
            val list = cuePoints
            if (list != null) {
                list.map { cuePoint ->
                    if (cuePoint.positionType == CuePoint.PositionType.POINT_IN_TIME) {
                        val time = cuePoint.position
                        val timeMs = time ?: 0L
                        val time2 = cuePoint.position
                        if ((if (time2 != null) (time2 / 1000).toDouble() else null) == strAd.adPodInfo.timeOffset) {
                            val streaksBCVideoController = videoController
                            if (streaksBCVideoController != null) {
                                streaksBCVideoController.removeMarksAt(timeMs)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Caps the position at the duration so the bar does not pass its end; for example, 61000 ms
     * with a 60000 ms duration shows 60000.
     */
    private fun updateProgress(sTRPlayBackController: STRPlayBackController) {
        var currentMsPosition = sTRPlayBackController.currentMsPosition.toInt()
        val msDuration = sTRPlayBackController.msDuration.toInt()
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
        // Each placeholder includes its closing bracket, so similar names such as tvcu_age and
        // tvcu_agegrp do not overlap and the replacement order does not matter. Placeholders
        // missing from base are simply skipped.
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

    private fun updateNetworkState() {
        val cm = requireContext().applicationContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo
        // Offline sets -1; otherwise the active network type is stored.
        bitrateMode = if (networkInfo == null) {
            -1
        } else {
            // During live ad playback, a network change resumes the player; the !! read requires
            // InstanceState.
            if (isLive && instanceState?.isPlayingAd!!) {
                resumePlayback()
            }
            networkInfo.type
        }

        // The MIDDLE bitrate is applied again whenever the network changes, provided a
        // configuration and a player exist.
        if (instanceState?.appConfig != null && playBackController != null && qualityType == QualityType.MIDDLE) {
            applyBitrateLimit(qualityType!!)
        }
    }

    private fun onCloseAdClick(view: View?) {
        // A tap on the ad area toggles the ad controls.
        adController?.let { if (it.isShowing()) it.hide() else it.show() }
    }

    /**
     * Keeps a comma-separated set of video ids: the id is added while an ad plays and removed
     * otherwise. For example, "a,b" becomes "a" when b is saved outside an ad.
     */
    private fun saveAdPlayingList() {
        getVideoId()?.let { videoId ->
            val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
            // An empty preference gives an empty list rather than a list holding one empty id.
            val currentList = prefs.getString("ad_playing_list", "")?.takeIf { it.isNotEmpty() }
                ?.split(",")?.toMutableList() ?: mutableListOf()

            if (instanceState?.isPlayingAd == true) {
                if (!currentList.contains(videoId)) {
                    currentList.add(videoId)
                }
            } else {
                currentList.remove(videoId)
            }

            prefs.edit().putString("ad_playing_list", currentList.joinToString(",")).apply()
        }
    }

    private fun handleTouch(view: View?, event: MotionEvent?): Boolean {
        // Returns false, so the click listener on the same view still receives the tap. The event
        // must be non-null.
        playerEventListener?.onTouchEvent(event!!, 1)
        return false
    }

    /**
     * Runs when the tap animation ends. It hides the seek overlay and resets its counter to 0.
     */
    private fun hideControls() {
        controlsLayout?.visibility = View.GONE
        secondsView?.visibility = View.GONE
        secondsView?.setSeconds(0)
        secondsView?.stop()
    }

    private fun saveResumeIfPlaying() {
        programInfo?.let {
            // Only items loaded with resume enabled, which is stored as the live-event flag, and
            // only while a player exists.
            if (it.isLiveEvent() && playBackController != null) {
                saveResumeInfo(playBackController!!.currentPosition)
            }
        }
    }

    /**
     * Both scale labels start hidden; the zoom handler and animateDefaultScale show them.
     */
    private fun bindViews(root: View) {
        adOverlayView = root.findViewById(ResourceIds.ViewIds.video_layout)
        overlayTextView = root.findViewById(ResourceIds.ViewIds.tv_scale)
        defaultScaleText = root.findViewById(ResourceIds.ViewIds.tv_scale_default)
        defaultScaleText?.visibility = View.GONE
        overlayTextView?.visibility = View.GONE
    }

    private fun saveResumeInfo(position: Int) {
        programInfo?.let { movie ->
            if (movie.isLiveEvent() && playBackController != null) {
                // The cache key is the resume id from the Bundle, or contentRef when no resume id
                // was given.
                val id = if (Util.isEmpty(movie.getAgeRating())) contentRef.orEmpty() else movie.getAgeRating()
                val total = playBackController!!.duration
                var current = playBackController!!.currentPosition
                // Reads the player's position and caps it at the duration; for example, 3605 with
                // a duration of 3600 becomes 3600. Positions below 1 are not saved.
                if (current > total) current = total
                if (current >= 1 && current <= total) {
                    requireContext().applicationContext?.let { ctx ->
                        ResumeCache.saveResume(ctx, id, current, total)
                    }
                    adListener?.onIndexChanged(playBackController!!.currentMsPosition.toInt())
                    Util.log("Saved the resume information.")
                }
            }
        }
    }

    /**
     * Case-insensitive prefix test, so "AdBreak" and "ad" match. A null type is false.
     */
    private fun isAdCuePoint(cue: CuePoint): Boolean = cue.type?.startsWith("ad", ignoreCase = true) == true

    /**
     * START reports startPosition converted from seconds (for example 12 becomes 12000), COMPLETED
     * reports the duration, and any other event reports the current position, or the duration
     * while InstanceState marks the item live.
     */
    private fun reportVideoEvent(event: BCVideoEvent) {
        val total = playBackController?.msDuration?.toInt() ?: 0
        val current = playBackController?.currentMsPosition?.toInt() ?: 0
        val position = when (event) {
            BCVideoEvent.START -> TimeUnit.SECONDS.toMillis(startPosition.toLong()).toInt()
            BCVideoEvent.COMPLETED -> total
            else -> if (instanceState?.isLive!!) total else current
        }
        adListener?.onVideoEvent(event, buildVideoInfo(total, position))
    }

    /**
     * Compares the SIM's country ISO code with "jp" ignoring case. No SIM gives an empty code,
     * which returns false.
     */
    private fun isSimInJapan(): Boolean {
        val tm = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return tm.simCountryIso.lowercase(Locale.ROOT) == "jp"
    }

    private fun sendVrTracking(bufferTimeMs: Int) {
        programInfo?.let { movie ->
            if (!movie.isAdFree()) return@let
            // Any failure while building or sending the beacon is caught and printed, and playback
            // continues.
            try {
                val speed = preferences?.getFloat("speed_value", 1.0f) ?: 1.0f
                // Positional beacon parameters; slots not set here stay null.
                val params = arrayOfNulls<String>(18)
                params[0] = "movie"
                params[1] = channelCode
                params[2] = bufferTimeMs.toString()
                params[3] = instanceState?.retryCount?.toString()
                params[5] = "1020"

                if (!isPaused) {
                    // The first beacon of a session is tagged "start" only at 0 with no start
                    // position, or at exactly startPosition. The channel name is then stored under
                    // "sent_vr_id".
                    if (bufferTimeMs == 0 && startPosition == 0 || bufferTimeMs == startPosition) {
                        params[6] = "start"
                        preferences?.edit()?.putString("sent_vr_id", movie.getChannelName())?.apply()
                    }
                    isPaused = true
                }

                // Slot 7 carries "optout" or the advertising ID, and slot 17 carries the saved
                // speed.
                params[7] = if (optOut) "optout" else adTagUrl
                params[17] = speed.toString()

                VrTrackingHelper.sendEvent("movie", "", params, VrTrackingCallback())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun isLandscape(): Boolean = requireContext().resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /**
     * Compares episodeId with the mdas_id of the program's first episode row. Rows are ordered
     * ascending by episode number for one program type and descending for the others, limited to
     * one row.
     */
    private fun findEpisodeInProgram(programId: String, episodeId: String): Boolean {
        val cursor = database?.query(
            "programs JOIN episodes ON programs.program_id = episodes.program_id " +
                    "LEFT JOIN play_history ON play_history.program_id = episodes.program_id " +
                    "AND (play_history.episode_id = episodes.episode_id OR play_history.episode_id = episodes.mdas_id) ",
            arrayOf(
                "episodes.episode_id",
                "programs.title",
                "episodes.title",
                "coalesce(play_history.detected_length, episodes.duration) AS duration",
                "play_history.position",
                "episodes.streaming_start_ts",
                "episodes.streaming_end_ts",
                "episodes.episode_number",
                "episodes.thumbnail",
                "episodes.mdas_id"
            ),
            "episodes.program_id = ?", arrayOf(programId), null, null,
            "Case WHEN programs.type = 'ikkyo' THEN episodes.episode_number END ASC," +
                    "Case WHEN programs.type != 'ikkyo' THEN episodes.episode_number END DESC",
            "1"
        )
        try {
            if (cursor != null && cursor.count > 0 && cursor.moveToNext()) {
                // Column 9 is episodes.mdas_id of the first episode in program order
                val dataId = cursor.getString(9)
                // true only when the row matches and the listener has been told the program. An
                // empty result, a mismatch or a query error give false, and the cursor is closed
                // on every path.
                if (!dataId.equals(episodeId)) return false
                adListener?.onProgramChanged(programId)
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return false
    }

    /**
     * Restarts the 800 ms timer rather than adding a second post, so only one pending run exists.
     * The runnable is created on first use and ends seek mode when it runs.
     */
    private fun rescheduleDelayedTask() {
        controlsHidden = true
        if (delayedRunnable == null) delayedRunnable = Runnable { clearSeeking() }
        delayedRunnable?.let {
            handler?.removeCallbacks(it)
            handler?.postDelayed(it, 800L)
        }
    }

    /**
     * Runs in the view lifecycle scope, so destroying the view cancels it. On success it sets the
     * start position, media, tracks, ads and bitrates, swaps the lifecycle reporter and prepares
     * the player. A failed load shows a dialog only when the SIM country is not "jp".
     */
    private fun loadMedia(videoId: String, accountId: String, policyKey: String, token: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            val repo = playbackRepository ?: return@launch
            val ctx = requireContext().applicationContext
            val media = repo.loadMedia(ctx, videoId, accountId, policyKey, token).getOrNull()
            if (media != null) {
                playBackController?.let {
                    if (retryCount != 0) {
                        // retryCount seconds as milliseconds, for example 90 becomes 90000. When
                        // it is 0, the player's default start is kept.
                        it.currentPlaybackParams.startPositionMs(retryCount * 1000L)
                    }
                    it.setMedia(media)
                    applyMediaTracks(media)
                    // setUpAds suspends while the VMAP ads load on IO, so the ad parameters are in
                    // place before prepare runs.
                    setUpAds(media)
                    loadBitrates(media, this@StreaksBCVideoPlayerFragment)
                    channelCode = media.refId
                    withContext(Dispatchers.Main) {
                        if (!isAdded) return@withContext
                        // Removes any earlier observer before adding the new STRCTAReporter, so
                        // one reporter per load follows the lifecycle.
                        ctaReporter?.let { old -> lifecycle.removeObserver(old) }
                        ctaReporter = STRCTAReporter(requireContext(), media).also { r -> lifecycle.addObserver(r) }
                        val ls = lifecycle.currentState
                        if (media.isLive &&
                            (ls == Lifecycle.State.CREATED
                                    || ls == Lifecycle.State.RESUMED
                                    || ls == Lifecycle.State.STARTED)
                        ) {
                            Util.log("live viewing: " + media.id)
                        }
                    }
                    it.prepare()
                    handleVideoEvent(BCVideoEvent.LOADED)
                    startProgressTask()
                    videoController?.setTitles(programInfo?.getTitleOverride(), programInfo?.getNextContentId())
                }
                updateViewVisibility(ViewType.PLAYING_MOVIE)
                loadThumbVtt(media)
            } else {
                if (!isSimInJapan()) {
                    context?.let { showNotJapanDialog(it) }
                }
            }
        }
    }

    /**
     * Without a playlist id, which is stored as the poster URL, it queries the program's first
     * episode from the database. With an id, it looks that id up and fills the end screen and
     * up-next card, and falls back to the program query when nothing is found. The cursor is
     * closed after saveRecommendation reads it.
     */
    private fun updateRecommendations() {
        if (programInfo?.getPosterUrl() == null) {
            hasRecommendations = false
            isPlaybackReady = false
            adListener?.onProgramChanged(programInfo?.getGenreId() ?: "")
            val cur = programId?.let { queryEpisodes(it) }
            saveRecommendation(cur)
            cur?.close()
            return
        }
        // Wraps the playlist id, thumbnail and image URL as a Recommendation so
        // loadRecommendations can look it up.
        currentEpisode = object : Recommendation {
            override val id: String = programInfo?.getPosterUrl() ?: ""
            override val thumbnail: String = programInfo?.getThumbnailUrl() ?: ""
            override val title: String = programInfo?.getImageUrl() ?: ""
        }
        val episodes = mutableListOf<Recommendation>()
        currentEpisode?.let { episodes.add(it) }
        val result = loadRecommendations(episodes)
        if (result.isNotEmpty()) {
            hasRecommendations = true
            endScreenController?.setRecommendations(result)
            upNextController?.setTitle(result.first().title)
            upNextController?.setThumbnail(result.first().thumbnail)
        } else {
            hasRecommendations = false
            isPlaybackReady = false
            adListener?.onProgramChanged(programInfo?.getGenreId() ?: "")
            val cur = programId?.let { queryEpisodes(it) }
            saveRecommendation(cur)
            cur?.close()
        }
    }

    /**
     * Uses only the first row. The title joins the program title and episode title, so "News" and
     * "Ep 1" give "News_Ep 1", and the id is column 0. The row sets both recommendation flags and
     * contentTitle.
     */
    private fun saveRecommendation(cursor: Cursor?) {
        if ((cursor?.count ?: 0) > 0) {
            cursor?.moveToFirst()
            val titleStr = cursor?.getString(0)
            val programNameStr = cursor?.getString(1)
            val episodeIdStr = cursor?.getString(2)
            val imageStr = cursor?.getString(8)

            val recommendations = mutableListOf<Recommendation>()

            // Drops the last character and keeps the text before the first "\|" delimiter
            var coverUrl = ""
            if (!imageStr.isNullOrEmpty()) {
                val baseUrl = imageStr.substring(0, imageStr.length - 1)
                coverUrl = baseUrl.split("\\|").toTypedArray()[0]
            }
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
            upNextController?.setTitle(recommendations[0].title)
            upNextController?.setThumbnail(recommendations[0].thumbnail)
            contentTitle = titleStr
        }
    }

    /**
     * Picks the first "thumbnails" track with a non-blank source. The attachment check is repeated
     * after the suspending load, because the view may be gone by then.
     */
    private fun loadThumbVtt(media: STRMedia) {
        val vttUrl = media.getTracks()?.getTracks()
            ?.firstOrNull { it.getKind() == "thumbnails" && !it.getSrc().isNullOrBlank() }
            ?.getSrc()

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

    /**
     * Cancels any pending run, then posts a load for 500 ms later and shows the loading view. The
     * runnable copies the channel name to contentRef and the MovieInfo's retry limit, floored at
     * 0, to retryCount. It then calls loadMedia with the playback token, "ref:" plus contentRef,
     * the content and the stream URL, in that order.
     */
    private fun scheduleHideControls() {
        hideControlsRunnable?.let { handler?.removeCallbacks(it) }
        hideControlsRunnable = Runnable {
            programInfo?.let { program ->
                contentRef = program.getChannelName()
                retryCount = max(program.getRetryLimit(), 0)
                val ref = contentRef
                if (ref != null && isAdded && view != null) {
                    val token = program.getPlaybackToken() ?: ""
                    // For example, a channel name of "abc" becomes "ref:abc".
                    val refString = "ref:$ref"
                    val title = program.getContent() ?: ""
                    val streamUrl = program.getStreamUrl() ?: ""
                    loadMedia(token, refString, title, streamUrl)
                }
            }
        }
        handler?.postDelayed(hideControlsRunnable!!, 500)
        loadingView?.show()
    }

    private fun clearSeeking() {
        controlsHidden = false
    }

    /**
     * Fields come from mixed sources: videoId from the channel name, reference from the tagline,
     * networkType from bitrateMode and quality from adIndex.
     */
    private fun buildVideoInfo(duration: Int, position: Int): VideoInfo {
        val info = VideoInfo()
        info.videoId = programInfo?.getChannelName()
        info.reference = programInfo?.getTagline()
        info.duration = duration
        info.currentPosition = position
        info.controllerType = videoController?.controllerType
        info.networkType = bitrateMode
        info.bitrate = maxBitrate
        info.quality = adIndex
        return info
    }

    /**
     * Writes the same value into isPlayingAd and isAdCompleted, and reports it to adListener
     * through onMutedChanged.
     */
    private fun setAdPlaying(isPlayingAd: Boolean) {
        instanceState?.isPlayingAd = isPlayingAd
        instanceState?.isAdCompleted = isPlayingAd
        adListener?.onMutedChanged(isPlayingAd)
    }

    /**
     * Pins secondsView to the end side for forward or the start side for backward inside
     * controlsLayout. ConstraintSet sides 6 and 7 are START and END, and 0 is PARENT_ID.
     */
    private fun seekByButton(isForward: Boolean) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(controlsLayout)

        if (isForward) {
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

    /**
     * Caps the position at the duration, as updateProgress does, before building the VideoInfo.
     */
    private fun currentVideoInfo(): VideoInfo {
        val duration = (playBackController?.getMsDuration() ?: 0L).toInt()
        val position = (playBackController?.getCurrentMsPosition() ?: 0L).toInt()
        val actualPosition = if (position > duration) duration else position
        return buildVideoInfo(duration, actualPosition)
    }

    /**
     * Lets the surface fill its parent; on phones this runs when the device turns to landscape.
     */
    private fun resetSurfaceLayout() {
        val params = surfaceView?.layoutParams
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        params?.height = ViewGroup.LayoutParams.MATCH_PARENT
        surfaceView?.layoutParams = params
    }

    private fun buildTrackingUrl(urlString:String?, guid:String?, episodekey:String?, programKey:String?):String{
        // step1: mute info
        val audioManager = requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // For example, a music volume of 5 gives 0 and a volume of 0 gives 1.
        val m = if(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) 0 else 1
        // step2: interestKey
        val interestKey = preferences?.getString("interest_key","")

        // Nulls become empty strings. The rdid slot receives "optout" or the advertising ID,
        // idtype is "adid", and the delivery type is "vod".
        var updateURL =  buildAdTagUrl(
            urlString ?: "", programKey ?: "", episodekey?: "",  m.toString() ,
            programInfo?.getLocale() ?: "",
            if (optOut) "optout" else adTagUrl ?: "",
            VrTrackingHelper.client?.trackingId ?: "", "adid", programInfo?.getTrackingKey() ?: "",
            programInfo?.getEpisodeId() ?: "", programInfo?.getSeasonId() ?: "", programInfo?.getCategory() ?: "",
            programInfo?.getSourceName() ?: "", programInfo?.getAccountId() ?: "", "vod",
            guid ?: "",interestKey?:""
        )

        return updateURL
    }

    /**
     * [dispatchAdEvent] : Handle ad event according to status
     *
     * @param adEvent : status of ad
     * @param strAd : ad being played
     */
    private fun dispatchAdEvent(adEvent: BCAdEvent, strAd: STRAd) {

        val controller = playBackController ?: return
        val mainDuration = controller.msDuration.toInt()
        val mainVideoPosition = controller.currentMsPosition.toInt()

        // Live items report the duration as the video position; the !! read requires
        // InstanceState.
        val videoPosition = if (instanceState?.isLive!!) mainDuration else mainVideoPosition
        val adDuration = controller.adDuration.toInt()
        val adRemain = controller.adCurrentPosition.toInt()

        val videoInfo = buildVideoInfo(mainDuration, videoPosition)

        // A fresh AdInfo for each event. Its duration and skipOffset hold the pod position and the
        // total number of ads, its startTime the ad's current position, and its endTime the ad
        // duration.
        adInfo= AdInfo().apply {
            this.adId = strAd.adId
        }

        adInfo?.adTitle = strAd.title
        adInfo?.duration = strAd.adPodInfo.adPosition
        adInfo?.skipOffset = strAd.adPodInfo.totalAds
        adInfo?.startTime = adRemain
        adInfo?.endTime = adDuration
        // Written for every event; only START overwrites it with the ad id.
        instanceState?.videoTitle = strAd.creativeId
        adInfo?.position = strAd.role.name

        when(adEvent){
            BCAdEvent.COMPLETED -> {
                adInfo?.endTime = adDuration
                adCompleted = true
            }

            BCAdEvent.START -> {
                adCompleted = false
                instanceState?.videoTitle = strAd.adId
            }

            BCAdEvent.RESUME -> {
                adInfo?.startTime = adRemain
            }
            BCAdEvent.LEAVE -> {
                // At LEAVE, videoTitle holds the creative id just written above, so that value
                // becomes the reported ad id. A completed ad, or one with no duration, reports the
                // full duration as its start time.
                adInfo?.adId = instanceState?.videoTitle
                if(adInfo?.endTime == 0 || adCompleted){
                    adInfo?.startTime = adDuration
                }
            }

            else -> {}
        }
        adListener?.onAdEvent(adEvent, videoInfo, adInfo)
        lastDispatchAdTime = 0
    }

    private fun cleanUp(isSelfFinish:Boolean){

        if(!isSelfFinish){
            // The resume point is saved unless an ad is in progress or a rear bumper is playing.
            if(instanceState?.isAdCompleted == false && instanceState?.let { it.movieType == MovieType.REARBUMPER } == false){
                // Save resume process
                saveResumeIfPlaying()
            }

            // A finished rear bumper on a main item sets isLive.
            if(instanceState?.isRearBumperFinished == true && instanceState?.let { it.movieType == MovieType.REARBUMPER } == false){
                isLive = true
            }
        }
        if(surfaceView != null && isSelfFinish){
            cancelCoroutineJob()
            val controller = playBackController
            if (controller != null) {
                controller.removePlayerListener(mPlayerListener)
                controller.release()
            }
            playBackController = null
            playbackRepository?.release()
        }
        // Runs on every path, so the playlist and controller are reset even when the player is
        // kept; the controller drops its listener only when the player goes too.
        playlistItems?.clear()
        if (isSelfFinish) videoController?.release() else videoController?.reset()
    }

    /**
     * [notifyPlayerListener] : Report playback result to developer
     *
     * @param eventType : Playback setting type
     * @param videoId : id of the video the event refers to
     * @param index : index passed on to the listener
     * @param timeout : whether the event was caused by a timeout
     */
    private fun notifyPlayerListener(eventType: BCPlayerEventListener.EventType?, videoId: String? = null, index: Int = -1, timeout: Boolean = false) {
        this.playBackController ?: return
        // Passes InstanceState.retryCount, which holds the duration stored by addCuePointMarks, as
        // the duration. Returns without reporting when there is no player.
        val videoInfo = buildVideoInfo(instanceState?.retryCount ?: 0, getPlaybackPosition())
        this.playerEventListener?.onEventDetailed(eventType,videoInfo,videoId,index,timeout)
    }

    /**
     * [notifyError] : Report playback error result to developer
     *
     * @param errorCode : Error code of the failure
     */
    private fun notifyError(errorCode: ErrorCode?){
        adListener?.onError(errorCode)
    }

    /**
     * [setPlaybackSpeed] : To set playback speed to player
     */
    private fun setPlaybackSpeed(speed: Float) {
        playBackController?.setRate(speed)
    }

    /**
     * [notifyPlayerMessage] : Report playback result to developer
     *
     * @param eventType : Playback setting type
     * @param videoId : id of the video the event refers to
     */
    private fun notifyPlayerMessage(eventType: BCPlayerEventListener.EventType?, videoId: String?){
        this.playBackController ?: return
        // Same guard and VideoInfo as notifyPlayerListener, but sent through onEvent without index
        // or timeout.
        val videoInfo = buildVideoInfo(instanceState?.retryCount ?: 0, getPlaybackPosition())
        this.playerEventListener?.onEvent(eventType,videoInfo,videoId)
    }

    /**
     * [loadRecommendations] : Take out detail of episode from database
     * by episodeId
     *
     * @param recommendations : List of episodes
     *
     * @return list : List of detail of episodes.
     */
    private fun loadRecommendations(recommendations: List<Recommendation>):List<Recommendation>{
        // Runs one query per item, matching by episode id or mdas_id. A missing row notifies
        // onSourceChanged and skips the item. A found row yields an EpisodeItem titled
        // "programTitle_episodeTitle".
        val list: MutableList<Recommendation> = ArrayList()
        // Check database
        if(database == null) return list
        val columns = arrayOf(
            "episodes.episode_id",
            "programs.title",
            "episodes.title",
            "coalesce(play_history.detected_length, episodes.duration) AS duration",
            "play_history.position",
            "episodes.streaming_start_ts",
            "episodes.streaming_end_ts",
            "episodes.thumbnail"
        )
        val referenceTable = "programs" + " JOIN " + "episodes" + " ON " +
                "programs.program_id = episodes.program_id" + " LEFT JOIN " + "play_history" + " ON " +
                "play_history.program_id" + " = " + "episodes.program_id" + " AND " + "(play_history.episode_id" + " = " +
                "episodes.episode_id" + " OR " + "play_history.episode_id" + " = " + "episodes.mdas_id)"
        recommendations.forEach {
            val episodeId = it.id
            val selection = "episodes.episode_id" + " = ?" + " OR " + "episodes.mdas_id" + " = ?"
            val selectionArgs = arrayOf(episodeId, episodeId)
            val cursor: Cursor? = database?.query(
                referenceTable,
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null,
                null
            )
            try {
                // A null cursor makes !! throw. The catch prints the error and moves on to the
                // next item, and the finally block closes any cursor.
                if (!cursor!!.moveToFirst()) {
                    adListener?.onSourceChanged(episodeId)
                    return@forEach
                }
                val title = cursor.getString(1)
                val subTitle = cursor.getString(2)
                val thumbnailArr = cursor.getString(7)
                // Check exist thumbnail or not
                val thumbnailUrl = if(thumbnailArr != null){
                    // The stored thumbnail is trimmed the same way saveRecommendation trims it.
                    // Without one, the item's own thumbnail is kept.
                    val temp  =thumbnailArr.substring(0, thumbnailArr.length - 1).split("\\|")
                    temp[0]
                }else it.thumbnail
                val episodeTitle = "${title}_$subTitle"
                list.add(EpisodeItem(episodeTitle,title.toString(),thumbnailUrl.toString(),episodeId!!))
            }catch (e :Exception){
                e.printStackTrace()
            }finally {
                cursor?.close()
            }
        }
        return list
    }

    /**
     * During an ad, LEAVE first dispatches the ad LEAVE, then the video event, and sets isLive;
     * other events during an ad are dropped. Outside ads, an event is reported when a player
     * exists. Both isPlayingAd reads require InstanceState.
     */
    private fun handleVideoEvent(videoEvent: BCVideoEvent) {
        if(videoEvent === BCVideoEvent.LEAVE && instanceState?.isPlayingAd!!){
            currentStrAd?.let { dispatchAdEvent(BCAdEvent.LEAVE, it) }
            reportVideoEvent(videoEvent)
            isLive = true
        }
        if(playBackController != null && !instanceState?.isPlayingAd!!)
        {
            reportVideoEvent(videoEvent)
        }
    }

    /**
     * The same join as loadRecommendations, limited to the program's first row, with the two type
     * branches sorted in the opposite direction from findEpisodeInProgram. The caller closes the
     * returned cursor.
     */
    private fun queryEpisodes(programId: String): Cursor? {
        // Check database
        if(database == null) return null
        val columns = arrayOf(
            "episodes.episode_id",
            "programs.title",
            "episodes.title",
            "coalesce(play_history.detected_length, episodes.duration) AS duration",
            "play_history.position",
            "episodes.streaming_start_ts",
            "episodes.streaming_end_ts",
            "episodes.episode_number",
            "episodes.thumbnail"
        )
        val referenceTable = "programs" + " JOIN " + "episodes" + " ON " +
                "programs.program_id = episodes.program_id" + " LEFT JOIN " + "play_history" + " ON " +
                "play_history.program_id" + " = " + "episodes.program_id" + " AND " + "(play_history.episode_id" + " = " +
                "episodes.episode_id" + " OR " + "play_history.episode_id" + " = " + "episodes.mdas_id)"
        val selection: String = "episodes.program_id" + " = ?"
        val selectionArgs = arrayOf(programId)
        var cursor : Cursor? = null
        cursor = database!!.query(
            referenceTable,
            columns,
            selection,
            selectionArgs,
            null,
            null,
            "Case WHEN programs.type = 'ikkyo' THEN episodes.episode_number END DESC,"
                    + "Case WHEN programs.type != 'ikkyo' THEN episodes.episode_number END ASC"
            ,
            "1"
        )
        return cursor
    }

    /**
     * Searches depth-first and returns the first WebView found; the view itself counts when it is
     * one.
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

    /**
     * Shows the tooltip once. The flag is cleared after showing, and enableTooltip sets it again.
     * The !! read requires the controller.
     */
    private fun showTooltipIfNeeded() {
        if (videoController?.isAbleShowTooltip()!!) {
            val context = requireContext().applicationContext
            TooltipUtil.showTooltip(context, videoController?.tooltipLayout)
            videoController?.setAbleShowTooltip(false)
        }
    }

    /**
     * For each source and each CSAI entry: builds the tag URL, clears the cue points, loads cue
     * ads on IO, creates a 300x60 companion slot on controlsContainer and passes the ad parameters
     * to the player.
     */
    private suspend fun setUpAds(media: STRMedia) {
        val sources = media.sources ?: return
        sources.forEach { source ->
            val guid = media.adFields["guid"]
            val episodekey = media.adFields["episodekey"]
            val programkey = media.adFields["programkey"]
            val csaiAds = source.csaiAds ?: return@forEach
            csaiAds.forEach { csai ->
                val adUri = buildTrackingUrl(csai.src, guid, episodekey, programkey)
                cuePoints?.clear()
                val builder = STRCSAIAd.Builder()
                val ads = arrayListOf<STRCSAIAd>()
                withContext(Dispatchers.IO) { addCueAds(this@StreaksBCVideoPlayerFragment, adUri, builder, ads) }
                companionAdSlotParams = controlsContainer?.let { CompanionAdSlotParams(it, 300, 60) }
                val listener = CompanionAdSlotParams.Listener { notifyAdInfoUpdated() }
                companionAdListener = listener
                companionAdSlotParams?.setListener(listener)

                // The pre-roll is skipped when resuming (retryCount above 0), or on a muted first
                // play of a new user when "ff_first_preroll_enable" is off. That flag defaults to
                // true.
                val skipFirstPreroll = (isAutoPlayEnabled && isMuted && retryCount == 0 &&
                    preferences?.getBoolean("ff_first_preroll_enable", true) == false)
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
        playerEventListener?.onAdStarted(adInfo, info)
    }

    private fun notifyViewSizeChanged() {
        adPlaybackHelper?.setViewSize(adOverlayView?.width ?: 0, adOverlayView?.height ?: 0)
    }

    /**
     * Downloads the HLS master playlist and returns each BANDWIDTH in order of appearance;
     * "#EXT-X-STREAM-INF:BANDWIDTH=800000,…" yields 800000. BANDWIDTH must be the first attribute.
     * An empty URL or any failure gives an empty list.
     */
    internal fun parseVariantBandwidths(url: String): List<Int> {
        return try {
            if (Util.isEmpty(url)) {
                emptyList<Int>()
            } else {
                val manifest = Util.httpGetWithAuth(url)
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
     * Returns null for an empty URL or any failure, and the parsed ad breaks otherwise.
     */
    internal fun parseCuePoints(url: String?): List<CuePoint>? {
        return try {
            if (Util.isEmpty(url)) {
                null
            } else {
                val vmapContent = Util.httpGetWithAuth(url ?: "")
                val parsed = arrayListOf<CuePoint>()
                VmapXmlParser.parseAdBreaks(vmapContent, parsed)
                parsed
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Clears the subtitle state first, then turns it back on when any track has the kind
     * "captions". onLoopingChanged reports whether captions were found.
     */
    private fun applyMediaTracks(media: STRMedia) {
        playerEventListener?.onLoopingChanged(false)
        setSubtitleAdded(false)
        setSubtitleVisible(false)
        if (media.tracks.tracks.isNotEmpty()) {
            media.tracks.tracks.forEach {
                if ("captions" == it.kind) {
                    playerEventListener?.onLoopingChanged(true)
                    setSubtitleAdded(true)
                    setSubtitleVisible(isSubtitleEnabled())
                }
            }
        }
    }

    /**
     * The match is case-sensitive, so only titles containing the lowercase "companion" show the
     * container.
     */
    private fun showCompanion(companion: STRAd) {
        container?.visibility = View.GONE

        if (companion.title.contains("companion")) {
            container?.visibility = View.VISIBLE

            val info = currentVideoInfo()
            playerEventListener?.onAdCompleted(adInfo, info)
        }
    }

    private fun resetOverlays() {
        videoController?.hide()
        adPlaybackHelper?.resetZoom()
        animateDefaultScale()
    }

    /**
     * The link appears when the lowercased title contains "_clickable" but neither
     * "_non-clickable_clickable" nor "survey". The URL is whatever follows clickThroughUrl= up to
     * the next comma in the ad's string form, or empty.
     */
    private fun updateLearnMore(ad: STRAd) {
        val shown = ad.title.lowercase(Locale.ROOT).let {
            it.contains("_clickable") &&
                    !it.contains("_non-clickable_clickable") && !it.contains("survey")
        }

        learnMoreText?.visibility = if (shown) View.VISIBLE else View.GONE

        if (shown) {
            val regex = Regex("""clickThroughUrl=([^,]+)""")
            val url = regex.find(ad.getAdString())?.groupValues?.get(1) ?: ""
            closeClickListener = View.OnClickListener { openClickThrough(url, it) }
            learnMoreText?.setOnClickListener(closeClickListener)
        }
    }

    /**
     * Any type other than POINT_IN_TIME is kept. POINT_IN_TIME is re-derived from the cue name, so
     * a cue named "pre-roll 1" becomes BEFORE.
     */
    private  fun resolvePositionType(cuePoint: CuePoint): CuePoint.PositionType =
        cuePoint.positionType.takeUnless { it == CuePoint.PositionType.POINT_IN_TIME }
            ?: detectPositionType(cuePoint)

    private  fun openClickThrough(url: String, view: View) {
        openLink(url)
    }

    private  fun detectPositionType(cuePoint: CuePoint): CuePoint.PositionType =
        when {
            (cuePoint.properties.get("name") as String?)?.uppercase(Locale.ENGLISH)?.let {
                it.startsWith("PRE-ROLL")
            } == true -> CuePoint.PositionType.BEFORE
            (cuePoint.properties.get("name") as String?)?.uppercase(Locale.ENGLISH)?.let {
                it.startsWith("POST-ROLL")
            } == true -> CuePoint.PositionType.AFTER
            else -> CuePoint.PositionType.POINT_IN_TIME
        }

    /**
     * Decides whether this second is beaconed. Before the first beacon, that is time 0 with no
     * retry or time equal to retryCount; after it, time 0; and at any time, each whole minute such
     * as 60 or 120. Each second is sent once through selectedIndex, and nothing is sent during a
     * seek-bar drag.
     */
    private  fun checkPlayhead(time: Int) {
        val was25 = ((!isPaused && (time == 0 && time == 0 && retryCount == 0 || time == retryCount)
                || isPaused && time == 0) || (time > 0 && time % 60 == 0))
        val num = playBackController?.let {
            time == it.getDuration() && isContentPaused
        } ?: false

        if (was25 && selectedIndex != time && !isFullscreen) {
            if (!num) {
                // Once the play-head reaches the duration, the flag stays set, so a later tick at
                // the duration is skipped.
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
     * Within the last 10 of the duration (for example from 590 of 600), and when a next episode
     * exists, calls hideAfter(10000) on the up-next card unless it is already visible.
     */
    private  fun showUpNextNearEnd(player: STRPlayBackController) {
        val endThreshold = (player.getDuration() - 10)
        if ((isPlaybackReady || hasRecommendations) && player.getCurrentPosition() >= endThreshold) {
            if (upNextController?.visibility != View.VISIBLE) upNextController?.hideAfter(10000L)
        }
    }

    /**
     * A second tap within fadeDurationMs enters seek mode, unless an ad, disabled controls or the
     * loading view stop it. In seek mode each tap seeks through handleSeekGesture. Otherwise a
     * single tap toggles the controller, or hides the ad controls during an ad. For example, taps
     * at 1000 and 1200 ms are 200 ms apart and count as a double tap.
     */
    internal fun onScreenTouch(event: MotionEvent) {
        val effectiveScale =
            adPlaybackHelper?.getScale() ?: 1.0f
        videoController?.setScaleFactor(effectiveScale)
        // Taps are ignored while either panel is open; the !! reads require both controllers.
        if (!qualityController?.isShowing()!! && !speedController?.isShowing()!!) {
            val currentTime = System.currentTimeMillis()
            if (currentTime - seekPosition < fadeDurationMs) {
                if (instanceState?.isPlayingAd!! || controlsEnabled || loadingView?.isShown == true) return

                // rescheduleDelayedTask also sets controlsHidden and starts the 800 ms seek-mode
                // timer.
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
                    // A tap shows the overlay, or hides it when it is shown.
                    videoController?.let {
                        if (it.isShowing()) it.hide() else {
                            it.show()
                            showTooltipIfNeeded()
                        }
                    }
                }
            }

            // Stored after every handled tap, so three quick taps form two consecutive double-tap
            // pairs.
            seekPosition = currentTime
        }
    }

    /**
     * Shows the 1x label at 70 percent size and grows it to full size in 300 ms. A new call
     * cancels the previous pending hide before scheduling its own.
     */
    private  fun animateDefaultScale() {
        defaultScaleText?.visibility = View.VISIBLE
        defaultScaleText?.scaleX = 0.7f
        defaultScaleText?.scaleY = 0.7f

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
     * PAUSE is reported only when adsEnabled is false and the rear bumper has not finished.
     */
    private fun pausePlayback() {
        playBackController?.let {
            it.pause()
            if (!adsEnabled && instanceState?.isRearBumperFinished?.not() == true) {
                handleVideoEvent(BCVideoEvent.PAUSE)
            }
        }
    }

    /**
     * Every resume reports RESUME through handleVideoEvent, which drops it during an ad.
     */
    private fun resumePlayback() {
        playBackController?.let {
            it.play()
            handleVideoEvent(BCVideoEvent.RESUME)
        }
    }

    /**
     * NEW_TASK is required when an activity is started from the application context. Failures such
     * as a missing handler for the link are caught and ignored.
     */
    private  fun openLink(link: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            requireContext().applicationContext.startActivity(intent)
        } catch (e: Exception) {
        }
    }

    /**
     * True only for a tagline that is non-null and not empty.
     */
    private fun isTaglineSet(): Boolean = programInfo?.getTagline()?.equals("", ignoreCase = true) == false

    // =========================================
    // プレイヘッド位置進行タスク
    // =========================================
    private fun startProgressTask() {
        // Returns when a loop is already active, so repeated loads do not start a second one.
        if (coroutineJob?.isActive == true) {
            return
        }
        // Runs in its own Main scope rather than the view scope, so cancelCoroutineJob is what
        // stops it.
        coroutineJob = CoroutineScope(Dispatchers.Main).launch {
            // 1秒ごとに再生位置を反映する
            while (isActive) {
                val controller = playBackController

                // Skipped while the seek bar is being dragged or an ad plays, and the inner check
                // limits it to playback within the duration.
                if (controller != null && !isFullscreen && !controller.isPlayingAd() ) {
                    if ( controller.isPlaying() && controller.getCurrentPosition() <= controller.getDuration()) {
                        updateProgress(controller)
                        checkPlayhead(controller.getCurrentPosition())
                        // In portrait, each tick calls onRelease on the host listener.
                        if (resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                            playerEventListener?.onRelease()
                        }
                        adListener?.onProgressUpdated(controller.getCurrentPosition(), controller.getDuration(), bufferPercent)
                        showUpNextNearEnd(controller)
                    }
                }
                delay(1000L)
            }
        }
    }

    /**
     * Runs its body once per fragment instance, because adPlaying2 stays true after the first
     * call. It stores the duration in InstanceState.retryCount, then adds a mark for each named ad
     * cue that is a point in time.
     */
    private fun addCuePointMarks(cuepoints: List<CuePoint>) {
        if (adPlaying2) return
        adPlaying2 = true
        instanceState?.retryCount = playBackController?.getDuration()?.toInt() ?: 0
        videoController?.clearMarks()
        for (cp in cuepoints) {
            if (isAdCuePoint(cp) && resolvePositionType(cp) === CuePoint.PositionType.POINT_IN_TIME) {
                val label = cp.properties["name"] as String?
                val pos = cp.position ?: 0L
                if (!Util.isEmpty(label)) {
                    videoController?.addMark(pos, label)
                }
            }
        }
    }

    /**
     * Moves autoHideDelayMs (5000) from the seek bar's progress in the swipe direction, clamped
     * between 0 and the bar's maximum. For example, 3000 moving left gives 0, and 58000 moving
     * right with a maximum of 60000 gives 60000.
     */
    private fun seekForDrag(currentX: Float) {
        videoController?.hideInlineControls()
        videoController?.setDragVideoView(dragVideoView)
        val seekbar = videoController?.getSeekbar()
        val curPosition = if ((videoController != null && seekbar != null)) seekbar.getProgress() else 0

        val nextPosition = when {
            // X方向のスワイプ操作に応じてプレイヘッドタイムを調整
            (currentX > touchDownX) -> {
                // スワイプ(右方向)
                val pos = curPosition + autoHideDelayMs
                if (pos > (if (videoController != null && seekbar != null) seekbar.getMax() else 0)) (if (videoController != null && seekbar != null) seekbar.getMax() else 0) else pos
            }
            (currentX < touchDownX) -> {
                // スワイプ(左方向)
                val pos = curPosition - autoHideDelayMs
                if (pos < 0) 0 else pos
            }
            else -> {
                curPosition
            }
        }
        videoController?.setProgress(nextPosition)
        videoController?.updateSeekThumbnail(nextPosition)
        playBackController?.seekTo(nextPosition.toLong())
    }

    /**
     * For an ad resume, true shows the ad controls and false leaves ad mode and clears the end
     * flags. Otherwise, true backs retryCount up by 2 but not below 0 (45 becomes 43), and false
     * restarts from 0.
     */
    private fun applyResumeState(resumed: Boolean) {
        isResumeRequested = false
        if (adResume) {
            if (resumed) {
                updateViewVisibility(ViewType.PLAYING_AD)
                adController?.updatePlayPauseVisibility(resumed)
            } else {
                instanceState?.isPlayingAd = false
                instanceState?.isMainMovieEnded = false
                instanceState?.isRearBumperFinished = false
                adListener?.onPaused()
            }
        } else {
            updateViewVisibility(ViewType.SEAL_VIEWS)
            if (resumed) {
                retryCount = max(retryCount - 2, 0)
            } else {
                retryCount = 0
                castConnected = true
            }
            loadingView?.show()
        }
    }

    /**
     * resetPlaybackState first replaces the InstanceState, so the configuration is copied from
     * AppConfig.getConfig("tx") on every load. A configuration with no ad URL but with a config id
     * is completed by LoadAppConfigTask, and the load continues from its onPostExecute. Both paths
     * set the ResumeCache entry limit from timeout, set MAIN and call scheduleHideControls.
     */
    private fun prepareConfig() {
        resetPlaybackState()

        if (instanceState?.appConfig == null) {
            val appConfig = AppConfig.getConfig("tx")
            if (appConfig == null) {
                Util.log("Library init error.")
                this.notifyError(ErrorCode.INIT_ERROR)
                return
            }
            instanceState?.appConfig = AppConfig()
            instanceState?.appConfig?.copyFrom(appConfig)

            // adUrl が空で configId がある場合は、configId から設定を読み込む
            if (Util.isEmpty(instanceState?.appConfig?.adUrl) && !Util.isEmpty(instanceState?.appConfig?.configId)) {
                // A null result reports LOAD_XML_ERROR and stops. Otherwise the loaded values are
                // merged in and the load continues, without the rating and reaction setup that the
                // direct path performs.
                advertisingTask = object : LoadAppConfigTask() {
                    override fun onPostExecute(appConfig: AppConfig?) {
                        if (appConfig == null) {
                            Util.log("Load appConfig error.")
                            notifyError(ErrorCode.LOAD_XML_ERROR)
                            return
                        }
                        instanceState?.appConfig?.copyFrom(appConfig)

                        //　最大エントリー数設定
                        val timeOut = instanceState?.appConfig?.timeout ?: 0
                        if (timeOut > 0) {
                            ResumeCache.setMaxEntries(requireContext().getApplicationContext(), instanceState?.appConfig?.timeout ?: 0)
                        }

                        instanceState?.movieType = MovieType.MAIN
                        scheduleHideControls()
                    }
                }
                advertisingTask?.execute(instanceState?.appConfig?.configId)
                return
            }
        }

        val timeOut = instanceState?.appConfig?.timeout ?: 0
        if (timeOut > 0) {
            ResumeCache.setMaxEntries(requireContext().getApplicationContext(), instanceState?.appConfig?.timeout ?: 0)
        }
        instanceState?.movieType = MovieType.MAIN
        videoController?.setRating(programInfo?.isAutoPlay() ?: false)

        // Without a channel name the direct path stops here, before the load is scheduled.
        val channelName = programInfo?.getChannelName() ?: return

        reactionController?.setEpisodeId(channelName)
        reactionController?.onShow()
        scheduleHideControls()
    }

    private fun onPlaybackStateChanged2(playWhenReady: Boolean, playbackState: Int) {
        // Ready with playWhenReady hides the loading view and leaves ad mode. Buffering shows the
        // loading view only while cuePointsEnabled is set, and reports buffering when the view is
        // visible; neither happens during a drag.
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
                        cuePointsEnabled = false
                    }
                    if (loadingView?.isShown == true) {
                        adListener?.onBufferingChanged(true)
                    }
                }
            }
        }
    }

    private fun cancelCoroutineJob() {
        coroutineJob?.cancel()
        coroutineJob = null
    }

    private fun hideAdLabel() {
        adLabelView?.visibility = View.INVISIBLE
    }

    /**
     * One-shot: the new-user flag is set back to false the first time it is read.
     */
    private fun checkNewUserPreRoll() {
        isAutoPlayEnabled = false
        if (preferences?.getBoolean("is_new_user_to_skip_pre_roll", false) == true) {
            isAutoPlayEnabled = true
            preferences?.edit()?.putBoolean("is_new_user_to_skip_pre_roll", false)?.apply()
        }
        if (isAutoPlayEnabled && isMuted && preferences?.getBoolean("ff_first_preroll_enable", true) == false) {
            playerEventListener?.onControllerShown()
        }
    }

    // Pins both the maximum and the minimum bitrate to the value picked for the quality type.
    internal fun applyBitrateLimit(type: QualityType) {
        qualityType = type
        // Only a bitrateMode of exactly 1 takes the isMobile path for AUTO.
        val isMobile = bitrateMode == 1
        var bitrate = 0
        if (integerList.isNotEmpty()) {
            when (qualityType) {
                // With [400000, 1200000, 3000000], AUTO gives 400000 or 3000000, LOW gives 400000,
                // MIDDLE gives 1200000 and HIGH gives 3000000.
                QualityType.AUTO -> bitrate = if (isMobile) integerList[0] else integerList[integerList.size - 1]
                QualityType.LOW -> bitrate = integerList[0]
                // MIDDLE reads index 1, so the list must hold at least two entries whenever it is
                // not empty; an empty list leaves the bitrate at 0 for both limits.
                QualityType.MIDDLE -> bitrate = integerList[1]
                QualityType.HIGH -> bitrate = integerList[integerList.size - 1]
                else -> {}
            }
        }
        // %,3d groups thousands in the default locale, for example 1,200,000.
        val message = String.format(Locale.getDefault(), "** limit bitrate changed = %,3d", bitrate)
        Util.log(message)
        playBackController?.setMaxBitrate(bitrate)
        playBackController?.setMinBitrate(bitrate)
        playerEventListener?.onQualityChanged(type)
        adListener?.onQualityUpdated(type)
    }

    /**
     * Integer percent; for example, 450 of 1800 gives 25. It also stores whether the percent
     * reached "push_timing_rate" (default 20) for the notification popup. With no positive
     * duration or position it returns 0 and writes nothing.
     */
    fun getWatchProgressPercent(): Int {
        val position = if (adPlaying) getDuration() else (playBackController?.getCurrentPosition() ?: 0)
        var percent = 0
        if (getDuration() > 0 && position > 0) {
            percent = (position * 100) / getDuration()
            val editor = preferences?.edit()
            val pushtiming = preferences?.getLong("push_timing_rate", 20L) ?: 20L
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

    /**
     * Sends the type to every controller and the host. The up-next card gets a 16 dp top margin
     * inline and 52 dp in fullscreen, and its layout params must be RelativeLayout params.
     */
    fun setControllerType(type: VideoControllerType) {
        videoController?.controllerType = type
        playerEventListener?.onControllerTypeChanged(type)
        adController?.controllerType = type
        qualityController?.controllerType = type
        upNextController?.controllerType = type
        upNextController?.let { upNext ->
            val params = upNext.layoutParams as RelativeLayout.LayoutParams
            if (type == VideoControllerType.INLINE) {
                params.topMargin = Util.dpToPx(requireContext().applicationContext, 16f).toInt()
            } else if (type == VideoControllerType.FULLSCREEN) {
                params.topMargin = Util.dpToPx(requireContext().applicationContext, 52f).toInt()
            }
            upNext.layoutParams = params
        }
        endScreenController?.controllerType = type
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

    /**
     * Public entry point. It resets the previous item, loads the parameters, which schedules the
     * load, then fills recommendations. Playlist mode applies when a playlist id was given or a
     * next episode was found in the database.
     */
    fun configurePlayer(params: Bundle?) {
        resetPlayback()
        val success = loadParams(params)
        if (success) {
            updateRecommendations()
            val isPlaylistMode = programInfo?.getPosterUrl() != null || isPlaybackReady
            upNextController?.displayAsPlaylist = isPlaylistMode
            endScreenController?.displayAsPlaylist = isPlaylistMode
            upNextController?.refresh()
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
        // Keeps the player but saves resume state and clears the playlist and controller.
        cleanUp(false)
    }

    fun setDatabase(db: SQLiteDatabase?) {
        database = db
    }

    fun setEnabledFlag(value: Boolean) {
        enabledFlag = value
    }

    /**
     * Uses xdpi rather than the density bucket; for example, 10 dp at an xdpi of 320 gives 10 × 2
     * = 20 px.
     */
    fun dpToPx(dp: Int): Int {
        val displayMetrics = resources.displayMetrics
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT))
    }

    fun setSubtitleVisible(enable: Boolean) {
        subtitleView?.visibility = if (enable) View.VISIBLE else View.GONE
    }

    fun setPlaybackSpeed2(speed: Float) {
        // The controller's speed display and the player's rate are updated together.
        videoController?.setSpeedVideo(speed)
        setPlaybackSpeed(speed)
    }

    fun setSubtitleAdded(mIsSubTitleAdd: Boolean) {
        featureSupported = mIsSubTitleAdd
    }

    fun setVrTrackingEnabled(enable: Boolean) {
        vrTrackingEnabled = enable
    }

    /**
     * In fullscreen, the height is the screen height and the width is height × 16 / 9 (1080 gives
     * 1920). Otherwise the width is the screen width and the height is width / 1.78 (1080 gives
     * 606). The ad layout, aspect layout, surface and player viewport all receive these values.
     */
    fun resizePlayerViews(isFullScreen: Boolean) {
        if (!isAdded || context == null) return

        val displayMetrics = context?.resources?.displayMetrics
        val widthBy16x9 = if (isFullScreen) (displayMetrics?.heightPixels ?: 0) else ((displayMetrics?.widthPixels ?: 0) / 1.78).toInt()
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

        adLayout?.layoutParams = adLayoutParams
        surfaceView?.layoutParams = surfaceLayoutParams
        aspectRatioLayout?.layoutParams = aspectLayoutParams

        playBackController?.setViewportSize(videoWidth, videoHeight, true)
    }

    fun setScaleFactor(textSize: Double) {
        playbackSpeed2 = textSize.toFloat()
    }

    fun getAdExpressionTitle(): String = preferences?.getString("ad_expression_title", "") ?: ""

    /**
     * The width is height × 16 / 9; for example, a height of 607 gives a width of 1079.
     */
    fun resizeViews(streakHeight: Int) {
        val laidHeight = streakHeight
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
        adLayout?.layoutParams = adContentParams
        aspectRatioLayout?.layoutParams = containerParams

            playBackController?.setViewportSize(
            laidWidth,
            laidHeight,
            true
            )
    }

    fun updateTitleVisibility(isFullscreen: Boolean) {
        videoController?.setTitleVisible(isFullscreen)
    }

    fun isAdProgressBarEnabled(): Boolean = preferences?.getBoolean("ad_progress_bar_enable", true) ?: true

    /**
     * Runs on every resume. It hides the controller if video was playing, sets the rate to
     * defaultSpeed, re-applies defaultQuality when it changed and re-reads the subtitle setting.
     */
    fun restorePlayerState() {
        if (instanceState?.isPlayingVideo!!) {
           hideSeekControlsInternal()
            instanceState?.isPlayingVideo = false
        }
        setPlaybackSpeed(defaultSpeed)
        adListener?.onVolumeChanged(defaultSpeed)
        if (defaultQuality != qualityType) {
            applyBitrateLimit(defaultQuality)
        }
        setSubtitleVisible(isSubtitleEnabled())
    }

    fun setPlaybackListener(listener: BCEventListener?) {
        adListener = listener
    }

    /**
     * The left third seeks back and the right third seeks forward; the middle does nothing.
     * Changing direction moves secondsView to the other side and resets its counter. At position 0
     * or at the end, the overlay is hidden again.
     */
    fun handleSeekGesture(x: Float, y: Float) {
        val side = getEdgeSwipeSide(x)
        videoController?.setVisibility(View.GONE)
        if (side == false) {
            controlsLayout?.visibility = View.VISIBLE
            if(secondsView?.isForward() == true){
                seekByButton(false)
                secondsView?.setForward(false)
                secondsView?.setSeconds(0)
            }
            if (playBackController?.getCurrentPosition() == 0) {
                controlsLayout?.visibility = View.GONE
            }
            isFullscreen2 = false
            selectedIndex = -1
           saveResumeIfPlaying()

            videoController?.seekBackward()
            secondsView?.visibility = View.VISIBLE
            // Each tap adds 10 to the counter, so three taps in a row show 30.
            secondsView?.setSeconds(secondsView?.getSeconds()?.plus(10) as Int)
            tapView?.performSilently { tapView?.setTouchPosition(x, y) }

        } else if (side == true) {
            controlsLayout?.visibility = View.VISIBLE
            if(secondsView?.isForward() == true) {
            } else {
                seekByButton(true)
                secondsView?.setForward(true)
                secondsView?.setSeconds(0)
            }
            if (playBackController?.getCurrentPosition() == playBackController?.getDuration()) {
                controlsLayout?.visibility = View.GONE
            }
            isFullscreen2 = false
            selectedIndex = -1
           saveResumeIfPlaying()
            videoController?.seekForward()
            secondsView?.visibility = View.VISIBLE
            secondsView?.setSeconds(secondsView?.getSeconds()?.plus(10) as Int)
            tapView?.performSilently { tapView?.setTouchPosition(x, y) }
        } else {
            return
        }
        rescheduleDelayedTask()
    }

    /**
     * Returns -1 without a player; the isCompleted read requires InstanceState.
     */
    fun getPlaybackPosition(): Int {
        if (playBackController == null) {
            return -1
        }
        // A completed playback reports its full duration as the position
        return if (instanceState?.isCompleted!!) {
            getDuration()
        } else {
            playBackController?.getCurrentPosition() ?: 0
        }
    }

    fun getDuration(): Int = playBackController?.getDuration() ?: -1

    fun getSurfaceView(): SurfaceView? = surfaceView

    fun stopSeekHandler() {
        adPlaybackHelper?.updateScreenHeight()
        adPlaybackHelper?.resetZoom()
    }

    fun getSelectedQuality(): QualityType = defaultQuality

    /**
     * Also stores the preference value in isLive as a side effect. The result is true only when
     * the preference is on and subtitles are supported.
     */
    fun isSubtitleEnabled(): Boolean {
        isLive = preferences?.getBoolean("subTitle_enable", false) ?: false
        return isLive && isFeatureSupported()
    }

    fun updateReactionCounts(love: Int, surprised: Int, sad: Int) {
        reactionController?.setReactionCounts(love, surprised, sad)
    }

    fun onRatingSubmitted(value: Float) {
        starRatingLayout?.rating = value
        compactView?.visibility = View.VISIBLE
        adControlsLayout?.visibility = View.VISIBLE
        showControlBar()
        hideAdLabel()
        playerEventListener?.onVolumeChanged(starRatingLayout?.rating ?: 0f)
        playerEventListener?.onSeekingChanged(true)
    }

    /**
     * false on API 23 and below; otherwise whether the media had a captions track.
     */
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

    private fun showSeekControlsInternal() {
        videoController?.show()
    }

    private fun hideSeekControlsInternal() {
        videoController?.hide()
    }

    /**
     * false for a tap on the left third of the video, true for the right third, null between.
     */
    private fun getEdgeSwipeSide(x: Float): Boolean? {
        // For a width of 900: x 250 is the left third, x 700 the right third, and x 450 neither.
        val width = aspectRatioLayout?.width ?: 0
        return when {
            width <= 0 -> null
            x < width / 3f -> false
            x > width * 2 / 3f -> true
            else -> null
        }
    }

    /**
     * Reads the playback settings of the Bundle (keys of the companion object) and starts loading
     * the media. false when no video id is given.
     */
    private fun loadParams(params: Bundle?): Boolean {
        val videoId = params?.getString(KEY_VIDEO_ID)
        if (params == null || videoId.isNullOrEmpty()) return false
        // Values go into MovieInfo fields by position rather than by name. For example, the
        // channel id becomes the playback token, the policy key the content, and the ad config id
        // the stream URL.
        val info = MovieInfo()
        info.setChannelName(videoId)
        info.setPlaybackToken(params.getString(KEY_CHANNEL_ID))
        info.setContent(params.getString(KEY_POLICY_KEY))
        info.setStreamUrl(params.getString(KEY_AD_CONFIG_ID))
        info.setTitleOverride(params.getString(KEY_VIDEO_TITLE))
        info.setThumbnailUrl(params.getString(KEY_THUMBNAIL_URL))
        info.setNextContentId(params.getString(KEY_NEXT_VIDEO_ID))
        info.setImageUrl(params.getString(KEY_NEXT_VIDEO_TITLE))
        info.setPosterUrl(params.getString(KEY_PLAYLIST_ID))
        info.setGenreId(params.getString(KEY_PROGRAM_ID))
        info.setAutoPlay(params.getBoolean(KEY_CHECK_RATING, false))
        info.setAdFree(params.getBoolean(KEY_VR_BEACON_FLAG, false))
        info.setQualityType(params.getSerializable(KEY_QUALITY_TYPE) as? QualityType)
        // Resume: the position is saved and read under the resume id.
        val resumeEnabled = params.getBoolean(KEY_RESUME_ENABLED, false)
        info.setLiveEvent(resumeEnabled)
        info.setAgeRating(params.getString(KEY_RESUME_ID))
        // An explicit play-head wins. When it is 0 and resume is enabled, the cached resume
        // position under the resume id is used, or 0 if nothing is cached.
        var playHead = params.getInt(KEY_PLAY_HEAD_TIME, 0)
        if (playHead == 0 && resumeEnabled) {
            playHead = ResumeCache.getResumeInfo(context?.applicationContext, info.getAgeRating())?.startPosition ?: 0
        }
        info.setRetryLimit(playHead)
        programInfo = info
        programId = params.getString(KEY_PROGRAM_ID)
        adConfigId = params.getString(KEY_AD_CONFIG_ID)
        mdasId = params.getString(KEY_MDAS_ID)
        companionAdEnable = params.getBoolean(KEY_COMPANION_AD_ENABLE, false)
        checkRating = params.getBoolean(KEY_CHECK_RATING, false)
        prepareConfig()
        return true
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

    /**
     * Restores InstanceState or creates one. It then loads the preferences, a main-thread handler,
     * the saved speed and quality, and the repository. View fields stay null until initView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            instanceState = savedInstanceState.getSerializable(INSTANCE_STATE_KEY) as InstanceState?
        }
        if (instanceState == null) {
            instanceState = InstanceState(isLiveStream)
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext().applicationContext)
        preferences = prefs
        handler = Handler(Looper.getMainLooper())
        playbackSpeed = prefs?.getFloat("speed_value", 1.0f) ?: 1.0f
        hasControllerType = resources.getBoolean(ResourceIds.BoolIds.isTablet)

        isFullscreen = false
        isFullscreen2 = false
        bufferPercent = 0
        playHeadTime = 0
        contentRef = ""
        qualityType = Util.qualityFromCode(prefs?.getInt("video_quality", 0) ?: 0)
        hasRecommendations = false
        adTagUrl = ""
        bitrateMode = -1
        recommendedIds = ArrayList()
        playlistItems = ArrayList()
        cuePoints = ArrayList()
        playbackRepository = PlaybackRepository()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflating with a null parent means the root's layout params from XML are not resolved
        // against the container.
        return inflater.inflate(ResourceIds.LayoutIds.streaks_bc_video_player_fragment, null)
    }

    /**
     * Creates the player at a 16:9 size of the screen width (1080 wide gives 607 high), with 2
     * audio channels at most and Japanese audio and text preferred. It then finds every
     * controller, wires its listener and dismisses it.
     */
    private fun initView(rootView: View) {
        adOverlayView2 = rootView.findViewById(ResourceIds.ViewIds.bc_seal_layout)
        titleView = rootView.findViewById(ResourceIds.ViewIds.tv_indicate_ad)
        surfaceView = rootView.findViewById(ResourceIds.ViewIds.surface_view)
        subtitleView = rootView.findViewById(ResourceIds.ViewIds.subtitle_view)
        adLayout = rootView.findViewById(ResourceIds.ViewIds.ad_layout)
        aspectRatioLayout = rootView.findViewById(ResourceIds.ViewIds.aspect_layout)
        learnMoreText = rootView.findViewById(ResourceIds.ViewIds.tv_learn_more)
        learnMoreText?.visibility = View.GONE
        val displayMetrics = requireContext().resources.displayMetrics
        val width = displayMetrics?.widthPixels ?: 0
        val height = width * 9 / 16
        val playerParams = PlayerParams()
            .maxVideoSize(width, height)
            .minVideoSize(width, height)
            .maxAudioChannelCount(2)
            .viewportSize(width, height, true)
            .maxAudioBitrate(100)
            .preferredAudioLanguage("ja")
            .preferredTextLanguage("ja")
        playBackController = STRPlayBackController.Builder(requireContext().applicationContext).build()
        playBackController?.createPlayer(playerParams
            .surfaceView(surfaceView)
            .subtitleView(subtitleView)
            .retrySetting(1, 1000L))

        playBackController?.addPlayerListener(playerListener)

        // The tablet preference chooses resizeViews; otherwise the size follows the current
        // orientation.
        if (preferences?.getBoolean("isTablet", false) == true) {
            val displayMetrics2 = resources.displayMetrics
            val isLandscape = isLandscape()
            val width2 = displayMetrics2.widthPixels
            resizeViews(if (isLandscape) width2 * 9 / 16 else (width2 / 1.78).toInt())
        } else {
            resizePlayerViews(isLandscape())
        }

        bindViews(rootView)
        addLayoutListener()

        videoController = rootView.findViewById<View>(ResourceIds.ViewIds.bc_video_controller) as StreaksBCVideoController
        videoController?.setVideoView(playBackController)
        videoController?.setVideoControllerListener(videoControllerListener)
        controllerClickListener = View.OnClickListener { v: View -> onReactionClick(v) }
        videoController?.getEmojisBtn()?.setOnClickListener(controllerClickListener)
        videoController?.dismiss()

        reactionController = rootView.findViewById<View>(ResourceIds.ViewIds.bc_reaction_controller) as ReactionController
        reactionController?.setReactionListener(reactionListener)
        clickListener = View.OnClickListener { v: View -> this.onReactionViewClick(v) }
        reactionController?.setOnClickListener(clickListener)
        reactionController?.dismiss()

        adController = rootView.findViewById<View>(ResourceIds.ViewIds.bc_ad_controller) as BCAdController
        adController?.setControllerListener(adControllerListener)
        adController?.dismiss()

        qualityController = rootView.findViewById<View>(ResourceIds.ViewIds.bc_quality_controller) as BCQualityController
        qualityController?.setControllerListener(qualityControllerListener)
        qualityController?.dismiss()

        speedController = rootView.findViewById<View>(ResourceIds.ViewIds.bc_speed_controller) as BCSpeedController
        speedController?.setControllerListener(speedControllerListener)
        speedController?.dismiss()

        upNextController = rootView.findViewById<View>(ResourceIds.ViewIds.bc_up_next_controller) as BCUpNextController
        upNextController?.setControllerListener(upNextListener)
        upNextController?.dismiss()

        endScreenController = rootView.findViewById<View>(ResourceIds.ViewIds.bc_end_screen_controller) as BCEndScreenController
        endScreenController?.setControllerListener(endScreenListener)
        endScreenController?.dismiss()

        adContainer = rootView.findViewById<View>(ResourceIds.ViewIds.bc_ads_tap_layout) as FrameLayout
        overlayClickListener = View.OnClickListener { v: View? -> this.onCloseAdClick(v) }
        adContainer?.setOnClickListener(overlayClickListener)
        touchListener = View.OnTouchListener { v: View?, event: MotionEvent? -> this.handleTouch(v, event) }
        adContainer?.setOnTouchListener(touchListener)

        adIdText = rootView.findViewById<View>(ResourceIds.ViewIds.tv_ad_id) as TextView
        overlayContainer = rootView.findViewById(ResourceIds.ViewIds.ad_frame)
        loadingView = rootView.findViewById<View>(ResourceIds.ViewIds.bc_loading_view) as LoadingView
        loadingView?.hide()

        tapView = rootView.findViewById(ResourceIds.ViewIds.circleClipTapView)
        secondsView = rootView.findViewById(ResourceIds.ViewIds.seconds_view)
        controlsLayout = rootView.findViewById(ResourceIds.ViewIds.root_constraint_layout)
        controlsLayout?.visibility = View.GONE
        secondsView?.setForward(true)
        // Pins secondsView to the forward side to match setForward(true).
        seekByButton(true)
        if (tapView != null) {
            tapView!!.performAtEnd = { hideControls() }
        }
        bindRatingViews(rootView)
    }

    /**
     * Phones only: portrait restores the system bars, and landscape hides them and lets the
     * surface fill. The zoom is reset, and the zoom handler's size is refreshed 500 ms later,
     * after the new layout.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (!this.resources.getBoolean(ResourceIds.BoolIds.isTablet)) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                SystemUiHelper.showSystemUi(this.requireActivity())
            } else {
                SystemUiHelper.hideSystemUi(this.requireActivity())
                this.resetSurfaceLayout()
            }
            videoController?.refreshLayout()
        }
        super.onConfigurationChanged(newConfig)
        adPlaybackHelper?.resetZoom()
        if (hideControlsTask != null) {
            handler?.removeCallbacks(hideControlsTask!!)
        }
        hideControlsTask = Runnable { notifyViewSizeChanged() }
        handler?.postDelayed(hideControlsTask!!, 500L)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        updateViewVisibility(ViewType.SEAL_VIEWS)
        selectedIndex = -1
        isContentPaused = false
        isPaused = false
        try {
            // Initialisation errors are logged, and playback setup continues.
            VrTrackingHelper.init(this.requireActivity(), getString(ResourceIds.StringIds.app_name), VrTrackingInitCallback())
        } catch (e: Exception) {
            Util.log("onCreate exception : $e")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases everything bound to the view; onDestroy then runs cleanUp(true).
        releaseResources()
    }

    override fun onDestroy() {
        super.onDestroy()
        cleanUp(true)
        saveAdPlayingList()
    }

    /**
     * Records the playing state, saves the resume point outside ads and stops network updates. It
     * sends LEAVE during an ad, or when the main video ended before the rear bumper finished;
     * adsEnabled then suppresses PAUSE until onResume. The zoom resets unless enabledFlag was set
     * for this pause, and the flag is cleared afterwards.
     */
    override fun onPause() {
        super.onPause()
        companionFlag = true
        Util.log("# playing ad : " + instanceState?.isPlayingAd)

        if (instanceState?.let { it.isPlayingAd } == true) {
            saveAdPlayingList()
        }

        // 최신 플레이어 상태 반영
        instanceState?.let {
            if (playBackController?.isPlaying == true) {
                it.isPlayingVideo = true
            }
        }
        Util.log("# playing video : " + instanceState?.isPlayingVideo)

        if (!instanceState?.isAdCompleted!!) {
            saveResumeIfPlaying()
        }
        unregisterReceiver()
        val mainEnded = instanceState?.isMainMovieEnded!!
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

        if (!enabledFlag) {
            videoZoomHandler?.resetZoom()
        }
        setEnabledFlag(false)
    }

    /**
     * Re-registers the network receiver, applies the current network, restores speed, quality and
     * subtitles, then restores ad or video state from InstanceState.
     */
    override fun onResume() {
        super.onResume()

        companionFlag = false
        adsEnabled = false
        startTimeMillis = 0
        registerConnectivityReceiver()
        updateNetworkState()
        restorePlayerState()

        // 광고가 진행 중이었던 상태
        if (instanceState?.isPlayingAd == true) {
            // An interrupted ad resumes in ad mode through applyResumeState.
            adResume = true
            adController?.updatePlayPauseVisibility(true)
            if (preferences?.getBoolean("system_notification_popup_showing", false) == false) {
                preferences?.edit()?.putBoolean("system_notification_popup_showing", false)?.apply()

            }

        } else if (instanceState?.isPlayingVideo!!) {
            // 영상만 재생 중이었던 경우
            if (!qualityController?.isShowing()!! && !speedController?.isShowing()!!) {
                // The playing flag is cleared only when no settings panel is waiting to resume
                // playback.
                instanceState?.isPlayingVideo = false
            }
        }

        isCaptionVisible = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Util.log("*** ${this::class.java.simpleName}.onSaveInstanceState ***")
        // Saved under the same key that onCreate reads back.
        outState.putSerializable("instance_state", instanceState)
    }

    /**
     * Fetches the advertising ID on IO and runs the callback on Main. Failures are only printed,
     * leaving optOut and adTagUrl unchanged.
     */
    override fun onStart() {
        super.onStart()
        selectedIndex = -1
        adIdCallback = object : AdIdCallback {
            override fun onAdvertisingIdLoaded(info: AdvertisingIdClient.Info?) {
                if (info != null) {
                    optOut = info.isLimitAdTrackingEnabled
                    adTagUrl = info.id
                } else {
                    optOut = false
                    adTagUrl = ""
                }
                Util.log(
                    "** Advertising ID = $adTagUrl, limit = $optOut"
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
        // Leaving the foreground pauses the player; PAUSE follows the same rules as for a user
        // pause.
        pausePlayback()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Recreates InstanceState if releaseResources dropped it, before initView and the layout
        // listener need it.
        if (instanceState == null) instanceState = InstanceState(isLiveStream)
        initView(view)
        isAdFinished = true


    }
}

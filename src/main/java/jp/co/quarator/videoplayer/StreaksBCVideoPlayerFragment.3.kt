package jp.co.quarator.videoplayer

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import java.util.Locale
import java.util.concurrent.TimeUnit
import jp.co.zenneno.videoplayerlib.ResourceIds
import jp.co.zenneno.videoplayerlib.SecondsView
import jp.co.zenneno.videoplayerlib.listener.BCEventListener
import jp.co.zenneno.videoplayerlib.listener.BCPlayerEventListener
import jp.co.zenneno.videoplayerlib.model.BCVideoEvent
import jp.co.zenneno.videoplayerlib.model.QualityType
import jp.co.zenneno.videoplayerlib.util.CuePoint
import jp.co.zenneno.videoplayerlib.util.ResumeCache
import jp.co.zenneno.videoplayerlib.util.Util
import jp.co.zenneno.videoplayerlib.util.VrTrackingHelper
import jp.co.zenneno.videoplayerlib.view.BCAdController
import jp.co.zenneno.videoplayerlib.view.BCSpeedController
import jp.co.zenneno.videoplayerlib.view.ReactionController
import jp.melrovio.streaksplayer.player.STRPlayBackController
import jp.melrovio.streaksplayer.subtitle.STRSubtitleView
import jp.melrovio.streaksplayer.widget.STRAdLayout
import jp.melrovio.streaksplayer.widget.StreaksAspectRatioFrameLayout

class StreaksBCVideoPlayerFragment : Fragment() {
    private var isMuted = false
    private var isPaused = false
    private var isAdPlaying = false
    private var overlayTextView: AppCompatTextView? = null
    private var defaultScaleText: AppCompatTextView? = null
    private var optOut = false
    private var isAutoPlayEnabled = false
    private var adPlaying2 = false
    private var isAdFinished = false
    private var channelCode: String? = null
    private var adController: BCAdController? = null
    private var programInfo: MovieInfo? = null
    private var isFullscreen = false
    private var surfaceView: SurfaceView? = null
    private var subtitleView: STRSubtitleView? = null
    private var adContainer: FrameLayout? = null
    private var adLayout: STRAdLayout? = null
    private var playBackController: STRPlayBackController? = null
    private var aspectRatioLayout: StreaksAspectRatioFrameLayout? = null
    private var secondsView: SecondsView? = null
    private var controlsLayout: ConstraintLayout? = null
    private var adOverlayView: View? = null
    private var overlayTouchListener: View.OnTouchListener? = null
    private var clickListener: View.OnClickListener? = null
    private var companionFlag = false
    private var instanceState: InstanceState? = null
    private var cuePoints: List<CuePoint>? = null
    private var contentRef: String? = null
    private var playbackSpeed = 1.0
    private var playerEventListener: BCPlayerEventListener? = null
    private var speedControllerListener: BCSpeedController.SpeedControllerListener? = null
    private var adListener: BCEventListener? = null
    private var adTagUrl: String? = null
    private var controlsEnabled = false
    private var hideControlsTask: Runnable? = null
    private var isFullscreen2 = false
    private var adPlaybackHelper: ControllerHolder? = null
    private var progressTask: Runnable? = null
    private var controlsHidden = false
    private var preferences: SharedPreferences? = null
    private var isAdPlaying2 = false
    private var playbackSpeed2 = 0f
    private var bitrateMode = 0
    private var retryCount = 0
    private var isLiveStream = false
    private var dragVideoView = false
    private var qualityType: QualityType? = null
    private var adLabelView: AppCompatTextView? = null
    private var startPosition = 0
    private var reactionListener: ReactionController.ReactionListener? = null
    private var isLive = false
    private var isLocked = false

    companion object {
        private const val VIDEO_ID_KEY = "videoId"
        private const val KEY_VIDEO_REF_ID = "videoRefId"
        private const val PREROLL_ENABLED_KEY = "prerollEnabled"
        private const val RESUME_ID_KEY = "resumeId"
        private const val RESUME_ENABLED_KEY = "resumeEnabled"
        private const val RECOMMENDATION_SETTING_KEY = "recommendationSetting"
        private const val KEY_VR_BEACON_FLAG = "vrBeaconFlag"
        private const val GENDER_KEY = "gender"
        private const val BIRTH_KEY = "birth"
        private const val CHECK_RATING_KEY = "check_rating"

        fun hideSystemUi(activity: Activity?) {
            // A null activity makes this a no-op.
            activity?.let {
                val decorView: View = it.window.decorView
                // Immersive sticky lets a swipe reveal the bars briefly, then hides them again.
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            }
        }

        fun showSystemUi(activity: Activity?) {
            activity?.let {
                it.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
        }
    }

    class VrTrackingCallback : VrTrackingHelper.TrackingCallback {
        override fun onInitialized(success: Boolean) {
            "vr tracking initialize result = $success"
        }
    }

    object PlaybackFlags {
        var adsEnabled = false
        var debugEnabled = false
    }

    private fun updateNetworkState() {
        val cm = requireContext().applicationContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo
        // -1 marks no active network; otherwise this holds the ConnectivityManager network type.
        bitrateMode = if (networkInfo == null) {
            -1
        } else {
            // Only while live and the saved state reports an ad, playback resumes the ad or the
            // main content according to isAdPlaying.
            if (isLive && instanceState?.isAdPlaying!!) {
                if (isAdPlaying) resumeAdPlayback() else resumeMainPlayback()
            }
            networkInfo.type
        }

        // The bitrate limit is applied only for MIDDLE quality and only once config and controller
        // exist.
        if (instanceState?.appConfig != null && playBackController != null && qualityType == QualityType.MIDDLE) {
            applyBitrateLimit(qualityType!!)
        }
    }

    private fun onCloseAdClick(view: View?) {
        adController?.handleClick()
    }

    private fun saveAdPlayingList() {
        getVideoId()?.let { videoId ->
            val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
            // "".split(",") would give [""], so an empty stored value is filtered first and
            // becomes an empty list with no blank entry.
            val currentList = prefs.getString("ad_playing_list", "")?.takeIf { it.isNotEmpty() }
                ?.split(",")?.toMutableList() ?: mutableListOf()

            if (instanceState?.isAdPlaying == true) {
                // Keeps each video ID at most once in the comma-separated list.
                if (!currentList.contains(videoId)) {
                    currentList.add(videoId)
                }
            } else {
                // Removes the first match only; nothing changes if the ID is absent.
                currentList.remove(videoId)
            }

            // apply() writes asynchronously, so a read straight after may race the disk but sees
            // the in-memory value.
            prefs.edit().putString("ad_playing_list", currentList.joinToString(",")).apply()
        }
    }

    private fun handleTouch(view: View?, event: MotionEvent?): Boolean {
        // Returns false so the touch is not consumed and still reaches the view's other handlers.
        playerEventListener?.onTouchEvent(event!!, 1)
        return false
    }

    private fun hideControls() {
        controlsLayout?.visibility = View.GONE
        secondsView?.visibility = View.GONE
        // The counter is reset to 0 and stopped so it restarts cleanly when shown again.
        secondsView?.setSeconds(0)
        secondsView?.stop()
    }

    private fun saveResumeIfPlaying() {
        programInfo?.let {
            if (it.isLiveEvent && playBackController != null) {
                saveResumeInfo(playBackController!!.currentPosition)
            }
        }
    }

    private fun bindViews(root: View) {
        adOverlayView = root.findViewById(ResourceIds.ViewIds.video_layout)
        overlayTextView = root.findViewById(ResourceIds.ViewIds.tv_scale)
        defaultScaleText = root.findViewById(ResourceIds.ViewIds.tv_scale_default)
        defaultScaleText?.visibility = View.GONE
        overlayTextView?.visibility = View.GONE
    }

    private fun saveResumeInfo(position: Int) {
        programInfo?.let { movie ->
            if (movie.isLiveEvent && playBackController != null) {
                // The resume key is ageRating, falling back to contentRef when ageRating is empty.
                val id = if (Util.isEmpty(movie.ageRating)) contentRef.orEmpty() else movie.ageRating
                val total = playBackController!!.duration
                var current = playBackController!!.currentPosition
                // Clamps the position to the duration, e.g. current 125 with total 120 saves 120.
                if (current > total) current = total
                // A position of 0 is never saved, so resuming from the very start leaves no entry.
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
     * Case-insensitive prefix match, so "AD_START" and "adBreak" count; a null type does not.
     */
    private fun isAdCuePoint(cue: CuePoint): Boolean = cue.type?.startsWith("ad", ignoreCase = true) == true

    private fun reportVideoEvent(event: BCVideoEvent) {
        // Without a controller, duration and position both report 0.
        val total = playBackController?.msDuration?.toInt() ?: 0
        val current = playBackController?.currentMsPosition?.toInt() ?: 0
        val position = when (event) {
            // startPosition is in seconds, so 30 reports 30000 ms.
            BCVideoEvent.START -> TimeUnit.SECONDS.toMillis(startPosition.toLong()).toInt()
            BCVideoEvent.COMPLETED -> total
            else -> if (instanceState?.isLive!!) total else current
        }
        adListener?.onVideoEvent(event, buildVideoInfo(total, position))
    }

    private fun isSimInJapan(): Boolean {
        val tm = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Locale.ROOT keeps lowercasing independent of the device locale, so "JP" matches too.
        return tm.simCountryIso.lowercase(Locale.ROOT) == "jp"
    }

    private fun sendVrTracking(bufferTimeMs: Int) {
        programInfo?.let { movie ->
            if (!movie.isAdFreeOf) return@let
            try {
                val speed = preferences?.getFloat("speed_value", 1.0f) ?: 1.0f
                // Positional beacon parameters; slots not set here stay null.
                val params = arrayOfNulls<String>(18)
                params[0] = "movie"
                params[1] = channelCode
                params[2] = bufferTimeMs.toString()
                params[3] = instanceState?.duration?.toString()
                params[5] = "1020"

                if (!isPaused) {
                    // && binds tighter than ||, so "start" is tagged when both values are zero or
                    // when bufferTimeMs equals startPosition.
                    if (bufferTimeMs == 0 && startPosition == 0 || bufferTimeMs == startPosition) {
                        params[6] = "start"
                        preferences?.edit()?.putString("sent_vr_id", movie.channelName)?.apply()
                    }
                    // Set after the first unpaused pass, so the start check runs once until
                    // isPaused is cleared.
                    isPaused = true
                }

                // Opt-out replaces the ad tag value with the literal "optout".
                params[7] = if (optOut) "optout" else adTagUrl
                params[17] = speed.toString()

                VrTrackingHelper.sendTracking("movie", "", params, VrTrackingCallback())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun isLandscape(): Boolean = requireContext().resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

}

package jp.co.quarator.videoplayer

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import jp.co.zenneno.videoplayerlib.listener.BCEventListener
import jp.co.zenneno.videoplayerlib.model.AdInfo
import jp.co.zenneno.videoplayerlib.model.BCVideoEvent
import jp.co.zenneno.videoplayerlib.model.Recommendation
import jp.co.zenneno.videoplayerlib.util.CuePoint
import jp.co.zenneno.videoplayerlib.util.VrTrackingHelper
import jp.co.zenneno.videoplayerlib.view.BCEndScreenController
import jp.co.zenneno.videoplayerlib.view.BCQualityController
import jp.co.zenneno.videoplayerlib.view.BCSpeedController
import jp.co.zenneno.videoplayerlib.view.BCUpNextController
import jp.co.zenneno.videoplayerlib.view.ReactionController
import jp.melrovio.streaksplayer.player.CompanionAdSlotParams
import jp.melrovio.streaksplayer.player.STRPlayBackController
import jp.melrovio.streaksplayer.player.STRPlayerListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StreaksBCVideoPlayerFragment : Fragment() {

    private var upNextController: BCUpNextController? = null
    private var endScreenController: BCEndScreenController? = null
    private var pendingRunnable: Runnable? = null
    private var touchListener: View.OnTouchListener? = null
    private var controlsHidden: Boolean = false
    private var titleTextView: AppCompatTextView? = null
    private var isAdPlaying: Boolean = false
    private var overlayView: View? = null
    private var overlayTouchListener: View.OnTouchListener? = null
    private var isReleased: Boolean = false
    private var database: SQLiteDatabase? = null
    private var playBackController: STRPlayBackController? = null
    private var isPlayerInitialized: Boolean = false
    private var container: ViewGroup? = null
    private var adListener: BCEventListener? = null
    private var volume: Float = 0f
    private var isCasting: Boolean = false
    private var isInPictureInPicture: Boolean = false
    private var recommendations: List<Recommendation>? = null
    private var hasRecommendations: Boolean = false
    private var startTimeMs: Long = 0L
    private var isPlaybackReady: Boolean = false
    private var currentEpisode: Recommendation? = null
    private var isAutoPlay: Boolean = false
    private var companionAdSlotParams: CompanionAdSlotParams? = null
    private var isMuted: Boolean = false
    private var lastPositionMs: Long = 0L
    private var adIdCallback: AdIdCallback? = null
    private var programInfo: ProgramInfo? = null
    private var contentId: String? = null
    private var isCompleted: Boolean = false
    private var surfaceView: SurfaceView? = null
    private var programId: String? = null
    private var playbackRate: Double = 1.0
    private var adInfo: AdInfo? = AdInfo()
    private var handler: Handler? = null
    private var delayedRunnable: Runnable? = null
    private var cuePoints: List<CuePoint>? = null
    private var isLive: Boolean = false
    private var playerListener: STRPlayerListener? = null
    private var qualityListener: BCQualityController.Listener? = null
    private var speedListener: BCSpeedController.Listener? = null
    private var reactionListener: ReactionController.Listener? = null

    /**
     * Looks up the first episode of the program. For 'ikkyo' programs that is the lowest
     * episode_number, otherwise the highest. Returns true only when that episode's mdas_id equals
     * episodeId, and only then is the program change reported. A null database, no rows or any
     * exception gives false.
     */
    private fun findEpisodeInProgram(programId: String, episodeId: String): Boolean {
        // play_history may be keyed by either episode_id or mdas_id, so the LEFT JOIN matches
        // both. The recorded detected_length, when present, takes precedence over the catalogue
        // duration.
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
                if (!dataId.equals(episodeId)) return false
                adListener?.onProgramChanged(programId)
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Closed in finally so the cursor is released on the early returns and after a caught
            // exception too.
            cursor?.close()
        }
        return false
    }

    /**
     * Restarts the 800 ms timer rather than adding a second post, so only one pending run exists.
     * controlsHidden is set even when no runnable is present.
     */
    private fun rescheduleDelayedTask() {
        controlsHidden = true
        delayedRunnable?.let {
            handler?.removeCallbacks(it)
            handler?.postDelayed(it, 800L)
        }
    }

    fun interface AdIdCallback {
        fun onAdvertisingIdLoaded(info: AdvertisingIdClient.Info?)
    }

    private fun loadMedia(videoId: String, accountId: String, policyKey: String, token: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            val repo = playbackRepository ?: return@launch
            val ctx = requireContext().applicationContext
            val media = repo.loadMedia(ctx, videoId, accountId, policyKey, token).getOrNull()
            if (media != null) {
                playBackController?.let {
                    if (retryCount != 0) {
                        // Start position is retryCount seconds, so 3 gives 3000 ms. Zero keeps the
                        // controller's default start.
                        it.currentPlaybackParams.startPositionMs(retryCount * 1000L)
                    }
                    it.setMedia(media)
                    setCurrentMedia(media)
                    prepareMedia(media)
                    setVrMovieId(media.refId)
                    withContext(Dispatchers.Main) {
                        // requireContext() throws once detached, so a load that finishes after the
                        // fragment is removed skips reporter setup.
                        if (!isAdded) return@withContext
                        lifecycle.addObserver(STRCTAReporter(requireContext(), media))
                        val ls = lifecycle.currentState
                        // Only live media starts the reporter, and only while the lifecycle is at
                        // least CREATED (not INITIALIZED or DESTROYED).
                        if (media.isLive &&
                            (ls == Lifecycle.State.CREATED
                                    || ls == Lifecycle.State.RESUMED
                                    || ls == Lifecycle.State.STARTED)
                        ) {
                            startMediaReporter(media)
                        }
                    }
                    // The reporter observer is attached before prepare(), so it sees the lifecycle
                    // from this point on.
                    it.prepare()
                    forwardVideoEvent(BCVideoEvent.LOADED)
                    updatePlayerState()
                    videoController?.setTitles(programInfo?.titleOverride, programInfo?.nextContentId)
                }
                showControlsOf()
                applyMedia(media)
            } else {
                // A failed load does nothing further when isSimInJapan() is true.
                if (!isSimInJapan()) {
                    context?.let { attachContext(it) }
                }
            }
        }
    }

    private fun updateRecommendations() {
        // Without posterUrl no seed entry can be built, so this takes the same fallback as an
        // empty recommendation result.
        if (programInfo?.posterUrl == null) {
            hasRecommendations = false
            isPlaybackReady = false
            adListener?.onProgramChanged(programInfo?.genreId ?: "")
            val cur = programId?.let { queryEpisodes(it) }
            saveRecommendation(cur)
            // Closed only after saveRecommendation has consumed it. A null programId skips the
            // query and passes null.
            cur?.close()
            return
        }
        // Single seed entry built from programInfo fields, with empty strings standing in for
        // missing values.
        currentEpisode = object : Recommendation {
            override fun getId(): String = programInfo?.posterUrl ?: ""
            override fun getThumbnailUrl(): String = programInfo?.logoUrl ?: ""
            override fun getTitle(): String = programInfo?.imageUrl ?: ""
        }
        val episodes = mutableListOf<Recommendation>()
        currentEpisode?.let { episodes.add(it) }
        val result = loadRecommendations(episodes)
        // The first result feeds the up-next title and thumbnail, and the full list goes to the
        // end screen.
        if (result.isNotEmpty()) {
            hasRecommendations = true
            endScreenController?.setRecommendations(result)
            upNextController?.setTitle(result.first().getTitle())
            upNextController?.setThumbnail(result.first().getThumbnailUrl())
        } else {
            hasRecommendations = false
            isPlaybackReady = false
            adListener?.onProgramChanged(programInfo?.genreId ?: "")
            val cur = programId?.let { queryEpisodes(it) }
            saveRecommendation(cur)
            cur?.close()
        }
    }

    /**
     * Process-wide state shared by every fragment instance. Values persist until changed or the
     * process ends.
     */
    object PlaybackFlags {
        private var adsEnabled = false
        private var debugEnabled = false
        fun setAdsEnabled(enabled: Boolean) { adsEnabled = enabled }
        fun getEnabledState(): Boolean = adsEnabled
        fun setDebugEnabled(enabled: Boolean) { debugEnabled = enabled }
        fun isDebugEnabled(): Boolean = debugEnabled
    }

    class VrTrackingCallback : VrTrackingHelper.TrackingCallback {
        override fun onInitialized(result: Boolean) {
            "vr tracking initialize result = $result"
        }
    }

    companion object {
        private const val GENDER_KEY = "gender"
        private const val APP_BUILD_VARIANT_KEY = "appBuildVariant"
        private const val KEY_PROGRAM_EXIST_SKIP_PRE_ROLL = "program_exist_skip_pre_roll"
        private const val PLAYLIST_ID_KEY = "playlistId"
        private const val INSTANCE_STATE_KEY = "instance_state"
        private const val AD_KEY = "ad"
        private const val THUMBNAIL_URL_KEY = "thumbnail_url"

        fun showSystemUi(activity: Activity?) {
            if (activity != null) {
                // Zero clears every system UI flag, bringing the status and navigation bars back.
                // A null activity is ignored.
                activity.window.decorView.systemUiVisibility = 0
            }
        }

        // Immersive sticky full screen with the navigation bar hidden
        fun hideSystemUi(activity: Activity?) {
            if (activity != null) {
                val decorView: View = activity.window.decorView
                // With IMMERSIVE_STICKY, bars revealed by a swipe hide again on their own, without
                // clearing these flags.
                decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            }
        }
    }
}

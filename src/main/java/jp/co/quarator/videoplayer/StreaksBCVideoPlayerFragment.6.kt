package jp.co.quarator.videoplayer

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.media.AudioManager
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import jp.co.zenneno.videoplayerlib.listener.BCEventListener
import jp.co.zenneno.videoplayerlib.listener.BCPlayerEventListener
import jp.co.zenneno.videoplayerlib.model.AdInfo
import jp.co.zenneno.videoplayerlib.model.BCAdEvent
import jp.co.zenneno.videoplayerlib.model.BCVideoEvent
import jp.co.zenneno.videoplayerlib.model.ErrorCode
import jp.co.zenneno.videoplayerlib.model.Recommendation
import jp.co.zenneno.videoplayerlib.util.CuePoint
import jp.co.zenneno.videoplayerlib.util.VrTrackingHelper
import jp.co.zenneno.videoplayerlib.view.BCAdController
import jp.co.zenneno.videoplayerlib.view.BCEndScreenController
import jp.co.zenneno.videoplayerlib.view.BCQualityController
import jp.co.zenneno.videoplayerlib.view.BCSpeedController
import jp.co.zenneno.videoplayerlib.view.BCUpNextController
import jp.co.zenneno.videoplayerlib.view.ReactionController
import jp.co.quarator.videoplayer.view.StarRatingLayout
import jp.co.quarator.videoplayer.view.StreaksBCVideoController
import jp.melrovio.streaksplayer.model.STRAd
import jp.melrovio.streaksplayer.player.STRPlayBackController
import jp.melrovio.streaksplayer.player.STRPlayerListener

class StreaksBCVideoPlayerFragment : Fragment() {

    private var selectedIndex: Int = 0
    private var seekPosition: Int = 0
    private var resumePosition: Int = 0
    private var cuePointsEnabled: Boolean = false
    private var surfaceView : SurfaceView? = null
    private var videoController: StreaksBCVideoController? = null
    private var reactionController: ReactionController? = null
    private var endScreenController: BCEndScreenController? = null
    private var upNextController: BCUpNextController? = null
    private var qualityController: BCQualityController? = null
    private var speedController: BCSpeedController? = null
    private var adController: BCAdController? = null
    private var starRatingLayout: StarRatingLayout? = null
    private var preferences: SharedPreferences? = null
    private var adOptOut:Boolean = false
    private var adTagUrl: String? = null
    private var cuePoints: List<CuePoint>? = null
    private var database: SQLiteDatabase? = null
    private var playBackController: STRPlayBackController? = null
    private var playbackRepository: PlaybackRepository? = null
    private var mPlayerListener: STRPlayerListener? = null
    private var playerEventListener: BCPlayerEventListener? = null
    private var adListener: BCEventListener? = null
    private var mReactionListener: ReactionController.ReactionListener? = null
    private var clickListener: View.OnClickListener? = null
    private var onLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var recommendedVideoIds: ArrayList<String>? = null
    private var playlistItems: MutableList<Recommendation>? = null
    private var adPlaying: Boolean = false
    private var currentStrAd : STRAd? = null
    private var adCompleted: Boolean = false
    private var isLive: Boolean = false
    private var isPrepared: Boolean = false
    private var playBackSpeed: Float = 0f
    private var showPlaylist = false
    private var mProgramInfo : PlaybackInfo? = null
    private var hasPlaylist = false
    private var lastDispatchAdTime: Long = 0

    private var adsEnabled = false

    private var instanceState: InstanceState? = null
    private var adInfo: AdInfo? = AdInfo()
    private var container: ViewGroup? = null

    private fun buildTrackingUrl(urlString:String?, guid:String?, episodekey:String?, programKey:String?):String{
        // step1: mute info
        val audioManager = requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // 1 when the music stream volume is 0 (muted), otherwise 0.
        val m = if(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) 0 else 1
        // step2: interestKey
        val interestKey = preferences?.getString("interest_key","")

        // Null inputs become empty strings. With ad opt-out the ad tag is replaced by "optout".
        var updateURL =  createURL(
            urlString, programKey ?: "", episodekey?: "",  m.toString() ,
            mProgramInfo?.locale ?: "",
            if (adOptOut) "optout" else adTagUrl ?: "",
            VrTrackingHelper.getTracker()?.getTrackingId() ?: "", "adid", mProgramInfo?.trackingKey ?: "",
            mProgramInfo?.episodeIdOf()?: "", mProgramInfo?.seasonId ?: "", mProgramInfo?.bannerUrl ?: "",
            mProgramInfo?.sourceName ?: "", mProgramInfo?.accountId ?: "", "vod",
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

        // Without a player nothing is dispatched.
        val controller = playBackController ?: return
        val mainDuration = controller.msDuration.toInt()
        val mainVideoPosition = controller.currentMsPosition.toInt()

        // For live streams the reported position is the stream duration, not the play head. Throws
        // if instanceState is null.
        val videoPosition = if (instanceState?.isLive()!!) mainDuration else mainVideoPosition
        val adDuration = controller.adDuration.toInt()
        val adRemain = controller.adCurrentPosition.toInt()

        val videoInfo = buildVideoInfo(mainDuration, videoPosition)

        // A fresh AdInfo per dispatch keeps fields of a previous ad from leaking into this event.
        adInfo= AdInfo().apply {
            this.setAdId(strAd.adId)
        }

        adInfo?.setAdTitle(strAd.title)
        adInfo?.setDuration(strAd.adPodInfo.adPosition)
        adInfo?.setSkipOffset(strAd.adPodInfo.totalAds)
        // startTime carries the current ad position and endTime the ad length, both in ms
        // truncated to Int.
        adInfo?.startTime = adRemain
        adInfo?.endTime = adDuration
        instanceState?.setVideoTitle(strAd.creativeId)
        adInfo?.setPosition(strAd.role.name)

        when(adEvent){
            BCAdEvent.COMPLETED -> {
                adInfo?.endTime = adDuration
                adCompleted = true
            }

            BCAdEvent.START -> {
                adCompleted = false
                instanceState?.setVideoTitle(strAd.adId)
            }

            BCAdEvent.RESUME -> {
                adInfo?.startTime = adRemain
            }
            BCAdEvent.LEAVE -> {
                adInfo?.setAdId(instanceState?.getVideoTitle())
                // An ad that has finished, or whose length is 0, is reported on LEAVE as played to
                // its end.
                if(adInfo?.endTime == 0 || adCompleted){
                    adInfo?.startTime = adDuration
                }
            }

            else -> {}
        }
        adListener?.onAdEvent(adEvent, videoInfo, adInfo)
        // Reset after every dispatch, whatever the event type.
        lastDispatchAdTime = 0
    }

    private fun cleanUp(isSelfFinish:Boolean){

        // Only when the fragment is torn down from outside: the resume point is kept unless the ad
        // has completed or the rear bumper is playing.
        if(!isSelfFinish){
            if(instanceState?.isAdCompleted() == false && instanceState?.isPlayingRear() == false){
                // Save resume process
                saveResumeIfPlaying()
            }

            if(instanceState?.isRearBumperFinished() == true && instanceState?.isPlayingRear() == false){
                isLive = true
            }
        }
        // The player is released only on self finish with a surface present. The listener is
        // removed before release so no callbacks reach a released player.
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
        // kept.
        playlistItems?.clear()
        videoController?.release()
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
        // Without a player the listener is not told anything.
        this.playBackController ?: return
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
        // No-op when no player exists.
        playBackController?.setRate(speed)
    }

    /**
     * [notifyPlayerMessage] : Report playback result to developer
     *
     * @param eventType : Playback setting type
     * @param videoId : id of the video the event refers to
     */
    private fun notifyPlayerMessage(eventType: BCPlayerEventListener.EventType?, videoId: String?){
        // Without a player the listener is not told anything.
        this.playBackController ?: return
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
        // LEFT JOIN keeps episodes that have no play_history row. History matches on either
        // episode_id or mdas_id, and coalesce prefers the detected length over the catalogue
        // duration.
        val referenceTable = "programs" + " JOIN " + "episodes" + " ON " +
                "programs.program_id = episodes.program_id" + " LEFT JOIN " + "play_history" + " ON " +
                "play_history.program_id" + " = " + "episodes.program_id" + " AND " + "(play_history.episode_id" + " = " +
                "episodes.episode_id" + " OR " + "play_history.episode_id" + " = " + "episodes.mdas_id)"
        recommendations.forEach {
            val episodeId = it.getId()
            // Both placeholders take the same id, so a recommendation matches whether it carries
            // the episode_id or the mdas_id. Values are bound, not concatenated.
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
                // No matching row reports the id through onSourceChanged and skips this
                // recommendation. A null cursor throws here, inside the try, and is also skipped.
                if (!cursor!!.moveToFirst()) {
                    adListener?.onSourceChanged(episodeId)
                    return@forEach
                }
                val title = cursor.getString(1)
                val subTitle = cursor.getString(2)
                val thumbnailArr = cursor.getString(7)
                // Check exist thumbnail or not
                val thumbnailUrl = if(thumbnailArr != null){
                    // The last character of the stored thumbnail string is dropped, then the first
                    // split segment is used as the URL.
                    val temp  =thumbnailArr.substring(0, thumbnailArr.length - 1).split("\\|")
                    temp[0]
                }else it.getThumbnail()
                val episodeTitle = "${title}_$subTitle"
                list.add(EpisodeItem(episodeTitle,title.toString(),thumbnailUrl.toString(),episodeId!!))
            }catch (e :Exception){
                e.printStackTrace()
            }finally {
                // Runs on every path, including the early return@forEach, so no cursor is left
                // open.
                cursor?.close()
            }
        }
        return list
    }
    
    private fun handleVideoEvent(videoEvent: BCVideoEvent) {
        // LEAVE during an ad reports the ad LEAVE first, then the video LEAVE. The check below is
        // false while the ad plays, so the video event is not reported twice. Throws if
        // instanceState is null.
        if(videoEvent === BCVideoEvent.LEAVE && instanceState?.isPlayingAd()!!){
            currentStrAd?.let { dispatchAdEvent(BCAdEvent.LEAVE, it) }
            reportVideoEvent(videoEvent)
            isLive = true
        }
        if(playBackController != null && !instanceState?.isPlayingAd()!!)
        {
            reportVideoEvent(videoEvent)
        }
    }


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
        // At most one row comes back ("1" is the limit). For 'ikkyo' programs it is the highest
        // episode_number, for other types the lowest. The caller owns the returned cursor and must
        // close it.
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

    interface AdvertisingIdCallback {
        fun onAdvertisingIdLoaded(info: AdvertisingIdClient.Info?)
    }
    companion object {
        private const val COMPANION_AD_ENABLE_KEY = "companionAdEnable"
        private const val KEY_PROGRAM_ID = "programId"
        private const val KEY_PROGRAM_TITLE = "program_title"
        private const val KEY_IS_VISIBLE_PLAYER_NEXT_LAYOUT = "is_visible_player_next_layout"
        private const val AD_KEY = "ad"
        private const val PRE_ROLL_LABEL = "PRE-ROLL"
        private const val CHECK_RATING_KEY = "check_rating"

        /**
         * systemUiVisibility is deprecated; the warning is suppressed on purpose.
         */
        @Suppress("DEPRECATION")
        fun showSystemUi(activity: Activity?) {
            if (activity == null) return
            // SYSTEM_UI_FLAG_VISIBLE clears the flags set by hideSystemUi.
            activity.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_VISIBLE
        }

        @Suppress("DEPRECATION")
        fun hideSystemUi(activity: Activity?) {
            if (activity == null) return
            val decorView = activity.window.decorView
            // IMMERSIVE_STICKY keeps the bars hidden. A swipe shows them only briefly and they
            // hide again.
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
    }
}

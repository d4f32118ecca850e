/*
 * onCreate reads the intent into the id and live fields, loads one row for the episode, binds the
 * content list and the next-episode panel from it, and adds the player fragment. onPostCreate then
 * hands the player everything it needs in one Bundle. The cursor holding that row stays open until
 * onDestroy, because the header episode reads from it. During VOD playback each progress update
 * writes a play_history row and may count the episode as watched. Picking another episode starts a
 * new instance of this activity and finishes the current one, so every field describes one
 * episode.
 */
package jp.telrolix.vplayer.free.UI.EpisodeDetail

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.ListenerRegistration
import jp.co.quarator.videoplayer.StreaksBCVideoPlayerFragment
import jp.co.zenneno.videoplayerlib.listener.BCEventListener
import jp.co.zenneno.videoplayerlib.listener.BCPlayerEventListener
import jp.co.zenneno.videoplayerlib.model.VideoControllerType
import jp.co.zenneno.videoplayerlib.model.VideoInfo
import jp.telrolix.vplayer.free.BaseActivity
import jp.telrolix.vplayer.free.CatalogDbHelper
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.NetworkUtils
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.Model.ChatModel
import jp.telrolix.vplayer.free.Model.Episode
import jp.telrolix.vplayer.free.Model.ItemChat
import jp.telrolix.vplayer.free.ResourceIds.IdRes
import jp.telrolix.vplayer.free.ResourceIds.LayoutRes
import jp.telrolix.vplayer.free.ResourceIds.StringRes
import jp.telrolix.vplayer.free.Services.ItemExpirationReceiver
import jp.telrolix.vplayer.free.ShareIntentBuilder
import jp.telrolix.vplayer.free.TrackingActivityChooserActivity
import jp.telrolix.vplayer.free.UI.BCSettingController
import jp.telrolix.vplayer.free.UI.DialogUtils.showSpeedDialog
import jp.telrolix.vplayer.free.UI.chats.ChatFragment
import jp.telrolix.vplayer.free.UI.streamerLogin.DismissListener
import jp.telrolix.vplayer.free.UI.streamerLogin.StreamerLoginInputCodeDialog
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Episode detail: the player on top, the episode's content and the programme's other episodes
 * below. Started with data `episode:<episode or mdas id>`, or for a live stream with a URI whose
 * query holds episode, isLive, m3u8_url and programId.
 */
class EpisodeDetailActivity : BaseActivity() {

    /**
     * chatItems and chatModel are handed to ChatFragment when showChat creates it.
     */
    var chatItems = ArrayList<ItemChat>()
    var chatModel: ChatModel? = null
    var chatFragment: ChatFragment? = null
    var playerListener: NextEpisodeAdapter? = null
    var rootLayout: View? = null
    var isControllerNeedsUpdate = false
    var programTitle: String? = null
    var programId: String? = null
    var episodeId: String? = null
    /**
     * VOD only: the streaks_ref_id, else the episode id. It becomes the player's videoId.
     */
    var videoId: String? = null

    /**
     * Marks the playing episode in both lists, serves as the player's resume id and names the VOD
     * chat page; empty for live.
     */
    private var mdasId = ""
    private var episodeTitle = ""
    private var thumbnail = ""
    private var isLive = false
    private var liveUrl: String? = null
    private var liveKeyId = ""
    /**
     * Start position in seconds, taken from pht; 0 when absent or not a number.
     */
    private var playHead = 0
    private var isAdmin = false
    private var isStreamer = false
    /**
     * Guards countWatched, so one opening of this screen adds at most one to the count.
     */
    private var watchCounted = false
    private var streamingEnd = ""
    private var vrBeaconFlag = false
    private var shareUrl = ""
    private var nextEpisode: Episode? = null
    /**
     * Kept so that setSpeed can log the old speed as from.
     */
    private var playbackSpeed = 1f
    private var playbackPositionMs = 0L
    private var popupOffsetY = 0f
    private var cursor: Cursor? = null
    private var chatRegistrations = listOf<ListenerRegistration>()
    private var player: StreaksBCVideoPlayerFragment? = null
    private var nextEpisodeList: PlayerNextEpisodeListLayout? = null
    private var settingController: BCSettingController? = null

    /**
     * Parses the catalogue's date strings in the device's time zone. parse with a ParsePosition
     * returns null on a bad string instead of throwing.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_episode_detail)
        rootLayout = findViewById(IdRes.ll_episode_root)
        nextEpisodeList = findViewById(IdRes.player_next_episode_list_layout)
        settingController = findViewById(IdRes.setting_player_layout)
        // Must run first, since queryEpisode needs episodeId and isLive.
        readIntent(intent)
        val c = queryEpisode()
        if (c == null) {
            // No intent data, or no row for the id: the screen closes without binding anything or
            // starting the player.
            finish()
            return
        }
        // Kept open because the header episode is built from it; closed in onDestroy.
        cursor = c
        bindContent(c)
        startPlayer()
        if (!isLive) {
            // Chat listeners start only for VOD. listOfNotNull drops any loader that returned
            // null, and onDestroy removes the rest.
            chatRegistrations = listOfNotNull(loadVodChatController(), loadVodChatFanStore())
        } else if (isStreamer) {
            showStreamerLogin()
        }
    }

    /** The screen follows the device's tilt (see OrientationListener). */
    private val orientationListener by lazy { OrientationListener(this) { requestedOrientation = it } }

    override fun onResume() {
        super.onResume()
        // Tilt tracking runs only while the activity is resumed; the lazy listener is created on
        // the first resume.
        orientationListener.startListening()
    }

    override fun onPause() {
        orientationListener.stopListening()
        super.onPause()
    }

    override fun onDestroy() {
        chatRegistrations.forEach { it.remove() }
        cursor?.close()
        super.onDestroy()
    }

    /** A live URI carries its values as query parameters; `episode:<id>` carries the id alone. */
    private fun readIntent(intent: Intent) {
        // Without data, episodeId stays null, so queryEpisode returns null and onCreate finishes.
        val uri = intent.data ?: return
        // Example: episode:123 is opaque, not hierarchical, so the else branch takes 123 as the id
        // and reads isLive from the extra.
        if (uri.isHierarchical && uri.getQueryParameter("episode") != null) {
            episodeId = uri.getQueryParameter("episode")
            isLive = uri.getQueryParameter("isLive") == "1"
            liveUrl = uri.getQueryParameter("m3u8_url")
            programId = uri.getQueryParameter("programId")
        } else {
            episodeId = uri.schemeSpecificPart
            isLive = intent.getStringExtra("isLive") == "1"
        }
        // The start position (s) and the chat admin and streamer flags that a push or link hands on.
        playHead = (uri.takeIf { it.isHierarchical }?.getQueryParameter("pht") ?: intent.getStringExtra("pht"))?.toIntOrNull() ?: 0
        // Only the strings 1 and true count; a missing extra gives false.
        isAdmin = intent.getStringExtra("isAdmin").let { it == "1" || it == "true" }
        isStreamer = intent.getStringExtra("isStreamer").let { it == "1" || it == "true" }
    }

    /** The row the content controller reads by column index (see MainEpisodeDetailController). */
    private fun queryEpisode(): Cursor? {
        val db = CatalogDbHelper.getInstance(this).readableDatabase
        val id = episodeId ?: return null
        val c = if (isLive) {
            db.query("episodes_live JOIN lives ON lives.id = episodes_live.program_id",
                LIVE_COLUMNS, "episodes_live.episode_id = ?", arrayOf(id), null, null, null)
        } else {
            // A VOD id may be either the episode id or the mdas id, so both columns are matched.
            db.query("episodes JOIN programs ON episodes.program_id = programs.program_id",
                VOD_COLUMNS, "episodes.episode_id = ? OR episodes.mdas_id = ?", arrayOf(id, id), null, null, null)
        }
        // When there is no row, the cursor is closed here. A cursor that is returned sits on its
        // first row.
        if (!c.moveToFirst()) {
            c.close()
            return null
        }
        return c
    }

    private fun bindContent(c: Cursor) {
        // Column 0 is the title in both arrays; the other indexes differ between them (see the
        // companion).
        episodeTitle = c.getString(0) ?: ""
        if (isLive) {
            programTitle = c.getString(5)
            programId = c.getString(7)
            thumbnail = c.getString(8) ?: ""
            liveKeyId = c.getString(28) ?: ""
            // A stream URL from the live URI wins over the row's.
            liveUrl = liveUrl ?: c.getString(29)
            shareUrl = c.getString(15) ?: ""
        } else {
            programTitle = c.getString(7)
            programId = c.getString(9)
            thumbnail = c.getString(14) ?: ""
            mdasId = c.getString(22) ?: ""
            // The streaks_ref_id when present, else the episode id.
            videoId = c.getString(26) ?: c.getString(27)
            streamingEnd = c.getString(5) ?: ""
            vrBeaconFlag = c.getInt(18) == 1
            shareUrl = c.getString(16) ?: ""
        }
        // Replaced by the row's own episode id, so an mdas id from the URI becomes the episode id
        // that play_history and the chat use.
        episodeId = c.getString(27)

        val adapter = NextEpisodeAdapter(this)
        adapter.programId = programId ?: ""
        adapter.liveKeyId = liveKeyId
        adapter.setVideoId(videoId)
        adapter.setMDasId(mdasId)
        adapter.setThumbnailPath(thumbnail)
        adapter.setListener(contentCallbacks)
        playerListener = adapter

        // The list holds the current episode (kind 0, read from the cursor). When the programme
        // has others, a heading row (kind 3) and those episodes (kind 2) follow. Last come the
        // external services that list this programme.
        val items = ArrayList<Any>()
        items.add(Episode().apply {
            kind = 0
            setCursor(c)
            setWatchedFlag(isLive)
        })
        // A live stream gets no episode list, so there is no heading, next episode or panel
        // entries.
        val others = if (isLive) ArrayList() else queryProgramEpisodes()
        // The episode after the selected one. Example: in a list A, B, C, playing B gives C.
        // Playing C gives null from getOrNull, and an id not in the list gives -1 and null.
        nextEpisode = others.indexOfFirst { it.isSelected }.takeIf { it >= 0 }?.let { others.getOrNull(it + 1) }
        if (others.isNotEmpty()) {
            items.add(Episode().apply {
                kind = 3
                summary = getString(StringRes.other_episodes)
            })
            items.addAll(others)
        }
        items.addAll(CommonKotlin.getExternalServices().filter { it.programs.contains(programId) })
        adapter.setData(items)
        findViewById<RecyclerView>(IdRes.rcv_episode).apply {
            layoutManager = LinearLayoutManager(this@EpisodeDetailActivity)
            this.adapter = adapter
        }

        nextEpisodeList?.setData(others)
        nextEpisodeList?.setProgramTitle(programTitle ?: "")
        nextEpisodeList?.setEpisodeIdPlaying(mdasId)
        // A pick in the panel reopens this screen for that episode; a tap on the playing one only
        // closes the panel.
        nextEpisodeList?.setListener(object : NextEpisodeAdapter2.EpisodeSelectionListener() {
            override fun onEpisodeSelected(movie: Episode) {
                openEpisode(movie.description)
            }

            override fun onCurrentEpisodeClicked() {
                nextEpisodeList?.hide()
            }
        })
    }

    /**
     * The programme's episodes in broadcast order, with the watched position (ms) as duration, the
     * length (s) as publishedAt (the episode rows turn them into a progress bar) and the air date as
     * label.
     */
    private fun queryProgramEpisodes(): ArrayList<Episode> {
        val list = ArrayList<Episode>()
        val db = CatalogDbHelper.getInstance(this).readableDatabase
        // The LEFT JOIN keeps episodes that were never played. Rows are ordered by episode number,
        // then by seq.
        db.rawQuery(
            "SELECT episodes.mdas_id, episodes.title, episodes.thumbnail, episodes.streaming_start_date, " +
                "episodes.streaming_end_date, episodes.duration, play_history.position, episodes.oa_start_date FROM episodes " +
                "LEFT JOIN play_history ON play_history.episode_id = episodes.episode_id " +
                "WHERE episodes.program_id = ? ORDER BY episodes.episode_number, episodes.seq",
            arrayOf(programId ?: "")
        ).use { c ->
            while (c.moveToNext()) {
                // Empty or bad dates parse to null and are stored as 0.
                val end = dateFormat.parse(c.getString(4) ?: "", ParsePosition(0))
                list.add(Episode().apply {
                    kind = 2
                    description = c.getString(0)
                    subtitle = c.getString(1)
                    code = c.getString(2)
                    series = programTitle
                    createdAt = dateFormat.parse(c.getString(3) ?: "", ParsePosition(0))?.time ?: 0
                    updatedAt = end?.time ?: 0
                    label = c.getString(7)
                    duration = c.getLong(6)
                    // Never below 1: a length of 0 is stored as 1.
                    publishedAt = Math.max(c.getLong(5), 1)
                    // Marks the playing episode by its mdas id; nextEpisode is found from this
                    // mark.
                    isSelected = description == mdasId
                })
            }
        }
        return list
    }

    /** The player fragment; it gets the episode's media once its views exist (onPostCreate). */
    private fun startPlayer() {
        val fragment = StreaksBCVideoPlayerFragment()
        player = fragment
        // commitNow attaches the fragment before onCreate returns, so onPostCreate can configure
        // it.
        supportFragmentManager.beginTransaction().replace(IdRes.player_container, fragment).commitNow()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Null when onCreate finished early, leaving nothing to configure.
        val fragment = player ?: return
        fragment.setProgramId(programId ?: "")
        fragment.setPlayerEventListener(playerEvents)
        fragment.setPlaybackListener(playbackEvents)
        fragment.setDatabase(CatalogDbHelper.getInstance(this).readableDatabase)
        fragment.setControllerType(controllerTypeFor(resources.configuration))
        settingController?.setSettingListener(settingListener)
        val params = Bundle()
        // For live, videoId is null and the episode id is used instead.
        params.putString("videoId", videoId ?: episodeId)
        params.putString("mdasId", mdasId)
        params.putString("programId", programId)
        params.putString("program_title", programTitle)
        params.putString("video_title", episodeTitle)
        // Only the first of several thumbnails: a|b gives a, while a single path passes whole.
        params.putString("thumbnail_url", thumbnail.substringBefore("|"))
        // The project and key as the home preview hands them to StreaksVideoManager; the ad template as the ad config id.
        params.putString("channelId", getString(R.string.streak_vc_channel_id))
        params.putString("policyKey", getString(R.string.streak_vc_policy_key))
        // Empty when no template is stored.
        params.putString("adConfigId", PreferenceManager.getDefaultSharedPreferences(this).getString("streaks_ad_template_id", ""))
        params.putBoolean("vrBeaconFlag", vrBeaconFlag)
        // The stored quality (settings or the player's sheet) limits the bitrate from the start.
        params.putSerializable("qualityType", settingController?.qualityType)
        // Resume runs for VOD only, starting from playHead seconds and keyed by the mdas id.
        params.putBoolean("resumeEnabled", !isLive)
        params.putInt("playHeadTime", playHead)
        params.putString("resumeId", mdasId)
        // The episode after this one in the programme's list: up next and the end screen offer it.
        nextEpisode?.let {
            params.putString("playlistId", it.description)
            params.putString("NextvideoTitle", it.subtitle)
        }
        // Called once, after every parameter is set.
        fragment.configurePlayer(params)
    }

    /** The player's overlay goes full screen with the page (landscape) and inline otherwise. */
    private fun controllerTypeFor(config: Configuration) =
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) VideoControllerType.FULLSCREEN else VideoControllerType.INLINE

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rotation switches the overlay between full screen and inline.
        player?.setControllerType(controllerTypeFor(newConfig))
    }

    /** The settings sheet stores its choices when it closes; the player takes them then. */
    private val settingListener = object : BCSettingController.SettingListener {
        override fun onSettingClosed() {
            // The sheet's stored quality becomes the bitrate limit, and the player's current
            // subtitle setting is applied again.
            settingController?.let { player?.applyBitrateLimit(it.qualityType) }
            player?.let { it.setSubtitleVisible(it.isSubtitleEnabled()) }
        }
    }

    private val playerEvents = object : BCPlayerEventListener() {
        override fun onReady() {}

        override fun onStop() {}

        override fun onRelease() {}

        override fun onSpeedClick() {
            // The dialog starts from the current speed.
            showSpeedDialog(playbackSpeed, { speed -> setSpeed(speed) })
        }

        override fun onSettingClick(time: Long) {
            // The sheet needs the episode and the live flag before it shows at the given time.
            settingController?.setMdasId(mdasId)
            settingController?.setLive(isLive)
            settingController?.show(time)
        }

        /** The subtitle switch works only for a media with subtitles. */
        override fun onSettingFeature(supported: Boolean) {
            settingController?.setActiveSubTitle(supported)
        }

        /** An episode picked on up next or the end screen (or by its countdown) opens. */
        override fun onEvent(eventType: BCPlayerEventListener.EventType?, info: VideoInfo?, url: String?) {
            if (eventType == BCPlayerEventListener.EventType.SELECTED) openEpisode(url)
        }

        /** With 連続再生 off, a pick of the end screen's countdown ([isAutoPlay]) opens nothing. */
        override fun onEventDetailed(eventType: BCPlayerEventListener.EventType?, info: VideoInfo?, url: String?, elapsed: Int, isAutoPlay: Boolean) {
            // on_off_continuous defaults to true. Example: with it false, a countdown pick returns
            // here, while a tap (isAutoPlay false) still opens the episode.
            if (isAutoPlay && !PreferenceManager.getDefaultSharedPreferences(this@EpisodeDetailActivity).getBoolean("on_off_continuous", true)) return
            onEvent(eventType, info, url)
        }

        override fun onRecommendClick() {
            nextEpisodeList?.show()
        }

        override fun onNextClick(videoId: String) {
            nextEpisodeList?.show()
        }
    }

    private fun setSpeed(speed: Float) {
        // Built before playbackSpeed changes, so from holds the old speed. Example: going from 1.0
        // to 1.5 logs from 1.0 and to 1.5.
        val params = hashMapOf<String, Any>("from" to playbackSpeed.toString(), "to" to speed.toString(),
            "screen_type" to "episode_detail", "player_type" to "STREAKS")
        playbackSpeed = speed
        player?.setPlaybackSpeed2(speed)
        AnalyticsEvents.logChangePlayerSpeed(this, params)
    }

    private val contentCallbacks = object : PlayerCallbacks() {
        /** The share button: the episode's share_url through the app's chooser, as the article detail shares. */
        override fun onPause() {
            // Set before the chooser starts; TrackingActivityChooserActivity clears it when its
            // dialog closes.
            NetworkUtils.setSharing(true)
            ShareIntentBuilder(this@EpisodeDetailActivity)
                .setIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "$episodeTitle\n$shareUrl"))
                .setChooserActivity(TrackingActivityChooserActivity::class.java)
                .setChooserTitle(androidx.appcompat.R.string.abc_shareactionprovider_share_with)
                .startChooser()
        }

        override fun onMovieSelected(movie: Any) {
            // Only Episode rows open a screen; other rows, such as external services, are ignored
            // here.
            if (movie is Episode) openEpisode(movie.description)
        }

        override fun onMessage(message: String) {
            Toast.makeText(this@EpisodeDetailActivity, message, Toast.LENGTH_SHORT).show()
        }

        /** Called with the alarm code once the episode is added to watch later. */
        override fun onPositionChanged(time: Int) {
            scheduleExpiryNotice(time)
        }

        override fun onStop() {
            // Opens the chat panel; showChat ignores repeat calls while one exists.
            showChat()
        }

        override fun onTitleChanged(title: String) {
            chatFragment?.setAnnouncement(title)
        }
    }

    private fun openEpisode(id: String?) {
        // No id, or the id of the episode already playing, opens nothing.
        if (id == null || id == mdasId) return
        startActivity(Intent(this, EpisodeDetailActivity::class.java).setData(Uri.fromParts("episode", id, null)))
        // This instance finishes, so only the new episode's screen stays on the stack.
        finish()
    }

    /**
     * The watch-later notice: ItemExpirationReceiver fires a day before the episode stops
     * streaming (at once when that is sooner).
     */
    private fun scheduleExpiryNotice(code: Int) {
        // No alarm is set when the end date does not parse, for example an empty streamingEnd for
        // live.
        val end = dateFormat.parse(streamingEnd, ParsePosition(0)) ?: return
        // Example: an episode ending in three days gets a notice in two days; one ending in ten
        // hours gets it now.
        val at = Math.max(end.time - CommonKotlin.oneDayMillis(), System.currentTimeMillis())
        val intent = Intent(this, ItemExpirationReceiver::class.java)
            .putExtra("title", getString(R.string.watch_later_expiry_title))
            .putExtra("programId", programId)
            .putExtra("programTitle", programTitle)
            .putExtra("episodeTitle", episodeTitle)
            .putExtra("episodeId", mdasId)
        // The code is the request code. A call with the same code updates the same PendingIntent,
        // and AlarmManager.set replaces its alarm.
        val pending = PendingIntent.getBroadcast(this, code, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        (getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.RTC_WAKEUP, at, pending)
    }

    private fun showChat() {
        if (chatFragment != null) return
        // A live chat is keyed by liveKeyId and a VOD chat by the mdas id. isAdmin is read at this
        // point, so a streamer login before the chat opens makes the user its admin.
        val fragment = ChatFragment.newInstance(if (isLive) liveKeyId else getPageName(), isAdmin, isLive,
            episodeId ?: "", mdasId, episodeTitle, programId ?: "", programTitle ?: "", chatItems, chatModel)
        chatFragment = fragment
        // Placed on the back stack, so back removes the chat.
        supportFragmentManager.beginTransaction().addToBackStack("chat_detail")
            .replace(IdRes.fragment_chat_portrait, fragment).commit()
    }

    /** The chat page of a VOD episode is its mdas id. */
    fun getPageName(): String = mdasId

    /** The vertical popup sits [y] px off its place; it slides back over [duration] ms. */
    fun onProgressChanged(duration: Int, y: Float) {
        // Stores the offset and slides the player container back to 0 over the given ms.
        popupOffsetY = y
        rootLayout?.findViewById<View>(IdRes.player_container)?.animate()?.translationY(0f)?.setDuration(duration.toLong())
    }

    fun setPlaybackPositionMs(time: Long) {
        playbackPositionMs = time
    }

    /**
     * Each second of playback keeps the episode's play_history row, keyed by its episode id:
     * position in ms and length in s, as the lists read them.
     */
    private val playbackEvents = object : BCEventListener() {
        override fun onProgressUpdated(currentPosition: Int, duration: Int, buffered: Int) {
            // Live playback leaves no history.
            if (isLive) return
            // Each update inserts a new row stamped with the current time; the lists sort by
            // updated_at. Example: 90 s played of 1500 stores position 90000 and detected_length
            // 1500.
            CatalogDbHelper.getInstance(this@EpisodeDetailActivity).writableDatabase.execSQL(
                "INSERT INTO play_history (updated_at, program_id, episode_id, position, detected_length) VALUES (?, ?, ?, ?, ?)",
                arrayOf(System.currentTimeMillis(), programId, episodeId, currentPosition * 1000L, duration))
            countWatched()
        }
    }

    /** The episode counts once toward the questionnaire when video_timing_rate percent of it has played. */
    private fun countWatched() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // The default rate is 50: progress 49 returns here, and 50 counts. With no player the
        // progress reads as 0.
        if (watchCounted || (player?.getWatchProgressPercent() ?: 0) < prefs.getLong("video_timing_rate", 50)) return
        watchCounted = true
        // Adds one to watched_episode_count; apply writes it in the background.
        prefs.edit().putInt("watched_episode_count", prefs.getInt("watched_episode_count", 0) + 1).apply()
    }

    /** A streamer's link opens the PIN login; once named, the streamer posts to this live's chat as its admin. */
    private fun showStreamerLogin() {
        val dialog = StreamerLoginInputCodeDialog.newInstance(liveKeyId, true)
        dialog.setListener(object : DismissListener {
            override fun onDismiss(isCancel: Boolean) {
                // A cancel leaves the user a viewer.
                if (isCancel) return
                isAdmin = true
                // The live key is also stored in CommonKotlin.rankingIds.
                CommonKotlin.rankingIds = liveKeyId
            }
        })
        dialog.show(supportFragmentManager, CommonKotlin.streamerLoginDialogTag)
    }

    fun closeQuestionnaire() {
        // Removes whatever fragment sits in questionnaireLayout. State loss is allowed, so this
        // also works after the state is saved.
        supportFragmentManager.findFragmentById(IdRes.questionnaireLayout)?.let {
            supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
    }

    /**
     * bindContent reads both arrays by position (VOD 5, 7, 9, 14, 16, 18, 22, 26 and 27; live 5,
     * 7, 8, 15, 27, 28 and 29), so adding or moving a column shifts those reads.
     */
    companion object {
        /** VOD row: the indexes MainEpisodeDetailController.bindVodCursor reads, 27 the episode id. */
        private val VOD_COLUMNS = arrayOf(
            "episodes.title", "episodes.description", "programs.keywords", "episodes.thumbnail",
            "episodes.streaming_start_date", "episodes.streaming_end_date", "episodes.oa_start_date",
            "programs.title", "programs.oa_info", "episodes.program_id", "programs.type", "episodes.autoplay",
            "episodes.ikkyo_type", "episodes.oa_start_date", "episodes.thumbnail", "episodes.duration",
            "episodes.share_url", "programs.site", "episodes.vr_beacon_flag", "episodes.cast", "programs.keywords",
            "episodes.ikkyoflag", "episodes.mdas_id", "episodes.episode_type", "episodes.episode_number",
            "episodes.display_streaming_end_date", "episodes.streaks_ref_id", "episodes.episode_id",
            "episodes.view_count"
        )

        /** Live row: the indexes bindLiveCursor reads, 27 the episode id, then chat key and stream. */
        private val LIVE_COLUMNS = arrayOf(
            "episodes_live.title", "episodes_live.description", "lives.genre", "episodes_live.thumbnail",
            "episodes_live.streaming_start_date", "lives.title", "lives.onair_info", "episodes_live.program_id",
            "episodes_live.thumbnail", "lives.site", "lives.genre", "episodes_live.streaming_end_date",
            "lives.type", "lives.tvchannel", "0", "episodes_live.share_url", "episodes_live.seq",
            "episodes_live.cast", "lives.overview", "lives.copyright", "lives.priority", "lives.share_url",
            "lives.bc_playlist_id", "lives.testing", "episodes_live.streaming_end_ts", "episodes_live.ssai_ad_flag",
            "episodes_live.streaming_start_ts", "episodes_live.episode_id", "episodes_live.live_key_id",
            "episodes_live.m3u8_url"
        )
    }
}

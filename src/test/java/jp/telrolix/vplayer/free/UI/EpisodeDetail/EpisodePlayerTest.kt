/*
 * Reaches the episode player as a user would: the app started, then the programme page, then a tap
 * on an episode row. It checks playback and the requests the player makes to StandInServer, the
 * watching history and the questionnaire count, the overlay's controls, the quality and subtitle
 * settings, and up next and the end screen. openFromProgramme starts the server and SplashActivity
 * and waits until the launcher has moved on and the player config under "tx" is registered. It
 * then builds ProgramDetailActivity and builds the episode page from the intent that the row tap
 * started. Every controller goes into opened, and the After hook destroys the live ones, stops the
 * server and clears the database helper.
 */
package jp.telrolix.vplayer.free.UI.EpisodeDetail

import android.content.Intent
import android.net.Uri
import android.widget.ProgressBar
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.squareup.picasso.PicassoProvider
import java.io.File
import jp.co.quarator.videoplayer.StreaksBCVideoPlayerFragment
import jp.co.zenneno.videoplayerlib.R as PlayerR
import jp.co.zenneno.videoplayerlib.model.AppConfig
import jp.co.zenneno.videoplayerlib.model.QualityType
import jp.co.zenneno.videoplayerlib.util.ResumeCache
import jp.melrovio.streaksplayer.player.PlayerWrapper
import jp.melrovio.streaksplayer.player.STRPlayBackController
import jp.telrolix.vplayer.free.CatalogDbHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.PlayHistoryFragment
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.ProgramDetailActivity
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.ResourceIds.IdRes
import jp.telrolix.vplayer.free.SampleCatalogue.rows
import jp.telrolix.vplayer.free.SampleCatalogue.texts
import jp.telrolix.vplayer.free.SampleCatalogue.sampleDataWith
import jp.telrolix.vplayer.free.SampleCatalogue.waitUntil
import jp.telrolix.vplayer.free.SettingsFragmentMain
import jp.telrolix.vplayer.free.SplashActivity
import jp.telrolix.vplayer.free.UI.WatchingFavorite.WatchingFavoriteFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import standin.StandInServer

/** The episode page's player, as a user reaches it: the app started, a programme's episode tapped. */
@RunWith(RobolectricTestRunner::class)
class EpisodePlayerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private var server: StandInServer? = null
    /**
     * Controllers of several activity types in build order. Tests use first() for the launcher and
     * last() for the newest page.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    @Before
    fun forgetPlayerState() {
        // The player's config registry and resume cache are static: only this run may fill them.
        AppConfig::class.java.getDeclaredField("configs").apply { isAccessible = true }.set(null, null)
        // Without this reset, a resume position left by an earlier test could start playback
        // part-way through.
        ResumeCache::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stop() {
        opened.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }  // releases the players
        server?.stop()
        // Clears the catalogue helper's static instance so the next test builds a fresh one.
        CatalogDbHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Starts the app on [data] (it syncs the catalogue and loads the player config), then taps [episode] in [programId]'s episode list. */
    private fun openFromProgramme(programId: String, episode: String, data: File = File("stubs/standin/data")): EpisodeDetailActivity {
        // A device creates the manifest's providers at start; Robolectric only on first use.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Started before the launcher, which fetches its config and catalogue from this server at
        // once.
        server = StandInServer.start(StandInServer.DEFAULT_PORT, data)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("welcome_complete", true).apply()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().also { opened += it }.get()
        // Both conditions must hold: the launcher has started its next screen, and the player
        // config it loads is registered.
        assertTrue(waitUntil { shadowOf(splash).peekNextStartedActivity() != null && AppConfig.getConfig("tx") != null })
        // The programme page is opened with a program:<id> URI, the form used for the home's push
        // route.
        val programme = Robolectric.buildActivity(ProgramDetailActivity::class.java,
            Intent(app, ProgramDetailActivity::class.java).setData(Uri.parse("program:$programId")))
            .setup().also { opened += it }.get()
        val list = programme.findViewById<RecyclerView>(R.id.rcv_program)
        // Rows bind asynchronously, so the tap waits until a row shows the episode's title.
        assertTrue(waitUntil { rows(list).any { episode in texts(it) } })
        rows(list).first { episode in texts(it) }.performClick()
        // Built from the intent that the row tap started, which is how the page receives its
        // episode URI.
        return Robolectric.buildActivity(EpisodeDetailActivity::class.java, shadowOf(programme).nextStartedActivity)
            .setup().also { opened += it }.get()
    }

    private fun player(activity: EpisodeDetailActivity) =
        activity.supportFragmentManager.findFragmentById(IdRes.player_container) as StreaksBCVideoPlayerFragment

    @Test
    fun theEpisodesPlayerLoadsItsMediaAndPlays() {
        val activity = openFromProgramme("p1", "第1話")
        val controller = { player(activity).getPlaybackController() }
        // A position past 1000 ms shows that the stream is actually advancing, not just loaded.
        assertTrue(waitUntil { (controller()?.currentMsPosition ?: 0L) > 1000L })
        val paths = server!!.requests().map { it.path }
        // Playback was fetched through the platform's playback API, using the episode's ref: media
        // id.
        assertTrue(paths.toString(), "/streaks/playback/v1/projects/sample/medias/ref:ref_me1" in paths)
        // The episode is measured (vr_beacon_flag): the player sent its viewing beacon.
        assertTrue(paths.toString(), waitUntil { server!!.requests().any { it.path == "/beacon/vr" } })
        // The seek preview's sprite comes from the stand-in's host and port.
        assertTrue(waitUntil { server!!.requests().any { it.path == "/streaks/media/sample/sprite.png" } })
    }

    @Test
    fun aPlayedEpisodeShowsInTheWatchingHistoryWithItsPositionAndCountsTowardTheQuestionnaire() {
        // The catalogue's config offers the questionnaire once one episode has been watched.
        val data = sampleDataWith(tmp.newFolder("data"), "json/test_remote_config.json") {
            // Zero lowers the threshold that the test's comments tie to offering the
            // questionnaire.
            it.replace("\"demographics_count\": 3", "\"demographics_count\": 0")
        }
        val activity = openFromProgramme("p1", "第1話", data)
        val position = { player(activity).getPlaybackController()?.currentMsPosition ?: 0L }
        assertTrue(waitUntil { position() > 1000L })
        // The user skips past video_timing_rate (half, by default) of the 60 s sample stream.
        player(activity).getPlaybackController()!!.seekTo(40_000L)
        assertTrue(waitUntil { position() > 41_000L })
        // The page is destroyed before the home is built from the launcher's intent.
        opened.last().pause().stop().destroy()

        // Back on the home that the start opened once synced.
        val splash = opened.first().get() as SplashActivity
        CommonKotlin.isQuestionnaireShowing = false   // a static flag: no questionnaire left from another test
        // The home is built from the intent the launcher started earlier, as it would open once
        // the sync finished.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().also { opened += it }.get()
        val tabs = main.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        tabs.selectedItemId = R.id.nav_my_list
        assertTrue(waitUntil { main.getTopFragment() is WatchingFavoriteFragment })
        val myList = main.getTopFragment() as WatchingFavoriteFragment
        // Switches the My List screen to its watching list.
        myList.selectWatchingList(true)
        // A lambda so each poll looks up the history fragment, its list and the matching row
        // again.
        val row = { myList.childFragmentManager.fragments.firstOrNull { it is PlayHistoryFragment }?.view
            ?.findViewById<RecyclerView>(R.id.rcv_viewing_list)?.let { list -> rows(list).firstOrNull { "第1話" in texts(it) } } }
        assertTrue(waitUntil { row() != null })
        // The row's bar shows the position recorded: past the skip.
        assertTrue(row()!!.findViewById<ProgressBar>(R.id.progress).progress > 50)

        // Back on the home tab, the count offers the questionnaire.
        tabs.selectedItemId = R.id.nav_home
        // The questionnaire is found by its fragment tag in the activity's manager.
        assertTrue(waitUntil { main.supportFragmentManager.findFragmentByTag("questionnaire") != null })
    }

    @Test
    fun aMediaIdThePlatformDoesNotKnowEndsInThePlayersError() {
        // Only the timeline's media reference changes, so the playback request asks for an id the
        // server does not know.
        openFromProgramme("p1", "第1話", sampleDataWith(tmp.newFolder("data"), "json/timeline.json") { it.replace("\"ref_me1\"", "\"ref_unknown\"") })
        assertTrue(waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null })
        // The unknown id is expected to end in the dialog that carries the not_japan string.
        assertEquals(app.getString(R.string.not_japan), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }

    /** The playing player of an episode page and its overlay. */
    private fun playing(activity: EpisodeDetailActivity): Pair<STRPlayBackController, View> {
        val fragment = player(activity)
        // Waits for actual playback, because the overlay's buttons only make sense on a player
        // that is playing.
        assertTrue(waitUntil { fragment.getPlaybackController()?.isPlaying == true })
        return fragment.getPlaybackController()!! to fragment.requireView().findViewById(PlayerR.id.bc_video_controller)
    }

    @Test
    fun aTapShowsTheOverlayWhosePauseAndPlayReachThePlayer() {
        val activity = openFromProgramme("p1", "第1話")
        val (controller, overlay) = playing(activity)
        val video = player(activity).requireView().findViewById<View>(PlayerR.id.aspect_layout)
        // A DOWN and then an UP at the video's centre form one tap, which toggles the overlay.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            video.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, video.width / 2f, video.height / 2f, 0))
        }
        assertTrue(overlay.isShown && overlay.findViewById<View>(PlayerR.id.bc_container_layout).isShown)

        overlay.findViewById<View>(PlayerR.id.bc_pause_button).performClick()
        // Pause is checked at once, while resuming is awaited, since playback restarts
        // asynchronously.
        assertFalse(controller.isPlaying)
        overlay.findViewById<View>(PlayerR.id.bc_playback_button).performClick()
        assertTrue(waitUntil { controller.isPlaying })
    }

    @Test
    fun theSettingsSheetStoresAQualityThatLimitsTheBitrateAndTurnsSubtitlesOn() {
        val activity = openFromProgramme("p1", "第1話")
        val (controller, overlay) = playing(activity)
        overlay.findViewById<View>(PlayerR.id.inline_setting_button_layout).performClick()
        val sheet = activity.findViewById<View>(IdRes.setting_player_layout)
        assertTrue(sheet.isShown)
        // These are the sheet's portrait-layout controls.
        sheet.findViewById<View>(R.id.bc_low_button_on_port).performClick()
        sheet.findViewById<CompoundButton>(R.id.switch_sub_title_port).isChecked = true
        sheet.findViewById<View>(R.id.bc_close_button_layout_port).performClick()

        assertFalse(sheet.isShown)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // The quality is stored as AppConfigHelper's integer code, not as the enum.
        assertEquals(AppConfigHelper.toQualityCode(QualityType.LOW), prefs.getInt("video_quality", 0))
        assertTrue(prefs.getBoolean("subTitle_enable", false))
        // LOW is the lowest variant of the episode's master playlist.
        val selector = field<PlayerWrapper>(field(controller, "session"), "playerWrapper").trackSelector
        // The track selector's maxVideoBitrate is capped at 300 000 bps.
        assertEquals(300_000, selector.parameters.maxVideoBitrate)
        // The media's captions: their VTT is loaded and the subtitle view shows.
        assertTrue(server!!.requests().any { it.path == "/streaks/media/sample/ja.vtt" })
        assertEquals(View.VISIBLE, player(activity).requireView().findViewById<View>(PlayerR.id.subtitle_view).visibility)

        // Opened again, the episode plays with the stored quality's limit from the start.
        opened.last().pause().stop().destroy()
        // The same intent reopens the same episode, so the only carried state is what was stored
        // in preferences.
        val again = Robolectric.buildActivity(EpisodeDetailActivity::class.java, activity.intent).setup().also { opened += it }.get()
        val (reopened, _) = playing(again)
        val limit = { field<PlayerWrapper>(field(reopened, "session"), "playerWrapper").trackSelector.parameters.maxVideoBitrate }
        // Polled, because the limit is applied once the new session's selector is set up.
        assertTrue(waitUntil { limit() == 300_000 })
    }

    @Test
    fun upNextOffersTheProgrammesNextEpisodeAndTheEndScreensCountdownOpensIt() {
        val activity = openFromProgramme("p1", "第1話")
        val (_, overlay) = playing(activity)
        // Five fast-forward taps take the sample stream to its end, where up next is offered.
        repeat(5) { overlay.findViewById<View>(PlayerR.id.bc_fastforward_button).performClick() }
        val upNext = player(activity).requireView().findViewById<View>(PlayerR.id.bc_up_next_controller)
        val offered = mutableListOf<String>()
        // Text is collected on every poll, because the up-next view shows only until its countdown
        // opens the next episode.
        assertTrue(waitUntil { offered += texts(upNext); shadowOf(activity).peekNextStartedActivity()?.dataString == "episode:20000002" })
        assertTrue(offered.toString(), offered.any { "第2話" in it })
    }

    /** Plays [page]'s episode to its end; [tap] runs at the first frame that shows the end screen. */
    private fun playToTheEndScreen(page: EpisodeDetailActivity, tap: (View) -> Unit = {}): View {
        val (_, overlay) = playing(page)
        val screen = player(page).requireView().findViewById<View>(PlayerR.id.bc_end_screen_controller)
        // Set by the frame callback once the end screen has been seen.
        var shown = false
        // Re-posts itself each frame until the end screen is shown, so the tap lands on its first
        // visible frame, before the countdown can hide it.
        Choreographer.getInstance().postFrameCallback(object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                if (screen.isShown) tap(screen).also { shown = true } else Choreographer.getInstance().postFrameCallback(this)
            }
        })
        repeat(5) { overlay.findViewById<View>(PlayerR.id.bc_fastforward_button).performClick() }
        assertTrue(waitUntil { shown })
        return screen
    }

    @Test
    fun withContinuousPlayOffTheCountdownOpensNothingButATapOnTheEndScreenDoes() {
        val activity = openFromProgramme("p1", "第1話")
        // 連続再生 switched off in the settings, opened from the home's toolbar
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }.get()
        main.supportActionBar!!.customView.findViewById<View>(R.id.btn_left).performClick()
        assertTrue(waitUntil { main.getTopFragment() is SettingsFragmentMain })
        // A tap on the row toggles the continuous-play setting, which the episode page reads at
        // the end.
        rows((main.getTopFragment() as SettingsFragmentMain).listView).first { "連続再生" in texts(it) }.performClick()

        // Played to its end: the end screen's countdown runs out and hides it, and nothing opens.
        val screen = playToTheEndScreen(activity)
        assertTrue(waitUntil { !screen.isShown })
        // Passes both when nothing was started and when another kind of screen was started.
        assertFalse(shadowOf(activity).peekNextStartedActivity()?.component?.className == EpisodeDetailActivity::class.java.name)

        // Played again, a tap on the end screen's first recommendation opens it.
        opened.last { it.get() === activity }.pause().stop().destroy()
        val again = Robolectric.buildActivity(EpisodeDetailActivity::class.java, activity.intent).setup().also { opened += it }.get()
        playToTheEndScreen(again) { it.findViewById<View>(PlayerR.id.bc_recommendation_layout1).performClick() }
        // The first recommendation on the end screen opens the next episode.
        assertEquals("episode:20000002", shadowOf(again).nextStartedActivity?.dataString)
    }

    /**
     * Reads only fields declared on the owner's own class, unlike the version in
     * EpisodeDetailActivityTest that can take another type.
     */
    private fun <T> field(owner: Any, name: String): T =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T
}

/*
 * Opens EpisodeDetailActivity directly with an episode: URI and checks its episode list, player,
 * chat listeners, playback speed, share and watch-later alarm. Before each test, UpdateCatalogTask
 * syncs the catalogue from a StandInServer that is then stopped, so the pages read only the local
 * database. open records each controller in opened, and the After hook destroys the live ones and
 * clears the database helper's static instance. Private fields of the player libraries and
 * Firestore are read by reflection through field.
 */
package jp.telrolix.vplayer.free.UI.EpisodeDetail

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore
import com.squareup.picasso.PicassoProvider
import jp.co.quarator.videoplayer.StreaksBCVideoPlayerFragment
import jp.co.zenneno.videoplayerlib.listener.BCPlayerEventListener
import jp.melrovio.streaksplayer.player.PlayerWrapper
import jp.melrovio.streaksplayer.player.STRPlayBackController
import jp.telrolix.vplayer.free.CatalogDbHelper
import jp.telrolix.vplayer.free.Interface.ActionCallback
import jp.telrolix.vplayer.free.ResourceIds.IdRes
import jp.telrolix.vplayer.free.Services.ItemExpirationReceiver
import jp.telrolix.vplayer.free.SplashActivity
import jp.telrolix.vplayer.free.TrackingActivityChooserActivity
import jp.telrolix.vplayer.free.UpdateCatalogTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import standin.StandInServer
import java.io.File

/** The episode screen on the sample catalogue (stubs/standin/data), opened as its callers open it. */
@RunWith(RobolectricTestRunner::class)
class EpisodeDetailActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun syncSampleCatalogue() {
        // A device creates the manifest's providers at start; Robolectric only on first use.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val server = StandInServer.start(StandInServer.DEFAULT_PORT, File("stubs/standin/data"))
        try {
            var ended = false
            // The task is not kept, so its work begins when it is constructed. The callback only
            // marks the end, and the loop below pumps the main looper until that happens.
            UpdateCatalogTask(app, object : ActionCallback {
                override fun onAction() {
                    ended = true
                }
            })
            // If the sync never ends, the wait stops after 30 000 ms and the test runs on whatever
            // was stored. The server is stopped either way.
            val deadline = System.currentTimeMillis() + 30_000
            while (!ended && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper()
                Thread.sleep(10)
            }
        } finally {
            server.stop()
        }
    }

    /**
     * Every controller open builds, so the After hook can tear down pages that are still alive.
     */
    private val opened = mutableListOf<ActivityController<EpisodeDetailActivity>>()

    @After
    fun forgetDatabase() {
        // Controllers that are already destroyed are skipped, because a destroyed activity cannot
        // be paused again.
        opened.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }  // releases the players
        CatalogDbHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun open(id: String): EpisodeDetailActivity {
        // Uri.fromParts gives episode:<id>, the form under which the page looks up its episode.
        val activity = Robolectric.buildActivity(EpisodeDetailActivity::class.java,
            Intent(app, EpisodeDetailActivity::class.java).setData(Uri.fromParts("episode", id, null))).setup()
            .also { opened += it }.get()
        val root = activity.window.decorView
        // A fixed 1080 × 4000 px layout, so the recycler binds rows far enough down to include the
        // other episodes.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 4000)
        return activity
    }

    /**
     * Depth-first in child order, collecting only TextViews that are shown. Hidden text and other
     * views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.isShown) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun player(activity: EpisodeDetailActivity) =
        activity.supportFragmentManager.findFragmentById(IdRes.player_container) as StreaksBCVideoPlayerFragment

    /**
     * The unchecked cast trusts the caller's T. type allows a field declared on another class, and
     * for a static field such as Firestore's instances map the owner is not used.
     */
    private fun <T> field(owner: Any, name: String, type: Class<*> = owner.javaClass): T =
        type.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    @Test
    fun anEpisodeShowsItsTitleAndDescriptionStartsThePlayerAndListsTheProgrammesEpisodes() {
        val activity = open("20000001")
        val shown = texts(activity.findViewById(IdRes.rcv_episode))
        assertTrue(shown.toString(), shown.contains("第1話"))
        assertTrue(shown.toString(), shown.any { it.startsWith("第1話のあらすじ") })
        assertTrue(shown.toString(), shown.contains("第2話"))
        // The player fragment loaded the same video id that the page resolved.
        assertEquals(activity.videoId, player(activity).getVideoId())
    }

    @Test
    fun anEpisodeWithoutAnEndDateStillShowsItsPage() {
        // Changed after the sync and before open, so the page reads a NULL end date.
        CatalogDbHelper.getInstance(app).writableDatabase.execSQL("UPDATE episodes SET streaming_end_date = NULL WHERE mdas_id = '20000002'")
        val shown = texts(open("20000002").findViewById(IdRes.rcv_episode))
        assertTrue(shown.toString(), shown.contains("第2話"))
    }

    @Test
    fun aClosedEpisodePageLeavesNoChatListenersBehind() {
        // Sums listener lists over every Firestore instance in the static instances map. Any() is
        // only a placeholder owner for the static read.
        val listeners = { field<Map<String, Any>>(Any(), "instances", FirebaseFirestore::class.java).values.sumOf { field<List<*>>(it, "listeners").size } }
        val before = listeners()
        open("20000001")
        assertTrue(listeners() > before)
        // Removed from opened so the After hook does not tear this page down a second time.
        opened.removeAt(0).pause().stop().destroy()
        assertEquals(before, listeners())
    }

    @Test
    fun choosingASpeedSetsThePlayersRate() {
        val activity = open("20000001")
        val fragment = player(activity)
        // Calls the overlay's speed callback directly, which opens the speed dialog.
        field<BCPlayerEventListener>(fragment, "playerEventListener").onSpeedClick()
        ShadowDialog.getLatestDialog().findViewById<View>(IdRes.layout_speed_15).performClick()
        val controller = field<STRPlayBackController>(fragment, "playBackController")
        // Follows the controller's session to its PlayerWrapper to read the speed the video player
        // actually uses.
        assertEquals(1.5f, field<PlayerWrapper>(field<Any>(controller, "session"), "playerWrapper").videoPlayer.playbackParameters.speed)
    }

    @Test
    fun theShareButtonSharesTheEpisodesShareUrlThroughTheAppsChooser() {
        val activity = open("20000001")
        activity.findViewById<View>(IdRes.layout_share).performClick()
        // The chooser is started through the application context, so it is read from the
        // application's shadow.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(TrackingActivityChooserActivity::class.java.name, chooser.component?.className)
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("http://localhost:18080/share/10000001"))
    }

    @Test
    fun watchLaterSchedulesTheNoticeWhoseNotificationOpensSplash() {
        val activity = open("20000001")
        activity.findViewById<View>(IdRes.layout_pin).performClick()
        // The pin button must have scheduled an alarm whose PendingIntent targets
        // ItemExpirationReceiver.
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm
        val broadcast = shadowOf(alarm!!.operation).savedIntent
        assertEquals(ItemExpirationReceiver::class.java.name, broadcast.component?.className)

        // No foreground process, so the receiver posts a notification.
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager).setProcesses(emptyList())
        ItemExpirationReceiver().onReceive(app, broadcast)
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, opened.component?.className)
        // The flag travels as the string "true", not as a boolean extra.
        assertEquals("true", opened.getStringExtra("isLocalPush"))
        assertEquals("20000001", opened.getStringExtra("mdasID"))
    }
}

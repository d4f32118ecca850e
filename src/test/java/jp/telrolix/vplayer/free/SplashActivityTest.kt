/*
 * Drives SplashActivity under Robolectric against a StandInServer serving a data folder, and
 * checks where each start ends: onboarding, the home, a programme opened from a push, or a dialog
 * for a forced update, an incident notice or a missing network. Most tests go through launch,
 * which starts the server, builds the launcher and pumps the main looper until it starts an
 * activity or shows an alert dialog. The After hook stops that server and clears the catalogue
 * database helper's static instance. Tests for a returning user set welcome_complete first, and
 * tests that vary the data pass a folder from sampleDataWith with a lambda that rewrites one JSON
 * file's text.
 */
package jp.telrolix.vplayer.free

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.NotificationManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.preference.PreferenceManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.squareup.picasso.PicassoProvider
import jp.telrolix.vplayer.free.SampleCatalogue.layOut
import jp.telrolix.vplayer.free.SampleCatalogue.sampleDataWith
import jp.telrolix.vplayer.free.SampleCatalogue.texts
import jp.telrolix.vplayer.free.SampleCatalogue.waitUntil
import jp.telrolix.vplayer.free.UI.Onboarding.NewOnboardingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import standin.StandInServer
import java.io.File

/** The launcher (SplashActivity) against the local stand-in server: where a start lands. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    /**
     * Each test gets its own folder for altered data, deleted when the test ends.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The Robolectric application that the built activities also use, so preferences written here
     * are the ones the launcher reads.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Only launch sets this. It stays null in tests that start their own server, and the safe call
     * in the After hook then skips it.
     */
    private var server: StandInServer? = null

    @After
    fun stopServerAndForgetDatabase() {
        server?.stop()
        // Clears the private static singleton by reflection, so the next test builds a new helper
        // instead of carrying this one over.
        CatalogDbHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Starts the launcher with [intent] on [data] (the server stays up) and runs it until it starts the next screen or shows a dialog. */
    private fun launch(data: File = File("stubs/standin/data"), intent: Intent? = null): SplashActivity {
        // A device creates the manifest's providers at start; Robolectric only on first use.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Kept in the field so the After hook stops it even when an assertion fails.
        server = StandInServer.start(StandInServer.DEFAULT_PORT, data)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        // Waits in wall-clock time, for at most 30 000 ms. On timeout it returns anyway, and the
        // caller's assertions fail on what is there.
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline && shadowOf(splash).peekNextStartedActivity() == null &&
            ShadowAlertDialog.getLatestAlertDialog() == null) {
            // Runs queued main-looper work so posted results reach the activity. The sleep gives
            // other threads and the server time to answer.
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        return splash
    }

    @Test
    fun firstStartOpensTheOnboarding() {
        // Fresh preferences hold no welcome_complete, so the first start goes to onboarding.
        val next = shadowOf(launch()).nextStartedActivity
        assertEquals(NewOnboardingActivity::class.java.name, next.component?.className)
    }

    /** A start after the onboarding: Remote Config (a phone, not the Amazon path) gives the feed URLs, the catalogue syncs, the home shows it. */
    @Test
    fun aReturningStartSyncsTheCatalogueAndShowsTheHome() {
        // apply() updates the in-memory preferences at once, so the launcher built next already
        // sees the flag.
        prefs.edit().putBoolean("welcome_complete", true).apply()
        val next = shadowOf(launch()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // The home is built from the exact intent the launcher started, as the system would build
        // it.
        val decor = Robolectric.buildActivity(MainActivity::class.java, next).setup().get().window.decorView
        // Each check lays the decor view out again so the list binds its rows, until the expected
        // title shows.
        assertTrue(waitUntil { layOut(decor); "サンプルドラマ" in texts(decor) })
    }

    @Test
    fun aPushWithAProgrammeOpensThatProgramme() {
        prefs.edit().putBoolean("welcome_complete", true).apply()
        // The manifest hands a delivered message to Firebase Messaging's service, which shows it; its tap opens the launcher.
        val declared = app.packageManager.resolveService(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        assertEquals(FirebaseMessagingService::class.java.name, declared?.serviceInfo?.name)
        // With no foreground process listed, the messaging service treats the app as backgrounded
        // and posts the notification itself.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())   // the app is in the background
        // The raw RECEIVE intent goes through the library's own parsing: the gcm.n.* extras make
        // it a notification message, and programID is a custom data extra.
        Robolectric.buildService(FirebaseMessagingService::class.java).create().get().handleIntent(
            Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "0:1").putExtra("gcm.n.e", "1")
                .putExtra("gcm.n.title", "新着").putExtra("gcm.n.body", "サンプルドラマ").putExtra("programID", "p1"))
        // single() fails on zero notifications as well as on more than one.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val push = shadowOf(notification.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, push.component?.className)
        // The tap's intent is replayed into the launcher, which must pass programID on to
        // MainActivity.
        val next = shadowOf(launch(intent = push)).nextStartedActivity
        assertEquals("p1", next.getStringExtra("programID"))
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(ProgramDetailActivity::class.java.name, opened.component?.className)
        // MainActivity turns the extra into a program: URI for the detail screen.
        assertEquals("program:p1", opened.dataString)
    }

    @Test
    fun aHigherForcedUpdateVersionShowsTheUpdateDialogInstead() {
        // The replace only takes effect if the file's text matches exactly; otherwise the version
        // stays 1.0.0 and no dialog appears.
        val splash = launch(sampleDataWith(tmp.newFolder("data"), "json/test_remote_config.json") {
            it.replace("\"forced_update_version\": \"1.0.0\"", "\"forced_update_version\": \"99.0.0\"")
        })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(dialog)
        assertEquals(app.getString(R.string.update_text), shadowOf(dialog).message.toString())
        // The dialog replaces navigation: no next screen was started.
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun retryOnTheIncidentPopupLoadsAgainAndGoesOnOnceTheIncidentIsOver() {
        prefs.edit().putBoolean("welcome_complete", true).apply()
        val data = sampleDataWith(tmp.newFolder("data"), "json/incident.json") {
            """{"notice": [{"title": "障害情報", "message": "ただいま障害が発生しています", "target": {"android": ["all"]}}]}"""
        }
        // Started here rather than through launch, so the field stays null and the finally block
        // alone stops this server.
        val server = StandInServer.start(StandInServer.DEFAULT_PORT, data)
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            assertTrue(SampleCatalogue.waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null })
            assertEquals("ただいま障害が発生しています", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
            // The notice list is emptied before Retry, so the reload finds no incident and the
            // start goes on to the home.
            File(data, "json/incident.json").writeText("""{"notice": []}""")
            // The neutral button is the popup's Retry.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
            assertTrue(SampleCatalogue.waitUntil { shadowOf(splash).peekNextStartedActivity() != null })
            assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        } finally {
            server.stop()
        }
    }

    @Test
    fun noNetworkShowsTheMessageAndClosesOnOk() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network is what the launcher sees as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val splash = launch()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.no_network_explain), shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the click's posted work so the dialog's handler can finish the activity.
        ShadowLooper.idleMainLooper()
        assertTrue(splash.isFinishing)
    }
}

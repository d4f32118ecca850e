/*
 * Runs UpdateCatalogTask under Robolectric against a local server over a folder of feed files,
 * then checks what the sync leaves in the catalogue database, the default shared preferences and
 * CommonKotlin. The sync helper starts the server, builds the task with a callback that sets a
 * flag, and drains the main looper until the flag is set or 30 seconds pass. The second test first
 * syncs the good feeds, then syncs a copy with one truncated feed and two deleted feeds, to see
 * which tables keep their rows.
 */
package jp.telrolix.vplayer.free

import android.app.Application
import android.database.DatabaseUtils
import androidx.preference.PreferenceManager
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Interface.ActionCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import standin.StandInServer
import java.io.File

/** The catalogue sync against the local stand-in server (stubs/standin/data). */
@RunWith(RobolectricTestRunner::class)
class UpdateCatalogTaskTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * This path is resolved against the process working directory, so the tests only find the
     * feeds when run from the folder that holds stubs.
     */
    private val data = File("stubs/standin/data")

    @After
    fun forgetDatabase() {
        // CatalogDbHelper keeps one static helper: drop it so the next test opens its own file.
        CatalogDbHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Runs one sync against a server on [dir]; true when the task reported its end. */
    private fun sync(dir: File): Boolean {
        // The server is stopped in the finally block so that a second sync in the same test can
        // start a new one on the same fixed port.
        val server = StandInServer.start(StandInServer.DEFAULT_PORT, dir)
        try {
            var ended = false
            UpdateCatalogTask(app, object : ActionCallback {
                override fun onAction() {
                    // This runs while idleMainLooper drains the main looper on the test thread, so
                    // the loop below sees the flag without any synchronisation.
                    ended = true
                }
            })
            val deadline = System.currentTimeMillis() + 30_000
            while (!ended && System.currentTimeMillis() < deadline) {
                // Each pass runs the queued main-thread work, then sleeps 10 ms so work off the
                // main thread can go on. A sync that never ends returns false at the deadline
                // instead of blocking.
                ShadowLooper.idleMainLooper()
                Thread.sleep(10)
            }
            return ended
        } finally {
            server.stop()
        }
    }

    private fun count(table: String, where: String? = null) =
        DatabaseUtils.queryNumEntries(CatalogDbHelper.getInstance(app).readableDatabase, table, where)

    @Test
    fun syncFillsTheCatalogueAndPrefsFromTheFeeds() {
        assertTrue(sync(data))
        assertEquals(3, count("programs"))
        assertEquals(5, count("episodes"))
        assertEquals(1, count("episodes", "episode_id = '10000001' AND view_count = 1200"))
        assertEquals(4, count("genres"))
        assertEquals(6, count("genre_programs"))
        assertEquals(1, count("genres", "name = 'ドラマ' AND genre_id = 1"))
        assertEquals(3, count("rankings"))
        assertEquals(1, count("lives"))
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertEquals("1.0.0", prefs.getString("forced_update_version", null))
        assertEquals(5, prefs.getInt("review_count_value", 0))
        assertTrue(prefs.getBoolean("save_notification", false))
        assertEquals("サービス開始のお知らせ", CommonKotlin.announcements.single().title)
        assertEquals(1, CommonKotlin.getCampaignList().size)
    }

    @Test
    fun missingAndMalformedFeedsKeepOrClearTablesAsTheirParsersDoAndTheTaskStillEnds() {
        // The first sync fills the tables, so the second sync shows whether broken feeds keep the
        // old rows or clear them.
        assertTrue(sync(data))
        // The broken copy goes in a temporary folder, so the shared data folder stays intact for
        // the other test.
        val broken = tmp.newFolder("data")
        data.copyRecursively(broken)
        // Cuts the program feed off inside the first genre's programs array, so the file is no
        // longer valid JSON.
        File(broken, "json/program.json").writeText("{\"genres\":[{\"name\":\"ドラマ\",\"programs\":[")
        File(broken, "json/timeline.json").delete()
        File(broken, "json/ranking.json").delete()

        assertTrue(sync(broken))
        // Genres are replaced in one transaction: the malformed feed rolls back to the old rows.
        assertEquals(4, count("genres"))
        assertEquals(6, count("genre_programs"))
        // A 404 timeline leaves the programs; the rankings are cleared before their download.
        assertEquals(3, count("programs"))
        assertEquals(0, count("rankings"))
    }
}

/*
 * Checks ProgramDetailActivity against catalogue data that a local StandInServer serves and
 * UpdateCatalogTask writes to SQLite before every test. After each test the server is stopped and
 * the catalogue helper singleton is cleared. Each test opens a program through a program: URI and
 * waits until a given episode row is laid out. It then reads the list's texts, clicks rows or
 * checks the intent that was started. The rating test also reads and writes rating documents
 * through FirebaseFirestore and reads the local ratings table, and the last test restarts the
 * server on an edited copy of the data and syncs again.
 */
package jp.telrolix.vplayer.free

import android.app.Application
import android.content.Intent
import android.database.DatabaseUtils
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.squareup.picasso.PicassoProvider
import jp.telrolix.vplayer.free.Interface.ActionCallback
import jp.telrolix.vplayer.free.SampleCatalogue.sampleDataWith
import jp.telrolix.vplayer.free.UI.EpisodeDetail.EpisodeDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowLooper
import standin.StandInServer
import java.io.File

/** The program page opened on a program of the sample catalogue (stubs/standin/data). */
@RunWith(RobolectricTestRunner::class)
class ProgramDetailActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer
    /**
     * TemporaryFolder gives each test a fresh directory that JUnit deletes afterwards; only the
     * two-lives test uses it, for its edited data copy.
     */
    @get:Rule val tmp = TemporaryFolder()

    @Before
    fun syncCatalogue() {
        // A device creates the manifest's providers at start; Robolectric only on first use.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // The server must be listening before the sync task is created, since that task fetches
        // the catalogue from it.
        server = StandInServer.start(StandInServer.DEFAULT_PORT, File("stubs/standin/data"))
        var ended = false
        // Only the constructor is called here; the wait below depends solely on onAction setting
        // the captured ended flag.
        UpdateCatalogTask(app, object : ActionCallback {
            override fun onAction() {
                ended = true
            }
        })
        // waitFor fails the setup itself if the callback has not come within 30 s, so no test runs
        // against a half-synced catalogue.
        waitFor { ended }
    }

    @After
    fun stop() {
        // Stopping the server frees the port for the next test's start, and clearing the static
        // instance field by reflection keeps the next test from reusing this helper.
        server.stop()
        CatalogDbHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Unlike SampleCatalogue.waitUntil, this runs only main-looper tasks already due without
     * moving the clock, and it asserts instead of returning a result; the condition is checked
     * once more after the loop, so a false value at the 30 s deadline throws an AssertionError.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    /**
     * Returning only after the given episode label shows means callers always get a list whose
     * rows have been bound; p2 has no 第2話 row, so its caller passes another label.
     */
    private fun open(programId: String, episode: String = "第2話"): ProgramDetailActivity {
        // The program id travels as the opaque part of the URI, for example program:p1.
        val intent = Intent(app, ProgramDetailActivity::class.java).setData(Uri.parse("program:$programId"))
        val activity = Robolectric.buildActivity(ProgramDetailActivity::class.java, intent).setup().get()
        waitFor { rowWithText(activity, episode) != null }
        return activity
    }

    /**
     * Collects every TextView's text depth-first, including hidden views and empty strings, unlike
     * SampleCatalogue.texts, which skips both.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun rowWithText(activity: ProgramDetailActivity, text: String): View? {
        val list = activity.findViewById<RecyclerView>(R.id.rcv_program)
        // Exact 1080 by 8000 specs make the list bind as many rows as fit in that height before
        // its children are scanned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        // Returns the first attached row with the text anywhere among its descendants, or null
        // when no bound row has it, which keeps waitFor polling.
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text in texts(it) }
    }

    @Test
    fun showsTheProgramTitleAndItsEpisodes() {
        val activity = open("p1")
        val list = activity.findViewById<RecyclerView>(R.id.rcv_program)
        // Header and episode rows are searched together, and the whole list of texts becomes the
        // failure message.
        val shown = (0 until list.childCount).flatMap { texts(list.getChildAt(it)) }
        assertTrue(shown.toString(), "サンプルドラマ" in shown)
        assertTrue(shown.toString(), "エピソード" in shown)
        assertTrue(shown.toString(), "第1話" in shown)
    }

    @Test
    fun tappingAnEpisodeOpensItsEpisodePage() {
        val activity = open("p1")
        // The row itself is clicked, not a child view; the started intent must use an episode: URI
        // carrying that episode's id.
        rowWithText(activity, "第1話")!!.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(EpisodeDetailActivity::class.java.name, started.component?.className)
        assertEquals("episode:10000001", started.dataString)
    }

    @Test
    fun aStarTappedInTheRatingPopupIsCountedAndKeptLocally() {
        val doc = FirebaseFirestore.getInstance().document("programs_rating/p1")
        // All five counters start at zero, so a four_star of 1 afterwards can only come from this
        // tap.
        val seeded = doc.set(mapOf("one_star" to 0, "two_star" to 0, "three_star" to 0, "four_star" to 0, "five_star" to 0))
        // isComplete only shows that the write ended; a failed write would show up later as a
        // wrong count.
        waitFor { seeded.isComplete }
        val activity = open("p1")
        // The rating button is found inside the row showing この番組を評価, and tapping it must make the
        // activity's popup visible.
        rowWithText(activity, "この番組を評価")!!.findViewById<View>(R.id.btn_rating).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rating_popup).visibility)
        activity.findViewById<View>(R.id.rating_bar).findViewById<View>(R.id.star4).performClick()
        val db = CatalogDbHelper.getInstance(app).readableDatabase
        // Each poll opens a new cursor that use closes, and the stored rating_value is compared as
        // the string 4.
        waitFor { db.rawQuery("SELECT rating_value FROM ratings WHERE program_id = 'p1'", null).use { it.moveToFirst() && it.getString(0) == "4" } }
        val read = doc.get()
        waitFor { read.isComplete }
        // result throws if the read failed, so a failed read fails the test instead of yielding a
        // null count.
        assertEquals(1L, read.result.getLong("four_star"))

        // A program nobody has rated yet: the first star creates its counts and is kept locally.
        val first = open("p2", "初回スペシャル")
        rowWithText(first, "この番組を評価")!!.findViewById<View>(R.id.btn_rating).performClick()
        first.findViewById<View>(R.id.rating_bar).findViewById<View>(R.id.star4).performClick()
        waitFor { db.rawQuery("SELECT rating_value FROM ratings WHERE program_id = 'p2'", null).use { it.moveToFirst() && it.getString(0) == "4" } }
        val created = FirebaseFirestore.getInstance().document("programs_rating/p2").get()
        waitFor { created.isComplete }
        // A four_star of 1 on a document that was never seeded shows that the first tap created
        // the counts.
        assertEquals(1L, created.result.getLong("four_star"))
    }

    @Test
    fun withTwoLivesThePagesLiveLookupEndsAndKeepsBoth() {
        // The running server is stopped first so that the port is free for one that serves the
        // edited copy.
        server.stop()
        // A second live, l0, as l1 is.
        val data = sampleDataWith(tmp.newFolder("data"), "json/live.json") {
            // From the first { after position 0 up to the last ], the text between is the array's
            // contents; with one live in the file that is exactly the l1 object.
            val live = it.substring(it.indexOf('{', 1), it.lastIndexOf(']'))
            // The copy gets l0 in place of l1 and 30000000 in place of 30000001, and is put right
            // after the opening [ followed by a comma, so the array now holds two lives.
            it.replaceFirst("[", "[" + live.replace("l1", "l0").replace("30000001", "30000000") + ",")
        }
        server = StandInServer.start(StandInServer.DEFAULT_PORT, data)
        var synced = false
        UpdateCatalogTask(app, object : ActionCallback {
            override fun onAction() {
                synced = true
            }
        })
        waitFor { synced }
        val activity = open("p1")
        // The progress bar turning GONE marks the end of the page's live lookup, after which the
        // lives table must still hold both rows.
        waitFor { activity.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals(2L, DatabaseUtils.queryNumEntries(CatalogDbHelper.getInstance(app).readableDatabase, "lives"))
    }
}

/*
 * Robolectric tests of the Search tab and of the view-all lists. Before each test, the catalogue
 * is synced from a local server and only then is MainActivity built. syncCatalogue serves the
 * sample data with StandInServer and keeps the looper running until UpdateCatalogTask reports back
 * or 30 s pass. It stops the server even if the sync throws, and forgetDatabase drops the cached
 * CatalogDbHelper after each test. Searches are typed into the toolbar's box, and results are read
 * as the visible texts of the result list once the progress view is hidden.
 */
package jp.telrolix.vplayer.free.UI.search

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.PicassoProvider
import jp.telrolix.vplayer.free.CatalogDbHelper
import jp.telrolix.vplayer.free.Control.AppDataManager
import jp.telrolix.vplayer.free.Interface.ActionCallback
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.SampleCatalogue.rows
import jp.telrolix.vplayer.free.UI.HomeSectionController
import jp.telrolix.vplayer.free.UI.ComingSoon.ComingSoonFragment
import jp.telrolix.vplayer.free.UI.ViewAll.SearchViewAllFragment
import jp.telrolix.vplayer.free.UI.ViewAll.ViewAllFragment
import jp.telrolix.vplayer.free.UpdateCatalogTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInServer
import java.io.File
import java.time.Duration

/** J14/J25: the Search tab over the sample catalogue (stubs/standin/data), and the view-all lists. */
@RunWith(RobolectricTestRunner::class)
class SearchFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    @Before
    fun syncCatalogue() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)   // as a device does at start: the rows load their thumbnails
        val server = StandInServer.start(StandInServer.DEFAULT_PORT, File("stubs/standin/data"))
        try {
            var ended = false
            // Only the constructor is called here. The wait below ends when onAction sets ended,
            // or when the deadline passes.
            UpdateCatalogTask(app, object : ActionCallback {
                override fun onAction() {
                    ended = true
                }
            })
            // If the sync never reports back, the loop gives up after 30 s without failing, and
            // the test goes on with whatever has been stored by then.
            val deadline = System.currentTimeMillis() + 30_000
            while (!ended && System.currentTimeMillis() < deadline) idle()
        } finally {
            // Stopping the server in finally frees DEFAULT_PORT even after a failed sync, so the
            // next test's server can bind it.
            server.stop()
        }
        // MainActivity is built only after the sync, so it starts with the catalogue already
        // stored.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun forgetDatabase() {
        CatalogDbHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * idleFor advances the virtual clock and runs due main-looper tasks. The real 10 ms sleep
     * gives background threads time to work, since they do not follow the virtual clock.
     */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }

    /** Search opens from the toolbar, over the selected tab. */
    private fun openSearchTab(): SearchFragment {
        activity.supportActionBar!!.customView.findViewById<View>(R.id.nav_search).performClick()
        idle()
        // The cast fails the test at once if anything other than SearchFragment is on top.
        return activity.getTopFragment() as SearchFragment
    }

    /** Taps the row of the results that shows [text]. */
    private fun tapResult(fragment: SearchFragment, text: String) {
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.rcv_search)
        // first throws NoSuchElementException when no laid-out row contains the text, which fails
        // the test.
        rows(list).first { text in texts(it) }.performClick()
        idle()
    }

    /** Types into the toolbar's search box and waits until the results are shown. */
    private fun search(fragment: SearchFragment, keyword: String): List<String> {
        // Only the text is set and no submit key is sent, so the search has to start from the text
        // change alone.
        activity.supportActionBar!!.customView.findViewById<EditText>(R.id.txt_hint_search).setText(keyword)
        return awaitResults(fragment)
    }

    private fun awaitResults(fragment: SearchFragment): List<String> {
        val progress = fragment.requireView().findViewById<View>(R.id.progress)
        // A hidden progress view is taken to mean the search has ended. If the progress view is
        // never shown, the wait ends on the first check.
        waitFor { progress.visibility != View.VISIBLE }
        return texts(fragment.requireView().findViewById(R.id.rcv_search))
    }

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        // do-while idles at least once before the first check. After 10 s it returns without
        // failing, and the assertion that follows reports whatever state was reached.
        do idle() while (!done() && System.currentTimeMillis() < deadline)
    }

    /**
     * Collects texts depth-first in child order. A view that is not VISIBLE is skipped along with
     * all its children, so hidden rows and placeholders never count. A view that is neither a
     * TextView nor a ViewGroup adds nothing.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    // A RecyclerView lays out only the rows that fit, and on the default 470dp-high screen the
    // second episode falls below the bottom navigation: a taller screen shows every result.
    @Test
    @Config(qualifiers = "h1000dp")
    fun keywordFindsTheProgrammeByTitleWithItsEpisodes() {
        val shown = search(openSearchTab(), "ドラマ")
        assertTrue(shown.toString(), shown.containsAll(listOf("サンプルドラマ", "第1話", "第2話")))
        assertFalse(shown.contains("サンプルバラエティ"))
    }

    @Test
    fun romajiKeywordFindsTheProgrammeByTitleKana() {
        val shown = search(openSearchTab(), "dorama")
        assertTrue(shown.toString(), shown.contains("サンプルドラマ"))
    }

    @Test
    fun keywordWithNoMatchShowsTheNoResultRows() {
        val shown = search(openSearchTab(), "zzz")
        assertTrue(shown.toString(), shown.containsAll(listOf(app.getString(R.string.empty_title_txt), app.getString(R.string.txt_empty_search))))
    }

    @Test
    fun emptyQueryShowsHistoryAndWeekdayTapSearchesThatDay() {
        // The saved keyword gives the empty-query list a history entry to show.
        AppDataManager.saveKeyword(PreferenceManager.getDefaultSharedPreferences(app), "サンプル")
        val fragment = openSearchTab()
        val list = fragment.requireView().findViewById<View>(R.id.rcv_search)
        waitFor { texts(list).isNotEmpty() }
        val default = texts(list)
        assertTrue(default.toString(), default.containsAll(listOf(app.getString(R.string.history_title_txt), "サンプル", app.getString(R.string.broadcast_day_title_txt))))
        // The programme title is absent, which shows that no search ran for the empty query.
        assertFalse(default.contains("サンプルドラマ"))

        // The sample episodes were first broadcast on Monday 2024-01-01.
        fragment.requireView().findViewById<View>(R.id.monday).performClick()
        // A weekday tap starts a search of its own, so the same wait on the progress view applies.
        val shown = awaitResults(fragment)
        assertTrue(shown.toString(), shown.containsAll(listOf("サンプルドラマ", "サンプルバラエティ", "サンプルニュース")))
    }

    // Five sample episodes: the results show four and もっと見る, below the programmes.
    @Test
    @Config(qualifiers = "h2000dp")
    fun moreOfTheEpisodesFoundListsThemAll() {
        val fragment = openSearchTab()
        search(fragment, "サンプル")
        // The see-more row is found by its label text, just like any other result row.
        tapResult(fragment, app.getString(R.string.txt_see_more))
        val viewAll = activity.getTopFragment() as SearchViewAllFragment
        waitFor { texts(viewAll.requireView()).isNotEmpty() }
        val shown = texts(viewAll.requireView())
        assertTrue(shown.toString(), shown.containsAll(listOf("第1話", "第2話", "第3話", "初回スペシャル", "今日のニュース")))
    }

    @Test
    fun aComingSoonProgrammeFoundOpensItsPage() {
        val fragment = openSearchTab()
        search(fragment, "新番組")
        tapResult(fragment, "近日配信の新番組")
        val page = activity.getTopFragment() as ComingSoonFragment
        assertEquals("近日配信の新番組", page.requireView().findViewById<TextView>(R.id.tvTitle).text.toString())
    }

    @Test
    fun viewAllListsTheEpisodesOfItsSection() {
        val viewAll = ViewAllFragment.create(HomeSectionController.sectionType8, "ドラマ", 1)
        activity.showFragment(activity.getTopFragment(), viewAll, false)
        // view is checked before requireView, because requireView throws until the fragment has
        // created its view.
        waitFor { viewAll.view != null && texts(viewAll.requireView()).isNotEmpty() }
        val shown = texts(viewAll.requireView())
        assertTrue(shown.toString(), shown.containsAll(listOf("第1話", "第2話")))
        assertFalse(shown.contains("初回スペシャル"))
    }
}

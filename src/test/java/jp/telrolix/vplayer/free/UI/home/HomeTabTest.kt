package jp.telrolix.vplayer.free.UI.home

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.SampleCatalogue.layOut
import jp.telrolix.vplayer.free.SampleCatalogue.rows
import jp.telrolix.vplayer.free.SampleCatalogue.texts
import jp.telrolix.vplayer.free.SampleCatalogue.waitUntil
import jp.telrolix.vplayer.free.SampleCatalogue.withCatalogue
import jp.telrolix.vplayer.free.UI.EpisodeDetail.EpisodeDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home tab over the sample catalogue of the local stand-in server (stubs/standin/data). */
@RunWith(RobolectricTestRunner::class)
class HomeTabTest {

    /** The section list of pager page [page], once its loads have ended (its row count stays put for a second). */
    private fun homePage(activity: MainActivity, page: Int): RecyclerView {
        val pager = activity.findViewById<ViewPager>(R.id.viewpager_main)
        pager.currentItem = page
        val list = { (pager.adapter as HomeGenreTabAdapter).getFragment(page)?.view?.findViewById<RecyclerView>(R.id.rcv_sections) }
        var count = -1
        var since = System.currentTimeMillis()
        waitUntil {
            val now = list()?.adapter?.itemCount ?: 0
            if (now != count) {
                count = now
                since = System.currentTimeMillis()
            }
            count > 0 && System.currentTimeMillis() - since > 1000
        }
        return list()!!.also { layOut(it) }
    }

    private fun shown(rows: List<android.view.View>): String = rows.flatMap { row ->
        // Each section's own row list is laid out too, so its tiles have views.
        row.findViewById<RecyclerView>(R.id.multiple_episode_recycler_view)?.let { rows(it) }
        texts(row)
    }.toString()

    @Test
    fun topTabShowsTheSampleSectionsAndAnEpisodeOpensItsScreen() = withCatalogue {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val sections = rows(homePage(activity, 0))
        val text = shown(sections)
        // Section titles come from the home section index, the items from the synced catalogue.
        assertTrue(text, text.contains("ランキング") && text.contains("サンプルドラマ") && text.contains("第1話"))
        assertTrue(text, text.contains("最新のドラマ"))
        // stamp_enable is off: no stamp section.
        assertFalse(text, text.contains(activity.getString(R.string.txt_stamp_collect_empty)))

        // The first tile of the ranking (index 1) is the most played episode; a tap opens it.
        val ranking = sections[0].findViewById<RecyclerView>(R.id.multiple_episode_recycler_view)
        val tile = (rows(ranking)[0] as ViewGroup).getChildAt(0)
        tile.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(EpisodeDetailActivity::class.java.name, started.component?.className)
        assertEquals("episode:20000001", started.dataString)
    }

    @Test
    fun theLiveCardShowsTheLiveAndATapOpensItsLivePage() = withCatalogue<Unit> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val card = rows(homePage(activity, 0)).firstNotNullOf { it.findViewById<View>(R.id.view_live) }
        assertTrue(texts(card).toString(), "サンプルライブ" in texts(card) && "お昼のライブ" in texts(card))
        card.performClick()
        val page = Robolectric.buildActivity(EpisodeDetailActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        val decor = page.get().window.decorView
        assertTrue(waitUntil { layOut(decor); "お昼のライブ" in texts(decor) })
        page.pause().stop().destroy()   // releases its player
    }

    @Test
    fun aGenreTabShowsOnlyThatGenresProgrammes() = withCatalogue {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val text = shown(rows(homePage(activity, 2)))
        assertTrue(text, text.contains("サンプルバラエティ"))
        assertFalse(text, text.contains("サンプルドラマ"))
        // The top tab's genre rows (latest drama, variety, ...) are not loaded on other tabs.
        assertFalse(text, text.contains("最新のドラマ"))
    }
}

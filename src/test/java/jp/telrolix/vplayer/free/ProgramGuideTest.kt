/*
 * Opens MainActivity straight on the program guide tab and waits until its three channel tabs
 * exist and all three channel pages have views. It then sets the date and reads each channel
 * page's rows as title and view-type pairs. One test checks the order and cell types of two
 * channels. The other points the BS guide preference at a file the server lacks and expects that
 * channel empty, while the first one still lists three programmes.
 */
package jp.telrolix.vplayer.free

import android.content.Intent
import android.view.View
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import jp.telrolix.vplayer.free.SampleCatalogue.layOut
import jp.telrolix.vplayer.free.SampleCatalogue.rows
import jp.telrolix.vplayer.free.SampleCatalogue.texts
import jp.telrolix.vplayer.free.SampleCatalogue.waitUntil
import jp.telrolix.vplayer.free.SampleCatalogue.withCatalogue
import jp.telrolix.vplayer.free.UI.ProgramGuide.ProgramChannelFragment
import jp.telrolix.vplayer.free.UI.ProgramGuide.ProgramGuideFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Program guide tab, fed from the stand-in server's sample guides (2024-01-01). */
@RunWith(RobolectricTestRunner::class)
class ProgramGuideTest {
    private fun openGuide(): Pair<ProgramGuideFragment, ViewPager> {
        // The extra is the string true, not a boolean.
        val intent = Intent().putExtra("isProgramGuide", "true")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val guide = activity.getTopFragment() as ProgramGuideFragment
        assertTrue(waitUntil { activity.findViewById<TabLayout>(R.id.tabs_program_guide).tabCount == 3 })
        val pager = activity.findViewById<ViewPager>(R.id.viewpager_program_guide)
        // Laying the pager out inside the poll lets it create and attach its pages; the wait ends
        // only when three ProgramChannelFragments have views.
        assertTrue(waitUntil {
            layOut(pager)
            guide.childFragmentManager.fragments.count { it is ProgramChannelFragment && it.view != null } == 3
        })
        // The date is set only once the pages exist, and it is given as yyyyMMdd.
        guide.setDateTime("20240101")
        return guide to pager
    }

    /** Titles and cell types (0: 15 min, 1: 30 min, 2: longer) of the channel page at [position]. */
    private fun channel(guide: ProgramGuideFragment, pager: ViewPager, position: Int): List<Pair<String, Int>> {
        pager.currentItem = position
        // The page is matched by its channel argument against the pager's title, so the lookup
        // does not depend on the order in which fragments were added.
        val page = guide.childFragmentManager.fragments.filterIsInstance<ProgramChannelFragment>()
            .first { it.arguments?.getString("channel") == pager.adapter!!.getPageTitle(position) }
        val list = page.view as RecyclerView
        // single fails if a title view yields zero texts or more than one; the second value of
        // each pair is the holder's view type, the cell code.
        return rows(list).map { texts(it.findViewById<View>(R.id.programTitle)).single() to list.getChildViewHolder(it).itemViewType }
    }

    @Test
    fun eachChannelShowsItsProgrammesInTimeOrderWithCellsByDuration() = withCatalogue(sync = false) {
        val (guide, pager) = openGuide()
        assertEquals(listOf("朝のニュース" to 0, "サンプルバラエティ" to 1, "サンプルドラマ" to 2), channel(guide, pager, 0))
        assertEquals(listOf("BSサンプル紀行" to 1, "BSニュース" to 0), channel(guide, pager, 1))
    }

    @Test
    fun aGuideThatFailsToLoadLeavesItsChannelEmpty() = withCatalogue(sync = false) {
        // commit writes synchronously, so the changed URL is in place before the activity is built
        // and reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("program_guide_bs_url", "http://localhost:18080/json/missing_guide.json").commit()
        val (guide, pager) = openGuide()
        assertEquals(3, channel(guide, pager, 0).size)
        // The failed BS guide leaves channel 1 with no rows at all, while channel 0 still has its
        // three.
        assertEquals(emptyList<Pair<String, Int>>(), channel(guide, pager, 1))
    }
}

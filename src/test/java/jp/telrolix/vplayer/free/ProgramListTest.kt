/*
 * Opens MainActivity on the program list tab with the synced catalogue and waits for four genre
 * tabs. It then checks the second tab's title and the rows of the page whose genre_id argument is
 * 0, first by genre and then after switching to ordering by day of broadcast. A second test
 * repeats the tab wait with the build manufacturer set to Amazon.
 */
package jp.telrolix.vplayer.free

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import jp.telrolix.vplayer.free.SampleCatalogue.rows
import jp.telrolix.vplayer.free.SampleCatalogue.texts
import jp.telrolix.vplayer.free.SampleCatalogue.waitUntil
import jp.telrolix.vplayer.free.SampleCatalogue.withCatalogue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

/** The Program list tab on the sample catalogue. */
@RunWith(RobolectricTestRunner::class)
class ProgramListTest {
    @Test
    fun theProgramListShowsTheSampleGenresAndTheirProgrammesByDay() = withCatalogue {
        val intent = Intent().putExtra("isProgramList", "true")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val programs = activity.getTopFragment() as ProgramsFragment
        val tabs = activity.findViewById<TabLayout>(R.id.genre_tabs)
        assertTrue(waitUntil { tabs.tabCount == 4 })
        // Tab index 1 must carry a custom view with a tabTitle reading ドラマ, or the !! calls throw.
        assertEquals("ドラマ", tabs.getTabAt(1)!!.customView!!.findViewById<TextView>(R.id.tabTitle).text)

        // Looks the page up again on each call because it may not exist yet; a missing page, view
        // or list gives an empty list, so the poll just tries again.
        fun allGenre(): List<String> {
            val page = programs.childFragmentManager.fragments.firstOrNull { it.arguments?.getInt("genre_id") == 0 }
            return page?.view?.findViewById<RecyclerView>(R.id.rc_program_list)?.let { rows(it).flatMap(::texts) } ?: emptyList()
        }
        assertTrue(waitUntil { allGenre().containsAll(listOf("サンプルドラマ", "サンプルバラエティ", "サンプルニュース")) })

        // By day of broadcast: the sample episodes were on air on Monday 2024-01-01.
        programs.selectGenre("放送曜日順")
        // Once ordered by day, the first visible text must be the day header 月曜日 rather than a
        // programme title.
        assertTrue(waitUntil { allGenre().firstOrNull() == "月曜日" })
    }

    @Test
    fun onAFireTabletTheProgramListShowsTheGenreTabsToo() = withCatalogue {
        // ShadowBuild changes Build.MANUFACTURER for this test only; Robolectric resets it before
        // the next test.
        ShadowBuild.setManufacturer("Amazon")
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("isProgramList", "true")).setup().get()
        assertTrue(waitUntil { activity.findViewById<TabLayout>(R.id.genre_tabs).tabCount == 4 })
    }
}

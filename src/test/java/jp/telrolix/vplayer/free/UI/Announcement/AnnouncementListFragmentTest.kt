/*
 * Checks announcements from the synced sample catalogue inside MainActivity: they can be reached
 * through settings or from a row on the home's top page, and each opens a detail fragment whose
 * title detailTitle reads. Every test runs inside withCatalogue. firstNotice walks from the
 * toolbar's left button to settings and then to the notice list, and returns the list's first row.
 * Read marks kept by PreferenceStore decide whether a row shows its unread dot.
 */
package jp.telrolix.vplayer.free.UI.Announcement

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import jp.telrolix.vplayer.free.Control.PreferenceStore
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.SampleCatalogue.rows
import jp.telrolix.vplayer.free.SampleCatalogue.texts
import jp.telrolix.vplayer.free.SampleCatalogue.waitUntil
import jp.telrolix.vplayer.free.SampleCatalogue.withCatalogue
import jp.telrolix.vplayer.free.SettingsFragmentMain
import jp.telrolix.vplayer.free.UI.AnnoucementDetail.AnnouncementDetailFragment
import jp.telrolix.vplayer.free.UI.home.HomeGenreFragment
import jp.telrolix.vplayer.free.UI.home.HomeGenreTabAdapter
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** J12: announcements synced from the CMS stand-in (stubs/standin/data/graphql/postarticles.json). */
@RunWith(RobolectricTestRunner::class)
class AnnouncementListFragmentTest {
    /**
     * Null while the top fragment is not the detail or has no view yet, so waitUntil keeps polling
     * until the title is bound.
     */
    private fun detailTitle(activity: MainActivity): String? =
        (activity.getTopFragment() as? AnnouncementDetailFragment)?.view?.findViewById<TextView>(R.id.tv_title)?.text?.toString()

    /** Opens settings → お知らせ from the home's toolbar; the first row of the notice list. */
    private fun firstNotice(activity: MainActivity): View {
        activity.supportActionBar!!.customView.findViewById<View>(R.id.btn_left).performClick()
        assertTrue(waitUntil { activity.getTopFragment() is SettingsFragmentMain })
        rows((activity.getTopFragment() as SettingsFragmentMain).listView).last { "お知らせ" in texts(it) }.performClick()   // the item, below its category's title
        assertTrue(waitUntil { activity.getTopFragment() is AnnouncementListFragment })
        // The recycler is read only after the list fragment is on top, and its first row must be
        // the announcement named below.
        val row = rows(activity.getTopFragment()!!.requireView().findViewById(R.id.rcv_announcement)).first()
        assertEquals("サービス開始のお知らせ", row.findViewById<TextView>(R.id.announcement_title).text.toString())
        return row
    }

    @Test
    fun theNoticeItemListsTheAnnouncementsAndOneOpensItsDetailThenStaysListedAsRead() = withCatalogue {
        // The mark is seeded before the activity starts, so the first list load already sees it.
        PreferenceStore.addAnnouncementId(RuntimeEnvironment.getApplication(), "a0")   // the read mark of an announcement no longer listed
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val row = firstNotice(activity)
        // Not yet opened, so the row carries the unread dot.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.img_dot).visibility)
        row.performClick()
        assertTrue(waitUntil { detailTitle(activity) == "サービス開始のお知らせ" })

        repeat(3) { activity.onBackPressed() }   // the detail, the list and the settings: the home shows again and reloads its top page
        val page = (activity.findViewById<ViewPager>(R.id.viewpager_main).adapter as HomeGenreTabAdapter).getFragment(0)!!
        // The stored marks are checked only once the reload job has completed, read from the
        // private loadJob field.
        val load = HomeGenreFragment::class.java.getDeclaredField("loadJob").apply { isAccessible = true }
        assertTrue(waitUntil { (load.get(page) as Job?)?.isCompleted == true })
        // After opening a1, its mark is the only one stored.
        assertEquals("a1", PreferenceStore.getAnnouncementIds(activity))   // a0's mark is dropped
        assertEquals(View.INVISIBLE, firstNotice(activity).findViewById<View>(R.id.img_dot).visibility)   // still listed, as read
    }

    // The announcement row sits below the first sections: a taller screen lays it out.
    @Test
    @Config(qualifiers = "h2000dp")
    fun anAnnouncementOpenedFromHomeShowsItsDetailOverTheList() = withCatalogue {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.viewpager_main)
        // A lambda so each poll looks up the page fragment and its view again, since neither
        // exists until the pager and the load have run.
        val sections = { (pager.adapter as HomeGenreTabAdapter).getFragment(0)?.view?.findViewById<RecyclerView>(R.id.rcv_sections) }
        assertTrue(waitUntil { sections()?.let { list -> rows(list).any { "サービス開始のお知らせ" in texts(it) } } == true })
        val row = rows(sections()!!).first { "サービス開始のお知らせ" in texts(it) }
        row.findViewById<ViewGroup>(R.id.ll_main).getChildAt(0).performClick()   // the section in the row takes the tap
        assertTrue(waitUntil { detailTitle(activity) == "サービス開始のお知らせ" })
        activity.onBackPressed()
        // Back pops only the detail, leaving the announcement list that was pushed beneath it,
        // even though the tap came from the home.
        assertTrue(waitUntil { activity.getTopFragment() is AnnouncementListFragment })
    }
}

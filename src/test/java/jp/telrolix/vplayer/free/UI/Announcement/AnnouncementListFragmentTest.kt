package jp.telrolix.vplayer.free.UI.Announcement

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.telrolix.vplayer.free.CatalogDbHelper
import jp.telrolix.vplayer.free.Control.PreferenceStore
import jp.telrolix.vplayer.free.Interface.ActionCallback
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.UI.AnnoucementDetail.AnnouncementDetailFragment
import jp.telrolix.vplayer.free.UpdateCatalogTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.io.File

/** Announcements synced from the CMS stand-in (stubs/standin/data/graphql/postarticles.json). */
@RunWith(RobolectricTestRunner::class)
class AnnouncementListFragmentTest {
    @After
    fun forgetDatabase() {
        CatalogDbHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun theListShowsTheSyncedAnnouncementAndOpeningItMarksItRead() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val server = StandInServer.start(StandInServer.DEFAULT_PORT, File("stubs/standin/data"))
        try {
            var synced = false
            UpdateCatalogTask(activity, object : ActionCallback {
                override fun onAction() {
                    synced = true
                }
            })
            val deadline = System.currentTimeMillis() + 30_000
            while (!synced && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        } finally {
            server.stop()
        }
        val list = AnnouncementListFragment.newInstance("")
        activity.showFragment(activity.currentFragmentInstance, list, false)
        shadowOf(Looper.getMainLooper()).idle()

        val rv = list.requireView().findViewById<RecyclerView>(R.id.rcv_announcement)
        rv.measure(0, 0)
        rv.layout(0, 0, 1080, 1920)
        val row = rv.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("サービス開始のお知らせ", row.findViewById<TextView>(R.id.announcement_title).text.toString())
        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.getTopFragment() is AnnouncementDetailFragment)
        assertEquals("a1", PreferenceStore.getAnnouncementIds(activity))
    }
}

package jp.telrolix.vplayer.free

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.installations.FirebaseInstallations
import jp.telrolix.vplayer.free.Adapter.FavoriteAdapter
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.PreferenceStore
import jp.telrolix.vplayer.free.Interface.SectionType
import jp.telrolix.vplayer.free.SampleCatalogue.rows
import jp.telrolix.vplayer.free.SampleCatalogue.texts
import jp.telrolix.vplayer.free.SampleCatalogue.waitUntil
import jp.telrolix.vplayer.free.SampleCatalogue.withCatalogue
import jp.telrolix.vplayer.free.Services.ItemExpirationReceiver
import jp.telrolix.vplayer.free.UI.WatchingFavorite.WatchingFavoriteFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog

/** The My list tab: favourites and watch later, on the sample catalogue. */
@RunWith(RobolectricTestRunner::class)
class MyListTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun main(extra: String? = null): MainActivity {
        val intent = Intent(app, MainActivity::class.java)
        if (extra != null) intent.putExtra(extra, "true")
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun openMyList(activity: MainActivity): WatchingFavoriteFragment {
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_my_list
        waitUntil { activity.getTopFragment() is WatchingFavoriteFragment }
        return activity.getTopFragment() as WatchingFavoriteFragment
    }

    private fun WatchingFavoriteFragment.list(type: Class<*>, id: Int): RecyclerView? =
        childFragmentManager.fragments.firstOrNull { type.isInstance(it) }?.view?.findViewById(id)

    @Test
    fun aPlayedEpisodeShowsInTheHistoryTab() = withCatalogue {
        // As the player does when an episode has been watched.
        CatalogDbHelper.getInstance(app).writableDatabase.execSQL(
            "INSERT INTO play_history (updated_at, program_id, episode_id, position, detected_length) VALUES (?, 'p1', 'e2', 600, 1440)",
            arrayOf(System.currentTimeMillis())
        )
        val myList = openMyList(main())
        myList.selectWatchingList(true)
        assertTrue(waitUntil {
            myList.list(PlayHistoryFragment::class.java, R.id.rcv_viewing_list)?.let { list -> rows(list).any { "第2話" in texts(it) } } == true
        })
    }
}

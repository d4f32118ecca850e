/*
 * Drives MainActivity's My list tab through Robolectric on the sample catalogue that withCatalogue
 * sets up; waitUntil, rows and texts come from SampleCatalogue. One test favourites a programme
 * from the programme list and checks PreferenceStore and the Firestore documents the click
 * updates. It then deletes the programme in edit mode and expects the count and the device key to
 * fall to zero and the list to switch to the rating section. The other test pins an episode and
 * sets its expiry alarm, finds it in the watch-later list, and deletes it the same way. It expects
 * the pin map to be empty and the alarm to be gone.
 */
package jp.telrolix.vplayer.free

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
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

/** The My list tab: favourites and watch later, on the sample catalogue (EpisodePlayerTest: the watching history). */
@RunWith(RobolectricTestRunner::class)
class MyListTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The given extra is put as the string "true"; with null, MainActivity starts with no extra.
     * setup() brings the activity to the resumed state.
     */
    private fun main(extra: String? = null): MainActivity {
        val intent = Intent(app, MainActivity::class.java)
        if (extra != null) intent.putExtra(extra, "true")
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun openMyList(activity: MainActivity): WatchingFavoriteFragment {
        // Setting selectedItemId selects the tab the same way a tap would, so the fragment switch
        // happens in the app's own code.
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_my_list
        waitUntil { activity.getTopFragment() is WatchingFavoriteFragment }
        // The toolbar names the tab just selected.
        assertEquals(activity.getString(R.string.my_list), activity.supportActionBar!!.customView.findViewById<TextView>(R.id.title).text.toString())
        return activity.getTopFragment() as WatchingFavoriteFragment
    }

    /**
     * Returns the RecyclerView of the first child fragment of the given type, or null while the
     * fragment or its view does not exist yet, so callers retry it inside waitUntil.
     */
    private fun WatchingFavoriteFragment.list(type: Class<*>, id: Int): RecyclerView? =
        childFragmentManager.fragments.firstOrNull { type.isInstance(it) }?.view?.findViewById(id)

    @Test
    fun aProgrammeAddedFromTheProgramListShowsInFavouritesAndDeletingItRemovesItFromFirestore() = withCatalogue {
        val activity = main("isProgramList")
        val programs = activity.getTopFragment() as ProgramsFragment
        var heart: View? = null
        assertTrue(waitUntil {
            // The page whose genre_id argument is 0 is looked up again each round, since the pages
            // and their rows appear asynchronously.
            val all = programs.childFragmentManager.fragments.firstOrNull { it.arguments?.getInt("genre_id") == 0 }
            val list = all?.view?.findViewById<RecyclerView>(R.id.rc_program_list)
            // The heart is the tv_favorite view of the first row showing サンプルドラマ. It is assigned
            // inside the lambda so the value outlives the wait.
            heart = list?.let { rows(it) }?.firstOrNull { "サンプルドラマ" in texts(it) }?.findViewById(R.id.tv_favorite)
            heart != null
        })
        heart!!.performClick()
        assertTrue(waitUntil { PreferenceStore.isProgramListed(app, "p1", false) })

        val firestore = VodApplication.getInstance().firestore
        // One favouriting leaves the programme's count at 1.
        assertEquals(1L, firestore.document("programs_favorite/p1").get().result.getLong("count"))
        // The installation id is a Task; it is waited on before its result is used in the device
        // document path.
        val id = FirebaseInstallations.getInstance().id
        assertTrue(waitUntil { id.isComplete })
        val keys = firestore.document("devices/${id.result}").get().result.get("favorite_program_keys") as Map<*, *>
        // The key's value must be positive; after the delete below, the same key holds 0 rather
        // than being removed.
        assertTrue((keys["p1"] as Long) > 0)

        val myList = openMyList(activity)
        var row: View? = null
        assertTrue(waitUntil {
            row = myList.list(FavoriteListFragment::class.java, R.id.rcv_favorite_list)?.let { list -> rows(list).firstOrNull { "サンプルドラマ" in texts(it) } }
            row != null
        })

        // Edit, select it, delete and confirm: it leaves the list, the store and Firestore.
        activity.supportActionBar!!.customView.findViewById<View>(R.id.btn_right).performClick()
        row!!.findViewById<View>(R.id.layout_episode).performClick()
        myList.childFragmentManager.fragments.first { it is FavoriteListFragment }.view!!.findViewById<View>(R.id.btn_delete).performClick()
        // The latest AlertDialog is the delete confirmation; its positive button confirms the
        // delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { !PreferenceStore.isProgramListed(app, "p1", false) })
        assertEquals(0L, firestore.document("programs_favorite/p1").get().result.getLong("count"))
        val after = firestore.document("devices/${id.result}").get().result.get("favorite_program_keys") as Map<*, *>
        assertEquals(0L, (after["p1"] as Number).toLong())
        // With no favourite left, the list shows the rating suggestions instead.
        assertTrue(waitUntil {
            (myList.list(FavoriteListFragment::class.java, R.id.rcv_favorite_list)?.adapter as FavoriteAdapter?)?.sectionType == SectionType.RATING
        })
    }

    @Test
    fun anEpisodeAddedToWatchLaterShowsInItsTabAndDeletingItCancelsItsAlarm() = withCatalogue {
        // As the episode screen does: the episode is pinned and its expiry alarm set.
        PreferenceStore.pinEpisode(app, "20000001")
        // The request code comes from alarmCodeOf for the same episode and receiver. That is what
        // hasExpirationAlarm is later given, so the check refers to this alarm. FLAG_IMMUTABLE
        // meets the mutability flag that newer Android versions require.
        val alarm = PendingIntent.getBroadcast(app, CommonKotlin.alarmCodeOf("20000001"), Intent(app, ItemExpirationReceiver::class.java), PendingIntent.FLAG_IMMUTABLE)
        (app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.RTC, System.currentTimeMillis() + 86_400_000, alarm)

        val activity = main()
        val myList = openMyList(activity)
        myList.selectWatchingList(false)
        var row: View? = null
        assertTrue(waitUntil {
            row = myList.list(ViewLaterFragment::class.java, R.id.rcv_viewing_list)?.let { list -> rows(list).firstOrNull { "第1話" in texts(it) } }
            row != null
        })
        // The watch-later row shows the programme title as well as the episode title.
        assertTrue("サンプルドラマ" in texts(row!!))

        // Edit, select the row, delete and confirm.
        activity.supportActionBar!!.customView.findViewById<View>(R.id.btn_right).performClick()
        row!!.findViewById<View>(R.id.layout_episode).performClick()
        myList.childFragmentManager.fragments.first { it is ViewLaterFragment }.view!!.findViewById<View>(R.id.btn_delete).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()

        // The dialog posts its button click to the main looper.
        assertTrue(waitUntil { PreferenceStore.getPinnedEpisodeMap(app).isEmpty() })
        // Deleting the episode must cancel its expiry alarm as well as unpin it.
        assertFalse(CommonKotlin.hasExpirationAlarm(app, CommonKotlin.alarmCodeOf("20000001")))
    }
}

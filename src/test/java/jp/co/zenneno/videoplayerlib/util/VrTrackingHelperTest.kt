/*
 * Checks VrTrackingHelper against a local StandInServer by calling init with an Activity and a tag
 * string, then sendEvent, both reporting through a TrackingCallback. The beacon is then read back
 * from the server's request log. setUp calls reset so each test starts without helper state left
 * by an earlier one, and it also starts a fresh server and Activity; tearDown stops the server.
 * Some tests seed the SharedPreferences the tracker reads first, to check how it treats a stored
 * legacy user id and an old database file.
 */
package jp.co.zenneno.videoplayerlib.util

import android.app.Activity
import android.content.Context
import android.os.Looper
import java.io.File
import jp.co.zenneno.videoplayerlib.VrTrackingLauncher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** A VR tracking event goes out as a beacon, with the opt values set for it, to the configured beacon URL; the tracker keeps its user and clears legacy data. */
@RunWith(RobolectricTestRunner::class)
class VrTrackingHelperTest {
    private lateinit var server: StandInServer
    private lateinit var activity: Activity
    /**
     * Result of the last sendEvent; it stays null until that callback runs.
     */
    private var sent: Boolean? = null

    @Before
    fun setUp() {
        server = StandInServer.start(StandInServer.DEFAULT_PORT, File("stubs/standin/data"))
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        VrTrackingHelper.reset()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * Polls for up to 10 s of wall time and runs the main looper's queued work between tries, so
     * callbacks posted there can fire. On timeout it returns quietly and leaves the caller's
     * assertion to fail.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun initTracking() {
        var initialized: Boolean? = null
        VrTrackingHelper.init(activity, "vplayer app", object : VrTrackingHelper.TrackingCallback {
            override fun onResult(result: Boolean) { initialized = result }
        })
        waitFor { initialized != null }
        assertEquals(true, initialized)
    }

    private fun sendMovieEvent(): StandInServer.Request {
        initTracking()
        // The null second opt value is expected to be left out of the query rather than sent
        // empty; see the vr_opt2 check below.
        VrTrackingHelper.sendEvent(VrTrackingHelper.MOVIE_TAG, "monitor-1", arrayOf("ep-1", null, "720p"), object : VrTrackingHelper.TrackingCallback {
            override fun onResult(result: Boolean) { sent = result }
        })
        waitFor { sent != null }
        // single fails if no beacon reached the server, or if more than one did.
        return server.requests().single { it.path.startsWith("/beacon/") }
    }

    @Test
    fun sendsTheBeaconWithTheOptValuesToTheLocalServer() {
        val beacon = sendMovieEvent()

        assertEquals("/beacon/vr", beacon.path)
        val query = beacon.query.split("&")
        // vr_tagid1 carries vplayer, taken from the init tag string vplayer app.
        assertTrue(query.containsAll(listOf("url=movie", "vr_opt1=ep-1", "vr_opt3=720p", "vr_tid=monitor-1", "vr_tagid1=vplayer")))
        assertTrue(query.none { it.startsWith("vr_opt2=") })
        assertEquals(true, sent)
    }

    @Test
    fun resetKeepsATrackedUserTracked() {
        initTracking()
        val id = VrTrackingHelper.client!!.trackingId

        // A reset with null must keep the same tracking id rather than swap in a fresh one or
        // optout.
        VrTrackingHelper.client!!.reset(null)

        assertEquals(id, VrTrackingHelper.client!!.trackingId)
        // The id must be a real one, not optout, for the check above to mean anything.
        assertTrue(id != "optout")
    }

    @Test
    fun initRemovesTheLegacyDatabaseOfAnEarlierVersion() {
        activity.getSharedPreferences("vr_interactive_tracking_uuid", Context.MODE_PRIVATE).edit()
            .putString("vr_interactive_tracking_uuid", "user-of-2017").commit()
        val legacy = activity.getDatabasePath("vr_interactive_tracking.db")
        legacy.parentFile!!.mkdirs()
        legacy.writeText("legacy")

        // init is expected to delete the old database file and set the preference flag that
        // records the deletion.
        initTracking()

        assertFalse(legacy.exists())
        assertTrue(activity.getSharedPreferences("vr_interactive_tracking_pref", Context.MODE_PRIVATE)
            .getBoolean("flg_delete_encrypteddb_2018", false))
    }

    @Test
    fun anOptedOutUserIsSentAsOptoutInsteadOfItsId() {
        activity.getSharedPreferences("vr_interactive_tracking_uuid", Context.MODE_PRIVATE).edit()
            .putString("vr_interactive_tracking_uuid", "optout").commit()

        val beacon = sendMovieEvent()

        assertTrue(beacon.query.split("&").contains("id1=optout"))
    }

    @Test
    fun theSplashLinkPanelEventCarriesTheMonitorIdAndTheAdIdSlot() {
        var sent: Boolean? = null
        initTracking()

        VrTrackingLauncher.trackLinkPanel(activity, "monitor-9", object : VrTrackingLauncher.ResultCallback2 {
            override fun onResult(success: Boolean) { sent = success }
        })
        waitFor { sent != null }

        val query = server.requests().single { it.path.startsWith("/beacon/") }.query.split("&")
        // No advertising id is to be had here, so its slot goes out empty.
        assertTrue(query.containsAll(listOf("url=Link_panel", "vr_opt1=monitor-9", "vr_opt8=")))
    }
}

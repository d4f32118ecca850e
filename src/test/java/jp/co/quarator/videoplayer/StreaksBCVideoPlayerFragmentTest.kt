package jp.co.quarator.videoplayer

import android.os.Bundle
import android.os.Looper
import android.widget.ImageButton
import androidx.fragment.app.FragmentActivity
import java.io.File
import jp.co.zenneno.videoplayerlib.R
import jp.co.zenneno.videoplayerlib.model.AppConfig
import jp.co.zenneno.videoplayerlib.util.ResumeCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.StandInServer

/** Q1: the player fragment loads a media of the local stand-in, seeks, and resumes where it was paused. */
@RunWith(RobolectricTestRunner::class)
class StreaksBCVideoPlayerFragmentTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        // Uses the fixed DEFAULT_PORT, not a free port.
        server = StandInServer.start(StandInServer.DEFAULT_PORT, File("stubs/standin/data"))
        // The app registers the player config under its account before opening the player.
        AppConfig.putConfig("tx", AppConfig())
    }

    /**
     * Keeps every host opened by open, including a second one in the same test, so none is left
     * holding a player.
     */
    private val hosts = mutableListOf<ActivityController<FragmentActivity>>()

    @After
    fun tearDown() {
        // Hosts a test already destroyed are skipped, so none is destroyed twice.
        hosts.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }  // releases the players
        server.stop()
    }

    private fun waitFor(condition: () -> Boolean) {
        // Waits at most 15 s and then returns either way; a media that never loads shows up as a
        // failed assertion.
        val end = System.currentTimeMillis() + 15000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        }
    }

    private fun open(resumeId: String): Pair<ActivityController<FragmentActivity>, StreaksBCVideoPlayerFragment> {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().also { hosts += it }
        val fragment = StreaksBCVideoPlayerFragment()
        // commitNow attaches the fragment and creates its view at once, so configurePlayer and
        // requireView can run right after.
        host.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        fragment.configurePlayer(Bundle().apply {
            putString("videoId", "sample-ref")
            putString("channelId", "sample")
            putString("policyKey", "key")
            putBoolean("resumeEnabled", true)
            putString("resumeId", resumeId)
        })
        // A known duration greater than zero is taken as the sign that the media has loaded.
        waitFor { (fragment.getPlaybackController()?.msDuration ?: 0L) > 0L }
        return host to fragment
    }

    @Test
    fun loadsTheMediaAndFastForwardMovesThePosition() {
        val (_, fragment) = open("episode-1")

        // Shows the channel and video ids from the bundle end up in the path of the request the
        // player made.
        assertTrue(server.requests().any { it.path == "/streaks/playback/v1/projects/sample/medias/ref:sample-ref" })
        assertEquals(60, fragment.getDuration())
        fragment.requireView().findViewById<ImageButton>(R.id.bc_fastforward_button).performClick()
        // One fast-forward click from the start moves the position to 10 000 ms.
        assertEquals(10_000L, fragment.getPlaybackController()!!.currentMsPosition)
    }

    @Test
    fun pauseStoresTheResumePositionAndTheNextOpenStartsThere() {
        val (host, fragment) = open("episode-2")
        // Two clicks move the position to 20 000 ms.
        fragment.requireView().findViewById<ImageButton>(R.id.bc_fastforward_button).performClick()
        fragment.requireView().findViewById<ImageButton>(R.id.bc_fastforward_button).performClick()
        // Taking the host down to destroy is what stores the resume position for episode-2.
        host.pause().stop().destroy()

        // The cache holds 20 for the 20 000 ms position.
        assertEquals(20, ResumeCache.getResumeInfo(host.get(), "episode-2")!!.startPosition)
        val (_, next) = open("episode-2")
        // A new host opened with the same resume id starts at the stored 20 000 ms.
        assertEquals(20_000L, next.getPlaybackController()!!.currentMsPosition)
    }
}

package jp.co.quarator.videoplayer

import android.os.Looper
import jp.melrovio.streaksplayer.thumbnail.STRThumbnail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.io.File
import java.time.Duration

/** Q3: the thumbnail VTT wrapper over the Streaks API, against the local stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlaybackRepositoryTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, which server.port() then reports for the URLs.
        server = StandInServer.start(0, File("stubs/standin/data"))
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun loadThumbVtt(path: String): Result<STRThumbnail> {
        var result: Result<STRThumbnail>? = null
        // Unconfined runs the coroutine on this thread up to its first suspension. The rest
        // resumes wherever the repository's work resumes, so the result is polled below.
        CoroutineScope(Dispatchers.Unconfined).launch {
            result = PlaybackRepository().loadThumbVtt("http://localhost:${server.port()}$path")
        }
        // Up to 300 rounds of 20 ms sleep, so about 6 s of real time. Each round also moves the
        // main looper on 100 ms, in case the load posts work there.
        for (i in 0 until 300) {
            if (result != null) break
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // Throws if the load did not finish within the rounds, which fails the test.
        return result!!
    }

    @Test
    fun loadThumbVttGivesTheSpriteCues() {
        val cues = loadThumbVtt("/streaks/media/sample/thumbs.vtt").getOrThrow().allCues
        assertEquals(2, cues[0].columns)
        assertEquals(2, cues[0].rows)
        // The second cue's start time as the parser reports it for the sample file.
        assertEquals(20_000_000L, cues[1].startTime)
    }

    @Test
    fun missingVttIsAFailure() {
        // A missing file must come back as a failed Result, not as a thrown exception.
        assertTrue(loadThumbVtt("/streaks/media/sample/none.vtt").isFailure)
    }
}

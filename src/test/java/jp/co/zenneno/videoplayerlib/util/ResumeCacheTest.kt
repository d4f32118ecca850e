/*
 * Checks ResumeCache, which keeps a start position and a duration for each video id through the
 * application Context: a second save for the same id replaces the first, and after remove the
 * lookup returns null.
 */
package jp.co.zenneno.videoplayerlib.util

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The resume position the player saves for a video and reads back when it plays it again. */
@RunWith(RobolectricTestRunner::class)
class ResumeCacheTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun givesBackTheLastPositionStoredForAVideo() {
        ResumeCache.saveResume(context, "ep-1", 12000, 60000)
        // The second save for ep-1 has to win over the first, so 30000 and not 12000 is read back
        // below.
        ResumeCache.saveResume(context, "ep-1", 30000, 60000)

        val info = ResumeCache.getResumeInfo(context, "ep-1")!!
        assertEquals(30000, info.startPosition)
        assertEquals(60000, info.duration)

        ResumeCache.remove(context, "ep-1")
        assertNull(ResumeCache.getResumeInfo(context, "ep-1"))
    }
}

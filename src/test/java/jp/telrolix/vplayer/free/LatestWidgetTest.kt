/*
 * Sends an APPWIDGET_UPDATE broadcast for widget id 1 straight to LatestWidget.onReceive, then
 * waits until WidgetStorage holds the latest episodes fetched from StandInServer. The server runs
 * on fixed port 18080, and it is stopped in finally whether or not the wait succeeds. The stored
 * list is then checked for its id order and for the first entry's titles.
 */
package jp.telrolix.vplayer.free

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import standin.StandInServer
import java.io.File

/** A widget update fetches the sample timeline from the stand-in server into WidgetStorage. */
@RunWith(RobolectricTestRunner::class)
class LatestWidgetTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun updateStoresLatestEpisodes() {
        val server = StandInServer.start(18080, File("stubs/standin/data"))
        try {
            LatestWidget().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(1)))
            // The wait uses a 25 s wall-clock deadline rather than a round count. Each round runs
            // due main-looper tasks and then sleeps 10 ms.
            val deadline = System.currentTimeMillis() + 25_000
            while (WidgetStorage.getLatestEpisodes(app).isEmpty() && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper()
                Thread.sleep(10)
            }
        } finally {
            server.stop()
        }
        val episodes = WidgetStorage.getLatestEpisodes(app)
        // The expected order is the stored order, not sorted by id: 20000005 comes before
        // 20000003.
        assertEquals(listOf("20000001", "20000002", "20000005", "20000003", "20000004"), episodes.map { it.mDasId })
        assertEquals("サンプルドラマ", episodes[0].programTitle)
        assertEquals("第1話", episodes[0].episodeTitle)
    }
}

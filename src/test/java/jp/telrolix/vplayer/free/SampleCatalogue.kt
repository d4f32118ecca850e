package jp.telrolix.vplayer.free

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.PicassoProvider
import jp.telrolix.vplayer.free.Interface.ActionCallback
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import standin.StandInServer
import java.io.File
import java.util.concurrent.TimeUnit

/** The sample data of the local stand-in server (stubs/standin/data), synced into SQLite for screen tests. */
object SampleCatalogue {
    /** Runs [block] with the stand-in server up on [data] and, if [sync], its catalogue synced. */
    fun <T> withCatalogue(sync: Boolean = true, data: File = File("stubs/standin/data"), block: () -> T): T {
        // A device creates the manifest's providers at start; Robolectric only on first use.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val server = StandInServer.start(StandInServer.DEFAULT_PORT, data)
        try {
            var ended = !sync
            if (sync) UpdateCatalogTask(RuntimeEnvironment.getApplication(), object : ActionCallback {
                override fun onAction() {
                    ended = true
                }
            })
            check(waitUntil { ended })
            return block()
        } finally {
            server.stop()
            // CatalogDbHelper keeps one static helper: drop it so the next test opens its own file.
            CatalogDbHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    /** A copy of the sample data in [folder], with [path]'s text changed by [edit]. */
    fun sampleDataWith(folder: File, path: String, edit: (String) -> String): File {
        File("stubs/standin/data").copyRecursively(folder)
        File(folder, path).let { it.writeText(edit(it.readText())) }
        return folder
    }

    /** Lets the main looper and the background loaders run until [condition] holds (30 s at most). */
    fun waitUntil(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            // The clock moves with the wait, so delayed posts (coroutine delay, postDelayed) come due.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            if (condition()) return true
            Thread.sleep(10)
        }
        return false
    }

    /** Lays [view] out on a tall screen, as a frame would. */
    fun layOut(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 8000)
    }

    /** The rows a list shows. */
    fun rows(list: RecyclerView): List<View> {
        layOut(list)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The visible texts of a view and its children. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

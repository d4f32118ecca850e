package jp.telrolix.vplayer.free.UI.article

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.PicassoProvider
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.UI.articleDetail.ArticleDetailFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.io.File
import java.time.Duration

/** Articles from the CMS stand-in (stubs/standin/data/graphql/entriesDetails.json). */
@RunWith(RobolectricTestRunner::class)
class ArticleFragmentTest {
    @Test
    fun theListShowsTheSampleArticleAndATapOpensItsDetail() {
        val server = StandInServer.start(StandInServer.DEFAULT_PORT, File("stubs/standin/data"))
        try {
            Robolectric.setupContentProvider(PicassoProvider::class.java)   // Picasso.get() takes its context from it
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val list = ArticleFragment()
            activity.showFragment(activity.currentFragmentInstance, list, false)
            shadowOf(Looper.getMainLooper()).idle()
            list.loadArticleData()
            val rv = list.requireView().findViewById<RecyclerView>(R.id.recyclerView)
            val deadline = System.currentTimeMillis() + 30_000
            while (rv.adapter!!.itemCount == 0 && System.currentTimeMillis() < deadline) {
                // The paused main looper's clock only moves when advanced: loadArticleData() waits 100 ms first.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                Thread.sleep(10)
            }
            assertEquals(1, rv.adapter!!.itemCount)

            rv.measure(0, 0)
            rv.layout(0, 0, 1080, 1920)
            rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val detail = activity.getTopFragment() as ArticleDetailFragment
            assertEquals("ドラマの見どころ", detail.requireView().findViewById<TextView>(R.id.tv_article_title).text.toString())
        } finally {
            server.stop()
        }
    }
}

/*
 * Robolectric tests of the Articles tab, run against the sample catalogue: the list, opening an
 * article by tapping a row, and opening one from a deep link. Deep links pass through
 * SplashActivity first. launch marks onboarding as done, builds the splash screen with a VIEW
 * intent and returns the intent it queues for MainActivity, which the test then uses to build the
 * main shell. Each test runs inside withCatalogue(sync = false) and polls with waitUntil, because
 * the articles load asynchronously. articleTitle reads the detail screen's title so that each poll
 * can tell when that detail is on top.
 */
package jp.telrolix.vplayer.free.UI.article

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.SampleCatalogue.rows
import jp.telrolix.vplayer.free.SampleCatalogue.texts
import jp.telrolix.vplayer.free.SampleCatalogue.waitUntil
import jp.telrolix.vplayer.free.SampleCatalogue.withCatalogue
import jp.telrolix.vplayer.free.SplashActivity
import jp.telrolix.vplayer.free.UI.articleDetail.ArticleDetailFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** J11: the Articles tab over the CMS stand-in (stubs/standin/data/graphql/entriesDetails.json). */
@RunWith(RobolectricTestRunner::class)
class ArticleFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The intent for the main shell that the launcher sends for the link [link], after the onboarding was done. */
    private fun launch(link: String): Intent {
        // The flag is written before the splash activity is built, so the splash already sees
        // onboarding as complete when it picks the next screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("welcome_complete", true).apply()
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        // The splash starts its next screen asynchronously, so this polls until an intent is
        // queued. peekNextStartedActivity leaves it in the queue, while nextStartedActivity below
        // removes it.
        assertTrue(waitUntil { shadowOf(splash).peekNextStartedActivity() != null })
        return shadowOf(splash).nextStartedActivity
    }

    /** The main shell that the launcher opens for the link [link]. */
    private fun openLink(link: String): MainActivity = Robolectric.buildActivity(MainActivity::class.java, launch(link)).setup().get()

    /**
     * Yields null instead of throwing while the top fragment is not the detail or its view does
     * not exist yet, so it can be polled safely inside waitUntil.
     */
    private fun articleTitle(activity: MainActivity): String? =
        (activity.getTopFragment() as? ArticleDetailFragment)?.view?.findViewById<TextView>(R.id.tv_article_title)?.text?.toString()

    @Test
    fun theArticlesTabListsTheSampleArticleAndATapOpensItsDetail() = withCatalogue(sync = false) {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.nav_article).performClick()
        // A lambda rather than a value, because the top fragment and its list may not exist yet
        // and must be looked up again on every poll.
        val list = { activity.getTopFragment()?.view?.findViewById<RecyclerView>(R.id.recyclerView) }
        assertTrue(waitUntil { (list()?.adapter?.itemCount ?: 0) > 0 })
        val row = rows(list()!!).first()
        assertTrue(texts(row).toString(), "ドラマの見どころ" in texts(row))
        // The toolbar names the tab.
        val toolbar = texts(activity.supportActionBar!!.customView)
        assertTrue(toolbar.toString(), activity.getString(R.string.article_list_title) in toolbar)
        // The tap should replace the list with the detail of the same article, and the poll below
        // ends once that detail shows the article's title.
        row.performClick()
        assertTrue(waitUntil { articleTitle(activity) == "ドラマの見どころ" })
    }

    @Test
    fun aLinkToAnArticleOpensItsDetailOnceTheArticlesHaveLoadedAndAgainWhileTheListShows() = withCatalogue(sync = false) {
        // The controller is kept so that a second link can be delivered to this same activity
        // through newIntent.
        val main = Robolectric.buildActivity(MainActivity::class.java, launch("tx7player://open?articleID=r1")).setup()
        val activity = main.get()
        assertTrue(waitUntil { articleTitle(activity) == "ドラマの見どころ" })

        // Going back must leave the article list on top, so the second link is handled while the
        // list shows rather than during the first load.
        activity.onBackPressed()
        assertTrue(waitUntil { activity.getTopFragment() is ArticleFragment })
        // newIntent hands the link to the activity that is already running, which is a different
        // path from the launch intent used above.
        main.newIntent(launch("tx7player://open?articleID=r1"))
        assertTrue(waitUntil { articleTitle(activity) == "ドラマの見どころ" })
    }

    @Test
    fun aLinkToAnUnknownArticleLeavesTheArticleList() = withCatalogue(sync = false) {
        val activity = openLink("tx7player://open?articleID=zzz")
        // Waiting for a non-empty list means the articles have loaded, so the unknown id has been
        // looked up against them.
        assertTrue(waitUntil { (activity.getTopFragment()?.view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount ?: 0) > 0 })
        // The detail found no article: it is added, then popped after the transaction that added it.
        ShadowLooper.idleMainLooper()
        ShadowLooper.idleMainLooper()
        assertEquals(ArticleFragment::class.java, activity.getTopFragment()!!.javaClass)
        // A back-stack count of zero shows that the pop undid the addition of the detail entirely.
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
    }
}

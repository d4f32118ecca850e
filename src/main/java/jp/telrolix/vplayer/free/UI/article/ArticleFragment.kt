/*
 * Displays a list of articles in a RecyclerView, as one column on phones and as a two-column grid
 * on tablets, and opens an article's detail screen in MainActivity when a row is tapped. Loading
 * goes through loadArticleData, which creates an UpdateArticleTask whose callback calls
 * showArticles. That method refills the articles list from CommonKotlin.getArticles() and switches
 * between the list and an empty view. A deeplink flag set from outside is held until the next
 * showArticles, which hands it to MainActivity once and then clears it. Hiding the fragment or
 * destroying its view cancels the current task, and each time the fragment becomes visible it
 * reconfigures MainActivity's bars and logs a screen view.
 */
package jp.telrolix.vplayer.free.UI.article

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import jp.telrolix.vplayer.free.BaseFragment
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Interface.ActionCallback
import jp.telrolix.vplayer.free.Interface.PositionListener
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.Model.ContentItem
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.UI.View.LinearLayoutManagerWithSmoothScroller
import jp.telrolix.vplayer.free.UpdateArticleTask
import jp.telrolix.vplayer.free.databinding.ArticleBinding
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ArticleFragment : BaseFragment() {

    private lateinit var binding: ArticleBinding
    private lateinit var adapter: ArticleAdapter
    private var articleTask: UpdateArticleTask? = null
    private var deeplinkPending = false
    /**
     * The list the click listener indexes by adapter position, so it must hold the same items, in
     * the same order, that were last passed to adapter.setArticles.
     */
    private var articles: MutableList<ContentItem> = mutableListOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_article, container, false)
        // Must run after binding is assigned, because setupRecycler attaches the layout manager
        // and adapter to binding.recyclerView.
        setupRecycler()
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        context?.let { ctx ->
            applyConfiguration(ctx.resources.configuration, view)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyConfiguration(newConfig, view)
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs while the fragment is hidden, so the toolbar setup and the
        // screen-view event are skipped until onHiddenChanged reports that it is visible.
        if (!isHidden) {
            updateToolbarState()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            updateToolbarState()
        } else {
            // Reset deeplink state when fragment is hidden
            deeplinkPending = false
            // Cancels any current load so that a hidden fragment does not keep its task running.
            articleTask?.cancel()
        }
    }

    override fun onDestroyView() {
        // The task is cancelled before the view is torn down, while binding still refers to the
        // views that its callback would update.
        articleTask?.cancel()
        super.onDestroyView()
    }

    private fun setupRecycler() {
        context?.let { ctx ->
            adapter = ArticleAdapter(ctx)

            adapter.setOnItemClickListener(object : PositionListener() {
                override fun onPositionChanged(position: Int) {
                    // The position comes from the adapter and is used directly as an index into
                    // articles, so it relies on showArticles keeping the two in step.
                    val article = articles[position]
                    trackArticleSelected(article)
                    (activity as? MainActivity)?.showArticleDetail(article.ids ?: "", false)
                }
            })

            // Setup layout manager based on device type
            if (CommonKotlin.isTabletLayout()) {
                val layoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
                // With two spans, item 0 takes a full row and the rest pair up: for 5 items, row
                // one holds item 0, row two holds items 1 and 2, and row three holds items 3 and
                // 4.
                layoutManager.spanSizeLookup = ArticleSpanSizeLookup()
                binding.recyclerView.layoutManager = layoutManager
            } else {
                binding.recyclerView.layoutManager = LinearLayoutManagerWithSmoothScroller(
                    ctx,
                    LinearLayoutManager.VERTICAL,
                    false
                )
            }

            binding.recyclerView.adapter = adapter
            binding.recyclerView.setHasFixedSize(true)
        }
    }

    private fun updateToolbarState() {
        (activity as? MainActivity)?.resetToolbarViews()
        (activity as? MainActivity)?.setTitleResource(R.string.article_list_title)
        (activity as? MainActivity)?.updateBottomNavVisibility(false)
        (activity as? MainActivity)?.updateActionBarVisibility(false)

        // Track screen view
        val viewParams = hashMapOf<String, Any>("screen_type" to "articles_list")
        // The final true here and the false in trackArticleSelected are the only difference
        // between the two logging calls apart from their event data.
        AnalyticsEvents.logEventWithLocation(context, "view_articles", "", viewParams, true)
    }

    private fun trackArticleSelected(article: ContentItem) {
        val trackParams = HashMap<String, Any>().apply {
            put("content-id", article.ids ?: "")
            put("article-title", article.title ?: "")
            put("screen_type", "articles_list")
        }
        AnalyticsEvents.logEventWithLocation(context, "select", "articles_list", trackParams, false)
    }

    private fun showArticles() {
        // Hide loading indicator
        binding.loadingView.visibility = View.GONE

        articles.clear()
        // The contents are replaced rather than appended, so a repeated load never duplicates
        // rows.
        articles.addAll(CommonKotlin.getArticles())

        adapter.setArticles(articles)

        if (articles.isEmpty()) {
            binding.recyclerView.visibility = View.GONE
            binding.emptyView.visibility = View.VISIBLE
        } else {
            binding.recyclerView.visibility = View.VISIBLE
            binding.emptyView.visibility = View.GONE
        }

        // Handle deeplink if pending
        if (deeplinkPending) {
            (activity as? MainActivity)?.showArticleFromIntent(deeplinkPending)
            // Cleared after the hand-off so that a later reload does not open the deeplinked
            // article a second time.
            deeplinkPending = false
        }
    }

    fun loadArticleData() {
        lifecycleScope.launch {
            // This wait happens inside lifecycleScope, so if the fragment is destroyed during the
            // 100 ms the coroutine is cancelled and no task is created.
            delay(100L)
            context?.let { ctx ->
                articleTask = UpdateArticleTask(ctx, object : ActionCallback {
                    override fun onAction() {
                        // This is the only path that leads to showArticles, so the loading view
                        // and the list are refreshed only when the task reports back.
                        showArticles()
                    }
                })
                // Show loading indicator when starting
                binding.loadingView.visibility = View.VISIBLE
            }
        }
    }

    fun setDeeplink(isDeeplink: Boolean) {
        // Writes the same flag as setDeeplinkPending; the flag takes effect at the next
        // showArticles.
        deeplinkPending = isDeeplink
    }

    fun isDeeplinkPending(): Boolean = deeplinkPending

    fun setDeeplinkPending(value: Boolean) {
        deeplinkPending = value
    }

    fun scrollToTop() {
        // Safety check to prevent crash when binding is not initialized
        if (!::binding.isInitialized) {
            // binding is assigned only in onCreateView, so a call made before the view exists
            // returns without doing anything.
            return
        }
        binding.recyclerView.smoothScrollToPosition(0)
    }


    /**
     * Custom SpanSizeLookup: the first item spans both columns.
     */
    private class ArticleSpanSizeLookup : GridLayoutManager.SpanSizeLookup() {
        /**
         * This gives the full-width first row on tablets; it is used only by the
         * GridLayoutManager, whose span count is 2.
         */
        override fun getSpanSize(position: Int): Int {
            return if (position == 0) 2 else 1
        }
    }
}

/*
 * Shows three child list pages (play history, favorites, view later) behind a tab strip and a
 * ViewPager, and passes show/hide, refresh and scroll-to-top requests to whichever page is
 * current. initView must run before the other methods because it assigns the lateinit tabs, pager
 * and adapter; onCreateView does this, and onViewCreated then builds the custom tab views and
 * opens the favorites page. A child page reports its item count to the adapter, which calls back
 * through pageSelectListener so the fragment replaces that tab's view with one showing the new
 * count. When the fragment is shown again, the current page is notified and its tab title is
 * rebuilt from the count it holds.
 */
package jp.telrolix.vplayer.free.UI.WatchingFavorite

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import jp.telrolix.vplayer.free.FavoriteListFragment
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.PlayHistoryFragment
import jp.telrolix.vplayer.free.ResourceIds
import jp.telrolix.vplayer.free.ViewLaterFragment

class WatchingFavoriteFragment : Fragment() {

    private lateinit var tabs: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var pageAdapter: WatchingFavoritePageAdapter

    /**
     * Page indices must match the adapter's order of fragment classes: 0 play history, 1
     * favorites, 2 view later.
     */
    private var playHistoryPage = 0
    private val favoritePage = 1
    private val viewLaterPage = 2

    /**
     * Called by the adapter after a child page reports a new count; a fresh custom view is
     * inflated for that tab, so its title reflects the adapter's stored count.
     */
    private val pageSelectListener = object : PageSelectListener() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            tabs.getTabAt(position)?.let { tab ->
                tab.customView = (viewPager.adapter as WatchingFavoritePageAdapter?)?.createTabView(position)
            }
        }
    }

    private fun setupTabViews() {
        // With no tabs the loop still runs once for index 0, where getTabAt returns null and
        // nothing is set.
        val tabCount = if (tabs.tabCount > 0) tabs.tabCount else 1
        for (i in 0 until tabCount) {
            tabs.getTabAt(i)?.let { tab ->
                tab.customView = (viewPager.adapter as WatchingFavoritePageAdapter?)?.createTabView(i)
            }
        }
    }

    private fun setupToolbar() {
        (activity as MainActivity?)?.setLeftButton(ResourceIds.DrawableRes.ic_settings)
        (activity as MainActivity?)?.updateActionBarVisibility(false)
    }

    /**
     * Any current item other than 0 or 1 is treated as the view-later page; getFragment returns
     * null for a page the adapter has destroyed, and then nothing is called.
     */
    private fun notifyHiddenChanged(hidden: Boolean) {
        val currentPage = viewPager.currentItem
        if (currentPage == playHistoryPage)
            (pageAdapter.getFragment(playHistoryPage) as PlayHistoryFragment?)?.onHiddenChanged(hidden)
        else if (currentPage == favoritePage)
            (pageAdapter.getFragment(favoritePage) as FavoriteListFragment?)?.onHiddenChanged(hidden)
        else (pageAdapter.getFragment(viewLaterPage) as ViewLaterFragment?)?.onHiddenChanged(hidden)
    }

    /**
     * Reads the item count from the page's fragment and writes it into that tab's title; a missing
     * fragment or null count yields 0, e.g. an absent favorites fragment gives a favorites title
     * with 0.
     */
    private fun restorePageState(lastOpenedPage: Int) {
        val count: Int?
        val page: Int
        if (lastOpenedPage == playHistoryPage) {
            page = playHistoryPage
            count = (pageAdapter.getFragment(playHistoryPage) as PlayHistoryFragment?)?.getRankingCount()
        } else if (lastOpenedPage == favoritePage) {
            page = favoritePage
            count = (pageAdapter.getFragment(favoritePage) as FavoriteListFragment?)?.episodeCount
        } else {
            page = viewLaterPage
            count = (pageAdapter.getFragment(viewLaterPage) as ViewLaterFragment?)?.getItemCount()
        }
        pageAdapter.updateTabTitle(page, count ?: 0)
    }

    fun getCurrentPage(): Int {
        // Before onCreateView has assigned the pager, the play history index 0 is reported.
        if (!::viewPager.isInitialized) return playHistoryPage
        return viewPager.currentItem
    }

    fun selectWatchingList(isWatchingList: Boolean) {
        if (!::pageAdapter.isInitialized) return
        // pageAdapter is assigned inside initView after viewPager, so this check also means
        // viewPager is ready.
        viewPager.currentItem = if (isWatchingList) playHistoryPage else viewLaterPage
    }

    fun refreshCurrentPage() {
        val currentPage = viewPager.currentItem
        if (currentPage == playHistoryPage)
            (pageAdapter.getFragment(playHistoryPage) as PlayHistoryFragment?)?.reloadList()
        else if (currentPage == favoritePage)
            (pageAdapter.getFragment(favoritePage) as FavoriteListFragment?)?.refreshList()
        else
            (pageAdapter.getFragment(viewLaterPage) as ViewLaterFragment?)?.refreshList()
    }

    fun resetCurrentPage() {
        if (!::viewPager.isInitialized) return
        val currentPage = viewPager.currentItem
        if (currentPage == playHistoryPage)
            (pageAdapter.getFragment(playHistoryPage) as PlayHistoryFragment?)?.scrollToTop()
        else if (currentPage == favoritePage)
            (pageAdapter.getFragment(favoritePage) as FavoriteListFragment?)?.scrollToTop()
        else
            (pageAdapter.getFragment(viewLaterPage) as ViewLaterFragment?)?.scrollToTop()
    }

    private fun initView(rootView: View?) {
        rootView?.let { root ->
            tabs = root.findViewById(ResourceIds.IdRes.tabs_watching_favorite)
            viewPager = root.findViewById(ResourceIds.IdRes.viewpager_main)
            context?.let { cxt ->
                pageAdapter = WatchingFavoritePageAdapter(cxt, childFragmentManager)
                viewPager.adapter = pageAdapter
                pageAdapter.setPageSelectListener(pageSelectListener)
                // setupWithViewPager creates tabs from the adapter's titles; setupTabViews later
                // swaps in custom views, so it has to run after this.
                tabs.setupWithViewPager(viewPager)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(ResourceIds.LayoutRes.fragment_watching_favorite, container, false).apply { initView(this) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupTabViews()
        // Favorites, not play history, is the page opened first.
        viewPager.currentItem = favoritePage
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Only showing is handled; hiding does nothing here, so child pages never receive hidden =
        // true from this method.
        if (!hidden) {
            if (isVisible) {
                setupToolbar()
                refreshCurrentPage()
            }
            // These two calls run whenever the fragment is shown, even when isVisible is false,
            // whereas the toolbar setup and refresh above need it visible.
            notifyHiddenChanged(hidden)
            restorePageState(viewPager.currentItem)
        }
    }

    override fun onResume() {
        super.onResume()
        if (!isHidden && isVisible) {
            setupToolbar()
        }
    }

    /**
     * Hook the adapter calls with a tab position; the default does nothing, so subclasses override
     * only what they need.
     */
    abstract class PageSelectListener {
        open fun onPageSelected(position: Int) {}
    }
}

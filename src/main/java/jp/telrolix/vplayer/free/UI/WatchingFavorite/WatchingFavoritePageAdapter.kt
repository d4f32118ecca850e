/*
 * Supplies the three child list pages to a ViewPager, creating each by reflection from its class
 * and keeping a position-to-fragment map of those currently instantiated so the hosting fragment
 * can reach them. Each instantiated page gets pageChangeListener; when a page reports a count, the
 * adapter stores it in the single itemCount field and forwards the position to the fragment's
 * PageSelectListener. getPageTitle appends that shared count to every title, so a title is only
 * current for the tab rebuilt right after the count changed. Tab views made by createTabView are
 * kept, tagged with their position, for updateTabTitle to rewrite.
 */
package jp.telrolix.vplayer.free.UI.WatchingFavorite

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import jp.telrolix.vplayer.free.FavoriteListFragment
import jp.telrolix.vplayer.free.PlayHistoryFragment
import jp.telrolix.vplayer.free.ResourceIds
import jp.telrolix.vplayer.free.ViewLaterFragment

class WatchingFavoritePageAdapter(
    private val context: Context,
    manager: FragmentManager?
) : FragmentStatePagerAdapter(manager!!) {

    /**
     * Holds only pages between instantiateItem and destroyItem, so lookups for other positions
     * return null.
     */
    private val fragments: SparseArray<Fragment>? = SparseArray()
    /**
     * Grows by one view on every createTabView call; older views for a position stay in the list.
     */
    private var tabViews = ArrayList<View>()

    private val favoritePosition = 1
    private val viewLaterPosition = 2

    private val fragmentClasses: Array<Class<*>> = arrayOf(
        PlayHistoryFragment::class.java,
        FavoriteListFragment::class.java,
        ViewLaterFragment::class.java
    )

    /**
     * One count shared by all positions, last set by either a page report or updateTabTitle.
     */
    private var itemCount = 0

    // Stores the reported item count and lets the fragment rebuild the tab of the reporting page.
    private val pageChangeListener = object : PageChangeListener() {
        override fun onPageChanged(count: Int, position: Int) {
            super.onPageChanged(count, position)
            itemCount = count
            pageSelectListener?.onPageSelected(position)
        }
    }

    /**
     * The view-later page uses setListener while the other two use setWatchingListener; any other
     * fragment type gets no listener.
     */
    private fun attachListener(fragment: Fragment) {
        if (fragment is PlayHistoryFragment)
            fragment.setWatchingListener(pageChangeListener)
        else if (fragment is FavoriteListFragment)
            fragment.setWatchingListener(pageChangeListener)
        else if (fragment is ViewLaterFragment)
            fragment.setListener(pageChangeListener)
    }

    fun getContext(): Context = context

    fun getFragment(position: Int): Fragment? = fragments?.get(position)

    fun createTabView(position: Int): View {
        val inflater = LayoutInflater.from(context)
        val tabView = inflater.inflate(ResourceIds.LayoutRes.tab_my_list_layout, null)
        tabView.findViewById<TextView>(ResourceIds.IdRes.tabTitle).apply {
            setText(getPageTitle(position))
            setBackgroundColor(ContextCompat.getColor(context, ResourceIds.ColorRes.bc_transparent))
        }
        // The tag lets updateTabTitle find the view for a position.
        tabView.tag = position
        tabViews.add(tabView)
        return tabView
    }

    private var pageSelectListener: WatchingFavoriteFragment.PageSelectListener? = null
    fun setPageSelectListener(listener: WatchingFavoriteFragment.PageSelectListener) {
        pageSelectListener = listener
    }

    fun updateTabTitle(position: Int, count: Int) {
        this.itemCount = count
        // lastOrNull picks the most recently created view for the position, since earlier ones are
        // never removed; if none exists nothing changes.
        tabViews.lastOrNull { it.tag == position }
            ?.findViewById<TextView>(ResourceIds.IdRes.tabTitle)
            ?.text = getPageTitle(position)
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // Dropped from the map first so getFragment stops returning a page the pager is
        // destroying.
        fragments?.remove(position)
        super.destroyItem(container, position, obj)
    }

    override fun getCount(): Int = fragmentClasses.size

    /**
     * POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged, so it
     * destroys and re-creates them.
     */
    override fun getItemPosition(`object`: Any): Int = POSITION_NONE

    override fun getPageTitle(position: Int): CharSequence {
        var title = context.getString(ResourceIds.StringRes.play_history)
        title = when (position) {
            favoritePosition -> context.getString(ResourceIds.StringRes.fav_tab)
            viewLaterPosition -> context.getString(ResourceIds.StringRes.txt_pin)
            else -> context.getString(ResourceIds.StringRes.play_history)
        }
        // For example, with itemCount 3 on position 1 the result is the favorites string followed
        // by " (3件)".
        return "$title ($itemCount" + "件)"
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The superclass may return a fragment restored from saved state instead of calling
        // getItem, so the map entry and listener are set here on every instantiation.
        val fragment = super.instantiateItem(container, position) as Fragment
        fragments?.put(position, fragment)
        attachListener(fragment)
        return fragment
    }

    override fun getItem(position: Int): Fragment {
        try {
            // Needs a public no-argument constructor; any reflection failure, including an
            // out-of-range position, is rethrown as a RuntimeException.
            return fragmentClasses[position].newInstance() as Fragment
        } catch (e: Exception) {
            throw RuntimeException("Bad fragment class", e)
        }
    }

    abstract class PageChangeListener {
        open fun onPageChanged(count: Int, position: Int) {}
    }

}

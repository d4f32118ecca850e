/*
 * Supplies ViewPager pages, one HomeGenreFragment per genre id, and tab views titled from a
 * parallel title list. updateGenres swaps both lists, and because getItemPosition answers
 * POSITION_NONE, every page is rebuilt. Live fragments are tracked by position between
 * instantiateItem and destroyItem so callers can reach them.
 */
package jp.telrolix.vplayer.free.UI.home

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import jp.telrolix.vplayer.free.R

class HomeGenreTabAdapter(private val context: Context, manager: FragmentManager?) :
    FragmentStatePagerAdapter(manager!!) {
    private var titles: List<String>? = ArrayList()
    private var genreIds: List<Int> =
        ArrayList()
    private val fragments: SparseArray<Fragment>? =
        SparseArray<Fragment>()
    private val tabViews = ArrayList<View>()
    /**
     * genreIds and titles must line up by index, and genreIds must be at least as long as titles,
     * because getCount counts titles while getItem indexes genreIds.
     */
    fun updateGenres(genreIds: List<Int>, titles: List<String>?) {
        this.titles = titles
        this.genreIds = genreIds
        notifyDataSetChanged()
    }

    /**
     * Removing the entry here stops getFragment from returning a page the pager has destroyed.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        fragments?.remove(position)
        super.destroyItem(container, position, obj)
    }

    override fun getCount(): Int {
        return if (titles == null) 0 else titles!!.size
    }

    override fun getItemPosition(`object`: Any): Int {
        // Pages are always recreated when the data set changes
        return PagerAdapter.POSITION_NONE
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return titles?.get(position)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        fragments?.put(position, fragment)
        return fragment
    }

    /**
     * For titles ["All", "News"] and genreIds [0, 3], position 1 builds a fragment for genre 3.
     */
    override fun getItem(position: Int): Fragment {
        return HomeGenreFragment().newInstance(genreIds[position])
    }

    val getContext: Context
        get() = context

    fun getFragments(): SparseArray<Fragment>? {
        return fragments
    }

    fun getFragment(position: Int): Fragment? {
        return fragments?.get(position)
    }

    fun createTabView(position: Int): View {
        val inflater = LayoutInflater.from(context)
        val tabView: View =
            inflater.inflate(R.layout.tab_genre_layout, null)
        val titleView =
            tabView.findViewById<View>(R.id.tabTitle) as TextView
        titleView.setText(getPageTitle(position))
        tabViews.add(tabView)
        return tabView
    }
}

/*
 * Pages one ProgramChannelFragment per channel name through FragmentStatePagerAdapter, and the
 * page titles double as tab labels. Fragments are tracked as they are created and destroyed, which
 * lets refreshFragment and updateDateTime act on pages that already exist. setChannelNames swaps
 * the list and triggers a redraw. createTabView builds a custom tab view for a position from that
 * position's title.
 */
package jp.telrolix.vplayer.free.UI.ProgramGuide

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import jp.telrolix.vplayer.free.R

class ChannelPagerAdapter(
        val context: Context,
        fm: FragmentManager?
) : FragmentStatePagerAdapter(fm!!, 0) {

    private var channelNames = ArrayList<String>()
    private val tabViews = ArrayList<View>()
    /**
     * Holds only fragments currently alive, keyed by position: added in instantiateItem, removed in destroyItem.
     */
    private val fragments = SparseArray<Fragment>()

    fun setChannelNames(newChannelNames: ArrayList<String>) {
        // The list is copied, so later changes to the caller's list do not alter the page count.
        channelNames = ArrayList(newChannelNames)
        notifyDataSetChanged()
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        fragments.remove(position)
        super.destroyItem(container, position, `object`)
    }

    override fun getCount(): Int = channelNames.size

    override fun getPageTitle(position: Int): CharSequence? = channelNames[position]

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The superclass may restore a saved fragment instead of calling getItem, so the fragment
        // is recorded here rather than in getItem.
        val fragment = super.instantiateItem(container, position) as Fragment
        fragments.put(position, fragment)
        return fragment
    }

    override fun getItem(position: Int): Fragment {
        return ProgramChannelFragment.newInstanceForChannel(channelNames[position])
    }

    fun createTabView(position: Int): View {
        val inflater = LayoutInflater.from(context)
        // The view is inflated without a parent, which leaves it ready for the tab layout to
        // attach.
        val view = inflater.inflate(R.layout.tab_guide_layout, null)
        val textView = view.findViewById<TextView>(R.id.tabTitle)
        textView.text = getPageTitle(position)
        tabViews.add(view)
        return view
    }

    fun refreshFragment(position: Int) {
        // The cast throws if no live fragment exists at that position.
        val fragment = fragments.get(position) as ProgramChannelFragment
        fragment.refresh()
    }

    /**
     * 更新所有 Fragment 的日期时间信息
     */
    fun updateDateTime(dateTime: String, notifyAdapterChanged: Boolean) {
        // Only pages alive right now receive the date-time; pages created later are not given it
        // by this loop.
        for (i in 0 until fragments.size()) {
            val fragment = fragments.valueAt(i) as ProgramChannelFragment
            fragment.setDateTime(dateTime, notifyAdapterChanged)
        }
    }
}

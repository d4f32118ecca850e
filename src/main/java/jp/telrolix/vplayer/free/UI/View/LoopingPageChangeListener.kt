/*
 * Listens to a ViewPager's page events, records the latest selected position and scroll state, and
 * forwards every scroll, selection and scroll-state event to an optional PageChangeCallback set
 * through setCallback. On each page selection it also passes the new position to NetworkUtils and,
 * when an activity was supplied through the secondary constructor, asks it to hide its action bar
 * and bottom navigation. The callback can be replaced or cleared with null at any time; with none
 * set, events are only recorded.
 */
package jp.telrolix.vplayer.free.UI.View

import android.app.Activity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import jp.telrolix.vplayer.free.Control.NetworkUtils
import jp.telrolix.vplayer.free.MainActivity

open class LoopingPageChangeListener(private var viewPager: ViewPager) : ViewPager.OnPageChangeListener {
    private var selectedPosition = 0
    private var scrollState = 0
    private var callback: PageChangeCallback? = null
    /**
     * Stays null when the single-argument constructor is used, and page selection then leaves the
     * bars untouched.
     */
    private var activity: Activity? = null

    constructor(
        viewPager: ViewPager,
        activity: Activity?,
    ) : this(viewPager) {
        this.activity = activity
    }

    private fun handleScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            wrapIfSettled()
        }
    }

    private fun wrapAroundIfNeeded() {
        val adapter: PagerAdapter? = this.viewPager.getAdapter()
        val lastItemIndex = adapter?.getCount()!! - 1

        if (selectedPosition == 0) {
            this.viewPager.setCurrentItem(lastItemIndex, false)
        } else if (selectedPosition == lastItemIndex) {
            this.viewPager.setCurrentItem(0, false)
        }
    }

    private val isDragging: Boolean
        get() = scrollState == ViewPager.SCROLL_STATE_SETTLING

    private fun wrapIfSettled() {
        if (!isDragging) {
            wrapAroundIfNeeded()
        }
    }

    /**
     * Optionally set a callback to be notified of ViewPager Page Change events.
     *
     * @param callback a [PageChangeCallback]
     */
    fun setCallback(callback: PageChangeCallback?) {
        this.callback = callback
    }

    override fun onPageScrollStateChanged(state: Int) {
        // The state is stored before it is forwarded, so isDragging reflects the newest value.
        scrollState = state

        if (callback != null) {
            callback!!.onPageScrollStateChanged(state)
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        if (callback != null) {
            callback!!.onPageScrolled(position, positionOffset, positionOffsetPixels)
        }
    }

    override fun onPageSelected(position: Int) {
        // The position is stored and NetworkUtils is updated before the callback runs.
        selectedPosition = position
        NetworkUtils.setCurrentPage(position)
        if (callback != null) {
            callback!!.onPageSelected(position)
        }
        activity?.let {
            (it as MainActivity).updateActionBarVisibility(false)
            (activity as MainActivity).updateBottomNavVisibility(false)
        }
    }
    interface PageChangeCallback {
        fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPx: Int)


        fun onPageSelected(position: Int)


        fun onPageScrollStateChanged(state: Int)
    }
}

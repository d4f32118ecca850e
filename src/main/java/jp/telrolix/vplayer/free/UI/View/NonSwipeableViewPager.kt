/*
 * A ViewPager whose swipe paging can be switched off: while pagingEnabled is false, both touch
 * handlers return false without reaching ViewPager, so touches neither move pages nor are claimed
 * by the pager.
 */
package jp.telrolix.vplayer.free.UI.View

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class NonSwipeableViewPager : ViewPager {// Indicate the state of the ViewPager

    constructor(context: Context?) : super(context!!)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * An IllegalArgumentException from ViewPager's touch handling is printed and the event
     * reported as unhandled instead of crashing.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return try {
            // Check if paging is enabled
            this.pagingEnabled && super.onInterceptTouchEvent(event)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            false
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return try {
            // Check if paging is enabled
            this.pagingEnabled && super.onTouchEvent(event)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            false
        }
    }

    fun setPagingEnabled(enabled: Boolean) {
        this.pagingEnabled = enabled
    }

    private var pagingEnabled = true
}

/*
 * Passes every scroll change to one optional listener after ScrollView has handled it, along with
 * this view and the new and previous offsets. setScrollViewListener replaces that listener, and
 * passing null stops the reports.
 */
package jp.telrolix.vplayer.free.UI.View

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView
import jp.telrolix.vplayer.free.Interface.ScrollListener

/**
 * A ScrollView that reports each scroll change to its ScrollListener.
 */
class CustomScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ScrollView(context, attrs) {
    private var scrollViewListener: ScrollListener? = null

    fun setScrollViewListener(listener: ScrollListener?) {
        scrollViewListener = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        scrollViewListener?.onScrollChanged(this, l, t, oldl, oldt)
    }
}

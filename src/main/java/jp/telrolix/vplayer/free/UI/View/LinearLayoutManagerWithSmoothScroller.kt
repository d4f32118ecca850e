/*
 * A linear layout manager, vertical and not reversed by default, whose smoothScrollToPosition
 * brings the target item flush against the start edge, and whose layout pass drops index errors.
 */
package jp.telrolix.vplayer.free.UI.View

import android.content.Context
import android.graphics.PointF
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class LinearLayoutManagerWithSmoothScroller : LinearLayoutManager {
    constructor(context: Context?) : super(context, VERTICAL, false)
    constructor(context: Context?, orientation: Int, reverseLayout: Boolean) : super(
        context,
        orientation,
        reverseLayout
    )


    /**
     * An IndexOutOfBoundsException thrown by the base layout pass is caught and dropped, so that
     * pass ends without crashing the app.
     */
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            "RecyclerView Inconsistency detected=$e"
        }
    }
    override fun smoothScrollToPosition(
        recyclerView: RecyclerView?, state: RecyclerView.State?, position: Int
    ) {
        // Each call builds a new scroller from the RecyclerView's context; SNAP_TO_START places
        // the target at the top or left edge rather than just anywhere in view.
        val smoothScroller: LinearSmoothScroller = PositionSmoothScroller(recyclerView?.context)
        smoothScroller.targetPosition = position
        startSmoothScroll(smoothScroller)
    }


    private inner class PositionSmoothScroller(context: Context?) : LinearSmoothScroller(context) {
        override fun getVerticalSnapPreference(): Int {
            return SNAP_TO_START
        }

        override fun getHorizontalSnapPreference(): Int {
            return SNAP_TO_START
        }

        public override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
            return super@LinearLayoutManagerWithSmoothScroller.computeScrollVectorForPosition(
                targetPosition
            )
        }
    }
}

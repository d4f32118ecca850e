/*
 * Changes linear snapping so a list showing its first or last item in full is left where it
 * stopped instead of being pulled to a snap position.
 */
package jp.telrolix.vplayer.free.UI.Questionaire

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper

class EdgeAwareSnapHelper : LinearSnapHelper() {
    /**
     * With ten items, a fully visible item 0 or item 9 gives false, and findSnapView then returns
     * null, so no snap happens.
     */
    fun isBetweenEdges(linearLayoutManager: LinearLayoutManager) : Boolean {
        return linearLayoutManager.findFirstCompletelyVisibleItemPosition() != 0 &&
                linearLayoutManager.findLastCompletelyVisibleItemPosition() != linearLayoutManager.itemCount - 1
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        if (layoutManager is LinearLayoutManager && !isBetweenEdges(layoutManager)) return null
        return super.findSnapView(layoutManager)
    }
}

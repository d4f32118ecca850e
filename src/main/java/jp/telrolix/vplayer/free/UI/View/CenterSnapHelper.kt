package jp.telrolix.vplayer.free.UI.View

import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Snaps a horizontal row to an item, and lets one fling move at most [itemsPerFling] items.
 */
class CenterSnapHelper(private val itemsPerFling: Int) : LinearSnapHelper() {
    override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager, velocityX: Int, velocityY: Int): Int {
        val target = super.findTargetSnapPosition(layoutManager, velocityX, velocityY)
        val current = findSnapView(layoutManager)?.let { layoutManager.getPosition(it) } ?: return target
        if (target == RecyclerView.NO_POSITION) return target
        return target.coerceIn(current - itemsPerFling, current + itemsPerFling)
    }
}

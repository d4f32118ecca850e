package jp.co.zenneno.videoplayerlib.util

import android.content.Context
import android.view.View

object TooltipUtil {
    private const val SHOW_DURATION_MS = 3000L

    /**
     * Shows the tooltip view for a few seconds. The setting that allows it is kept by the caller.
     */
    fun showTooltip(context: Context?, tooltip: View?) {
        tooltip ?: return
        tooltip.visibility = View.VISIBLE
        tooltip.postDelayed({ tooltip.visibility = View.GONE }, SHOW_DURATION_MS)
    }
}

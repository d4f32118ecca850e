/*
 * Converts dp to pixels by multiplying by screen density.
 */
package jp.telrolix.vplayer.free.Control

import android.content.Context
import kotlin.math.roundToInt

/**
 * dp から px への変換
 */
object DisplayUtils {

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density

    @JvmStatic
    fun dpToPxRounded(dp: Int, context: Context?): Int = (dp * (context?.resources?.displayMetrics?.density ?: 1f)).roundToInt()
}

/*
 * One selectable speed row: the constructor inflates the row layout into this view, shows the text
 * from the speedText XML attribute and hides the check icon, which callers then toggle with
 * showSelectedIcon and hideSelectedIcon.
 */
package jp.telrolix.vplayer.free.UI.Dialog

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import jp.telrolix.vplayer.free.ResourceIds.IdRes
import jp.telrolix.vplayer.free.ResourceIds.LayoutRes
import jp.telrolix.vplayer.free.ResourceIds.StyleableRes

class ItemSpeed(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    var tvSpeedText: TextView? = null
    private var selectedIcon: ImageView? = null

    init {
        LayoutInflater.from(context).inflate(LayoutRes.layout_item_speed, this, true)

        context.obtainStyledAttributes(attrs, StyleableRes.ItemSpeed).apply {
            val textContent = getString(StyleableRes.ItemSpeed_speedText)
            // The string is read before recycle because a recycled TypedArray must not be used
            // again; the findViewById calls below belong to this layout, not to the array.
            recycle()

            tvSpeedText = findViewById(IdRes.tv_speed)
            tvSpeedText?.text = textContent

            selectedIcon = findViewById(IdRes.img_speed_selected)
            selectedIcon?.visibility = View.GONE
        }
    }

    fun showSelectedIcon() { selectedIcon?.visibility = View.VISIBLE }
    fun hideSelectedIcon() { selectedIcon?.visibility = View.GONE }
}

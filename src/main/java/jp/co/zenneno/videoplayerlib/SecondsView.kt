/*
 * Inflates its layout into itself and keeps the three triangle icons and the seconds label.
 * setForward turns the triangle row by rotation and setSeconds writes a plural label. start runs
 * an endless animator that lights one icon at a time, and stop cancels it and dims every icon.
 */
package jp.co.zenneno.videoplayerlib

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Double-tap seek indicator: three triangles lit in turn, pointing forward or back, over the
 * seconds skipped so far.
 */
class SecondsView(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val triangleContainer: LinearLayout
    private val icons: List<ImageView>
    private val secondsText: TextView
    private var animator: ValueAnimator? = null
    private var forward = true
    private var seconds = 0

    init {
        val rootView = LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.seconds_view, this)
        triangleContainer = rootView.findViewById<View>(ResourceIds.ViewIds.triangle_container) as LinearLayout
        icons = listOf(
            rootView.findViewById<View>(ResourceIds.ViewIds.icon_1) as ImageView,
            rootView.findViewById<View>(ResourceIds.ViewIds.icon_2) as ImageView,
            rootView.findViewById<View>(ResourceIds.ViewIds.icon_3) as ImageView
        )
        secondsText = rootView.findViewById<View>(R.id.tv_seconds) as TextView
    }

    fun isForward(): Boolean = forward

    fun setForward(forward: Boolean) {
        this.forward = forward
        // Backward seeks show the triangles turned round.
        triangleContainer.rotation = if (forward) 0f else 180f
    }

    fun getSeconds(): Int = seconds

    fun setSeconds(seconds: Int) {
        this.seconds = seconds
        // The count picks the plural form and is also the format argument, so 1 and 10 may get
        // different wording.
        secondsText.text = resources.getQuantityString(ResourceIds.PluralsIds.quick_seek_x_second, seconds, seconds)
    }

    fun start() {
        // Cancelling first keeps a repeated start call from leaving an older animator still
        // changing the icons.
        stop()
        // Values run from 0 to icons.size, so at 3 no index matches and all three icons are dimmed
        // for a moment before the cycle repeats.
        animator = ValueAnimator.ofInt(0, icons.size).apply {
            duration = 750
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { animation ->
                val lit = animation.animatedValue as Int
                icons.forEachIndexed { index, icon -> icon.alpha = if (index == lit) 1f else 0.3f }
            }
            start()
        }
    }

    fun stop() {
        animator?.cancel()
        animator = null
        // Dimming here leaves no icon lit after a cancel in mid-cycle.
        icons.forEach { it.alpha = 0.3f }
    }
}

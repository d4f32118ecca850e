/*
 * A seek bar that draws short horizontal marks over the bar, each placed at a percentage of the
 * padded width. addMarkPoint, clearMarkPoints and setMarkPoints change the stored list, and onDraw
 * reads it. None of these setters request a redraw, so changes appear on the next draw.
 */
package jp.co.zenneno.videoplayerlib.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar
import jp.co.zenneno.videoplayerlib.util.Util

class MarkSeekBar : AppCompatSeekBar {
    private var paint: Paint? = null
    /**
     * Stored in pixels, converted from dp. The default is 2dp.
     */
    private var lineWidth: Float = 0.toFloat()
    private var markColor: Int = 0
    private var markPoints: MutableList<Float>? = null

    constructor(context: Context?) : super(context!!) {
        initialize()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
        initialize()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context!!, attrs, defStyleAttr) {
        initialize()
    }

    private fun initialize() {
        paint = Paint()
        // Each mark is drawn twice as long as this width.
        lineWidth = Util.dpToPx(context, 2.0f)
        markColor = Color.YELLOW
        markPoints = ArrayList()
    }

    fun addMarkPoint(point: Float) {
        markPoints?.add(point)
    }

    fun clearMarkPoints() {
        markPoints?.clear()
    }

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        paint?.color = markColor
        paint?.strokeWidth = lineWidth
        paint?.style = Paint.Style.STROKE

        // Worked example: with lineWidth 4px, the mark is 8px long with offset 4. For a width of
        // 200 with padding 10 on each side, lineMaxLength is 180. Point 50 gives x = 90 + 10 − 4 =
        // 96, so the mark runs from 96 to 104, centred at 100.
        val lineLength = lineWidth * 2
        val startOffset = lineLength / 2f
        val startX = paddingLeft.toFloat()
        val startY = paddingTop.toFloat()
        val lineMaxLength = measuredWidth - startX - paddingRight
        val lineMaxHeight = measuredHeight - startY - paddingBottom

        // Each mark point is a percentage of the bar's width
        markPoints?.forEach { point ->
            val x = lineMaxLength * point / 100f + startX - startOffset
            // Marks sit on the vertical centre of the padded area.
            val y = lineMaxHeight / 2f + startY
            paint?.let { canvas.drawLine(x, y, x + lineLength, y, it) }
        }
    }

    fun setLineWidth(dp: Float) {
        this.lineWidth = Util.dpToPx(context, dp)
    }

    fun setMarkColor(markColor: Int) {
        this.markColor = markColor
    }

    /**
     * The existing list is refilled with copies of the given values, so the caller's list stays
     * separate.
     */
    fun setMarkPoints(markPoints: List<Float>) {
        clearMarkPoints()
        this.markPoints?.addAll(markPoints)
    }
}

/*
 * Draws a shaded region over one half of the view, with a curved inner edge, and grows a circle
 * from the touch point inside it. setTouchPosition picks the half and rebuilds clipPath. A lazily
 * built ValueAnimator drives the circle: each update calls updateRadius and redraws, and onDraw
 * clips to the path before painting the region and the circle. When the animation ends,
 * performAtEnd runs unless performSilently has set the performing flag. cancelAnimation discards
 * the animator, and the next call to getCircleAnimator builds a fresh one.
 */
package jp.co.zenneno.videoplayerlib

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

class CircleClipTapView : View {

    private val clipPath: Path

    /**
     * Chooses which half the region covers; only setTouchPosition flips it, and each flip rebuilds
     * the path.
     */
    private var leftSide: Boolean

    private var touchX: Float = 0f
    private var touchY: Float = 0f

    private var backgroundPaint = Paint()
    private var circlePaint = Paint()

    private val defaultBackgroundColor = "#70FFFFFF"
    private val defaultCircleColor = "#18FFFFFF"

    /**
     * Start from the display size and are replaced by the view size in onSizeChanged; updatePath
     * reads both.
     */
    private var screenWidth: Int
    private var screenHeight: Int
    private var radius: Float = 0f
    private var minRadius: Int
    private var maxRadius: Int

    /**
     * While true, ending the animator skips performAtEnd.
     */
    private var performing: Boolean = false
    private var circleAnimator: ValueAnimator? = null
    var performAtEnd: () -> Unit

    /**
     * The 0f initializer writes the field directly, so no path is built before clipPath is
     * assigned; later assignments rebuild it.
     */
    var arcSize: Float = 0f
        set(value) {
            field = value
            updatePath()
        }

    /**
     * Has no backing field: it reports 650 while no animator exists, and setting it first builds
     * the animator if needed.
     */
    var animationDuration: Long
        get() = circleAnimator?.duration ?: 650
        set(value) {
            getCircleAnimator().duration = value
        }

    constructor(context: Context?, attrs: AttributeSet) : super(context, attrs) {
        requireNotNull(context) { "Context is null." }

        backgroundPaint.apply {
            style = Paint.Style.FILL
            isAntiAlias = true
            color = Color.parseColor(defaultBackgroundColor)
        }

        circlePaint.apply {
            style = Paint.Style.FILL
            isAntiAlias = true
            color = Color.parseColor(defaultCircleColor)
        }

        context.resources.displayMetrics.apply {
            screenWidth = widthPixels
            screenHeight = heightPixels
            // Radii scale with density, so density 3 gives 90 and 1200 pixels.
            minRadius = (30 * density).toInt()
            maxRadius = (400 * density).toInt()
        }

        clipPath = Path()
        leftSide = true
        updatePath()
        performAtEnd = {}
        circleAnimator = getCircleAnimator()
        // The first assignment through the setter, giving a curve 180 pixels deep and rebuilding
        // the path.
        arcSize = 180f
    }

    private fun updateRadius(factor: Float) {
        // The factor runs from 0.04 to 1, so with radii 90 and 1200 the circle starts at 90 + 0.04
        // * 1110 = 134.4 and ends at 1200.
        radius = minRadius + factor * (maxRadius - minRadius)
        invalidate()
    }

    // Clip area on the touched half of the screen, closed by a curve whose depth is arcSize
    private fun updatePath() {
        val middle = screenWidth * 0.5f
        clipPath.apply {
            reset()
            val x0 = if (leftSide) 0f else screenWidth.toFloat()
            val s = if (leftSide) 1 else -1
            moveTo(x0, 0f)
            lineTo(x0 + s * (middle - arcSize), 0f)
            // The control point sits arcSize past the middle. With width 1080 and arcSize 180,
            // the left edge runs from x 360 at top and bottom out to 540 at mid-height. The
            // right side mirrors this at 720 and 540.
            quadTo(x0 + s * (middle + arcSize), screenHeight.toFloat() / 2, x0 + s * (middle - arcSize), screenHeight.toFloat())
            lineTo(x0, screenHeight.toFloat())
            close()
        }
        invalidate()
    }

    fun finishAnimation() {
        getCircleAnimator().end()
    }

    fun cancelAnimation() {
        // The cancelled animator is dropped with its listeners, and a new one with the same
        // duration is built for later runs.
        val keptDuration = animationDuration
        circleAnimator?.cancel()
        circleAnimator?.removeAllListeners()
        circleAnimator = null
        animationDuration = keptDuration
    }

    /**
     * Ending the animator would fire onAnimationEnd, and the flag keeps performAtEnd from running.
     * The body then runs with the radius at its final value, and the animation restarts from 0.04.
     */
    fun performSilently(body: () -> Unit) {
        performing = true
        getCircleAnimator().apply {
            end()
            body()
        }
        performing = false
        getCircleAnimator().start()
    }

    fun setTouchPosition(x: Float, y: Float) {
        touchX = x
        touchY = y
        // Compares against half the display width with integer division, so with 1080 pixels the
        // middle is 540 and x = 540 counts as left.
        if (leftSide != (x <= resources.displayMetrics.widthPixels / 2)) {
            leftSide = !leftSide
            updatePath()
        }
    }

    private fun getCircleAnimator(): ValueAnimator {
        if (circleAnimator == null) {
            circleAnimator = ValueAnimator.ofFloat(0.04f, 1f).apply {
                // circleAnimator is still null here, so this reads the 650 default; the
                // animationDuration setter overrides it afterwards.
                duration = animationDuration
                addUpdateListener { animator -> updateRadius(animator.animatedValue as Float) }
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        if (!performing) {
                            performAtEnd()
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                        // Starting a run makes the view visible.
                        visibility = View.VISIBLE
                    }
                })
            }
        }
        return circleAnimator!!
    }


    var circleBackgroundColor: Int
        get() = backgroundPaint.color
        set(value) {
            backgroundPaint.color = value
        }

    var circleColor: Int
        get() = circlePaint.color
        set(value) {
            circlePaint.color = value
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.apply {
            // Clipping comes first so that both the fill and the circle stay inside the region.
            clipPath(clipPath)
            drawPath(clipPath, backgroundPaint)
            drawCircle(touchX, touchY, radius, circlePaint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The view's own size replaces the display size used since construction.
        screenWidth = w
        screenHeight = h
        updatePath()
    }
}

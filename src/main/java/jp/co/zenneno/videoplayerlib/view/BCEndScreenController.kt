/*
 * Shows an end-of-video screen with up to three recommendation tiles, back and cancel buttons, a
 * hint and a countdown bar that picks the first tile by itself when it finishes. The constructor
 * inflates the layout, and bindViews collects the tiles in a fixed order where index 0 is the
 * featured tile. setRecommendations fills the tiles, and a global layout listener repeats the
 * titles and sizing once the view is first laid out while visible. updateOverlayVisibility
 * switches between the inline and fullscreen looks and recomputes the sizes. showCountdown starts
 * a 10-second animator that any button click cancels; release unhooks listeners and stops the
 * countdown.
 */
package jp.co.zenneno.videoplayerlib.view

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import jp.co.zenneno.videoplayerlib.R
import jp.co.zenneno.videoplayerlib.model.Recommendation
import jp.co.zenneno.videoplayerlib.model.VideoControllerType
import jp.co.zenneno.videoplayerlib.util.Util
import java.util.Locale
import kotlin.math.max

class BCEndScreenController : BaseController {
    private var containerLayout: FrameLayout? = null
    private var topLayout: FrameLayout? = null
    private var recommendationContainer: LinearLayout? = null
    /**
     * Holds tiles 1, 2 and 3 in that order, so an index here is also the index reported to the
     * listener; index 0 gets the large size and is the tile the countdown selects.
     */
    private var recommendationLayouts: MutableList<BCRecommendationLayout>? = null
    private var hintText: TextView? = null
    private var progressBar: ProgressBar? = null
    private var countdownText: TextView? = null
    private var controllerListener: EndScreenListener? = null
    /**
     * Kept after setRecommendations so the layout pass can apply the titles again once the view is
     * visible.
     */
    private var recommendations: List<Recommendation>? = null
    private var countdownAnimator: ObjectAnimator? = null
    /**
     * Only a working reference while bindViews wires each tile; release clears it.
     */
    private var recommendationLayout: BCRecommendationLayout? = null
    private var recommendationClickListener: OnClickListener? = null
    private var handler: Handler? = null
    var displayAsPlaylist: Boolean = false
        /**
         * Sets whether the recommendations should be displayed as a playlist.
         *
         * @param displayAsPlaylist true iff the recommendations should be displayed as a playlist.
         */
        set(displayAsPlaylist) {
            field = displayAsPlaylist
            // Only the true case changes the texts, so setting false later leaves them as they
            // were; the flag also switches fullscreen sizing to a single tile.
            if (displayAsPlaylist) {
                val titleText = findViewById<View>(R.id.bc_title_text_view) as TextView
                val hintText = findViewById<View>(R.id.bc_hint_text_view) as TextView

                titleText.text = context.getString(R.string.bc_end_screen_next_episode_title_text)
                hintText.text = context.getString(R.string.bc_end_screen_next_episode_title_text)
            }
        }

    // Once the end screen is shown, lays out the recommendations a single time and fills in their titles.
    private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? =
        object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Layout passes while hidden are skipped and the listener stays registered, so
                // sizing waits for the first pass with real container dimensions and then runs
                // only once.
                if (visibility == VISIBLE) {
                    removeGlobalLayoutListener(containerLayout?.viewTreeObserver, this)
                    updateLayoutSizes()
                    if (recommendations != null) {
                        for (i in recommendationLayouts!!.indices) {
                            val recLayout = recommendationLayouts!![i]
                            // With two recommendations, tiles 0 and 1 get their titles and tile 2
                            // gets an empty title.
                            recLayout.setTitle(if (i < recommendations!!.size) recommendations!![i].title else "")
                        }
                    }
                }
            }
        }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        // Passing this as the root attaches the inflated children directly to this view.
        val view = LayoutInflater.from(context).inflate(R.layout.bc_end_screen_controller, this)!!
        bindViews(view)
    }

    private fun bindViews(rootView: View) {
        containerLayout = rootView.findViewById<View>(R.id.bc_container_layout) as FrameLayout
        // Registered right away so the first visible layout pass triggers sizing.
        globalLayoutListener?.let { this.containerLayout?.getViewTreeObserver()?.addOnGlobalLayoutListener(it) }

        topLayout = rootView.findViewById<View>(R.id.bc_top_layout) as FrameLayout
        val backButton = rootView.findViewById<View>(R.id.bc_back_button_layout) as FrameLayout
        backButton.setOnClickListener { v -> this.onBackButtonClicked(v) }

        recommendationContainer = rootView.findViewById<View>(R.id.bc_recommendation_container_layout) as LinearLayout

        // One listener serves all tiles; the clicked view itself tells which tile was chosen.
        recommendationClickListener = OnClickListener { view -> this.onRecommendationClicked(view) }
        recommendationLayouts = ArrayList<BCRecommendationLayout>()
        val layout1 = rootView.findViewById<View>(R.id.bc_recommendation_layout1) as BCRecommendationLayout
        recommendationLayout = layout1
        recommendationLayout!!.setOnClickListener(recommendationClickListener)
        // The featured tile centres its title, while the two smaller tiles align theirs to the
        // start edge.
        recommendationLayout!!.setTitleGravity(Gravity.CENTER)
        recommendationLayout?.let { recommendationLayouts?.add(it) }

        val layout2 = rootView.findViewById<View>(R.id.bc_recommendation_layout2) as BCRecommendationLayout
        recommendationLayout = layout2
        recommendationLayout!!.setOnClickListener(recommendationClickListener)
        recommendationLayout!!.setTitleGravity(Gravity.START or Gravity.CENTER_VERTICAL)
        recommendationLayout?.let { recommendationLayouts?.add(it) }

        val layout3 = rootView.findViewById<View>(R.id.bc_recommendation_layout3) as BCRecommendationLayout
        recommendationLayout = layout3
        recommendationLayout!!.setOnClickListener(recommendationClickListener)
        recommendationLayout!!.setTitleGravity(Gravity.START or Gravity.CENTER_VERTICAL)
        recommendationLayout?.let { recommendationLayouts?.add(it) }

        hintText = rootView.findViewById<View>(R.id.bc_hint_text_view) as TextView

        progressBar = rootView.findViewById<View>(R.id.bc_progress_bar) as ProgressBar
        // The bar and the number stay empty until a countdown starts.
        progressBar!!.setProgress(0)

        countdownText = rootView.findViewById<View>(R.id.bc_countdown_text_view) as TextView
        countdownText!!.setText("")

        val cancelButton = rootView.findViewById<View>(R.id.bc_cancel_button_layout) as FrameLayout
        cancelButton.setOnClickListener { v -> this.onCancelButtonClicked(v) }
    }

    private fun onBackButtonClicked(view: View?) {
        // Each button cancels the countdown first, so the automatic selection cannot fire after
        // the user has acted.
        cancelCountdown()
        controllerListener?.onBackClick(view)
    }

    private fun onRecommendationClicked(view: View?) {
        cancelCountdown()
        // The position in recommendationLayouts, 0 to 2, because only the tiles use this listener.
        val index = recommendationLayouts!!.indexOf(view)
        // The recommendation is null for a tile that setRecommendations left without data.
        controllerListener?.onRecommendationSelected((view as BCRecommendationLayout).recommendation, index, false)
    }

    private fun onCancelButtonClicked(view: View?) {
        cancelCountdown()
        controllerListener?.onCancelClick(view)
    }

    fun isDisplayingAsPlaylist(): Boolean {
        return displayAsPlaylist
    }

    private fun updateLayoutSizes() {
        val isInline = controllerType === VideoControllerType.INLINE
        val isFullscreen = controllerType === VideoControllerType.FULLSCREEN

        // Any controller type other than INLINE or FULLSCREEN hides the whole container.
        containerLayout?.setVisibility(if (isInline || isFullscreen) VISIBLE else GONE)

        // Inline shows only tile 0, filling the container; the other tiles shrink to zero size.
        if (isInline) {
            recommendationContainer?.setPadding(0, 0, 0, 0)

            val recommendationLayoutParams = recommendationContainer?.getLayoutParams()
            recommendationLayoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
            recommendationLayoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
            recommendationContainer?.setLayoutParams(recommendationLayoutParams)

            if (recommendationLayouts != null) {
                val layoutCount = recommendationLayouts!!.size
                for (i in 0..<layoutCount) {
                    val recLayout = recommendationLayouts!!.get(i)
                    val layoutParams = recLayout.getLayoutParams()

                    if (i == 0) {
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                    } else {
                        layoutParams.width = 0
                        layoutParams.height = 0
                    }

                    recLayout.setLayoutParams(layoutParams)
                }
            }
        } else if (isFullscreen) {
            // The padding is 1 dp in pixels, and 24 of them are subtracted before the long side is
            // split into three columns.
            val padding = Util.dpToPx(context, 1f)
            val defaultPadding = 24 * padding
            val containerWidth = containerLayout!!.getWidth()
            val containerHeight = containerLayout!!.getHeight()
            // Uses the longer side so orientation does not matter; e.g. a 1944x1080 container
            // where 1 dp is 1 px gives (1944-24)/3 = 640 wide.
            val recommendationWidthRatio = (max(containerWidth, containerHeight) - defaultPadding) / 3

            // A 16:9 cell: 640 / 16 * 9 = 360.
            val recommendationHeightRatio = recommendationWidthRatio / 16 * 9

            recommendationContainer?.setPadding(padding.toInt(), padding.toInt(), padding.toInt(), padding.toInt())

            val recommendationLayoutParams = recommendationContainer?.getLayoutParams()
            // Three columns by two rows plus 3 px, e.g. 1923x723 for 640x360 cells.
            recommendationLayoutParams?.width = recommendationWidthRatio.toInt() * 3 + 3
            recommendationLayoutParams?.height = recommendationHeightRatio.toInt() * 2 + 3
            recommendationContainer?.setLayoutParams(recommendationLayoutParams)

            if (recommendationLayouts != null) {
                val layoutCount = recommendationLayouts!!.size
                for (i in 0..<layoutCount) {
                    val recLayout = recommendationLayouts!!.get(i)
                    val layoutParams = recLayout.getLayoutParams()

                    // As a playlist, tile 0 takes the whole 3x2 area and the other tiles collapse
                    // to zero.
                    if (isDisplayingAsPlaylist()) {
                        if (i != 0) {
                            layoutParams.width = 0
                            layoutParams.height = 0
                        } else {
                            layoutParams.width = recommendationWidthRatio.toInt() * 3
                            layoutParams.height = recommendationHeightRatio.toInt() * 2
                        }
                    } else {
                        val defaultWidth = recommendationWidthRatio.toInt()
                        val defaultHeight = recommendationHeightRatio.toInt()

                        // Otherwise tile 0 covers a 2x2 block, e.g. 1280x720, and tiles 1 and 2
                        // each take one 640x360 cell.
                        if (i == 0) {
                            layoutParams.width = defaultWidth * 2
                            layoutParams.height = defaultHeight * 2
                        } else {
                            layoutParams.width = defaultWidth
                            layoutParams.height = defaultHeight
                        }
                    }

                    recLayout.setLayoutParams(layoutParams)
                }
            }
        }
    }

    /**
     * Inline hides the top bar and shows the hint; fullscreen does the reverse and gives tile 0 a
     * gradient overlay instead of the plain one.
     */
    override fun updateOverlayVisibility() {
        val isInline = controllerType === VideoControllerType.INLINE
        val isFullscreen = controllerType === VideoControllerType.FULLSCREEN

        containerLayout?.setVisibility(if (isInline || isFullscreen) VISIBLE else GONE)

        if (isInline) {
            topLayout?.setVisibility(GONE)
            if (recommendationLayouts!!.size > 0) {
                recommendationLayouts!!.get(0).setOverlayBackground(R.drawable.bc_thumbnail_overlay)
            }
            hintText?.setVisibility(VISIBLE)
        } else if (isFullscreen) {
            topLayout?.setVisibility(VISIBLE)
            if (recommendationLayouts!!.size > 0) {
                recommendationLayouts!!.get(0).setOverlayBackground(R.drawable.bc_thumbnail_overlay_gradient)
            }
            hintText?.setVisibility(GONE)
        }

        // Update recommendation layouts.
        updateLayoutSizes()
    }

    override fun release() {
        super.release()

        // Clears each tile's click listener and views so no tile calls back into this controller
        // afterwards.
        recommendationLayouts?.forEach { recLayout ->
            recLayout.setOnClickListener(null)
            recLayout.clearViews()
        }

        recommendationClickListener = null
        recommendationLayout = null
        controllerListener = null
        recommendations = null

        // Stops a running countdown so its end cannot select a recommendation after release.
        cancelCountdown()

        // Must run before the field is nulled below, because removal needs the same listener
        // instance.
        containerLayout?.getViewTreeObserver()?.removeOnGlobalLayoutListener(globalLayoutListener)

        handler?.removeCallbacksAndMessages(null)
        handler = null

        globalLayoutListener = null
    }

    override fun getControllerListener(): ControllerListener? {
        return controllerListener
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    @SuppressLint("ObjectAnimatorBinding")
    private fun startCountdown() {
        // Any earlier animator is stopped first, so only one countdown runs at a time.
        cancelCountdown()

        // Drives the bar from 0 to 100 through its progress setter over COUNTDOWN_DURATION_MS.
        countdownAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 100)
        countdownAnimator!!.setDuration(COUNTDOWN_DURATION_MS.toLong())
        countdownAnimator!!.addListener(object : Animator.AnimatorListener {
            // cancel() also triggers onAnimationEnd, so this flag keeps a cancelled countdown from
            // auto-selecting.
            private var cancelled = false

            public override fun onAnimationStart(animation: Animator) {
                if (countdownText != null) {
                    // Shows the full length, 10000 / 1000 = 10, as the countdown begins.
                    val seconds = java.lang.String.format(Locale.getDefault(), "%d", (COUNTDOWN_DURATION_MS / 1000))
                    countdownText?.setText(seconds)
                }
            }

            public override fun onAnimationEnd(animation: Animator) {
                if (cancelled) {
                    return
                }

                // Selects tile 0 with auto set to true; its recommendation is null if none was set
                // for it.
                val firstLayout = recommendationLayouts!!.get(0)
                controllerListener?.onRecommendationSelected(firstLayout.recommendation, 0, true)
            }

            public override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }

            public override fun onAnimationRepeat(animation: Animator) {
            }
        })
        countdownAnimator!!.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animation ->
            val time = (animation.getDuration() - (animation).getCurrentPlayTime()) / 1000
            val timeStr = java.lang.String.format(Locale.getDefault(), "%d", time)
            countdownText?.setText(timeStr)
        })
        countdownAnimator!!.start()
    }

    private fun cancelCountdown() {
        if (countdownAnimator != null) {
            // Update listeners go first so the number stops changing; cancel then runs
            // onAnimationCancel before onAnimationEnd, which sets the flag in time.
            countdownAnimator!!.removeAllUpdateListeners()
            countdownAnimator!!.cancel()
        }
        // Cleared even when nothing was running, so the next startCountdown begins from a clean
        // state.
        countdownAnimator = null
    }

    /**
     * Shows a countdown to the next recommendation.
     */
    fun showCountdown() {
        // Hides the base controller's overlay before the countdown starts.
        super.setOverlayVisible(false)

        startCountdown()
    }

    fun setControllerListener(controllerListener: EndScreenListener?) {
        this.controllerListener = controllerListener
    }

    /**
     * Sets the recommendations to display on the end screen.
     *
     * @param recommendations a list of recommendations.
     */
    fun setRecommendations(recommendations: List<Recommendation>) {
        // Stored for the layout listener, which sets the titles again once the view is visible.
        this.recommendations = recommendations

        val layoutCount = recommendationLayouts!!.size
        for (i in 0..<layoutCount) {
            val recLayout = recommendationLayouts!!.get(i)

            // Extra recommendations beyond the three tiles are ignored, and tiles without one are
            // blanked; e.g. one recommendation fills tile 0 and clears tiles 1 and 2.
            if (i < recommendations.size) {
                val recommendation: Recommendation = recommendations.get(i)

                recLayout.setTitle(recommendation.title)
                recLayout.setThumbnail(recommendation.thumbnail)
                recLayout.recommendation = recommendation
            } else {
                recLayout.setTitle("")
                recLayout.setThumbnail(null)
                recLayout.recommendation = null
            }
        }
    }

    /**
     * A listener for receiving end screen controller interaction events.
     */
    open class EndScreenListener : ControllerListener() {
        /**
         * Invoked when the back button is pressed.
         *
         * @param view the view for the back button.
         */
        open fun onBackClick(view: View?) {
        }

        /**
         * Invoked when the cancel button is pressed.
         *
         * @param view the view for the cancel button.
         */
        open fun onCancelClick(view: View?) {
        }

        /**
         * Invoked when a recommendation has been selected.
         *
         * @param recommendation the selected recommendation.
         * @param index          the index of the selected recommendation.
         * @param auto           true if the recommendation was selected by countdown.
         */
        open fun onRecommendationSelected(recommendation: Recommendation?, index: Int, auto: Boolean) {
        }
    }

    companion object {
        /**
         * Shown to the user in whole seconds, starting at 10.
         */
        private const val COUNTDOWN_DURATION_MS = 10000

        private fun removeGlobalLayoutListener(
            observer: ViewTreeObserver?,
            listener: ViewTreeObserver.OnGlobalLayoutListener
        ) {
            // A null observer makes this do nothing.
            observer?.removeOnGlobalLayoutListener(listener)
        }
    }
}

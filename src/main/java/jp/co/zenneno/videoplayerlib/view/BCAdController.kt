/*
 * Inflates the ad controller layout into itself, binds its views, and forwards taps on the close,
 * screen-size and play/pause controls to an AdControllerListener. Player code pushes state in
 * through setDuration, setProgress, setExpressTitle and updatePlayPauseVisibility. setDuration
 * stores the length as the seek bar's max, and updateLayoutVisibility later reads that max back to
 * size the time labels. Bar visibility follows controllerType from BaseController. The play and
 * pause buttons are shown one at a time: every shown path that changes them sets one to GONE and
 * the other to VISIBLE.
 */
package jp.co.zenneno.videoplayerlib.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import jp.co.zenneno.videoplayerlib.R
import jp.co.zenneno.videoplayerlib.model.VideoControllerType
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * A custom video controller for Ad.
 */
class BCAdController(context: Context?, attrs: AttributeSet?) : BaseController(context, attrs) {

    /**
     * ControllerListener.
     */
    open class AdControllerListener : ControllerListener() {

        /**
         * On Play.
         *
         * @param v View
         */
        open fun onPlay(v: View?) {

        }

        /**
         * On Pause.
         *
         * @param v View
         */
        open fun onPause(v: View?) {

        }

        /**
         * On Close.
         *
         * @param v View
         */
        open fun onClose(v: View?) {

        }

        /**
         * On Screen size Change.
         *
         * @param v View
         */
        open fun onScreenSizeChange(v: View?, isLarge: Boolean) {

        }
    }

    private var containerLayout: RelativeLayout? = null
    private var topLayout: RelativeLayout? = null
    private var bottomLayout: RelativeLayout? = null
    private var closeButton: ImageView? = null
    private var screenLargeButtonLayout: FrameLayout? = null
    private var screenSmallButtonLayout: FrameLayout? = null
    private var progressText: TextView? = null
    private var durationText: TextView? = null
    private var adText: TextView? = null
    private var seekBar: SeekBar? = null

    /**
     * Public so callers can reach the buttons directly. Their visibility is toggled by their own
     * clicks, by updatePlayPauseVisibility and by the initial state set in bindViews.
     */
    var playButton: ImageButton? = null
    var pauseButton: ImageButton? = null
    /**
     * Typed as AdControllerListener so the click handlers can call the ad callbacks.
     * getControllerListener returns it under the base type, and release sets it to null.
     */
    private var controllerListener: AdControllerListener? = null

    init {
        // Inflating with this as the root attaches the views to this controller and returns this
        // root. As a result, inflatedLayout.findViewById and plain findViewById search the same
        // tree.
        val inflatedLayout = LayoutInflater.from(context).inflate(R.layout.bc_ad_controller, this)
        // The fields are assigned only here, so all setters depend on bindViews having run inside
        // init.
        bindViews(inflatedLayout!!)
    }

    /**
     * Set time text(progress or duration text).
     *
     * @param textView TextView
     * @param msec     time(msec)
     */
    private fun setTimeText(textView: TextView?, msec: Int) {
        // Hours are not wrapped, while minutes and seconds are taken modulo 60. For example,
        // 3725000 ms gives 1 h, 2 min, 5 s and becomes "1:02:05". 65000 ms has zero hours, so it
        // becomes "1:05".
        val seconds = TimeUnit.MILLISECONDS.toSeconds(msec.toLong()) % 60
        val minnutes = TimeUnit.MILLISECONDS.toMinutes(
                msec.toLong()) % 60
        val hours = TimeUnit.MILLISECONDS.toHours(msec.toLong())
        if (hours > 0) {
            textView?.text = String.format(
                    Locale.getDefault(),
                    "%d:%02d:%02d", hours, minnutes, seconds)
        } else {
            textView?.text = String.format(
                    Locale.getDefault(),
                    "%d:%02d", minnutes, seconds)
        }
    }

    private fun setPlaybackLayoutVisible(visible: Boolean) {
        // Looks the view up by id on every call. The cast to FrameLayout throws if the id is
        // missing or the view has another type.
        val playbackLayout = findViewById<View>(R.id.bc_playback_layout) as FrameLayout
        playbackLayout.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Set controller view to member variable.
     */
    private fun bindViews(inflatedLayout: View) {
        containerLayout = inflatedLayout.findViewById<View>(R.id.bc_container_layout) as RelativeLayout
        topLayout = inflatedLayout.findViewById<View>(R.id.bc_top_layout) as RelativeLayout
        closeButton = inflatedLayout.findViewById<View>(R.id.bc_close_button) as ImageView
        // The click listener sits on the layout around the close icon rather than on the icon, so
        // the whole layout is the tap target.
        inflatedLayout.findViewById<View>(R.id.bc_close_button_layout).setOnClickListener { v ->
            controllerListener?.onClose(v)
        }
        bottomLayout = inflatedLayout.findViewById<View>(R.id.bc_bottom_layout) as RelativeLayout
        seekBar = inflatedLayout.findViewById<View>(R.id.bc_seek_bar) as SeekBar
        progressText = findViewById<View>(R.id.bc_progress_text) as TextView
        // Starts both time labels at "0:00" before any duration or progress arrives.
        setTimeText(progressText, 0)
        durationText = findViewById<View>(R.id.bc_duration_text) as TextView
        setTimeText(durationText, 0)
        screenLargeButtonLayout = inflatedLayout.findViewById<View>(
                R.id.bc_screen_large_button_layout) as FrameLayout
        // The large button asks for the large size (true) and the small button asks for the small
        // size (false). updateLayoutVisibility shows only one of them at a time.
        screenLargeButtonLayout?.setOnClickListener { v ->
            controllerListener?.onScreenSizeChange(v, true)
        }
        screenSmallButtonLayout = inflatedLayout.findViewById<View>(
                R.id.bc_screen_small_button_layout) as FrameLayout
        screenSmallButtonLayout?.setOnClickListener { v ->
            controllerListener?.onScreenSizeChange(v, false)
        }
        playButton = inflatedLayout.findViewById(R.id.bc_playback_button)
        playButton?.setOnClickListener { v ->
            playButton?.visibility = View.GONE
            pauseButton?.visibility = View.VISIBLE
            controllerListener?.onPlay(v)
        }
        pauseButton = inflatedLayout.findViewById<View>(R.id.bc_pause_button) as ImageButton
        pauseButton?.setOnClickListener { v ->
            playButton?.visibility = View.VISIBLE
            pauseButton?.visibility = View.GONE
            controllerListener?.onPause(v)
        }
        // The initial state assumes playback is running, so the pause button is the one shown.
        playButton?.visibility = View.GONE
        pauseButton?.visibility = View.VISIBLE
        adText = inflatedLayout.findViewById(R.id.bc_ad_text)
        hideAdText()
        // The playback layout stays hidden, and no other shown method makes it visible again.
        setPlaybackLayoutVisible(false)

    }

    /**
     * Set controller view size.
     *
     * @param duration Duration
     */
    private fun setTimeViewWidth(duration: Int) {
        val hours = TimeUnit.MILLISECONDS.toHours(duration.toLong())
        // The wider label width is used once the duration reaches one hour, leaving room for the
        // extra "h:" field. For example, at density 2.0 a 30-minute duration gives 40 × 2.0 = 80
        // px, and a 90-minute duration gives 120 px.
        val widthDp = if (hours > 0) 60 else 40
        val scale = resources.displayMetrics.density
        val newDurationWidth = widthDp * scale
        val progressLayoutParams = progressText?.layoutParams
        progressLayoutParams!!.width = newDurationWidth.toInt()
        // Assigning the params back requests a new layout, so the width change takes effect. Both
        // labels always get the same width.
        progressText?.layoutParams = progressLayoutParams
        val durationLayoutParams = durationText?.layoutParams
        durationLayoutParams!!.width = newDurationWidth.toInt()
        durationText?.layoutParams = durationLayoutParams
    }

    /**
     * Release instance.
     */
    override fun release() {
        super.release()
        // Clearing the listener means later taps on this controller call no callbacks.
        controllerListener = null
    }

    /**
     * Decide if the layout is visible by the type of the Controller.
     */
    override fun updateLayoutVisibility() {
        val isOffController = controllerType === VideoControllerType.NONE
        val isInLineController = controllerType === VideoControllerType.INLINE
        val isFullScreenController = controllerType === VideoControllerType.FULLSCREEN

        // NONE hides everything. INLINE shows only the bottom bar. FULLSCREEN shows both bars. Any
        // other type leaves the container visible with both bars hidden.
        containerLayout?.visibility = if (isOffController) View.GONE else View.VISIBLE

        topLayout?.visibility = if (isFullScreenController) View.VISIBLE else View.GONE
        bottomLayout?.visibility = if (isFullScreenController || isInLineController) View.VISIBLE
        else View.GONE

        // The large-size button appears in every mode except fullscreen, where only the small-size
        // button is shown.
        if (isFullScreenController) {
            screenLargeButtonLayout?.visibility = View.GONE
            screenSmallButtonLayout?.visibility = View.VISIBLE
        } else {
            screenLargeButtonLayout?.visibility = View.VISIBLE
            screenSmallButtonLayout?.visibility = View.GONE
        }
        // Uses the duration that setDuration stored as the seek bar max. Before setDuration, the
        // SeekBar default max of 100 ms gives the narrower width.
        setTimeViewWidth(seekBar?.max!!)

    }

    /**
     * hide Ad Text.
     */
    fun hideAdText() {
        adText?.visibility = View.GONE
    }

    /**
     * Lets the player sync the buttons with its real state. This path only changes visibility and
     * does not call onPlay or onPause.
     */
    fun updatePlayPauseVisibility(isPlaying: Boolean) {
        if (isPlaying) {
            playButton?.visibility = View.GONE
            pauseButton?.visibility = View.VISIBLE
        } else {
            playButton?.visibility = View.VISIBLE
            pauseButton?.visibility = View.GONE
        }
    }
    /**
     * Get ControllerListener.
     *
     * @return ControllerListener
     */
    override fun getControllerListener(): ControllerListener? {
        return controllerListener
    }

    /**
     * Set ControllerListener.
     *
     * @param controllerListener ControllerListener
     */
    fun setControllerListener(controllerListener: AdControllerListener?) {
        // Accepts null, which stops all callbacks from this controller.
        this.controllerListener = controllerListener
    }

    /**
     * Set Duration IU.
     *
     * @param duration Duration
     */
    fun setDuration(duration: Int) {
        // The seek bar max set here is read back later by updateLayoutVisibility to recompute the
        // label widths.
        setTimeText(durationText, duration)
        seekBar?.max = duration
        setTimeViewWidth(duration)
    }

    /**
     * Set ExpressTitle Text.
     *
     * @param title title
     */
    fun setExpressTitle(title: String) {
        adText?.visibility = View.VISIBLE
        // Shows the ad text, which stays visible until hideAdText is called.
        adText?.text = title
    }

    /**
     * Set Progress.
     *
     * @param progress Progress
     */
    fun setProgress(progress: Int) {
        // The label shows the raw value. SeekBar clamps its own progress to its max, so the label
        // and bar can disagree if progress exceeds the duration.
        setTimeText(progressText, progress)
        seekBar?.progress = progress
    }
}

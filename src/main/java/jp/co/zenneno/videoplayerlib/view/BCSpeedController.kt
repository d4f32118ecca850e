/*
 * Lets the user pick a playback speed of 1.0, 1.3 or 1.7 and reports choices and close requests to
 * a SpeedControllerListener. The controller type decides whether the portrait or the landscape
 * button row is shown. The chosen value lives in currentSpeed: it is read from the default shared
 * preferences at construction and written back under the same key when the close button area is
 * clicked while a listener is set. Every assignment to speed goes through its setter, which
 * redraws the buttons and hint via updateSpeedViews; refresh redraws them too. The listener is set
 * with setControllerListener and dropped again by reset.
 */
package jp.co.zenneno.videoplayerlib.view

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import jp.co.zenneno.videoplayerlib.ResourceIds
import jp.co.zenneno.videoplayerlib.model.VideoControllerType

class BCSpeedController : BaseController {

    private var containerLayout: RelativeLayout? = null
    private var closeButton: ImageView? = null
    private var speed10OnPortButton: TextView? = null
    private var speed10OffPortButton: TextView? = null
    private var speed10OnLandButton: TextView? = null
    private var speed10OffLandButton: TextView? = null
    private var speed13OnPortButton: TextView? = null
    private var speed13OffPortButton: TextView? = null
    private var speed13OnLandButton: TextView? = null
    private var speed13OffLandButton: TextView? = null
    private var speed17OnPortButton: TextView? = null
    private var speed17OffPortButton: TextView? = null
    private var speed17OnLandButton: TextView? = null
    private var speed17OffLandButton: TextView? = null
    private var speedLayoutPort: LinearLayout? = null
    private var speedLayoutLand: LinearLayout? = null
    private var hintTextView: TextView? = null
    private var controllerListener: SpeedControllerListener? = null
    /**
     * Key shared by the constructor's read and onCloseClick's write; renaming it loses previously
     * saved speeds.
     */
    private val speedValueKey = "speed_value"
    @Suppress("DEPRECATION")
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(
        context.applicationContext
    )
    /**
     * Backing value for speed; assigning it directly, as the constructor does, skips the redraw
     * that the setter performs.
     */
    private var currentSpeed = 1.0f

    var speed: Float
        get() = currentSpeed
        set(value) {
            currentSpeed = value
            updateSpeedViews()
        }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val r = LayoutInflater.from(context).inflate(
            ResourceIds.LayoutIds.bc_speed_controller,
            this
        )
        currentSpeed = 1.0f
        // Store the default speed the first time the controller is used
        if (preferences.getFloat(speedValueKey, 0f) == 0f) {
            preferences.edit().putFloat(speedValueKey, 1.0f).apply()
        }
        currentSpeed = preferences.getFloat(speedValueKey, 1.0f)
        // Runs after the stored speed is loaded, so the views bound here are first drawn with that
        // speed.
        bindViews(r)
    }

    private fun bindViews(rootView: View) {
        containerLayout = rootView.findViewById<View>(ResourceIds.ViewIds.bc_container_layout) as RelativeLayout
        // The handler returns true for every event, so touches on the container are consumed and
        // not passed on.
        containerLayout?.setOnTouchListener { view, event -> onContainerTouch(view, event) }

        closeButton = rootView.findViewById<View>(ResourceIds.ViewIds.bc_close_button) as ImageView
        rootView.findViewById<View>(ResourceIds.ViewIds.bc_close_button_layout)
            .setOnClickListener { view -> onCloseClick(view) }

        // One listener serves all twelve speed buttons; onSpeedButtonClick tells them apart by
        // identity.
        val speedListener = View.OnClickListener { view -> onSpeedButtonClick(view) }
        speed10OnPortButton = rootView.findViewById<View>(ResourceIds.ViewIds.bc_speed10_button_on_port) as TextView
        speed10OnPortButton?.setOnClickListener(speedListener)

        speed10OffPortButton = rootView.findViewById<View>(ResourceIds.ViewIds.bc_speed10_button_off_port) as TextView
        speed10OffPortButton?.setOnClickListener(speedListener)

        speed10OnLandButton = rootView.findViewById<View>(ResourceIds.ViewIds.bc_speed10_button_on_land) as TextView
        speed10OnLandButton?.setOnClickListener(speedListener)

        speed10OffLandButton =
            rootView.findViewById<View>(ResourceIds.ViewIds.bc_speed10_button_off_land) as TextView
        speed10OffLandButton?.setOnClickListener(speedListener)

        speed13OnPortButton = rootView.findViewById<View>(ResourceIds.ViewIds.bc_speed13_button_on_port) as TextView
        speed13OnPortButton?.setOnClickListener(speedListener)

        speed13OffPortButton = rootView.findViewById<View>(ResourceIds.ViewIds.bc_speed13_button_off_port) as TextView
        speed13OffPortButton?.setOnClickListener(speedListener)

        speed13OnLandButton = rootView.findViewById<View>(ResourceIds.ViewIds.bc_speed13_button_on_land) as TextView
        speed13OnLandButton?.setOnClickListener(speedListener)

        speed13OffLandButton =
            rootView.findViewById<View>(ResourceIds.ViewIds.bc_speed13_button_off_land) as TextView
        speed13OffLandButton?.setOnClickListener(speedListener)

        speed17OnPortButton = rootView.findViewById<View>(ResourceIds.ViewIds.bc_speed17_button_on_port) as TextView
        speed17OnPortButton?.setOnClickListener(speedListener)

        speed17OffPortButton = rootView.findViewById<View>(ResourceIds.ViewIds.bc_speed17_button_off_port) as TextView
        speed17OffPortButton?.setOnClickListener(speedListener)

        speed17OnLandButton = rootView.findViewById<View>(ResourceIds.ViewIds.bc_speed17_button_on_land) as TextView
        speed17OnLandButton?.setOnClickListener(speedListener)

        speed17OffLandButton =
            rootView.findViewById<View>(ResourceIds.ViewIds.bc_speed17_button_off_land) as TextView
        speed17OffLandButton?.setOnClickListener(speedListener)

        speedLayoutPort = rootView.findViewById<View>(ResourceIds.ViewIds.bc_speed_layout_port) as LinearLayout
        speedLayoutLand = rootView.findViewById<View>(ResourceIds.ViewIds.bc_speed_layout_land) as LinearLayout
        hintTextView = rootView.findViewById<View>(ResourceIds.ViewIds.bc_hint_text_view) as TextView
        updateSpeedViews()
    }

    private fun onContainerTouch(view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            // Closes on finger lift and passes the close button as the view. Unlike onCloseClick,
            // this path does not save the speed to preferences.
            controllerListener?.onClose(closeButton)
        }
        return true
    }

    private fun onCloseClick(view: View) {
        // The speed is saved only when a listener is set, so after reset a close click neither
        // saves nor notifies.
        controllerListener?.let {
            preferences.edit().putFloat(speedValueKey, speed).apply()
            it.onClose(view)
        }
    }

    private fun onSpeedButtonClick(view: View) {
        // Only the Off buttons, which are shown for unselected speeds, change the speed, and the
        // setter then redraws through updateSpeedViews. Tapping the visible On button of the
        // current speed changes nothing but still notifies the listener.
        if (view === speed10OffPortButton || view === speed10OffLandButton) {
            speed = 1.0f
        } else if (view === speed13OffPortButton || view === speed13OffLandButton) {
            speed = 1.3f
        } else if (view === speed17OffPortButton || view === speed17OffLandButton) {
            speed = 1.7f
        }
        controllerListener?.onSpeedSelected(view)
    }

    private fun updateSpeedViews() {
        // Each speed has an On and an Off button per orientation, and at most one of each pair is
        // visible. Fullscreen uses the landscape row and hides the portrait row; any other type
        // does the reverse. For speed 1.3 in fullscreen, speed13OnLand shows, speed13OffLand
        // hides, and the 1.0 and 1.7 Off buttons show.
        if (controllerType == VideoControllerType.FULLSCREEN) {
            speed10OnLandButton?.visibility = if (speed == 1.0f) View.VISIBLE else View.GONE
            speed10OffLandButton?.visibility = if (speed == 1.0f) View.GONE else View.VISIBLE
            speed13OnLandButton?.visibility = if (speed == 1.3f) View.VISIBLE else View.GONE
            speed13OffLandButton?.visibility = if (speed == 1.3f) View.GONE else View.VISIBLE
            speed17OnLandButton?.visibility = if (speed == 1.7f) View.VISIBLE else View.GONE
            speed17OffLandButton?.visibility = if (speed == 1.7f) View.GONE else View.VISIBLE
            speedLayoutPort?.visibility = View.GONE
            speedLayoutLand?.visibility = View.VISIBLE
        } else {
            speed10OnPortButton?.visibility = if (speed == 1.0f) View.VISIBLE else View.GONE
            speed10OffPortButton?.visibility = if (speed == 1.0f) View.GONE else View.VISIBLE
            speed13OnPortButton?.visibility = if (speed == 1.3f) View.VISIBLE else View.GONE
            speed13OffPortButton?.visibility = if (speed == 1.3f) View.GONE else View.VISIBLE
            speed17OnPortButton?.visibility = if (speed == 1.7f) View.VISIBLE else View.GONE
            speed17OffPortButton?.visibility = if (speed == 1.7f) View.GONE else View.VISIBLE
            speedLayoutPort?.visibility = View.VISIBLE
            speedLayoutLand?.visibility = View.GONE
        }

        // Comparisons use exact float equality. A stored value other than 1.0, 1.3 or 1.7, such as
        // 1.5, leaves every Off button visible and the hint empty.
        val hint = when(speed) {
            1.0f -> resources.getString(ResourceIds.StringIds.bc_speed_10_text)
            1.3f -> resources.getString(ResourceIds.StringIds.bc_speed_13_text)
            1.7f -> resources.getString(ResourceIds.StringIds.bc_speed_17_text)
            else -> ""
        }
        hintTextView?.text = hint
    }

    override fun reset() {
        super.reset()
        // After this, clicks and touches reach no listener, and onCloseClick stops saving the
        // speed.
        controllerListener = null
    }

    override fun refresh() {
        // Re-applies the visibility rules for the current speed and controller type without
        // changing the speed.
        updateSpeedViews()
    }

    /**
     * Exposes the speed listener to the base class as its general listener type. It is null until
     * setControllerListener is called, and again after reset.
     */
    override fun getControllerListener(): BaseController.ControllerListener? {
        return controllerListener
    }

    fun setControllerListener(controllerListener: SpeedControllerListener?) {
        this.controllerListener = controllerListener
    }

    /**
     * Both callbacks are empty by default, so a subclass overrides only the ones it needs.
     */
    open class SpeedControllerListener : BaseController.ControllerListener() {

        open fun onClose(view: View?) {}

        open fun onSpeedSelected(view: View?) {}

    }
}

/*
 * Inflates a quality-selection overlay and shows either a portrait or a landscape row of buttons,
 * chosen by controllerType. Clicks on the quality buttons are mapped to AUTO, MIDDLE or LOW and
 * assigned to qualityType, whose setter redraws the views only when the value changes.
 * onQualityChanged is then called on every click, even when the type did not change. A touch
 * released on the background, or a tap on the close area, sends onClose. refreshQualityViews swaps
 * backgrounds only on the three portrait "On" buttons and updates the hint text for the current
 * type.
 */
package jp.co.zenneno.videoplayerlib.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import jp.co.zenneno.videoplayerlib.R
import jp.co.zenneno.videoplayerlib.model.QualityType
import jp.co.zenneno.videoplayerlib.model.VideoControllerType

/**
 * A custom video controller for Quality.
 */
class BCQualityController(context: Context?, attrs: AttributeSet?) : BaseController(context, attrs) {

    /**
     * Listener of BCQualityController.
     */
    open class QualityControllerListener : ControllerListener() {

        /**
         * On Change Quality.
         *
         * @param v           View
         * @param qualityType QualityType
         */
        open fun onQualityChanged(v: View?, qualityType: QualityType?) {

        }

        /**
         * On Close.
         *
         * @param v View
         */
        open fun onClose(v: View?) {

        }
    }

    private var containerLayout: RelativeLayout? = null
    private var topLayout: FrameLayout? = null
    private var portQualityLayout: LinearLayout? = null
    private var landQualityLayout: LinearLayout? = null
    private var closeButton: ImageView? = null
    private var autoOnPortButton: ImageButton? = null
    private var autoOffPortButton: ImageButton? = null
    private var autoOnLandButton: ImageButton? = null
    private var autoOffLandButton: ImageButton? = null
    private var middleOnPortButton: ImageButton? = null
    private var middleOffPortButton: ImageButton? = null
    private var ecoOnLandButton: ImageButton? = null
    private var ecoOffLandButton: ImageButton? = null
    private var lowOnPortButton: ImageButton? = null
    private var lowOffPortButton: ImageButton? = null
    private var lowOnLandButton: ImageButton? = null
    private var lowOffLandButton: ImageButton? = null
    private var hintTextView: TextView? = null
    /**
     * Cleared by release, after which no callbacks fire.
     */
    private var controllerListener: QualityControllerListener? = null

    /**
     * QualityType.
     */
    // The default value is auto.
    var qualityType: QualityType = QualityType.AUTO
        set(type) {
            // Check if the same
            if (type == field) {
                // Assigning the current value returns here, so no redraw happens. The click
                // handler still calls onQualityChanged afterwards.
                return
            }
            field = type
            // Redraws the views after the field update so refreshQualityViews reads the new type.
            refreshQualityViews()
        }

    init {
        val inflatedLayout = LayoutInflater.from(context).inflate(R.layout.bc_quality_controller, this)
        // All fields are bound only here, so bindViews must run during construction before any
        // setter or visibility update.
        bindViews(inflatedLayout!!)
    }

    /**
     * Set controller view to member variable.
     */
    private fun bindViews(inflatedLayout: View) {
        // Close when the background is touched.
        containerLayout = inflatedLayout.findViewById<View>(R.id.bc_container_layout) as RelativeLayout
        // Returning true consumes every touch event on the background, so touches do not reach
        // views beneath it. onClose fires only on ACTION_UP and is passed closeButton rather than
        // the container.
        containerLayout?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                controllerListener?.onClose(closeButton)
            }
            true
        }
        topLayout = inflatedLayout.findViewById<View>(R.id.bc_top_layout) as FrameLayout
        closeButton = inflatedLayout.findViewById<View>(R.id.bc_close_button) as ImageView
        inflatedLayout.findViewById<View>(R.id.bc_close_button_layout).setOnClickListener { v ->
            controllerListener?.onClose(v)
        }
        portQualityLayout = inflatedLayout.findViewById<View>(R.id.bc_quality_layout_port) as LinearLayout
        landQualityLayout = inflatedLayout.findViewById<View>(R.id.bc_quality_layout_land) as LinearLayout

        // One listener serves every quality button and tells them apart by identity (===). A
        // button that matches no branch keeps the current type, so only the callback fires.
        val onQualityTypeListener = View.OnClickListener { v ->
            val oldQualityType = qualityType
            var newQualityType = oldQualityType
            if (v === autoOnPortButton || v === autoOffPortButton || v === autoOffLandButton) {
                newQualityType = QualityType.AUTO
            } else if (v === middleOnPortButton || v === middleOffPortButton || v === ecoOffLandButton) {
                newQualityType = QualityType.MIDDLE
            } else if (v === lowOnPortButton || v === lowOffPortButton || v === lowOffLandButton) {
                newQualityType = QualityType.LOW
            }
            // The type is assigned before the callback, so the listener already sees the refreshed
            // views and the updated qualityType.
            qualityType = newQualityType
            controllerListener?.onQualityChanged(v, newQualityType)
        }

        autoOnPortButton = inflatedLayout.findViewById<View>(R.id.bc_auto_button_on_port) as ImageButton
        autoOnPortButton?.setOnClickListener(onQualityTypeListener)
        autoOnLandButton = inflatedLayout.findViewById<View>(R.id.bc_auto_button_on_land) as ImageButton
        autoOnLandButton?.setOnClickListener(onQualityTypeListener)
        autoOffLandButton = inflatedLayout.findViewById<View>(R.id.bc_auto_button_off_land) as ImageButton
        autoOffLandButton?.setOnClickListener(onQualityTypeListener)
        middleOnPortButton = inflatedLayout.findViewById<View>(R.id.bc_middle_button_on_port) as ImageButton
        middleOnPortButton?.setOnClickListener(onQualityTypeListener)
        ecoOnLandButton = inflatedLayout.findViewById<View>(R.id.bc_eco_button_on_land) as ImageButton
        ecoOnLandButton?.setOnClickListener(onQualityTypeListener)
        ecoOffLandButton = inflatedLayout.findViewById<View>(R.id.bc_eco_button_off_land) as ImageButton
        ecoOffLandButton?.setOnClickListener(onQualityTypeListener)
        lowOnPortButton = inflatedLayout.findViewById<View>(R.id.bc_low_button_on_port) as ImageButton
        lowOnPortButton?.setOnClickListener(onQualityTypeListener)
        lowOnLandButton = inflatedLayout.findViewById<View>(R.id.bc_low_button_on_land) as ImageButton
        lowOnLandButton?.setOnClickListener(onQualityTypeListener)
        lowOffLandButton = inflatedLayout.findViewById<View>(R.id.bc_low_button_off_land) as ImageButton
        lowOffLandButton?.setOnClickListener(onQualityTypeListener)

        hintTextView = inflatedLayout.findViewById<View>(R.id.bc_hint_text_view) as TextView
        // Draws the initial state for the default AUTO type, including its hint text.
        refreshQualityViews()
    }

    /**
     * Update Quality view.(ON/OFF)
     */
    private fun refreshQualityViews() {
        // HIGH falls into the empty else branch, leaving the button backgrounds as they were,
        // although the hint text below still gets its own string.
        when (qualityType) {
            QualityType.AUTO -> {
                autoOnPortButton?.setBackgroundResource(R.drawable.btn_qulity_auto_on)
                middleOnPortButton?.setBackgroundResource(R.drawable.btn_qulity_save)
                lowOnPortButton?.setBackgroundResource(R.drawable.btn_qulity_low)
            }
            QualityType.MIDDLE -> {
                autoOnPortButton?.setBackgroundResource(R.drawable.btn_qulity_auto)
                middleOnPortButton?.setBackgroundResource(R.drawable.btn_qulity_save_on)
                lowOnPortButton?.setBackgroundResource(R.drawable.btn_qulity_low)
            }
            QualityType.LOW -> {
                autoOnPortButton?.setBackgroundResource(R.drawable.btn_qulity_auto)
                middleOnPortButton?.setBackgroundResource(R.drawable.btn_qulity_save)
                lowOnPortButton?.setBackgroundResource(R.drawable.btn_qulity_low_on)
            }
            else -> {
            }
        }
        val qualityText: Int
        // Every type other than MIDDLE, LOW and HIGH falls back to the auto text.
        qualityText = when (qualityType) {
            QualityType.MIDDLE -> R.string.bc_quality_middle_text
            QualityType.LOW -> R.string.bc_quality_low_text
            QualityType.HIGH -> R.string.bc_quality_high_text
            else -> R.string.bc_quality_auto_text

        }
        hintTextView?.text = resources.getString(qualityText)
    }

    /**
     * Release instance.
     */
    override fun release() {
        super.release()
        controllerListener = null
    }

    /**
     * Decide if the layout is visible by the type of the Controller.
     */
    override fun updateLayoutVisibility() {
        val isOffController = controllerType === VideoControllerType.NONE
        val isFullScreenController = controllerType === VideoControllerType.FULLSCREEN

        containerLayout?.visibility = if (isOffController) View.GONE else View.VISIBLE
        // Fullscreen shows the landscape row, and every other type, including NONE, selects the
        // portrait row. For NONE the whole container is hidden anyway.
        if (isFullScreenController) {
            portQualityLayout?.visibility = View.GONE
            landQualityLayout?.visibility = View.VISIBLE

        } else {
            portQualityLayout?.visibility = View.VISIBLE
            landQualityLayout?.visibility = View.GONE

        }
        // Redraws the highlighting and hint after each visibility change so they match the current
        // qualityType.
        refreshQualityViews()
    }

    override fun getControllerListener(): ControllerListener? {
        return controllerListener
    }

    /**
     * Accepts null, which disables the close and quality callbacks.
     */
    fun setControllerListener(controllerListener: QualityControllerListener?) {
        this.controllerListener = controllerListener
    }

}

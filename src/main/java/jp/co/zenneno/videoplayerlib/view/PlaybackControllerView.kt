/*
 * Shows an overlay that offers a normal or a resume choice, inflated from a layout into this view.
 * Taps on the close area and on the two buttons go to an optional ResumeControllerListener.
 * updateLayoutVisibility reads controllerType from BaseController: the whole container is hidden
 * for NONE, and the top bar shows only in FULLSCREEN. release clears the listener after the base
 * cleanup.
 */
package jp.co.zenneno.videoplayerlib.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import jp.co.zenneno.videoplayerlib.ResourceIds
import jp.co.zenneno.videoplayerlib.model.VideoControllerType

class PlaybackControllerView : BaseController {

    /**
     * The view fields are filled once by bindViews in the constructor and are read by
     * updateLayoutVisibility.
     */
    private var containerLayout: RelativeLayout? = null
    private var topLayout: RelativeLayout? = null
    private var closeButton: ImageView? = null
    private var normalButton: Button? = null
    private var resumeButton: Button? = null

    private var controllerListener: ResumeControllerListener? = null

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        // When the root argument is non-null, inflate attaches the layout to this view and returns
        // the root itself.
        val view = LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.bc_resume_controller, this)
        bindViews(view!!)
    }

    override fun getControllerListener(): ControllerListener? = controllerListener

    fun setControllerListener(listener: ResumeControllerListener?) {
        controllerListener = listener
    }

    private fun bindViews(view: View) {
        // Each cast fails at construction if the layout lacks the id or uses a different widget
        // type.
        containerLayout = view.findViewById<View>(ResourceIds.ViewIds.bc_container_layout) as RelativeLayout
        topLayout = view.findViewById<View>(ResourceIds.ViewIds.bc_top_layout) as RelativeLayout
        closeButton = view.findViewById<View>(ResourceIds.ViewIds.bc_close_button) as ImageView

        // Taps are handled on the surrounding layout, and closeButton itself gets no click
        // listener.
        view.findViewById<View>(ResourceIds.ViewIds.bc_close_button_layout).setOnClickListener { onCloseClicked(it) }
        normalButton = view.findViewById<View>(ResourceIds.ViewIds.bc_normal_button) as Button
        normalButton?.setOnClickListener { onNormalButtonClicked(it) }
        resumeButton = view.findViewById<View>(ResourceIds.ViewIds.bc_resume_button) as Button
        resumeButton?.setOnClickListener { onResumeButtonClicked(it) }
    }

    private fun onCloseClicked(v: View?) {
        controllerListener?.onClose(v)
    }

    private fun onNormalButtonClicked(v: View?)  {
        // The flag tells the shared callback which button was pressed: false for the normal one,
        // true for resume.
        controllerListener?.onButtonClick(v, false)
    }

    private fun onResumeButtonClicked(v: View?) {
        controllerListener?.onButtonClick(v, true)
    }

    override fun release() {
        super.release()
        // With the listener cleared, clicks after release reach nothing.
        controllerListener = null
    }

    override fun updateLayoutVisibility() {
        // For example, FULLSCREEN shows both the container and the top bar, any other type except
        // NONE shows only the container, and NONE hides everything.
        val isNull = controllerType == VideoControllerType.NONE
        val isFullScreen = controllerType == VideoControllerType.FULLSCREEN

        containerLayout?.visibility = if (isNull) View.GONE else View.VISIBLE
        topLayout?.visibility = if (isFullScreen) View.VISIBLE else View.GONE
    }

    /**
     * The default methods are empty, so subclasses override only the callbacks they need.
     */
    open class ResumeControllerListener : ControllerListener() {
        open fun onClose(v: View?) {}
        open fun onButtonClick(v: View?, isResume: Boolean) {}
    }
}

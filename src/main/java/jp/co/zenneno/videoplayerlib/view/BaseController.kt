package jp.co.zenneno.videoplayerlib.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import jp.co.zenneno.videoplayerlib.model.VideoControllerType

/**
 * Base of the player overlay controllers. Setting the controller type lays the controller out
 * again for it; user input is reported to the controller's listener.
 */
abstract class BaseController(context: Context?, attrs: AttributeSet?) : FrameLayout(context!!, attrs) {

    open class ControllerListener {
        open fun onUserInteraction() {
        }

        open fun onShow(controller: BaseController) {
        }

        open fun onHide(controller: BaseController) {
        }
    }

    var controllerType: VideoControllerType = VideoControllerType.NONE
        set(value) {
            field = value
            refresh()
        }

    var isOverlayVisible: Boolean = true
        private set

    abstract fun getControllerListener(): ControllerListener?

    open fun refresh() {
        updateLayoutVisibility()
        updateVisibility()
        updateOverlayVisibility()
    }

    open fun updateLayoutVisibility() {
    }

    open fun updateVisibility() {
    }

    open fun updateOverlayVisibility() {
    }

    open fun setOverlayVisible(visible: Boolean) {
        isOverlayVisible = visible
        updateOverlayVisibility()
    }

    open fun reset() {
    }

    open fun release() {
        reset()
    }

    open fun detach() {
    }

    open fun cleanUp() {
    }

    protected fun onUserInteraction() {
        getControllerListener()?.onUserInteraction()
    }

    fun isShowing(): Boolean = visibility == VISIBLE

    fun show(animated: Boolean = false) {
        visibility = VISIBLE
        getControllerListener()?.onShow(this)
    }

    fun hide() {
        if (visibility == GONE) return
        visibility = GONE
        getControllerListener()?.onHide(this)
    }

    /**
     * Hides without telling the listener, as at start-up.
     */
    fun dismiss() {
        visibility = GONE
    }

    /**
     * Shows the controller now and hides it after delayMs.
     */
    fun hideAfter(delayMs: Long) {
        show()
        postDelayed({ hide() }, delayMs)
    }
}

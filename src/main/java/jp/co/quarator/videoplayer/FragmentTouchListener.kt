/*
 * Routes touches on the player view to the fragment's controller holder after hiding overlays, and
 * consumes them only while the controller holder and instance state both exist.
 */
package jp.co.quarator.videoplayer

import android.view.MotionEvent
import android.view.View

class FragmentTouchListener internal constructor(
    private val fragment: StreaksBCVideoPlayerFragment
) : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        if (fragment.controllerHolder != null && fragment.instanceState != null) {
            fragment.hideOverlays()
            when (event.pointerCount) {
                1 -> {
                    fragment.controllerHolder?.handleTouch(event)
                    // A tap counts once, when the finger lifts.
                    if (event.actionMasked == MotionEvent.ACTION_UP) fragment.onScreenTouch(event)
                }
                2 -> {
                    // A null loading view blocks two-finger handling, because the comparison with
                    // false fails, while a null ad state does not block it.
                    val shouldHandleTouch = fragment.instanceState?.isPlayingAd != true &&
                        !fragment.controlsEnabled &&
                        fragment.loadingView?.isShown == false
                    if (shouldHandleTouch) {
                        if (fragment.controllerHolder != null) {
                            fragment.controllerHolder?.handleTouch(event)
                        }
                    }
                }
                else -> {
                    // no-op
                }
            }
            // Touches with three or more pointers, and blocked two-finger touches, are still
            // consumed here.
            return true
        }
        return false
    }

}

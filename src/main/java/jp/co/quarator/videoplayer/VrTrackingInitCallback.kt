/*
 * Receives the VR tracking initialization result and only logs whether it succeeded, taking no
 * other action.
 */
package jp.co.quarator.videoplayer

import jp.co.zenneno.videoplayerlib.util.Util
import jp.co.zenneno.videoplayerlib.util.VrTrackingHelper.TrackingCallback

internal class VrTrackingInitCallback : TrackingCallback {
    override fun onResult(success: Boolean) {
        Util.log("vr tracking initialize result = $success")
    }
}

/*
 * Adapts VrTrackingHelper's tracking callback to the launcher's ResultCallback2 by forwarding the
 * success flag; when no callback is given, the result is dropped.
 */
package jp.co.zenneno.videoplayerlib

import jp.co.zenneno.videoplayerlib.util.VrTrackingHelper

class LinkPanelCallback internal constructor(
        /**
         * callback by track link
         */
        private val callback: VrTrackingLauncher.ResultCallback2?) : VrTrackingHelper.TrackingCallback {

    /**
     *
     * @param success response success
     */
    override fun onResult(success: Boolean) {
        callback?.onResult(success)
    }
}

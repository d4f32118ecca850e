/*
 * Holds one shared VrInteractiveTracker. init creates it once with the URL-encoded key and reports
 * the outcome through TrackingCallback. sendEvent sets optional values and sends a beacon on it,
 * and reset drops the tracker so init can create another. sendEvent throws
 * VrTrackingNotInitializedException until init has stored a client. listener keeps the beacon
 * callback of the latest send until that send reports back.
 */
package jp.co.zenneno.videoplayerlib.util

import android.app.Activity
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import jp.co.cylaro.interactive.VrInteractive
import jp.co.cylaro.interactive.VrInteractiveTracker

object VrTrackingHelper {

    @JvmStatic
    var client: VrInteractiveTracker? = null
        private set

    var listener: VrInteractiveTracker.BeaconCallback? = null
    const val STARTUP_TAG = "startup"
    const val LINK_PANEL_TAG = "Link_panel"
    const val MOVIE_TAG = "movie"

    interface TrackingCallback {
        fun onResult(result: Boolean)
    }

    class VrTrackingNotInitializedException : Exception()

    @JvmStatic
    fun warmUp() {
    }

    @JvmStatic
    @Synchronized
    fun init(activity: Activity?, key: String?, callback: TrackingCallback?) {

        // An existing client short-circuits with success, so repeated calls do not create a second
        // tracker.
        if (client != null) {
            if (callback != null) {
                callback.onResult(true)
            }
            return
        }

        VrInteractive.getInstance()
        try {
            var failed = false
            val created = VrInteractive.createTrackerWithCallback(
                activity,
                URLEncoder.encode(key, "UTF-8"),
                STARTUP_TAG,
                "",
                object : VrInteractiveTracker.InitCallback {
                    override fun onSuccess() {
                        if (callback != null) {
                            callback.onResult(true)
                        }
                    }

                    override fun onFailure() {
                        // failed lets init skip storing the tracker when failure is reported
                        // before createTrackerWithCallback returns; a later failure clears client
                        // while holding a lock on VrTrackingHelper.
                        failed = true
                        synchronized(VrTrackingHelper) {
                            client = null
                        }
                        if (callback != null) {
                            callback.onResult(false)
                        }
                    }
                }
            )
            // A failure reported during creation leaves client null.
            if (!failed) client = created
        } catch (e: UnsupportedEncodingException) {
            // On encoding failure no tracker is stored and callback is never invoked.
            e.printStackTrace()
        }


    }

    @JvmStatic
    @Synchronized
    fun reset() {
        client = null
        listener = null
    }

    @JvmStatic
    @Throws(VrTrackingNotInitializedException::class)
    fun sendEvent(actionId: String?, event: String?, optValues: Array<String?>, callback: TrackingCallback?) {
        if (client == null) {
            throw VrTrackingNotInitializedException()
        }

        // Array slot i goes to opt value index i + 1, and null slots are skipped, so ["a", null,
        // "c"] sets indices 1 and 3.
        var i = 0
        while (i < optValues.size) {
            if (optValues[i] != null) {
                client!!.setOptValue(i + 1, optValues[i])
            }
            i++
        }

        val beaconListener = object : VrInteractiveTracker.BeaconCallback {
            override fun onSuccess() {
                if (callback != null) {
                    callback.onResult(true)
                }
                listener = null
            }

            override fun onFailure() {
                if (callback != null) {
                    callback.onResult(false)
                }
                listener = null
            }
        }

        // Either beacon outcome reports through callback and then clears listener; a newer send
        // replaces it before that.
        listener = beaconListener
        client!!.sendBeaconWithCallback(actionId, event, beaconListener)
    }

}

/*
 * Hands the advertising ID info, which may be null, to the fragment's callback, if one is set.
 */
package jp.co.quarator.videoplayer

import com.google.android.gms.ads.identifier.AdvertisingIdClient

internal fun notifyAdvertisingIdLoaded(
    fragment: StreaksBCVideoPlayerFragment,
    info: AdvertisingIdClient.Info?
) {
    fragment.adIdCallback?.onAdvertisingIdLoaded(info)
}

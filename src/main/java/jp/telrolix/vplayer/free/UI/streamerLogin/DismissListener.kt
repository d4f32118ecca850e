package jp.telrolix.vplayer.free.UI.streamerLogin

/**
 * Told when a streamer login dialog closes: isCancel is true for close and back, false once the
 * name was saved.
 */
interface DismissListener {
    fun onDismiss(isCancel: Boolean)
}

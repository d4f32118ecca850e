package jp.telrolix.vplayer.free.UI.chats

/**
 * Told when the chat screen opens, loses its view and closes.
 */
interface ChatStateListener {
    fun onOpen() {
    }

    fun onHide() {
    }

    fun onClose()
}

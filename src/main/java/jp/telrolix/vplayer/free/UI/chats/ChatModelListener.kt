/*
 * Callback base for receiving one ChatModel or a Firestore error; both hooks default to doing
 * nothing.
 */
package jp.telrolix.vplayer.free.UI.chats

import com.google.firebase.firestore.FirebaseFirestoreException

import jp.telrolix.vplayer.free.Model.ChatModel

abstract class ChatModelListener {
    open fun onChat(value: ChatModel) {
    }

    open fun onError(error: FirebaseFirestoreException) {
    }
}

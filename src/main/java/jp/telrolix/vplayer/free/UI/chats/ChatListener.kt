/*
 * Callback base for a chat list feed. Every hook has an empty default, so subclasses override only
 * what they need; FanFireStore calls onChats or onError.
 */
package jp.telrolix.vplayer.free.UI.chats

import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot

import jp.telrolix.vplayer.free.Model.ItemChat

abstract class ChatListener {

    open fun onChats(list: List<ItemChat>) {
    }

    open fun onSnapshot(chats: QuerySnapshot?) {
    }

    open fun onError(error: FirebaseFirestoreException) {
    }
}

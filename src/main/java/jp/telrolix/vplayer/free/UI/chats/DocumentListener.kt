/*
 * Callback base for a single-document listen: the raw snapshot, its ChatModel (which may be null)
 * or an error. All defaults do nothing.
 */
package jp.telrolix.vplayer.free.UI.chats

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestoreException

import jp.telrolix.vplayer.free.Model.ChatModel

abstract class DocumentListener {
    open fun onDocument(docs: DocumentSnapshot) {
    }

    open fun onModel(model: ChatModel?) {
    }

    open fun onError(error: FirebaseFirestoreException) {
    }
}

/*
 * Toggles a MainEpisodeDetailController's pin bar from a Firestore document, showing its message
 * and formatted creation date when the document exists.
 */
package jp.telrolix.vplayer.free.UI.EpisodeDetail

import android.view.View

import com.google.firebase.firestore.DocumentSnapshot

import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.UI.chats.DocumentListener

class PinMessageListener internal constructor(private val controller: MainEpisodeDetailController) :
    DocumentListener() {
    override fun onDocument(docs: DocumentSnapshot) {
        // Hiding first means a missing or deleted document leaves the bar hidden.
        controller.pinLayout?.visibility = View.GONE
        if (docs.exists()) {
            controller.pinLayout?.visibility = View.VISIBLE
            controller.pinMessageText?.text = docs["message"].toString()
            controller.pinTimeText?.text = CommonKotlin.formatLocalDate(docs.getDate("created_at"))
        }
    }
}

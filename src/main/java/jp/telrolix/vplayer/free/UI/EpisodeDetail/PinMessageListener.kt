package jp.telrolix.vplayer.free.UI.EpisodeDetail

import android.view.View

import com.google.firebase.firestore.DocumentSnapshot

import jp.telrolix.vplayer.free.UI.chats.ChatDocumentListener
import jp.telrolix.vplayer.free.q0.WatchLaterUtils.DateFormatter

/**
 * Shows the pinned chat message. The pin is hidden first and shown again only when the document
 * exists.
 */
class PinMessageListener internal constructor(private val controller: MainEpisodeDetailController) :
    ChatDocumentListener() {
    override fun onDocumentChanged(docs: DocumentSnapshot) {
        controller.pinLayout?.visibility = View.GONE
        if (docs.exists()) {
            controller.pinLayout?.visibility = View.VISIBLE
            controller.pinMessageText?.text = docs["message"].toString()
            controller.pinTimeText?.text = DateFormatter.formatChatDate(docs.getDate("created_at"))
        }
    }
}

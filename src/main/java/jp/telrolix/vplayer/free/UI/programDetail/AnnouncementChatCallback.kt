/*
 * Turns each chat-model update into the announcement area of a program detail holder: it fills the
 * count, message and label, and passes the label to the adapter's listener. When the pinned
 * message id differs from the one last seen, it asks the adapter's chats controller for that
 * comment. The nested callback then shows or hides the pin layout. The adapter's programName field
 * is the shared state that remembers the last pinned id.
 */
package jp.telrolix.vplayer.free.UI.programDetail

import android.view.View
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestoreException
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Model.ChatModel
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.UI.chats.ChatModelListener
import jp.telrolix.vplayer.free.UI.chats.DocumentListener

class AnnouncementChatCallback(val holder: ProgramAdapter.ViewHolder, val adapter: ProgramAdapter): ChatModelListener() {
    override fun onError(error: FirebaseFirestoreException) {
        // errors are ignored
    }

    override fun onChat(chatModel: ChatModel) {
        var messageAnnouncment = ""
        var labelAnnouncement = ""
        holder.announcementNumber?.text = chatModel.totalChat.toString()
        // A non-empty title is shown as the message, and the label is the title plus the
        // announcement suffix. A null or empty title falls back to the pin-message string in both
        // places.
        if (chatModel.title != null && chatModel.title != "") {
            messageAnnouncment = chatModel.title?:""
            labelAnnouncement =
                chatModel.title+adapter.context.getString(R.string.message_announcment)
        } else {
            messageAnnouncment = adapter.context.getString(R.string.pin_message)
            labelAnnouncement = adapter.context.getString(R.string.pin_message) + adapter.context.getString(R.string.message_announcment)
        }
        holder.announcementTxt?.text = messageAnnouncment
        holder.announcementLabel?.text = labelAnnouncement
        adapter.listener?.showAnnouncement(labelAnnouncement)
        // A total of zero hides the counter instead of showing "0".
        holder.announcementNumber?.visibility = if (chatModel.totalChat == 0) View.GONE else View.VISIBLE
        val pinMessageId = chatModel.pinMessageId
        // Because programName holds the last pinMessageId, a repeated update with the same id
        // skips the fetch and leaves the pin layout as it was.
        if (!adapter.programName.equals(pinMessageId)) {
            adapter.programName = pinMessageId

            // A fetch needs both ids non-empty; otherwise the pin area is hidden.
            if (!pinMessageId.equals("") && !adapter.programId.equals("")) {
                adapter.chatsController?.fetchComment(
                    adapter.programId,
                    pinMessageId,
                    AnnouncementSnapshotCallback(holder)
                )
            } else {
                holder.pinLayout?.visibility = View.GONE
            }
        }
    }

    class AnnouncementSnapshotCallback(val holder: ProgramAdapter.ViewHolder): DocumentListener() {
        override fun onDocument(docs: DocumentSnapshot) {
            // The pin layout is hidden first, so it becomes visible only when the fetched document
            // exists.
            holder.pinLayout?.visibility = View.GONE

            if (docs.exists()) {
                holder.pinLayout?.visibility = View.VISIBLE
                holder.pinMessageText?.text = docs.get("message").toString()
                holder.pinTimeText?.text = AppConfigHelper.formatDateSmart(docs.getDate("created_at"))
            }
        }
    }
}

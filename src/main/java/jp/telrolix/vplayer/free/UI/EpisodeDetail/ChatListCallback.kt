/*
 * Mirrors each received batch of chat messages into the activity: chatItems is cleared and
 * refilled with the whole batch rather than appended to, then passed to the player listener when
 * one is set.
 */
package jp.telrolix.vplayer.free.UI.EpisodeDetail

import com.google.firebase.firestore.FirebaseFirestoreException
import jp.telrolix.vplayer.free.Model.ItemChat
import jp.telrolix.vplayer.free.UI.chats.ChatListener

internal class ChatListCallback(private val activity: EpisodeDetailActivity) : ChatListener() {
    override fun onError(error: FirebaseFirestoreException) {
    }

    override fun onChats(chatMessages: List<ItemChat>) {
        activity.chatItems.clear()
        activity.chatItems.addAll(chatMessages)
        activity.playerListener?.setChatComments(activity.chatItems)
    }
}

/*
 * Replaces the activity's chat list with each batch of chats the listener receives, then gives
 * that list to the adapter.
 */
package jp.telrolix.vplayer.free

import jp.telrolix.vplayer.free.Model.ItemChat
import jp.telrolix.vplayer.free.UI.chats.ChatListener

class ChatListCallback(private val activity: ProgramDetailActivity) : ChatListener() {
    override fun onChats(chatItems: List<ItemChat>) {
        activity.chatItems.clear()
        activity.chatItems.addAll(chatItems)
        // If mainAdapter is still null, only the list is updated and nothing is redrawn.
        activity.mainAdapter?.setChatItems(activity.chatItems)
    }
}

/*
 * Stores each received chat model, null included, on the activity and pushes the same value to the
 * player listener and the chat fragment, skipping whichever is not set.
 */
package jp.telrolix.vplayer.free.UI.EpisodeDetail

import jp.telrolix.vplayer.free.Model.ChatModel
import jp.telrolix.vplayer.free.UI.chats.DocumentListener

internal class ChatModelCallback(private val activity: EpisodeDetailActivity) : DocumentListener() {
    override fun onModel(model: ChatModel?) {
        activity.chatModel = model
        activity.playerListener?.chatModel = activity.chatModel
        activity.chatFragment?.setChatModel(activity.chatModel)
    }
}

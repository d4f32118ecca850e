/*
 * Subscribes to the chat document for the activity's program category in non-live mode and passes
 * each model it receives to the activity and its views.
 */
package jp.telrolix.vplayer.free

import jp.telrolix.vplayer.free.Model.ChatModel
import jp.telrolix.vplayer.free.UI.chats.ChatManager
import jp.telrolix.vplayer.free.UI.chats.DocumentListener

/**
 * VODチャットの設定
 */
internal fun setupVodChat(activity: ProgramDetailActivity) {
    val controller = ChatManager()
    controller.isLivestream = false
    controller.observeChatDocument(activity.programCategory, object : DocumentListener() {
        // A null model is stored as it is, and the adapter or fragment update is skipped if that
        // view is null.
        override fun onModel(m: ChatModel?) {
            activity.chatModel = m
            activity.mainAdapter?.chatModel = activity.chatModel
            activity.chatFragment?.setChatModel(activity.chatModel)
        }
    })
}

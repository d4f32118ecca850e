package jp.telrolix.vplayer.free.UI.EpisodeDetail

import jp.telrolix.vplayer.free.UI.chats.ChatManager
import jp.telrolix.vplayer.free.UI.chats.FanFireStore

/**
 * Both loaders key on getPageName(), so the model and the comments come from the same page.
 * Each returns its listener's registration, for the screen to remove when it is destroyed.
 */
internal fun EpisodeDetailActivity.loadVodChatController() =
    ChatManager().observeChatDocument(this.getPageName(), ChatModelCallback(this))

internal fun EpisodeDetailActivity.loadVodChatFanStore() =
    FanFireStore.getInstance(this).addCommentListener(this.getPageName(), ChatListCallback(this))

/*
 * Registers a comment listener for the activity's program category that feeds each batch of chats
 * back into the activity.
 */
package jp.telrolix.vplayer.free

import jp.telrolix.vplayer.free.UI.chats.FanFireStore

fun loadVodChatBlock(activity: ProgramDetailActivity) {
    FanFireStore.getInstance(activity).addCommentListener(activity.programCategory, ChatListCallback(activity))
}

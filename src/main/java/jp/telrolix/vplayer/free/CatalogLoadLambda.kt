/*
 * Loads the catalog's content blocks by handing the activity to BrowserActivity.delegateLoadGuide.
 */
package jp.telrolix.vplayer.free

import jp.telrolix.vplayer.free.Interface.ContentBlock

/**
 * 一覧データを取得する。
 */
internal suspend inline fun catalogLoadLambda(activity: BrowserActivity): List<ContentBlock> {
    return BrowserActivity.delegateLoadGuide(activity)
}

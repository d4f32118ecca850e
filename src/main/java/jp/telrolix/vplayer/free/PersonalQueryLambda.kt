/*
 * Requests the newest published personal-information content through delegateLoadContent, with
 * personalFetchLambda doing each network fetch.
 */
package jp.telrolix.vplayer.free

/**
 * 個人情報取り扱い取得処理を実行する。
 */
internal suspend inline fun personalQueryLambda(activity: BrowserActivity): String? {
    val query = "{personals(stage: PUBLISHED, orderBy: createdAt_DESC, first: 1) { content }}"
    return BrowserActivity.delegateLoadContent(activity, { input -> personalFetchLambda(activity, input) }, query)
}

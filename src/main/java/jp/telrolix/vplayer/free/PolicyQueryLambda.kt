/*
 * Requests the newest published terms entry (first: 1, sorted by createdAt_DESC) through
 * delegateLoadContent, with policyFetchLambda as the fetcher.
 */
package jp.telrolix.vplayer.free

/**
 * 規約取得処理を実行する。
 */
internal suspend inline fun policyQueryLambda(activity: BrowserActivity): String? {
    val query = "{policies(stage: PUBLISHED, orderBy: createdAt_DESC, first: 1) { content }}"
    return BrowserActivity.delegateLoadContent(activity, { input -> policyFetchLambda(activity, input) }, query)
}

/*
 * Requests the newest published FAQ content (first: 1, sorted by createdAt_DESC) through
 * delegateLoadContent, with faqFetchLambda doing the fetch.
 */
package jp.telrolix.vplayer.free

/**
 * FAQ 取得処理を実行する。
 */
internal suspend inline fun faqQueryLambda(activity: BrowserActivity): String? {
    val query = "{faqs(stage: PUBLISHED, orderBy: createdAt_DESC, first: 1) { content }}"
    return BrowserActivity.delegateLoadContent(activity, { input -> faqFetchLambda(activity, input) }, query)
}

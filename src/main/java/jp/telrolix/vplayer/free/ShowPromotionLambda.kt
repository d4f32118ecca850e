/*
 * Shows promotion HTML in the activity's WebView by hiding the list, loading the HTML if present,
 * then hiding progress and revealing the content view.
 */
package jp.telrolix.vplayer.free

import android.view.View

/**
 * プロモーション情報を WebView に表示する。
 */
internal suspend inline fun showPromotionLambda(activity: BrowserActivity, html: String?) {
    BrowserActivity.getRecyclerView(activity)?.visibility = View.GONE
    // With null html the WebView keeps whatever it showed before, but the content view is still
    // made visible.
    if (html != null) {
        BrowserActivity.getWebView(activity)?.loadDataWithBaseURL(
            "https://video.example",
            html,
            "text/html",
            "UTF-8",
            null
        )
    }
    BrowserActivity.getProgressView(activity)?.visibility = View.GONE
    BrowserActivity.getContentView(activity)?.visibility = View.VISIBLE
}

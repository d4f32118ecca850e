/*
 * Shows a loaded catalog list by hiding the progress and content views, then handing the blocks
 * and the page title to the campaign adapter. Any view or adapter the activity lacks is skipped.
 */
package jp.telrolix.vplayer.free

import android.view.View
import jp.telrolix.vplayer.free.Interface.ContentBlock
import jp.telrolix.vplayer.free.UI.CampaignDetail.CampaignAdapter

/**
 * 進捗表示とコンテンツ表示を隠し、一覧をアダプタに設定する。
 */
internal suspend inline fun showCatalogLambda(activity: BrowserActivity, blocks: List<ContentBlock>) {
    BrowserActivity.getProgressView(activity)?.visibility = View.GONE
    BrowserActivity.getContentView(activity)?.visibility = View.GONE
    // A null page title reaches setItems as an empty string.
    BrowserActivity.getCampaignAdapter(activity)?.setItems(blocks, BrowserActivity.getPageTitle(activity).orEmpty())
}

/*
 * Fetches FAQ data by passing the query string to the activity's API service, and returns null
 * without making a call when no service exists.
 */
package jp.telrolix.vplayer.free

import jp.telrolix.vplayer.free.response.SettingFaqResponse
import retrofit2.Response

/**
 * FAQ 情報を API 経由で取得する。API サービスが無い場合は null を返す。
 */
internal suspend inline fun faqFetchLambda(activity: BrowserActivity, input: String): Response<SettingFaqResponse>? {
    val apiService = BrowserActivity.getActivityApiService(activity) ?: return null
    return apiService.getFaq(input)
}

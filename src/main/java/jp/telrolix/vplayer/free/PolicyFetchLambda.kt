/*
 * Fetches terms data by passing the query string to the activity's API service, and returns null
 * without making a call when no service exists.
 */
package jp.telrolix.vplayer.free

import jp.telrolix.vplayer.free.response.SettingPolicyResponse
import retrofit2.Response

/**
 * 規約情報を API 経由で取得する。API サービスが無い場合は null を返す。
 */
internal suspend inline fun policyFetchLambda(activity: BrowserActivity, input: String): Response<SettingPolicyResponse>? {
    val apiService = BrowserActivity.getActivityApiService(activity) ?: return null
    return apiService.getPolicy(input)
}

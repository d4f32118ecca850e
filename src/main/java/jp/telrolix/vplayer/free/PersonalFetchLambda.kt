/*
 * Fetches personal-information handling data by passing the query string to the activity's API
 * service, or returns null when no service exists.
 */
package jp.telrolix.vplayer.free

import jp.telrolix.vplayer.free.response.SettingPersonalResponse
import retrofit2.Response

/**
 * 個人情報の取り扱い情報を API 経由で取得する。API サービスが無い場合は null を返す。
 */
internal suspend inline fun personalFetchLambda(activity: BrowserActivity, input: String): Response<SettingPersonalResponse>? {
    val apiService = BrowserActivity.getActivityApiService(activity) ?: return null
    return apiService.getPersonal(input)
}

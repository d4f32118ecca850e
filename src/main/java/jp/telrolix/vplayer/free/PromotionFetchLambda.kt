/*
 * Fetches promotion data by passing the query string to the activity's API service, and returns
 * null without making a call when no service exists.
 */
package jp.telrolix.vplayer.free

import jp.telrolix.vplayer.free.response.PromotionDataResponse
import retrofit2.Response

/**
 * プロモーション情報を API 経由で取得する。API サービスが無い場合は null を返す。
 */
internal suspend inline fun promotionFetchLambda(activity: BrowserActivity, input: String): Response<PromotionDataResponse>? {
    val apiService = BrowserActivity.getActivityApiService(activity) ?: return null
    return apiService.getPromotion(input)
}

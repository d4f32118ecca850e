/*
 * Turns a callback-based playback API caller and a thumbnail loader into suspend functions that
 * return a Result instead of throwing. loadMedia registers a one-shot callback on the shared
 * apiCaller, builds request settings and starts a single fetch. loadThumbVtt creates a fresh
 * loader for each call and ignores results that arrive after the coroutine is cancelled. release
 * destroys apiCaller, so it has to be the last call made on an instance.
 */
package jp.co.quarator.videoplayer

import android.content.Context
import jp.co.zenneno.videoplayerlib.R
import jp.melrovio.streaksplayer.model.STRMedia
import jp.melrovio.streaksplayer.streaks_api.PlaybackApiCaller
import jp.melrovio.streaksplayer.streaks_api.StreaksApiHelper
import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback
import jp.melrovio.streaksplayer.streaks_api.settings.PlaybackApiSettings
import jp.melrovio.streaksplayer.thumbnail.STRThumbnail
import jp.melrovio.streaksplayer.thumbnail.STRThumbnailLoader
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.suspendCancellableCoroutine

class PlaybackRepository {

    /**
     * One caller is shared by every loadMedia call for the life of this repository, and each call
     * adds its own callback to it.
     */
    private val apiCaller: PlaybackApiCaller = StreaksApiHelper.getPlaybackApiCaller()

    /**
     * PlaybackAPIを呼び出して、Mediaを取得する。
     */
    suspend fun loadMedia(context: Context, projectId: String, mediaId: String, apiKey: String, adConfigId: String): Result<STRMedia> =
        suspendCoroutine { continuation ->
            apiCaller.addCallback(object : StreaksApiCallback.PlaybackApiCallback {
                override fun onGetMedia(media: STRMedia?) {
                    // The callback is removed before resuming so that a later delivery cannot
                    // resume this continuation a second time, which suspendCoroutine rejects with
                    // an exception.
                    apiCaller.removeCallback(this)

                    if (media != null) continuation.resume(Result.success(media))
                    else continuation.resume(Result.failure(IllegalStateException("PlaybackApiの結果が空のため失敗と判断する。")))
                }

                override fun onGetModelFailed(exception: Exception?) {
                    apiCaller.removeCallback(this)

                    // A null exception is replaced, so the caller always gets a non-null failure
                    // cause.
                    continuation.resume(Result.failure(exception ?: IllegalStateException("PlaybackApiに失敗。")))
                }
            })

            // The ad config id travels as the request parameter named "ati".
            val keys = hashMapOf("ati" to adConfigId)
            val settings = PlaybackApiSettings.Builder(context)
                .baseUrl(context.getString(R.string.streaks_playback_base_url))
                .projectId(projectId)
                .mediaId(mediaId)
                .apiKey(apiKey)
                .parameters(keys)
                .build()
            // The callback is registered before this call, so a result delivered right away still
            // reaches it.
            apiCaller.getOnce(settings)
        }

    /**
     * URLを元にサムネイルファイルをロードする
     */
    suspend fun loadThumbVtt(vttPath: String): Result<STRThumbnail> = suspendCancellableCoroutine { continuation ->
        val loader = STRThumbnailLoader()
        loader.addListener(object : STRThumbnailLoader.STRThumbnailListener {
            override fun onParseFinished(thumbnail: STRThumbnail?) {
                // フォールバックとして何も取得できない場合は失敗を返す
                if (thumbnail == null || thumbnail.allCues.isNullOrEmpty()) {
                    // The isActive checks drop a parse result that arrives after cancellation
                    // instead of resuming a finished continuation.
                    if (continuation.isActive) continuation.resume(Result.failure(IllegalStateException("サムネイルファイルのパース結果が空です。")))
                } else {
                    if (continuation.isActive) continuation.resume(Result.success(thumbnail))
                }
            }

            override fun onParseFailed(exception: Exception?, url: String?) {
                if (continuation.isActive) continuation.resume(Result.failure(exception ?: IllegalStateException("サムネイルファイルのパースに失敗しました。")))
            }
        })
        loader.execute(vttPath)
    }

    fun release() {
        // apiCaller is a val that is never recreated, so loadMedia cannot be used after this.
        apiCaller.destroy()
    }
}

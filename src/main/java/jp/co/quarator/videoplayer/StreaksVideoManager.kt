/*
 * Loads a video's playback information, downloads its thumbnail VTT, and serves decoded scrub
 * thumbnails to image views. The flow is loadMedia, then loadThumbVtt, then setThumbnail, all
 * launched in one main-thread scope. The singleton state is one repository, the pending media
 * callback and a single ScrubHolder that is reused across videos. Call showThumbnail only after
 * onLoaded(true), since frames exist only after updateCues runs.
 */
package jp.co.quarator.videoplayer

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import jp.melrovio.streaksplayer.model.STRMedia
import jp.melrovio.streaksplayer.model.STRTracks
import jp.melrovio.streaksplayer.thumbnail.STRThumbnail
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object StreaksVideoManager {
    /* 生成済みのサムネイルデータ */
    private var thumbnailSource: ScrubHolder? = null

    /**
     * Kept in a field so clearMediaCallback can detach a caller while loadMedia is still running.
     * The value read when the media result arrives is what reaches loadThumbVtt.
     */
    private var mediaCallback : LoadCallback? = null
    private var repository: PlaybackRepository?=null
    /**
     * Because this is a SupervisorJob, one failed coroutine does not cancel the other coroutines
     * launched in the scope.
     */
    val job = SupervisorJob()
    val scope = CoroutineScope(job + Dispatchers.Main)
    /* サムネイル展開数の上限 */
    private val thumbnailLimit = 10

    init {
        if(repository == null){
            repository = PlaybackRepository()
         }
    }


/**
 * Only the setThumbnail launch uses this handler, and it acts only on OutOfMemoryError by
 * discarding the whole holder.
 */
private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        when (exception) {
            is java.lang.OutOfMemoryError -> {
                releaseThumbnails()
            }
        }
    }

    /**
     * サムネイル vtt ファイルを取得する
     */
    private fun loadThumbVtt(context: Context, mdasId: String, media: STRMedia, callback : LoadCallback?) {
        // List<STRTrack> track の中から kind が thumbnails で src が空でないものを取得
        val src = media.tracks?.tracks
            ?.find { it.kind == "thumbnails" && !it.src.isNullOrBlank() }
            ?.src

        // With no usable thumbnails track, nothing is launched and the callback is never invoked.
        if (!src.isNullOrEmpty()) {
            // vttファイルのダウンロード
            scope.launch {
                val result = repository?.loadThumbVtt(src) ?: return@launch
                if (result.isSuccess) {
                    // サムネイルデータのセット
                    setThumbnail(
                        context = context,
                        mdasId = mdasId,
                        thumbnail = result.getOrThrow(),
                        callback = callback
                    )
                } else {
                    // Reports a failed VTT download with an empty message.
                    callback?.onLoaded(false, mdasId, "")
                }
            }
        }
    }

    /**
     * ThumbnailSource を破棄する
     */
    private fun releaseThumbnails() {
        thumbnailSource?.clear()
        // Dropping the reference means the next setThumbnail builds a fresh holder through
        // ScrubHolderFactory.
        thumbnailSource = null
    }

    /**
     * サムネイルを設定する
     */
    private fun setThumbnail(
        context: Context,
        mdasId: String,
        thumbnail: STRThumbnail,
        callback: LoadCallback?
    ) {
        // An existing holder is reused, so the thumbnail passed to create only matters the first
        // time.
        val source = thumbnailSource ?: ScrubHolderFactory.create(context = context,thumbnail = thumbnail)
            .also { thumbnailSource = it }

        // バックグランドスレッドでCUE解析と画像展開を実行
        scope.launch(exceptionHandler) {
            // updateCues and the success callback both run on a Default dispatcher thread, not on
            // the main thread.
            withContext(Dispatchers.Default) {
                // CUE解析・展開処理
                source.updateCues(thumbnail, thumbnailLimit)

                // コールバックを返す
                callback?.onLoaded(true, mdasId, "")
            }
        }
    }

    /**
     * サムネイルデータを解放する
     */
    fun stopThumbnails() {
        // Unlike releaseThumbnails, this keeps the holder so later loads can reuse it.
        thumbnailSource?.clear()
    }


    /**
     * 再生情報の取得
     * */
    fun loadMedia(
        context: Context,
        projectId: String,
        mediaId: String,
        apiKey: String,
        adConfigId: String,
        mdasId: String,
        callback: LoadCallback?
    ) {
        mediaCallback = callback
        // 再生情報の取得
        scope.launch {
            // The media ID gets a "ref:" prefix, so "abc" is sent as "ref:abc".
            val result =  repository?.loadMedia(
                context = context,
                projectId = projectId,
                mediaId = "ref:" + mediaId,
                apiKey = apiKey,
                adConfigId = adConfigId
            )?:run{
                return@launch
            }
            // A failed media result ends here without notifying the callback.
            if(result.isSuccess){
                loadThumbVtt(context = context, mdasId = mdasId, media = result.getOrThrow(), callback = mediaCallback)
            }
        }
    }

    /**
     * 再生情報取得のコールバックを解除する
     * */
    fun clearMediaCallback(){
        this.mediaCallback = null
    }


    interface LoadCallback {
        fun onLoaded(success: Boolean, mdasId: String, message: String?)
    }


    fun showThumbnail(imageView: ImageView?, thumbNailPosition: Int){
       // The position indexes frames directly, so an out-of-range index yields null and leaves the
       // view untouched.
       val bitmap = thumbnailSource?.frames?.getOrNull(thumbNailPosition)?.thumbnail
        if(imageView != null && bitmap != null && !bitmap.isRecycled){
            try {
                val drawable = BitmapDrawable(imageView.resources, bitmap)
                imageView.visibility = View.VISIBLE
                imageView.setImageDrawable(drawable)
            }catch (_:Exception){}
        }
    }

}

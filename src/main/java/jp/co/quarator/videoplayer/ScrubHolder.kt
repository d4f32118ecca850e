/*
 * Defines the scrub frame holder contract and its shared helpers. Subclasses fill frames in
 * updateCues and look frames up by time in frameAt. buildFrames turns one cue's grid into
 * consecutive time ranges, and buildImageUri locates that cue's sprite image next to its base URL.
 */
package jp.co.quarator.videoplayer

import android.net.Uri
import jp.melrovio.streaksplayer.model.STRThumbnailCue
import jp.melrovio.streaksplayer.thumbnail.STRThumbnail

/** サムネイル付きのスクラブ用フレームを保持する基底クラス。 */
abstract class ScrubHolder {
    /** cue から生成された全ScrubRange（サムネイル付き）。 */
    abstract val frames: List<ScrubRange>

    abstract fun updateCues(thumbnail: STRThumbnail, limit: Int)

    abstract fun frameAt(timeMs: Int): ScrubRange?

    abstract fun clear()

    /**
     * 1つの [STRThumbnailCue] からフレーム区間（[ScrubRange] のリスト）を生成する。
     *
     * cue の開始時刻・インターバル・グリッド（列×行）から、含まれる各フレームの
     * 開始・終了時刻を算出する。
     */
    protected fun buildFrames(cue: STRThumbnailCue): List<ScrubRange> {
        // interval is scaled by 1000 and startTime divided by 1000, both truncated to Int.
        val intervalMs: Int = (cue.interval * 1000).toInt()
        val frameStartBase: Int = (cue.startTime / 1000).toInt()
        val frames: MutableList<ScrubRange> = mutableListOf()
        for (row in 0 until cue.rows) {
            for (col in 0 until cue.columns) {
                // Frames run row-major. With 5 columns and a 2000ms interval, row 1 col 2 is frame
                // 7 and starts at base + 14000.
                val startMs: Int = frameStartBase + (row * cue.columns + col) * intervalMs
                frames.add(ScrubRange(startMs, startMs + intervalMs))
            }
        }
        return frames
    }

    /** cue の baseUrl の末尾セグメントを fileName に置き換えた画像 [Uri] を構築する。 */
    protected fun buildImageUri(cue: STRThumbnailCue): Uri {
        val baseUri: Uri = Uri.parse(cue.baseUrl)
        val builder: Uri.Builder = Uri.Builder()
            .scheme(baseUri.scheme)
            .encodedAuthority(baseUri.encodedAuthority)
        // The last path segment is dropped. Segments a, b, c with fileName s.jpg give a/b/s.jpg.
        baseUri.pathSegments.forEachIndexed { index, segment ->
            if (index == baseUri.pathSegments.lastIndex) return@forEachIndexed
            builder.appendPath(segment)
        }
        // fileName is appended as already encoded, while earlier segments are re-encoded by
        // appendPath.
        builder.appendEncodedPath(cue.fileName.toString())
        return builder.build()
    }
}

/*
 * Builds the scrub frame list for a thumbnail and attaches a cropped bitmap to each frame.
 * updateCues first turns every cue into time ranges and samples every STEP_SIZE-th frame into a
 * time lookup. It then loads each cue's sprite sheet synchronously through Glide and slices it
 * into cells, assigning them to frames in row-major order. The finished list and lookup are
 * swapped in together under the lock, so frameAt and clear see either the old pair or the new one.
 * updateCues blocks the calling thread while images load.
 */
package jp.co.quarator.videoplayer

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import jp.melrovio.streaksplayer.model.STRThumbnailCue
import jp.melrovio.streaksplayer.thumbnail.STRThumbnail
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class DefaultScrubHolder(private val context: Context) : ScrubHolder() {
    private companion object {
        /** frames を走査する stride。timeMs → frames index の逆引き表を作る際の間隔。 */
        const val STEP_SIZE: Int = 100
    }

    private var thumbnail: STRThumbnail? = null

    /** [STEP_SIZE] 間隔で frames を走査し timeMs → frames index を対応させた逆引き表。 */
    private var indexByTime: Map<Int, Int>? = null

    /** cue から生成された全ScrubRange（サムネイル付き）。 */
    override var frames: List<ScrubRange> = mutableListOf()
        private set

    private val lock: ReentrantLock = ReentrantLock()

    override fun updateCues(
        thumbnail: STRThumbnail,
        limit: Int
    ) {
        try {
            val newFrames: MutableList<ScrubRange> = mutableListOf()
            // 各 cue の先頭 frame の index → cue
            val frameCueMap: MutableMap<Int, STRThumbnailCue> = mutableMapOf()
            // All cues are expanded into frames before any image loads, so each cue's first frame
            // index is known.
            val cueFrames: List<Pair<STRThumbnailCue, List<ScrubRange>>> = thumbnail.allCues
                .subList(0, thumbnail.allCues.size)
                .map { cue -> cue to buildFrames(cue) }
            for ((cue, cueFrameList) in cueFrames) {
                // Records where this cue's frames start. Once frames stop being added, later cues
                // share this key and overwrite each other.
                frameCueMap[newFrames.size] = cue
                // A limit of -1 means no limit. With limit 50 and 25 frames per cue, sizes 0, 25
                // and 50 pass, so the list reaches 75 frames.
                if (limit != -1 && newFrames.size > limit) continue
                newFrames.addAll(cueFrameList)
            }
            // With 250 frames, indices 0, 100 and 200 are sampled by startMs. associate keeps
            // insertion order, which frameAt relies on.
            val newIndexByTime: Map<Int, Int> = newFrames
                .withIndex()
                .filterIndexed { index, _ -> index % STEP_SIZE == 0 }
                .associate { it.value.startMs to it.index }
            for (frameIndex in frameCueMap.keys) {
                val cue: STRThumbnailCue = frameCueMap[frameIndex] ?: continue
                val imageUri: Uri = buildImageUri(cue)
                if (limit != -1 && frameIndex >= limit) continue
                try {
                    // Each sheet bypasses both caches and decodes as RGB_565, which uses two bytes
                    // per pixel. get() blocks until decoding ends.
                    val bitmap: Bitmap? = Glide.with(context)
                        .asBitmap()
                        .load(imageUri)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .format(DecodeFormat.PREFER_RGB_565)
                        .submit()
                        .get()
                    if (bitmap == null || bitmap.isRecycled) continue
                    // sprite シートを列×行のセルに切り分け、各 frame のサムネイルにする
                    val cellW: Int = bitmap.width / cue.columns
                    val cellH: Int = bitmap.height / cue.rows
                    var localIndex: Int = frameIndex
                    for (row in 0 until cue.rows) {
                        for (col in 0 until cue.columns) {
                            if (limit != -1 && localIndex >= limit) continue
                            val x: Int = cellW * col
                            val y: Int = cellH * row
                            if (!bitmap.isRecycled) {
                                val thumb: Bitmap = Bitmap.createBitmap(bitmap, x, y, cellW, cellH)
                                // getOrNull skips cells with no matching frame.
                                newFrames.getOrNull(localIndex)?.thumbnail = thumb
                                localIndex++
                            }
                        }
                    }
                    // The sheet is recycled once all its cells are cut.
                    bitmap.recycle()
                } catch (e: InterruptedException) {
                    // Rethrown so the outer handler abandons the whole update rather than just
                    // this cue.
                    throw e
                } catch (e: Exception) {
                }
            }
            lock.withLock {
                this.frames = newFrames
                this.indexByTime = newIndexByTime
            }
        } catch (e: InterruptedException) {
            // Restores the interrupt flag. The previous frames and lookup stay in place.
            Thread.currentThread().interrupt()
        } catch (e: Exception) {
        }
    }

    override fun frameAt(timeMs: Int): ScrubRange? {
        return lock.withLock {
            val timeIndex: Map<Int, Int> = indexByTime ?: return null
            // Takes the last sample starting at or before timeMs. Returns null before the first
            // sample or after clear.
            val approxIndex: Int = timeIndex.entries.lastOrNull { it.key <= timeMs }?.value ?: return null
            // Only the sample's 100-frame window is searched, clamped at the list end.
            val subFrames: List<ScrubRange> = frames.subList(
                approxIndex, (approxIndex + STEP_SIZE).coerceAtMost(frames.size),
            )
            subFrames.lastOrNull {
                it.startMs <= timeMs
            }
        }
    }

    override fun clear() {
        lock.withLock {
            // Drops the thumbnail references on the old frames too, so anyone holding the old list
            // loses them.
            frames.forEach { it.thumbnail = null }
            frames = mutableListOf()
            indexByTime = null
            thumbnail = null
        }
    }
}

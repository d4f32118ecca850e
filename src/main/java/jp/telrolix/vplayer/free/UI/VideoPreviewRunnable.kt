/*
 * Plays a thumbnail preview on the first fully visible card of a HomeSectionController's episode
 * row. Each run draws frame ref.element through StreaksVideoManager.showThumbnail, increments the
 * shared counter and reposts itself on previewHandler after scrollDelayMs. The run where the
 * counter equals thumbnailCount loads the preview image from recommendList instead, and the next
 * run stops the chain. For example, with 10 it shows frames 1–9, loads the image on run 10 and
 * stops on run 11.
 */
package jp.telrolix.vplayer.free.UI

import androidx.recyclerview.widget.RecyclerView

import jp.co.quarator.videoplayer.StreaksVideoManager
import jp.telrolix.vplayer.free.Adapter.MultipleEpisodeRatingAdapter
import jp.telrolix.vplayer.free.Control.CommonKotlin

import kotlin.jvm.internal.Ref

class VideoPreviewRunnable(private val section: HomeSectionController, private val ref: Ref.IntRef) : Runnable {
    override fun run() {
        val mLLM = section.mLayoutManager
        var firstVisiblePosition = 0

        // -1 means no card is fully visible, and the runnable then targets position 0.
        if (mLLM != null && mLLM.findFirstCompletelyVisibleItemPosition() != -1) {
            firstVisiblePosition = mLLM.findFirstCompletelyVisibleItemPosition()
        }

        val thumbnailCount = section.thumbnailCount
        val findViewHolderForAdapterPosition: RecyclerView.ViewHolder? = section.recyclerView?.findViewHolderForAdapterPosition(firstVisiblePosition)
        // The chain also stops when the card's view holder is missing or is not a
        // RatingViewHolder, for example after it scrolls away.
        if (ref.element <= thumbnailCount && findViewHolderForAdapterPosition != null && findViewHolderForAdapterPosition is MultipleEpisodeRatingAdapter.RatingViewHolder) {
            try {
                section.previewRunning = true
                if (ref.element == thumbnailCount) {
                    // After the last frame, show the preview image for the visible item
                    val videoURL = section.recommendList[firstVisiblePosition].url
                    val thumbnail = findViewHolderForAdapterPosition.thumbnail
                    if (thumbnail != null) {
                        CommonKotlin.loadPreviewImage(section.context, videoURL, thumbnail)
                    }
                } else {
                    StreaksVideoManager.showThumbnail(findViewHolderForAdapterPosition.thumbnail, ref.element)
                }
                // An exception before this point skips the repost and ends the chain.
                ref.element++
                section.previewHandler.postDelayed(this, section.scrollDelayMs.toLong())
            } catch (e: Exception) {
                StringBuilder().append("error=").append(e)
            }
        } else {
            section.previewHandler.removeCallbacks(this)
            section.previewRunning = false
        }
    }
}

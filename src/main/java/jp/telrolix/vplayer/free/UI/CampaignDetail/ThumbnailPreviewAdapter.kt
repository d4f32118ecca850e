/*
 * Backs the horizontal preview strip inside an episode-section row of CampaignDetailAdapter.
 * replaceItems swaps in a copy of the given list and rebinds. Each item is shown either by loading
 * a URL string through CommonKotlin.loadPreviewImage or by setting a ScrubRange's bitmap. A tap
 * reports the row index stored by setSelectedPosition rather than the preview's own index, so
 * every preview in a strip opens the same episode.
 */
package jp.telrolix.vplayer.free.UI.CampaignDetail

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import jp.co.quarator.videoplayer.ScrubRange
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.R

class ThumbnailPreviewAdapter(val context: Context) :
    RecyclerView.Adapter<ThumbnailPreviewAdapter.PreviewViewHolder>() {

    class PreviewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var thumbnailView: AppCompatImageView? =
            itemView.findViewById(R.id.img_thumbnail_preview)
    }

    interface ItemClickListener {
        /**
         * The empty default body makes onItemClick optional for implementers.
         */
        fun onItemClick(position: Int) {}
    }

    /**
     * Items may be URL strings or `ScrubRange` instances. Any other type leaves the view unchanged.
     */
    private val items = ArrayList<Any>()
    /**
     * Stays -1 until setSelectedPosition is called, and -1 is what a tap reports before then.
     */
    private var selectedPosition = -1
    private var itemClickListener: ItemClickListener? = null

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: PreviewViewHolder, position: Int) {
        val item = items[position]
        if (item is String) {
            // An empty string, or a ScrubRange without a bitmap, leaves a recycled view showing
            // its previous image.
            if (item.length > 0) {
                loadImage(item, holder.thumbnailView)
            }
        } else if (item is ScrubRange) {
            if (holder.thumbnailView != null && item.thumbnail != null) {
                holder.thumbnailView?.setImageBitmap(item.thumbnail)
            }
        }

        // The listener reads selectedPosition at tap time, so a later setSelectedPosition takes
        // effect without a rebind.
        holder.itemView.setOnClickListener {
            itemClickListener?.onItemClick(selectedPosition)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreviewViewHolder {
        val view =
            LayoutInflater.from(context).inflate(
                R.layout.campaign_thumbnail_preview,
                parent, false
            )
        return PreviewViewHolder(view)
    }

    /**
     * Clears and refills the adapter's own list, so later changes to the caller's list are not
     * seen until the next call.
     */
    fun replaceItems(list: ArrayList<Any>) {
        this.items.clear()
        this.items.addAll(list)
        notifyDataSetChanged()
    }

    fun setItemClickListener(itemClickListener: ItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
    }

    private fun loadImage(url: String, imageView: ImageView?) {
        val thumbnail = CommonKotlin.appendImageParams(url, ".jpg", "?w=640&h=360&auto=compress,format")
        if (thumbnail.length > 0 && imageView != null) {
            CommonKotlin.loadPreviewImage(context, thumbnail, imageView)
        }
    }
}

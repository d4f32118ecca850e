package jp.telrolix.vplayer.free.UI.home

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.UI.HomeSectionController

/**
 * Hosts prebuilt HomeSectionController views, one per row, and moves each controller into its
 * row's container when the row is bound.
 */
class SectionAdapter(mContext: Context) :
    RecyclerView.Adapter<SectionAdapter.SectionHolder>() {
    /**
     * @return The number of items available
     */
    override fun getItemCount(): Int {
        return sections.size
    }

    /**
     * @param position Adapter position to query
     * @return the stable ID of the item at position
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // Every position gets its own view type, so RecyclerView pools holders per position and
        // never rebinds a holder from one position to another.
        return position
    }

    open inner class SectionHolder(itemView: View?) :
        RecyclerView.ViewHolder(itemView!!)

    inner class ItemHolder(itemView: View?) : SectionHolder(itemView) {  var layout : LinearLayout? = null

        init {
            if (itemView != null) {
                layout = itemView.findViewById(R.id.ll_main)
            }
        }
    }

    /**
     * Called when RecyclerView needs a new [ViewHolder] of the given type to represent
     * an item.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to
     * an adapter position.
     * @param viewType The view type of the new View.
     * @return A new ViewHolder that holds a View of the given view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionHolder {
        val view: View = LayoutInflater.from(context)
            .inflate(R.layout.item_section_new_home, parent, false)
        return ItemHolder(view)
    }


    /**
     * Called by RecyclerView to display the data at the specified position.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the
     * item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    override fun onBindViewHolder(holder: SectionHolder, position: Int) {
        attachSection(holder as ItemHolder?,position)
    }

    private fun attachSection(itemHolder: ItemHolder?, position: Int) {
        if (itemHolder != null && itemHolder.layout != null) {
            // Clear the container first so a reused holder doesn't keep an earlier controller next
            // to the new one.
            itemHolder.layout!!.removeAllViews()
        }

        val controller = sections[position]
        if (controller != null) {
            // A View can have only one parent; adding one that is still attached elsewhere throws
            // IllegalStateException, so detach it from its previous row first.
            if (controller.parent != null) {
                (controller.parent as ViewGroup).removeView(controller)
            }
            if (itemHolder != null && itemHolder.layout != null) {
                itemHolder.layout!!.addView(controller)
            }
        }
    }

    /**
     * Replaces the whole list and redraws every row. Later changes to the caller's list don't
     * reach the adapter.
     */
    fun setSections(listSection: List<HomeSectionController>) {
        sections.clear()
        sections.addAll(listSection)
        notifyDataSetChanged()
    }
    private val context: Context = mContext
    private val sections: ArrayList<HomeSectionController> = ArrayList()

    class BottomSpacingDecoration(
        private val mBottomSpacing: Int
    ) :
        RecyclerView.ItemDecoration() {
        public override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val itemPosition = parent.getChildAdapterPosition(view)
            val adapter = parent.adapter
            if (adapter != null && itemPosition == adapter.itemCount - 1) {
                // Only the last row gets the extra space, in pixels. For example, a spacing of 4
                // gives an 80px bottom offset.
                outRect.bottom = mBottomSpacing * 20
            }
        }

    }
}

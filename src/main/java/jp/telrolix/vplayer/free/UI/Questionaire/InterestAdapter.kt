/*
 * Drives a questionnaire list whose header, item and footer rows are chosen by each InterestItem's
 * type. Tapping an item row flips the selected flag stored on the item itself, repaints that row
 * at once and adds or removes the item from selectedItems. The footer row, expected at the last
 * position, reads selectedItems to enable its answer button, which hands that list to onOK, while
 * its cancel button hands the footer item to onCancel. Rows appear only after setItems, because
 * the list starts empty.
 */
package jp.telrolix.vplayer.free.UI.Questionaire

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import jp.telrolix.vplayer.free.Model.InterestItem
import jp.telrolix.vplayer.free.ResourceIds

//兴趣

class InterestAdapter(
    private val onOK: (List<InterestItem>) -> Unit,
    private val onCancel: (InterestItem) -> Unit
) :
    RecyclerView.Adapter<InterestAdapter.InterestHolder>() {

    /**
     * Every view is nullable because the header, item and footer layouts share this holder and
     * each layout holds only some of these ids.
     */
    class InterestHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView? = view.findViewById(ResourceIds.IdRes.category_title)
        var icon: ImageView? = view.findViewById(ResourceIds.IdRes.category_icon)
        var itemContainer: View? = view.findViewById(ResourceIds.IdRes.item_interest)
        var answerButton: View? = view.findViewById(ResourceIds.IdRes.btn_answer)
        var cancelButton: View? = view.findViewById(ResourceIds.IdRes.btn_cancel)
    }

    private val items: ArrayList<InterestItem> = arrayListOf()
    /**
     * Items currently ticked, in tap order; the footer binding reads this list and onOK receives
     * it.
     */
    private val selectedItems: ArrayList<InterestItem> = arrayListOf()


    override fun onBindViewHolder(holder: InterestHolder, position: Int) {
        val item: InterestItem = items[position]
        // Header rows get no binding here, so their layout shows as inflated.
        if (item.type == InterestFragment.TYPE_ITEM) {
            holder.icon?.setImageDrawable(
                ContextCompat.getDrawable(
                    holder.itemView.context,
                    item.icon
                )
            )
            holder.title?.text = item.title
            // Colours come from item.selected, so a recycled row shows the stored choice when it
            // is bound again.
            holder.itemContainer?.background = if (item.selected) {
                ContextCompat.getDrawable(
                    holder.itemView.context,
                    ResourceIds.DrawableRes.bg_questionaire_interes_selected
                )
            } else {
                ContextCompat.getDrawable(
                    holder.itemView.context,
                    ResourceIds.DrawableRes.bg_questionaire_interes_un_elected
                )
            }
            holder.title?.setTextColor(
                if (item.selected) {
                    ContextCompat.getColor(holder.itemView.context, ResourceIds.ColorRes.ws_accept_bg)
                } else {
                    ContextCompat.getColor(
                        holder.itemView.context,
                        ResourceIds.ColorRes.black_gray
                    )
                }
            )
            // Repaints this row directly instead of rebinding it, then keeps selectedItems in step
            // with the new flag.
            holder.itemView.setOnClickListener {
                item.selected = !item.selected
                holder.itemContainer?.background = if (item.selected) {
                    ContextCompat.getDrawable(
                        holder.itemView.context,
                        ResourceIds.DrawableRes.bg_questionaire_interes_selected
                    )
                } else {
                    ContextCompat.getDrawable(
                        holder.itemView.context,
                        ResourceIds.DrawableRes.bg_questionaire_interes_un_elected
                    )
                }
                holder.title?.setTextColor(
                    if (item.selected) {
                        ContextCompat.getColor(holder.itemView.context, ResourceIds.ColorRes.ws_accept_bg)
                    } else {
                        ContextCompat.getColor(
                            holder.itemView.context,
                            ResourceIds.ColorRes.black_gray
                        )
                    }
                )
                if (item.selected) {
                    selectedItems.add(item)
                } else {
                    selectedItems.remove(item)
                }
                // Refreshes the last row, the footer, only when the count is below two. Ticking a
                // first item (0 to 1) enables the answer button and unticking the last one (1 to
                // 0) disables it, while going from 1 to 2 triggers no redraw.
                if (selectedItems.size == 0 || selectedItems.size < 2) {
                    notifyItemChanged(items.size - 1)
                }

            }
        } else if (item.type == InterestFragment.TYPE_FOOTER) {
            // The button is enabled, and given the next-selected background, only while at least
            // one item is ticked.
            holder.answerButton?.isEnabled = selectedItems.size > 0
            holder.answerButton?.setBackgroundResource(
                if (selectedItems.size > 0) {
                    ResourceIds.DrawableRes.questionnair_next_selected
                } else {
                    ResourceIds.DrawableRes.questionnair_next_un_selected
                }
            )
            holder.cancelButton?.setOnClickListener {
                onCancel(item)
            }
            holder.answerButton?.setOnClickListener {
                onOK(selectedItems)
            }
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InterestHolder {
        // Any unknown view type falls back to the item layout.
        val layoutId = when (viewType) {
            InterestFragment.TYPE_HEADER -> ResourceIds.LayoutRes.title_interest
            InterestFragment.TYPE_ITEM -> ResourceIds.LayoutRes.item_interest
            InterestFragment.TYPE_FOOTER -> ResourceIds.LayoutRes.bottom_interest
            else -> ResourceIds.LayoutRes.item_interest
        }
        val rootView = LayoutInflater.from(parent.context)
            .inflate(layoutId, parent, false)
        return InterestHolder(rootView)
    }

    fun setItems(list: List<InterestItem>) {
        this.items.clear()
        this.items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.count()
    }

    /**
     * The view type is the item's own type value, so creation and binding switch on the same
     * constants.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type
    }
}

/*
 * Shows a scrolling list of year or month strings in which one position can be highlighted with
 * larger text, a scale animation and a listener callback. Callers fill the list with setItems,
 * pick the row through selectedIndex or selectDefaultYear, and turn on highlightEnabled; binding
 * then compares each position with selectedIndex. mType decides which side of the text gets a 40dp
 * margin, and SpacingDecoration adds vertical gaps at the list ends and between rows.
 */
package jp.telrolix.vplayer.free.UI.Questionaire

import android.content.Context
import android.graphics.Rect
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.ResourceIds

class YearMonthAdapter(private val mContext: Context, private val mType: String) : RecyclerView.Adapter<YearMonthAdapter.BaseHolder>() {
    private val items = ArrayList<String>()
    var highlightEnabled = false
    /**
     * -1 means no row is highlighted.
     */
    var selectedIndex = -1
    var listener: OnMonthSelectedListener? = null

    interface OnMonthSelectedListener {
        fun onMonthSelected(month: String)
    }


    /**
     * Throws if given a null view, because the base constructor needs a non-null one.
     */
    open inner class BaseHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!)

    inner class TextHolder(itemView: View) : BaseHolder(itemView) {
        val textView: TextView = itemView.findViewById(ResourceIds.IdRes.tv_content)

        init {
            // Years are shifted right, months are shifted left
            val horizontalPadding = if (mType == yearKey) {
                // Only an exact match with yearKey gets the left margin; any other mType, not just
                // monthKey, takes the right one.
                val left = AppConfigHelper.dpToPx(mContext, 40f).toInt()
                Pair(left, 0)
            } else {
                val right = AppConfigHelper.dpToPx(mContext, 40f).toInt()
                Pair(0, right)
            }
            setMargins2(
                textView,
                horizontalPadding.first,
                0,
                horizontalPadding.second,
                0
            )
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: BaseHolder, position: Int) {
        bindItem(holder as TextHolder, position)
    }

    private fun bindItem(holder: TextHolder, position: Int) {
        val item = items[position]
        holder.textView.text = item

        // The listener fires on every bind of the selected position, so scrolling it back into
        // view reports the same value again.
        if (highlightEnabled && position == selectedIndex) {
            applyTextStyle(holder.textView, ResourceIds.DimenRes.sp_16)
            playScaleAnimation(holder.textView)
            listener?.onMonthSelected(item)
            return
        }else{
                applyTextStyle(holder.textView, ResourceIds.DimenRes.sp_12_5)
                // Clearing the animation stops a recycled row from keeping the enlarged scale held
                // by fillAfter.
                holder.textView.clearAnimation()
        }

    }

    private fun applyTextStyle(view: TextView, textSizeRes: Int) {
        view.setTextColor(mContext.resources.getColor(ResourceIds.ColorRes.black))
        // getDimension already returns pixels, so the size is set in px to avoid scaling it a
        // second time.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.resources.getDimension(textSizeRes))
    }

    private fun playScaleAnimation(view: TextView) {
        val animation = AnimationUtils.loadAnimation(mContext, R.anim.scale)
        animation.reset()
        // Holds the final scale after the animation ends, so the highlighted row stays enlarged.
        animation.fillAfter = true
        view.clearAnimation()
        view.startAnimation(animation)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseHolder {
        val rootView = LayoutInflater.from(parent.context)
            .inflate(ResourceIds.LayoutRes.layout_spinner_custom, parent, false)
        return TextHolder(rootView)
    }

    fun setItems(month: List<String>) {
        items.clear()
        items.addAll(month)
        notifyDataSetChanged()
    }

    fun selectDefaultYear(): Int {
        // Returns -1 when the list has no such entry, which leaves no row highlighted.
        val index = items.indexOf("1990年")
        selectedIndex = index
        return index
    }
    /**
     * The view's layout params must be ConstraintLayout params, otherwise the cast throws; a null
     * view is ignored.
     */
    fun setMargins2(v: View?, l: Int, t: Int, r: Int, b: Int) {
        v?.let {
            (v.getLayoutParams() as ConstraintLayout.LayoutParams).setMargins(l, t, r, b)
        }
    }

    class SpacingDecoration(private val context: Context) : RecyclerView.ItemDecoration() {
        /**
         * Lets exactly one middle item go without offsets: the first one measured after this
         * decoration is created, whatever its position.
         */
        private var skipNextOffset = true

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val pos = parent.getChildAdapterPosition(view)
            when {
                pos == 0 -> {
                    outRect.top = AppConfigHelper.dpToPx(context, 45f).toInt()
                }
                // For 20 items the last is position 19, given 5dp above and 50dp below; position 0
                // gets 45dp above only.
                pos == parent.adapter?.itemCount?.minus(1) -> {
                    outRect.bottom = AppConfigHelper.dpToPx(context, 50f).toInt()
                    outRect.top = AppConfigHelper.dpToPx(context, 5f).toInt()
                }
                skipNextOffset -> {
                    skipNextOffset = false
                }
                else -> {
                    outRect.top = AppConfigHelper.dpToPx(context, 5f).toInt()
                    outRect.bottom = AppConfigHelper.dpToPx(context, 5f).toInt()
                }
            }
        }
    }


    companion object {
        /**
         * Compared against mType to choose the margin side.
         */
        val yearKey = "year"
        val monthKey = "month"
    }
}

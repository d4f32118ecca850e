package jp.telrolix.vplayer.free.UI.Announcement

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.DateFormat
import java.util.Date
import java.util.TimeZone
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Model.Announcement
import jp.telrolix.vplayer.free.R

class AnnouncementAdapter(
    private val mContext: Context,
    private val mItemClickListener: OnItemClickListener
) :
    RecyclerView.Adapter<AnnouncementAdapter.AnnouncementViewHolder>() {
    private var items: ArrayList<Announcement> = ArrayList()
    private var readIds: Array<String>
    private val selectedType = 0
    private val titleType = 1
    private val pastTitleType = 2
    private fun onItemClick(item: Announcement, view: View) {
        mItemClickListener.onItemClick(view, item.id ?: "")
    }

    override fun onBindViewHolder(holder: AnnouncementViewHolder, i: Int) {
        val item = items[i]
        val announcementId: String? = item.id
        holder.itemView.setOnClickListener { view: View -> onItemClick(item, view) }
        // Rows with count 0 or 1 are headers whose views were never looked up, so nothing is bound
        // to them.
        if (!(item.count != null && item.count == titleType || item.count != null && item.count == selectedType)) {
            holder.titleView?.text = item.title
            CommonKotlin.bindDate(item.dateTime, holder.dateView)
            val type = item.type
            val typeView: TextView? = holder.typeView
            if (type != null && type.toString() != "") {
                typeView?.text = mContext.getString(R.string.view_count, type)
            } else {
                typeView?.text = ""
            }
            val lineParams: MarginLayoutParams = holder.lineView?.getLayoutParams() as MarginLayoutParams
            // Ordinary rows, including those with null count, get a 16dp divider inset; only count
            // 2 rows get a full-width divider.
            if (item.count == null || item.count != pastTitleType) {
                lineParams.marginStart = AppConfigHelper.dpToPxRounded(16, mContext)
            }
            else {
                lineParams.marginStart = 0
            }
            // A null id is treated as unread, so it shows bold with the dot.
            if(announcementId?.let { readIds.contains(it) } == true)
            {
                holder.titleView?.setTypeface(null,Typeface.NORMAL)
                holder.dotView?.visibility = View.INVISIBLE
            }
            else
            {
                holder.titleView?.setTypeface(null,Typeface.BOLD)
                holder.dotView?.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): AnnouncementViewHolder {
        var view = LayoutInflater.from(mContext)
            .inflate(R.layout.announcement_item, parent, false)
        // i is the type from getItemViewType; types 0 and 1 use the header layout instead of the
        // item layout.
        if (i == selectedType || i == titleType) view = LayoutInflater.from(mContext)
            .inflate(R.layout.announcement_title, parent, false)
        return AnnouncementViewHolder(view, i)
    }

    fun setItems(list: List<Announcement>, readList: Array<String>) {
        // Works on a copy and iterates the caller's list, so removing from items never modifies
        // the collection being looped over.
        items = ArrayList(list)
        readIds = readList
        for (a in list) {
            if (a.dateTime != null) {
                val dateFormat: DateFormat = CommonKotlin.dateFormatter()
                dateFormat.timeZone = TimeZone.getTimeZone("GMT")
                val today: Date = dateFormat.parse(a.dateTime ?: "")
                // Dates are parsed as GMT; announcements dated after now are hidden until their
                // time passes.
                if (today.time > System.currentTimeMillis()) items.remove(a)
            }
        }
        notifyDataSetChanged()
    }

    fun setReadIds(readList: Array<String>) {
        readIds = readList
        notifyDataSetChanged()
    }

    class AnnouncementViewHolder(itemView: View, i: Int) : RecyclerView.ViewHolder(
        itemView
    ) {
        var titleView: TextView? = null
        var dateView: TextView? = null
        var typeView: TextView? = null
        var lineView: View? = null
        var dotView: ImageView? = null
        private var selectedType = 0
        private val titleType = 1

        init {
            // Type 1 headers leave every field null; type 0 only finds title_past and hides it.
            if (i == selectedType || i == titleType) {
                if (i == selectedType) {
                    titleView = itemView.findViewById<View>(R.id.title_past) as TextView
                    titleView?.setVisibility(View.GONE)
                }
            } else {
                titleView = itemView.findViewById<View>(R.id.announcement_title) as TextView
                dateView = itemView.findViewById<View>(R.id.announcement_date) as TextView
                typeView = itemView.findViewById<View>(R.id.announcement_type) as TextView
                lineView = itemView.findViewById<View>(R.id.announcement_line) as View
                dotView = itemView.findViewById<ImageView>(R.id.img_dot)
            }
        }

    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        super.getItemViewType(position)
        // A null count maps to -1 and so to pastTitleType, the ordinary item row.
        val value = items[position].count ?: -1
        if (value == selectedType)
            return selectedType
        else if (value == titleType)
            return titleType
        else
            return pastTitleType
    }

    init {
        // Starts empty so binding can call contains before setItems or setReadIds supplies the
        // list.
        readIds = Array<String>(0) {""}
    }
}

/*
 * Supplies string rows to a wheel view: each new row is inflated from one layout, and its text
 * view is kept in a holder stored in the row's tag. Recycled rows reuse that holder and only get
 * their text reset from the list at the given position.
 */
package jp.telrolix.vplayer.free.UI.Questionaire

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.wx.wheelview.adapter.BaseWheelAdapter
import jp.telrolix.vplayer.free.R

class CustomWheelAdapter(private val mContext: Context) : BaseWheelAdapter<String>() {
    private var selectedIndex = -1

    override fun bindView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder: ViewHolder
        val view: View

        if (convertView == null) {
            viewHolder = ViewHolder()
            view = LayoutInflater.from(mContext).inflate(
                R.layout.wheel_item_layout, parent, false
            )

            viewHolder.nameView = view.findViewById(R.id.item_name)
            view.tag = viewHolder
        } else {
            view = convertView
            // The cast relies on every row this adapter creates carrying a ViewHolder tag, which
            // is set on the inflate path above.
            viewHolder = view.tag as ViewHolder
        }

        viewHolder.nameView?.text = mList[position]
        return view
    }

    class ViewHolder {
        var nameView: TextView? = null
    }
}

/*
 * Feeds a RecyclerView with one row per channel label, where each row's height comes from a list
 * kept in step with the names. setChannels replaces the names, the heights and a scale value
 * together, then redraws. onBindViewHolder reads both lists at the same position, so the heights
 * list must have at least as many entries as the names list. Tapping a row passes its name to the
 * listener given to setOnChannelSelectListener, which must be set before any row is clicked.
 */
package jp.telrolix.vplayer.free.UI.ProgramGuide

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import jp.telrolix.vplayer.free.R

class ChannelNameAdapter(val context: Context) : RecyclerView.Adapter<ChannelNameAdapter.ChannelViewHolder>() {

    private val channelNames = ArrayList<String>()
    private val channelHeights = ArrayList<Float>()
    private var density: Float = 0.0f
    lateinit var nameChannelLayout: ConstraintLayout
    private lateinit var channelListener: ChannelSelectListener

    override fun onBindViewHolder(holder: ChannelViewHolder, i: Int) {
        // With an empty list nothing binds, and an empty-string entry keeps whatever text and
        // height the recycled row already had.
        if (channelNames.isNotEmpty()) {
            val channelText = channelNames[i]
            if (channelText != "") {
                // Parses the label as an integer and prints it back, so "011" shows as "11"; text
                // that isn't a number throws NumberFormatException.
                holder.nameChannel.text = "" + channelText.toInt()
                // Above 2048 the height is rounded up (40.2 becomes 41); otherwise it is rounded
                // to the nearest value (40.2 becomes 40, 40.5 becomes 41).
                val layoutHeight: Int =
                    if (density > 2048.0f) {
                        Math.ceil(channelHeights[i].toDouble()).toInt()
                    } else {
                        Math.round(channelHeights[i])
                    }
                holder.nameChannel.layoutParams.height = layoutHeight
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ChannelViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_name_channel, viewGroup, false)
        return ChannelViewHolder(itemView)
    }

    fun setChannels(channels: ArrayList<String>, heights: ArrayList<Float>, d: Float) {
        channelNames.clear()
        channelNames.addAll(channels)
        channelHeights.clear()
        channelHeights.addAll(heights)
        density = d
        notifyDataSetChanged()
    }

    fun setOnChannelSelectListener(listener: ChannelSelectListener) {
        channelListener = listener
    }

    override fun getItemCount(): Int {
        return channelNames.size
    }

    inner class ChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var nameChannel: TextView

        init {
            nameChannel = itemView.findViewById(R.id.name_channel)
            // Every holder created overwrites this adapter-level field, so it ends up holding the
            // layout of the most recently created row.
            nameChannelLayout = itemView.findViewById(R.id.name_layout)

            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The row's current layout position selects the name, so a click reports the
                    // label shown at that slot.
                    val position = layoutPosition
                    val selectedItem = channelNames[position]
                    channelListener.onChannelSelected(selectedItem)
                }
            })
        }
    }

    interface ChannelSelectListener {

        fun onChannelSelected(value: String) {

        }
    }
}

/*
 * Shows the programs one channel airs on one date in a vertical list. onCreateView reads the
 * channel from the arguments, builds the RecyclerView and a ChannelContentAdapter, and calls
 * refresh. refresh maps the channel to a guide area key, gathers every program listed under the
 * current date from CommonKotlin's guide, hands them to the adapter and scrolls back to the top.
 * setDateTime changes the date and reloads only when asked to and only once the adapter exists.
 */
package jp.telrolix.vplayer.free.UI.ProgramGuide

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.response.GuideItem

/**
 * 番組表の 1 チャンネル分：選んだ日の番組を放送順に並べる（UpdateProgramGuideTask が読み込んだ番組表から）。
 */
class ProgramChannelFragment : Fragment() {

    private var channel = ""
    private var dateTime = CommonKotlin.getDefaultDateTime()
    private var recyclerView: RecyclerView? = null
    private var adapter: ChannelContentAdapter? = null

    companion object {
        @JvmStatic
        fun newInstance(): ProgramChannelFragment = ProgramChannelFragment()

        @JvmStatic
        fun newInstanceForChannel(channel: String): ProgramChannelFragment =
            ProgramChannelFragment().apply { arguments = Bundle().apply { putString("channel", channel) } }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A fragment made by newInstance has no arguments, so it falls back to the Tokyo channel
        // string.
        channel = arguments?.getString("channel") ?: getString(R.string.tokyo_channel)
        val list = RecyclerView(requireContext())
        list.layoutManager = LinearLayoutManager(context)
        adapter = ChannelContentAdapter(requireContext()).also { it.setChannel(channel) }
        list.adapter = adapter
        recyclerView = list
        refresh()
        return list
    }

    /** 番組表を読み直して先頭へ */
    fun refresh() {
        // The channel is compared with localized strings, so any value that matches neither BS
        // string reads the "tokyo" guide.
        val area = when (channel) {
            getString(R.string.bs_channel) -> "bs"
            getString(R.string.bs_4k_channel) -> "bs_4k"
            else -> "tokyo"
        }
        // program_guide: [{日付: [{チャンネル: 番組}, ...]}, ...]
        val items = ArrayList<GuideItem>()
        // A null guide or program_guide leaves the list empty. Days without a dateTime key add
        // nothing, and every value of each row is added, so a row holding two channels adds two
        // programs.
        CommonKotlin.getGuide(area)?.program_guide?.forEach { day ->
            day[dateTime]?.forEach { row -> items.addAll(row.values) }
        }
        adapter?.setItems(items)
        recyclerView?.scrollToPosition(0)
    }

    fun setDateTime(dateTime: String, notifyAdapterChanged: Boolean) {
        this.dateTime = dateTime
        // Before onCreateView the adapter is null, so only the date is stored; the refresh in
        // onCreateView then uses it.
        if (notifyAdapterChanged && adapter != null) refresh()
    }
}

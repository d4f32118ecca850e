/*
 * Tablet program guide that shows a Tokyo pane and a BS pane side by side, each a child
 * ProgramChannelFragment. The BS pane switches between a BS fragment and a BS 4K fragment in one
 * container. Tapping the bs_channel label toggles a hidden channel list. On a selection,
 * channelListener hides the list, puts the chosen name on the label and swaps the visible
 * fragment.
 */
package jp.telrolix.vplayer.free.UI.ProgramGuide

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.UI.View.LinearLayoutManagerWithSmoothScroller

class ProgramGuideTabletFragment : Fragment() {
    val mContext: Context get() = requireContext()

    private lateinit var tokyoFragment: ProgramChannelFragment
    private lateinit var bsFragment: ProgramChannelFragment
    private lateinit var bs4kFragment: ProgramChannelFragment
    private lateinit var bsChannelText: TextView
    private lateinit var rcChannel: RecyclerView
    private lateinit var channelAdapter: ChannelNameAdapter
    private var layoutManager: LinearLayoutManagerWithSmoothScroller? = null

    /**
     * Sends the same date-time to all three children and redraws them. The fragments are lateinit,
     * so this throws if it is called before onCreateView has run.
     */
    fun updateDateTime(dateTime: String) {
        tokyoFragment.setDateTime(dateTime, true)
        bsFragment.setDateTime(dateTime, true)
        bs4kFragment.setDateTime(dateTime, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val mainView = inflater.inflate(R.layout.fragment_program_guide_tablet, container, false)

        bsChannelText = mainView.findViewById(R.id.bs_channel)
        tokyoFragment = ProgramChannelFragment.newInstance()
        bsFragment = ProgramChannelFragment.newInstance()
        bs4kFragment = ProgramChannelFragment.newInstance()

        // replace empties the container first, so recreating the view does not stack Tokyo
        // fragments.
        childFragmentManager.beginTransaction().replace(
                R.id.tokyo_fragment,
                tokyoFragment
        ).commit()

        // BSフラグメントをコンテナに割り当てる
        childFragmentManager.beginTransaction().replace(
                R.id.bs_fragment,
                bsFragment
        ).commit()

        bsChannelText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                toggleRcChannelVisibility()
            }
        })

        rcChannel = mainView.findViewById(R.id.rc_channel)
        // The list starts hidden, and only the label click or a selection toggles it.
        rcChannel.visibility = View.GONE
        layoutManager = LinearLayoutManagerWithSmoothScroller(mContext)
        rcChannel.layoutManager = layoutManager
        rcChannel.setHasFixedSize(false)
        channelAdapter = ChannelNameAdapter(mContext)
        rcChannel.adapter = channelAdapter

        // チャンネル名を初期化
        val bsChannels = mutableListOf<String>()
        bsChannels.add(mContext.getString(R.string.bs_channel))
        bsChannels.add(mContext.getString(R.string.bs_4k_channel))

        return mainView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * The value is checked against the two resource strings; any other value only updates the
     * label and hides the list.
     */
    var channelListener: ChannelNameAdapter.ChannelSelectListener = object : ChannelNameAdapter.ChannelSelectListener {
        override fun onChannelSelected(value: String) {
            toggleRcChannelVisibility()
            bsChannelText.text = value

            when (value) {
                mContext.getString(R.string.bs_channel) -> {
                    switchFragment(bs4kFragment, bsFragment)
                }
                mContext.getString(R.string.bs_4k_channel) -> {
                    switchFragment(bsFragment, bs4kFragment)
                }
            }
        }
    }

    private fun switchFragment(hide: Fragment, show: Fragment) {
        // The first time the 4K choice is picked, bs4kFragment is added to the BS container. Later
        // switches use only hide and show, so each fragment keeps its state. For example, picking
        // BS 4K adds bs4k and hides bs; picking BS afterwards just hides bs4k and shows bs.
        val transaction = if (!show.isAdded) {
            childFragmentManager.beginTransaction().add(R.id.bs_fragment, show)
        } else {
            childFragmentManager.beginTransaction()
        }
        transaction.hide(hide)
            .show(show)
            .commit()
    }

    /**
     * Anything other than GONE, including INVISIBLE, counts as shown and becomes GONE.
     */
    private fun toggleRcChannelVisibility() {
        if (rcChannel.visibility == View.GONE) {
            rcChannel.visibility = View.VISIBLE
        } else {
            rcChannel.visibility = View.GONE
        }
    }
}

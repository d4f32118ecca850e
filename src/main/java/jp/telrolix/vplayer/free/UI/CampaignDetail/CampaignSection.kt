/*
 * Wraps one campaign genre in a LinearLayout that inflates campaign_genre_item into itself and
 * attaches a CampaignDetailAdapter to its list. bindGenre passes the cursor and campaign title to
 * that adapter and shows the genre name as a heading.
 */
package jp.telrolix.vplayer.free.UI.CampaignDetail

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import jp.telrolix.vplayer.free.Model.GenreCursor
import jp.telrolix.vplayer.free.R

class CampaignSection(private val mContext: Context) : LinearLayout(mContext) {

    private var titleView: TextView? = null
    private var programList: RecyclerView? = null

    private var campaignAdapter: CampaignDetailAdapter? = null

    init {
        val view = LayoutInflater.from(mContext).inflate(R.layout.campaign_genre_item, this)
        initViews(view)
    }

    private fun initViews(view: View) {
        programList = view.findViewById<View>(R.id.rcv_program) as RecyclerView
        titleView = view.findViewById<View>(R.id.genre_title_txt) as TextView

        campaignAdapter = CampaignDetailAdapter(mContext)
        programList?.adapter = campaignAdapter
        // The layout must already give rcv_program a GridLayoutManager or this cast throws; span 1
        // makes it a one-column list.
        val manager = programList?.getLayoutManager() as GridLayoutManager
        manager.spanCount = 1
    }

    fun bindGenre(genreItem: GenreCursor, title: String) {
        campaignAdapter?.setGenre(genreItem, title)

        titleView?.text = genreItem.genreName
        // An empty genre name hides the heading instead of leaving a blank row.
        titleView?.visibility = if (genreItem.genreName.length > 0) View.VISIBLE else View.GONE
    }
}

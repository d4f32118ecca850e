/*
 * Handles a tap on a home campaign card by its index into CommonKotlin's campaign list. It logs
 * the select event and then the click event through the owning HomeSectionController. Announcement
 * pages, matched without regard to case, go to onItemSelected with the slug, and every other page
 * goes to onTabSelected with the index. An index past the end of the list does nothing.
 */
package jp.telrolix.vplayer.free.UI

import android.view.View

import java.util.Locale

import jp.telrolix.vplayer.free.Control.CommonKotlin

class CampaignClickListener(private val position: Int, private val section: HomeSectionController) : View.OnClickListener {
    override fun onClick(view: View) {
        if (this.position < CommonKotlin.getCampaignList().size) {
            val campaign = CommonKotlin.getCampaignList()[this.position]
            section.sendCampaignSelectLog(campaign)
            section.sendCampaignClickLog(campaign)
            val pageType = campaign.pageType
            if (pageType != null && pageType.lowercase(Locale.ROOT) == "announcement") {
                section.listener?.onItemSelected(campaign.slugName)
                return
            }
            section.listener?.onTabSelected(this.position)
        }
    }
}

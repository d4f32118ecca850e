/*
 * Gson model whose constructor property takes the "campaign" JSON array as a list of Campaign
 * entries.
 */
package jp.telrolix.vplayer.free.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import jp.telrolix.vplayer.free.Model.Campaign
import java.util.ArrayList

class CampaignResponse(@SerializedName("campaign") @Expose val campaigns: ArrayList<Campaign>)

package jp.telrolix.vplayer.free.UI.CampaignDetail

/**
 * Told when the campaign detail's back button is pressed.
 */
interface CampaignBackListener {
    fun onBack()
}

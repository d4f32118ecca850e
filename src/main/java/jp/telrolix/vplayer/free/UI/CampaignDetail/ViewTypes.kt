package jp.telrolix.vplayer.free.UI.CampaignDetail

/**
 * Row types of a campaign genre section, as CampaignDetailModel gives them to GenreCursor.
 */
object ViewTypes {
    fun program(): Int = 0

    /** Episodes with their preview thumbnails (a multi-thumbnail section). */
    fun episodeSection(): Int = 1

    fun episodeSingle(): Int = 2
}

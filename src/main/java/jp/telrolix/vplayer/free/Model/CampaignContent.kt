/*
 * Pairs an untyped json payload with its Button2 reference list.
 */
package jp.telrolix.vplayer.free.Model

data class CampaignContent(
    val json: Any?,
    val references: List<Button2>
)

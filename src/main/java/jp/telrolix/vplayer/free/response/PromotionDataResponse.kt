/*
 * Top-level reply whose optional data field carries a PromotionContent.
 */
package jp.telrolix.vplayer.free.response

data class PromotionDataResponse (
    val data: PromotionContent?
)

/*
 * Holds a nullable list of promotion items, so check it before iterating.
 */
package jp.telrolix.vplayer.free.response

data class PromotionContent (
    val promotions: List<PromotionItem>?
)

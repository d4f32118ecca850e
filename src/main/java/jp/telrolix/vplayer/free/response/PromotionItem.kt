/*
 * One promotion entry; every field is nullable, so callers must handle absence.
 */
package jp.telrolix.vplayer.free.response

data class PromotionItem(
    val title: String?,
    val tag: String?,
    val date: String?,
    val body: String?
)

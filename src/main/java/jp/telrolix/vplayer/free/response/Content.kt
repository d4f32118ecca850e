/*
 * Data holder wrapping a single RawContent under the property name raw.
 */
package jp.telrolix.vplayer.free.response

data class Content(
    val raw: RawContent
)

/*
 * Pairs a required data wrapper with optional extensions, which may be null.
 */
package jp.telrolix.vplayer.free.response

data class GuidesResponse(
    val data: DataWrapper,
    val extensions: Extensions?
)

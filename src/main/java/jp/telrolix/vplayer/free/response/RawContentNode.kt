/*
 * Describes one content node, with text runs and media fields that are all nullable, so keys
 * missing from the JSON stay null.
 */
package jp.telrolix.vplayer.free.response

data class RawContentNode(
    val type: String?,
    val children: List<TextNode>?,
    val src: String?,
    val title: String?,
    val width: Int?,
    val handle: String?,
    val height: Int?,
    val mimeType: String?
)

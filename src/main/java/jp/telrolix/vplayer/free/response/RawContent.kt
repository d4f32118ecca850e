/*
 * Holds the top-level list of rich-content nodes for a response body.
 */
package jp.telrolix.vplayer.free.response

data class RawContent(val children: List<RawContentNode>)

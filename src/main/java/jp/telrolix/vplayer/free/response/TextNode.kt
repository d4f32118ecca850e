/*
 * One run of text; bold stays null when the key is absent.
 */
package jp.telrolix.vplayer.free.response

data class TextNode(val text: String?, val bold: Boolean?)

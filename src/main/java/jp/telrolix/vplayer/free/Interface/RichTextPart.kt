/*
 * One run of paragraph text, flagged as bold or plain.
 */
package jp.telrolix.vplayer.free.Interface

data class RichTextPart(
    val text: String,
    val isBold: Boolean
)

/*
 * Sealed set of block kinds for rich content: paragraphs made of bold or plain parts, leveled
 * headings, bullet lists, link buttons, and images with optional size and title.
 */
package jp.telrolix.vplayer.free.Interface

sealed class ContentBlock {
    data class Paragraph(val parts: List<RichTextPart>) : ContentBlock()
    data class Heading(val text: String, val level: Int) : ContentBlock()
    data class BulletList(val items: List<String>) : ContentBlock()
    data class Button(
        val label: String,
        val link: String,
        val type: String? = null,
        val annotation: String? = null
    ) : ContentBlock()
    data class Image(val url: String, val width: Float?, val height: Float?, val title: String?) : ContentBlock()
}

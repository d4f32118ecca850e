/*
 * Reflows text inserted into the TextView: the inserted range is measured with the view's paint,
 * and a newline goes before each character that would overflow the content width.
 */
package jp.co.zenneno.videoplayerlib.util

import android.text.InputFilter
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.widget.TextView

class LineWrapInputFilter(private val textView: TextView) : InputFilter {
    override fun filter(source: CharSequence, startIndex: Int, endIndex: Int, destOld: Spanned, sOldBegin: Int, sOldEnd: Int): CharSequence {
        val paint = textView.paint
        val viewWidth = textView.width - textView.compoundPaddingStart - textView.compoundPaddingEnd
        val bufBegin = startIndex
        val bufEnd = endIndex
        val builder = SpannableStringBuilder()
        var cursor = bufBegin
        for (index in cursor until bufEnd) {
            // Measures from the line start through this character. With 30px glyphs and width 100,
            // index 3 gives 120, so indices 0..2 are emitted and then a newline.
            val desiredWidth: Float = Layout.getDesiredWidth(source, cursor, index+1, paint)
            // 改行が必要か否かのチェック
            if (desiredWidth > viewWidth) {
                // 幅オーバー
                builder.append(source.subSequence(cursor,index))
                builder.append("\n")
                cursor = index
            } else if (source[index] == '\n') {
                // 改行が実行された場合、自動的に幅チェックを行う
                builder.append(source.subSequence(cursor,index))
                // The source newline stays at the head of the next segment, so measurement
                // restarts from it.
                cursor = index
            }
        }
        if (cursor < bufEnd) {
            builder.append(source.subSequence(cursor,bufEnd))
        }
        return builder
    }
}

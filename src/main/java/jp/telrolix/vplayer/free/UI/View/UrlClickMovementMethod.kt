/*
 * When the finger lifts, turns the touch point into a character offset and passes the first
 * URLSpan found there to onUrlClick, consuming the event. Other events, and taps that land off a
 * link, go to LinkMovementMethod.
 */
package jp.telrolix.vplayer.free.UI.View

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * リンクのタップを外部ブラウザではなく onUrlClick に渡す
 */
abstract class UrlClickMovementMethod : LinkMovementMethod() {

    abstract fun onUrlClick(url: String)

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            // Touch coordinates are relative to the view, so padding is subtracted and scroll
            // added to get layout coordinates before the line and offset are looked up.
            val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
            val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
            val layout = widget.layout
            val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x.toFloat())
            val link = buffer.getSpans(offset, offset, URLSpan::class.java).firstOrNull()
            if (link != null) {
                onUrlClick(link.url)
                return true
            }
        }
        return super.onTouchEvent(widget, buffer, event)
    }
}

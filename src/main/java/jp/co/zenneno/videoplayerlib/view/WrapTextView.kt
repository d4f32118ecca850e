/*
 * A TextView that keeps its own copy of the last text and buffer type set, and installs a
 * LineWrapInputFilter. After any layout that changes its bounds, it sets that text again so the
 * filter runs against the new size. getText and length report the stored copy, not the filtered
 * text on screen.
 */
package jp.co.zenneno.videoplayerlib.view

import android.content.Context
import android.text.InputFilter
import android.util.AttributeSet
import android.widget.TextView
import jp.co.zenneno.videoplayerlib.util.LineWrapInputFilter

class WrapTextView : TextView {
    private var text: CharSequence? = null
    private var bufferType: BufferType? = null

    constructor(context: Context?) : super(context) {
        initialize()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initialize()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize()
    }

    private fun initialize() {
        // Assigning the array replaces any filters set from XML attributes.
        filters = arrayOf<InputFilter>(LineWrapInputFilter(this))

        text = ""
        bufferType = BufferType.NORMAL
    }

    override fun getText(): CharSequence {
        // Returns the text as last passed to setText, before filtering, or "" when it is empty.
        return if (text!!.length > 0) text!! else ""
    }

    override fun length(): Int {
        return if (text != null) text!!.length else 0
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Setting the stored text again after a layout that changed the bounds makes the
        // line-wrap filter run once more against the laid-out view.
        if (changed) super.setText(text, bufferType)
    }

    override fun setText(text: CharSequence?, type: BufferType) {
        // A null text is stored as "", but the superclass still receives the original value.
        this.text = text ?: ""
        bufferType = type
        super.setText(text, type)
    }
}

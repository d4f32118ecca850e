/*
 * A settings row that shows a text value in its widget area. setText stores the value and calls
 * notifyChanged so the row binds again, and onBindViewHolder copies the stored value into
 * preference_text. Subclasses read valueText and may set their own widget layout.
 */
package jp.telrolix.vplayer.free.UI.View

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import jp.telrolix.vplayer.free.R

/**
 * 右端に値（画質、通知のオン・オフなど）を表示する設定項目
 */
open class PreferenceWithText(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {

    protected var valueText: String? = null

    init {
        widgetLayoutResource = R.layout.preference_widget_text
    }

    fun setText(value: String?) {
        valueText = value
        notifyChanged()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        (holder.findViewById(R.id.preference_text) as TextView?)?.text = valueText
    }
}

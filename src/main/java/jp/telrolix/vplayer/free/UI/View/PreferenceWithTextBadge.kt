/*
 * Shows the stored value in a badge layout and hides the text view when no value is set. This init
 * runs after PreferenceWithText's, so its layout replaces the parent's. The parent sets the text
 * first, then visibility is decided here.
 */
package jp.telrolix.vplayer.free.UI.View

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.preference.PreferenceViewHolder
import jp.telrolix.vplayer.free.R

/**
 * 未読件数をバッジで表示する設定項目（件数が null なら隠す）
 */
class PreferenceWithTextBadge(context: Context, attrs: AttributeSet?) : PreferenceWithText(context, attrs) {

    init {
        widgetLayoutResource = R.layout.preference_widget_badge
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        holder.findViewById(R.id.preference_text)?.visibility = if (valueText == null) View.GONE else View.VISIBLE
    }
}

/*
 * Builds a radio group in code with one button per quality label. A button's position in the label
 * array is the code stored under video_quality. The stored code, default 0, is checked on open,
 * and each tap writes its own code with apply.
 */
package jp.telrolix.vplayer.free

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

/**
 * 画質の設定：選んだ画質コード（0 自動、1 高、2 中、3 低）を video_quality に保存する
 */
class SettingsFragmentQuality : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val group = RadioGroup(requireContext())
        val labels = intArrayOf(R.string.quality_auto, R.string.quality_high, R.string.quality_middle, R.string.quality_low)
        labels.forEachIndexed { code, label ->
            val button = RadioButton(requireContext())
            // RadioGroup tells its buttons apart by id, so each needs a unique one for only one
            // button to stay checked.
            button.id = View.generateViewId()
            button.setText(label)
            group.addView(button)
            // Example: a stored 2 checks the third button, the middle label.
            button.isChecked = code == prefs.getInt("video_quality", 0)
            button.setOnClickListener { prefs.edit().putInt("video_quality", code).apply() }
        }
        group.setBackgroundResource(android.R.color.white)
        return group
    }

    override fun onResume() {
        super.onResume()
        (activity as MainActivity?)?.setTitleResource(R.string.video_quality)
    }
}

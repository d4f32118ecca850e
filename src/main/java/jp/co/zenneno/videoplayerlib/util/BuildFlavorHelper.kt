/*
 * Answers build-flavor checks against a flavor string set through setFlavor. It also shows a
 * settings tooltip for three seconds and counts how often the tooltip has been shown, keeping that
 * count in the default SharedPreferences.
 */
package jp.co.zenneno.videoplayerlib.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.preference.PreferenceManager
import android.view.View

//
// 各ビルドフレーバーに応じた処理のヘルパー
//
object BuildFlavorHelper {
    /**
     * Starts empty, so every is*Flavor check is false until setFlavor runs; a null flavor also
     * matches none of them.
     */
    private var flavor: String? = ""
    private val SETTINGS_TOOLTIP_LIMIT = 2

    fun isFireTabletFlavor(): Boolean =
        (flavor == "fireTablet_beta" ||
                flavor == "fireTablet_debug" ||
                flavor == "fireTablet_demo" ||
                flavor == "fireTablet_release")

    @JvmStatic
    fun isDebugFlavor(): Boolean =
        (flavor == "fireTablet_debug" ||
                flavor == "android_debug" ||
                flavor == "android_debugNoCrashlytics")

    @JvmStatic
    fun isReleaseFlavor(): Boolean =
        (flavor == "fireTablet_release" ||
                flavor == "android_release")

    /**
     * 設定アイコンに視聴者用ツールチップを表示する
     *
     * @param context コンテキスト
     * @param tooltip ツールチップのView
     */
    @JvmStatic
    fun showSettingsTooltip(context: Context?, tooltip: View?) {
        if (tooltip == null) return
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        tooltip.visibility = View.VISIBLE
        // The show permission is cleared as soon as the tooltip appears, before the delayed hide
        // runs.
        prefs.edit().putBoolean("can_able_show_tooltip", false).apply()
        // Handler() binds to the calling thread's Looper, so this must be called on a thread that
        // has one, normally the main thread.
        val handler = Handler()
        handler.postDelayed({ hideSettingsTooltip(tooltip, prefs) }, 3000)
    }

    /**
     * 設定アイコンの視聴者用ツールチップを隠す
     *
     * @param tooltip ツールチップのView
     * @param prefs   保存先のSharedPreferences
     */
    private fun hideSettingsTooltip(tooltip: View?, prefs: SharedPreferences) {
        tooltip!!.visibility = View.GONE
        prefs.edit().putInt("watched_setting_count", 0).apply()
        val count = prefs.getInt("watched_setting_total", 0)

        prefs.edit().putInt("watched_setting_total", count + 1).apply()

        // Only the hide that brings the total to exactly 2 sets already_click_setting; with totals
        // 1, 2 and 3, the flag is written only at 2.
        if (count + 1 == SETTINGS_TOOLTIP_LIMIT) {
            prefs.edit().putBoolean("already_click_setting", true).apply()
        }
    }

    fun setFlavor(c1: String?) {
        flavor = c1
    }
}

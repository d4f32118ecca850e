/*
 * Base fragment that lazily opens the default shared preferences and, once the activity exists,
 * loads a stored screen width and height so subclasses can pad a view by half their difference.
 */
package jp.telrolix.vplayer.free

import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import kotlin.math.abs

open class BaseFragment : Fragment() {
    /**
     * Lazy because requireContext throws until the fragment is attached.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        loadDefaultPreferences(
            this
        )
    }
    private var widthPixels: Int = 0
    private var heightPixels: Int = 0

    protected fun getPreferences(): SharedPreferences {
        return sharedPreferences
    }

    protected fun applyConfiguration(newConfig: Configuration, descriptionView: View?) {
        // Division truncates before abs: 1080 and 1920 give -420, so padding is 420. Before
        // onActivityCreated both are 0, giving 0.
        val padding: Int = abs((widthPixels - heightPixels) / 2)

        AppConfigHelper.applyOrientationPadding(null, newConfig, descriptionView, padding, padding)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Missing keys fall back to 0.
        widthPixels = sharedPreferences.getInt("widthPixels", 0)
        heightPixels = sharedPreferences.getInt("heightPixels", 0)


    }

    companion object {
        private fun loadDefaultPreferences(fragment: Fragment): SharedPreferences {
            return PreferenceManager.getDefaultSharedPreferences(fragment.requireContext())
        }
    }
}

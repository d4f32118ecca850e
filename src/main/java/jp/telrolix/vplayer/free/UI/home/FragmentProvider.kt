/*
 * Wraps one Fragment as a function returning it each call.
 */
package jp.telrolix.vplayer.free.UI.home

import androidx.fragment.app.Fragment

class FragmentProvider(private val fragment: Fragment) : () -> Fragment {
    override fun invoke() = fragment
}

/*
 * Returns a lambda that yields the receiving fragment each time it is called.
 */
package jp.telrolix.vplayer.free.UI.search

import androidx.fragment.app.Fragment

internal fun Fragment.fragmentProducer(): () -> Fragment = {
    this
}

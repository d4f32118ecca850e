/*
 * Supplies the ViewModelStore of whichever owner ownerProducer returns at each invoke.
 */
package jp.telrolix.vplayer.free.UI.home

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreProvider(private val ownerProducer: () -> ViewModelStoreOwner) : () -> ViewModelStore {
    override fun invoke() = ownerProducer().viewModelStore
}

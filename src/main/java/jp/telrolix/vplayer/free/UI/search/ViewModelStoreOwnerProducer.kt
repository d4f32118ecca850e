/*
 * Invokes the owner producer and returns that owner's ViewModelStore.
 */
package jp.telrolix.vplayer.free.UI.search

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

internal fun (() -> ViewModelStoreOwner).viewModelStoreOf(): ViewModelStore = this().viewModelStore

/*
 * Search result callbacks; each method has an empty default body, so implementers override only
 * the events they handle.
 */
package jp.telrolix.vplayer.free.UI.search

import jp.telrolix.vplayer.free.Model.MediaRecord

interface ResultItemListener {
    fun onItemSelected(item: MediaRecord) {}

    fun onQueryChanged(id: String) {}

    fun onClick(itemString: String, isScrollUp: Boolean = false) {}

    fun onRefresh() {}

    fun onPositionSelected(position: Int) {}
}

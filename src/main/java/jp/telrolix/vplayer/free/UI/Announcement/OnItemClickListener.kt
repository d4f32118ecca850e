package jp.telrolix.vplayer.free.UI.Announcement

import android.view.View

/**
 * Told which announcement row was tapped ("" for a row without an id).
 */
interface OnItemClickListener {
    fun onItemClick(view: View?, id: String)
}

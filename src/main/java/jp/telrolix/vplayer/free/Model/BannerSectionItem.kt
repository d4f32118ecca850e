/*
 * Copies one database row from a Cursor into mutable fields, reading columns 0 to 5 by position
 * when constructed.
 */
package jp.telrolix.vplayer.free.Model

import android.database.Cursor

data class BannerSectionItem(val c: Cursor) {
    var id: Int = c.getInt(0)
    var Name: String = c.getString(1)
    var ImageURL: String = c.getString(2)
    var Description: String = c.getString(3)
    var Link: String = c.getString(4)
    var Category: String = c.getString(5)
}

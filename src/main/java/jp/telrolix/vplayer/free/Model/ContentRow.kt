/*
 * Copies the cursor's current row into mutable properties, reading each column by a fixed index.
 */
package jp.telrolix.vplayer.free.Model

import android.database.Cursor

class ContentRow(cursor: Cursor) {
    var rowType = cursor.getInt(0)
    var title = cursor.getString(1)
    var url = cursor.getString(2)
    var thumbnail = cursor.getString(3)
    var description = cursor.getString(4)
    var serviceName = cursor.getString(5)
    var createdAt = cursor.getLong(6)
    var updatedAt = cursor.getLong(7)
    var sectionTitle: String = cursor.getString(8)
    var campaignSlug: String = cursor.getString(9)
    var watchNowTitle = cursor.getString(10)
    /**
     * Columns 11 and 12 are not read, and every index must match the query's column order.
     */
    var pageType: String = cursor.getString(13)
    var genre: String = cursor.getString(14)
}

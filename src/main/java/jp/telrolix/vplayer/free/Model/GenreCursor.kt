/*
 * Bundles a genre name and a position with an Android database Cursor.
 */
package jp.telrolix.vplayer.free.Model

import android.database.Cursor

class GenreCursor (val genreName: String, val position: Int, val cursor: Cursor)

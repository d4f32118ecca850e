/*
 * Holds a list of integer stamp values, which is empty by default.
 */
package jp.telrolix.vplayer.free.Model

data class StampItem(
    val listStamp: List<Int> = ArrayList()
)

/*
 * Mutable holder pairing a count, starting at zero, with an initially empty MediaRecord list.
 */
package jp.telrolix.vplayer.free.Model

class ViewState {
    var count:Int = 0
    var items: ArrayList<MediaRecord> = arrayListOf()
}

/*
 * Sorts HomeSection items by ascending homeIndex.
 */
package jp.telrolix.vplayer.free.Control

import jp.telrolix.vplayer.free.Model.HomeSection

class ValueComparator : Comparator<HomeSection> {

    override fun compare(r1: HomeSection?, r2: HomeSection?): Int {
        // If the first item or its index is null, the result is equal (0). A null second index
        // counts as 0.
        val first = r1?.homeIndex ?: return 0
        return first.compareTo(r2?.homeIndex ?: 0)
    }
}

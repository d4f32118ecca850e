/*
 * Fills the caller's kana results holder from a description query, but only for non-kana searches.
 */
package jp.telrolix.vplayer.free.UI.search

import jp.telrolix.vplayer.free.Model.MediaRecord
import kotlin.jvm.internal.Ref

internal fun SearchFragment.loadDescriptionResults(
    isKanaSearch: Boolean,
    kanaKeywordResults: Ref.ObjectRef<ArrayList<MediaRecord>>,
    keyword: String
) {
    // Kana searches skip the query and leave the holder's current value untouched.
    if (!isKanaSearch) {
        kanaKeywordResults.element = ArrayList(queryProgramsByDescription(keyword))
    }
}

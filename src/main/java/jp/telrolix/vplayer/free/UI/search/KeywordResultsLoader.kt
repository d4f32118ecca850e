/*
 * Fills the keyword results holder with a new list copied from the keyword query.
 */
package jp.telrolix.vplayer.free.UI.search

import jp.telrolix.vplayer.free.Model.MediaRecord
import kotlin.jvm.internal.Ref

internal fun SearchFragment.loadKeywordResults(
    keywordResults: Ref.ObjectRef<ArrayList<MediaRecord>>,
    isKanaSearch: Boolean,
    keyword: String
) {
    // Kana searches call the one-argument query, while other searches pass false.
    keywordResults.element = ArrayList(
        if (isKanaSearch) queryProgramsByKeyword(keyword) else queryProgramsByKeyword(keyword, false)
    )
}

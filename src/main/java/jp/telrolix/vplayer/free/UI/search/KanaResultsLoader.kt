/*
 * Stores a fresh copy of the kana keyword query results in the caller's holder, replacing any
 * previous list.
 */
package jp.telrolix.vplayer.free.UI.search

import jp.telrolix.vplayer.free.Model.MediaRecord
import kotlin.jvm.internal.Ref

internal fun SearchFragment.loadKanaResults(
    kanaKeywordResults: Ref.ObjectRef<ArrayList<MediaRecord>>,
    keyword: String
) {
    kanaKeywordResults.element = ArrayList(queryProgramsByKeyword(keyword, true))
}

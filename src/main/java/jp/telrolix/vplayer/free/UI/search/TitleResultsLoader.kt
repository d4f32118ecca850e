/*
 * For non-kana searches, stores a copy of the title query results in the category list holder.
 */
package jp.telrolix.vplayer.free.UI.search

import kotlin.jvm.internal.Ref

internal fun SearchFragment.loadTitleResults(
    isKanaSearch: Boolean,
    searchedCategoryList: Ref.ObjectRef<ArrayList<String>>,
    keyword: String
) {
    if (!isKanaSearch) {
        searchedCategoryList.element = ArrayList(queryProgramsByTitle(keyword))
    }
}

/*
 * Starts the keyword, description, title and recommendation loaders as separate coroutines in one
 * scope. Each loader writes its result into a caller-supplied holder or a fragment field, with no
 * ordering between them.
 */
package jp.telrolix.vplayer.free.UI.search

import jp.telrolix.vplayer.free.Model.MediaRecord
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Launches the four search loaders in the given scope; the returned job is the last one launched.
internal fun SearchFragment.startSearchJob(
    scope: CoroutineScope,
    keywordResults: Ref.ObjectRef<ArrayList<MediaRecord>>,
    isKanaSearch: Boolean,
    keyword: String,
    kanaKeywordResults: Ref.ObjectRef<ArrayList<MediaRecord>>,
    searchedCategoryList: Ref.ObjectRef<ArrayList<String>>
): Job {
    return scope.launch {
        loadKeywordResults(keywordResults, isKanaSearch, keyword)
    }.let {
        scope.launch {
            loadDescriptionResults(isKanaSearch, kanaKeywordResults, keyword)
        }
        scope.launch {
            loadTitleResults(isKanaSearch, searchedCategoryList, keyword)
        }
        scope.launch {
            loadRecommendations()
        }
    }
}

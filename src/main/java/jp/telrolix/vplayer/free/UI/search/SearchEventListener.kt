/*
 * Search lifecycle callbacks with empty defaults, so an implementer overrides just the events it
 * handles.
 */
package jp.telrolix.vplayer.free.UI.search

interface SearchEventListener {
    fun onKeywordSubmit(keyword: String) {}
    fun onKeywordRemoved(id: String) {}
    fun onSearchStarted() {}
    fun onSearchCleared() {}
    fun onCancel() {}
    fun onRetry() {}
    fun onResultsLoaded(count: Int, ids: String, title: String) {}
}

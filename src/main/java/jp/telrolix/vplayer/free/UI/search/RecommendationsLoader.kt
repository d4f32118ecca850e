/*
 * When a refresh is due, reloads the BIZ-category recommendations and clears the pending-search
 * flag.
 */
package jp.telrolix.vplayer.free.UI.search

internal fun SearchFragment.loadRecommendations() {
    if (shouldRefreshRecommendations()) {
        recommendations = ArrayList(queryProgramsByCategory("BIZ"))
        setSearchPending(false)
    }
}

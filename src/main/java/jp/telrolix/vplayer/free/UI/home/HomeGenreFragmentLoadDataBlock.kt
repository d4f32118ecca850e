package jp.telrolix.vplayer.free.UI.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These calls run one after another, in order, before any child is launched.
 */
suspend fun CoroutineScope.loadDataBlock(fragment: HomeGenreFragment) {
    fragment.loadHomeIndexesAsync()
    fragment.loadBannerSectionAsync()
    fragment.loadSectionsAsync()
    fragment.loadWatchingDataAsync()
    fragment.loadRecommendationAsync()
    fragment.loadLatestAsync()
    fragment.loadFavoritesAsync()
    fragment.loadRankingAsync()
    fragment.loadProgramRatingsAsync()
    fragment.loadEndingSoonAsync()
    fragment.loadBingeReleasesAsync()
    // Only genre 0 gets these loads. They run concurrently as children of this scope, and this
    // function returns without waiting for them.
    if (fragment.genreId == 0) {
        launch { loadDataBlock_child1(fragment) }
        launch { loadDataBlock_child2(fragment) }
        launch { loadDataBlock_child3(fragment) }
        launch { loadDataBlock_child4(fragment) }
        launch { loadDataBlock_child5(fragment) }
        launch { loadDataBlock_child6(fragment) }
        launch { loadDataBlock_child7(fragment) }
        launch { loadDataBlock_child8(fragment) }
        launch { fragment.loadWatchLaterAsync() }
        launch { loadDataBlock_child10(fragment) }
        launch { loadDataBlock_child11(fragment) }
        launch { loadDataBlock_child12(fragment) }
    }
}

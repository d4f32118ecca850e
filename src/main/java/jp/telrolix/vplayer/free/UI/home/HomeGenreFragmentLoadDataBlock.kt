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
        launch { loadDataStep1(fragment) }
        launch { loadDataStep2(fragment) }
        launch { loadDataStep3(fragment) }
        launch { loadDataStep4(fragment) }
        launch { loadDataStep5(fragment) }
        launch { loadDataStep6(fragment) }
        launch { loadDataStep7(fragment) }
        launch { loadDataStep8(fragment) }
        launch { fragment.loadWatchLaterAsync() }
        launch { loadDataStep10(fragment) }
        launch { loadDataStep11(fragment) }
        launch { loadDataStep12(fragment) }
    }
}

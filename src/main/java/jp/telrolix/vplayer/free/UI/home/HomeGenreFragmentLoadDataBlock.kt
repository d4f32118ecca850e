/*
 * Starts every home data load for one HomeGenreFragment, with an extra set of loads kept for genre
 * 0.
 */
package jp.telrolix.vplayer.free.UI.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The eleven fragment calls run one after another first, then the genre-0 loads are launched as
 * concurrent children of the receiver scope, so this function returns without waiting for them.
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
    // Any other genreId skips these twelve launches.
    if (fragment.genreId == 0) {
        launch { loadDataConfig(fragment) }
        launch { loadDataLatestDrama(fragment) }
        launch { loadDataLatestVariety(fragment) }
        launch { loadDataLatestNews(fragment) }
        launch { loadDataLatestAnime(fragment) }
        launch { loadDataLatestSports(fragment) }
        launch { loadDataProgramList(fragment) }
        launch { loadDataCleanAnnouncements(fragment) }
        launch { fragment.loadWatchLaterAsync() }
        launch { loadDataComingSoon(fragment) }
        launch { loadDataMostViewPrograms(fragment) }
        launch { loadDataStamps(fragment) }
    }
}

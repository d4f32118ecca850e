/*
 * Adds the fragment's most-view section from continue-watching data; it suspends.
 */
package jp.telrolix.vplayer.free.UI.home

// よく見られている番組
suspend fun loadDataMostViewPrograms(fragment: HomeGenreFragment) {
    with(fragment) {
        loadMostViewProgramAsync()
    }
}

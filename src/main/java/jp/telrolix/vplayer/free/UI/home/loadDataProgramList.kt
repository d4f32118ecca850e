/*
 * Adds the fragment's ranked program list section; it suspends for the database read.
 */
package jp.telrolix.vplayer.free.UI.home

// 番組一覧取得
suspend fun loadDataProgramList(fragment: HomeGenreFragment) {
    with(fragment) {
        loadProgramListAsync()
    }
}

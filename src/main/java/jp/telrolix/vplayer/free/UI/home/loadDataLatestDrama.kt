/*
 * Adds the fragment's latest drama section; it must run inside a coroutine.
 */
package jp.telrolix.vplayer.free.UI.home

// 最新のドラマ取得
suspend fun loadDataLatestDrama(fragment: HomeGenreFragment) {
    with(fragment) {
        loadLatestDramaAsync()
    }
}

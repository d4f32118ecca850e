/*
 * Adds the fragment's latest sports section; it must run inside a coroutine.
 */
package jp.telrolix.vplayer.free.UI.home

// 最新のスポーツ取得
suspend fun loadDataLatestSports(fragment: HomeGenreFragment) {
    with(fragment) {
        loadLatestSportsAsync()
    }
}

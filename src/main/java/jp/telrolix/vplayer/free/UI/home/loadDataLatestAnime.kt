/*
 * Adds the fragment's latest anime section; it must run inside a coroutine.
 */
package jp.telrolix.vplayer.free.UI.home

// 最新のアニメ取得
suspend fun loadDataLatestAnime(fragment: HomeGenreFragment) {
    with(fragment) {
        loadLatestAnimeAsync()
    }
}

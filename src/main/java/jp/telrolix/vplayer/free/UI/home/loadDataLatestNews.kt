/*
 * Adds the fragment's latest news section; it must run inside a coroutine.
 */
package jp.telrolix.vplayer.free.UI.home

// 最新のニュース・報道取得
suspend fun loadDataLatestNews(fragment: HomeGenreFragment) {
    with(fragment) {
        loadLatestNewsAsync()
    }
}

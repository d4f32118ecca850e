/*
 * Adds the fragment's coming-soon section; it does not suspend.
 */
package jp.telrolix.vplayer.free.UI.home

// 「まもなく更新」
fun loadDataComingSoon(fragment: HomeGenreFragment) {
    with(fragment) {
        loadComingSoonAsync()
    }
}

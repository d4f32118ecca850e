/*
 * Resets the fragment's announcement-closed flag from the saved notification setting.
 */
package jp.telrolix.vplayer.free.UI.home

fun loadDataConfig(fragment: HomeGenreFragment) {
    with(fragment) {
        // 設定
        reloadConfig()
    }
}

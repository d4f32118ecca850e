/*
 * Adds the fragment's stamp section when stamps are enabled; it suspends.
 */
package jp.telrolix.vplayer.free.UI.home

suspend fun loadDataStamps(fragment: HomeGenreFragment) {
    with(fragment) {
        loadStampAsync()
    }
}

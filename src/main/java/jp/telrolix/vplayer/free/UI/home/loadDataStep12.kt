package jp.telrolix.vplayer.free.UI.home

/**
 * Suspend step, so its errors go to the caller's coroutine.
 */
suspend fun loadDataStep12(fragment: HomeGenreFragment) {
    with(fragment) {
        loadStampAsync()
    }
}

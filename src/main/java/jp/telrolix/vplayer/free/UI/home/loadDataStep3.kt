package jp.telrolix.vplayer.free.UI.home

// 最新のバラエティ取得
suspend fun loadDataStep3(fragment: HomeGenreFragment) {
    // Suspends like step 2, so it runs inside a coroutine.
    with(fragment) {
        loadLatestVarietyAsync()
    }
}

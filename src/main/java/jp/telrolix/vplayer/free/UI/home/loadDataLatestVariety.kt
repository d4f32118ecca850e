package jp.telrolix.vplayer.free.UI.home

// 最新のバラエティ取得
suspend fun loadDataLatestVariety(fragment: HomeGenreFragment) {
    // Suspends like loadDataLatestDrama, so it runs inside a coroutine.
    with(fragment) {
        loadLatestVarietyAsync()
    }
}

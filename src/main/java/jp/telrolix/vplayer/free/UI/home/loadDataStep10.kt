package jp.telrolix.vplayer.free.UI.home

// 「まもなく更新」
fun loadDataStep10(fragment: HomeGenreFragment) {
    // Despite the Async name, this is not a suspend function.
    with(fragment) {
        loadComingSoonAsync()
    }
}

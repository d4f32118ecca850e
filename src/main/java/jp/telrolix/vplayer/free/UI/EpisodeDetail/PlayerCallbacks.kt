/*
 * Lists player events, from play state, position and duration to buffering, title and view
 * attachment, as no-op hooks that subclasses override selectively.
 */
package jp.telrolix.vplayer.free.UI.EpisodeDetail

abstract class PlayerCallbacks {
    open fun onPlay() {}
    open fun onPause() {}
    open fun onStop() {}
    open fun onComplete() {}
    open fun onMessage(message: String) {}
    open fun onPositionChanged(time: Int) {}
    open fun onDurationChanged(duration: Long) {}
    open fun onBufferingChanged(isBuffering: Boolean) {}
    open fun onTitleChanged(title: String) {}
    open fun onMovieSelected(movie: Any) {}
    open fun onViewAttached(view: MainEpisodeDetailController) {}
}

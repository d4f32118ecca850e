/*
 * Callbacks from an episode list. Click, watched and section changes must be implemented. View
 * attach and favorite changes default to doing nothing.
 */
package jp.telrolix.vplayer.free.Interface

import android.view.View
import jp.telrolix.vplayer.free.Model.Episode

interface EpisodeListener {
    fun onEpisodeClicked(episode: Episode?)
    fun onViewAttached(view: View?) {}
    fun onEpisodeFavoriteChanged(favorite: Boolean, item: Episode) {}
    fun onEpisodeWatchedChanged(episode: Episode, watched: Boolean)
    fun onEpisodeSectionChanged(episode: Episode?, section: SectionType)
}

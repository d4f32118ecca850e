/*
 * Reports loaded episodes with id and name lists and three flags, a failure message, or a list of
 * strings.
 */
package jp.telrolix.vplayer.free.Interface;

import java.util.List;

import jp.telrolix.vplayer.free.Model.Episode;

public interface EpisodeListCallback {
    void onEpisodesLoaded(List<Episode> episodes, List<String> episodeIds, List<String> episodeNames, boolean isOffline, boolean isPlaylist, boolean isDownload);
    void onFailure(String error);
    void onSuccess(List<String> results);
}

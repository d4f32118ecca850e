/*
 * Callbacks a controller view raises for playback buttons, seeking, size changes, visibility
 * changes, settings and close. Each returns a boolean, and the static defaults return true only
 * for the playback actions they perform.
 */
package jp.melrovio.streaksplayer.widget.controller_view;

import jp.melrovio.streaksplayer.player.STRPlayBackController;

public interface STRControllerViewEventDispatcher {
  boolean dispatchSkipNext();

  boolean dispatchSkipPrevious();

  boolean dispatchPause(STRPlayBackController playbackController);

  boolean dispatchPlay(STRPlayBackController playbackController);

  boolean dispatchReload(STRPlayBackController playbackController);

  /**
   * positionMs is in milliseconds; the default version clamps it to the duration.
   */
  boolean dispatchSeekTo(STRPlayBackController playbackController, long positionMs);

  boolean onClickSizeChange(boolean isFullScreen);

  boolean onControllerVisibilityChange(boolean isShow);

  boolean onClickSettings();

  boolean onClickClose();
}

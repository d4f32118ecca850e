/*
 * Static fallback versions of every STRControllerViewEventDispatcher callback, each taking the
 * dispatcher as its first argument. Pause, play, reload and seek drive the given
 * STRPlayBackController and return true; the skip, size, visibility, settings and close callbacks
 * do nothing and return false.
 */
package jp.melrovio.streaksplayer.widget.controller_view;

import jp.melrovio.streaksplayer.player.STRPlayBackController;

public final class STRControllerViewDefaultDispatcher {
  public static boolean dispatchSkipNext(STRControllerViewEventDispatcher dispatcher) {
    return false;
  }

  public static boolean dispatchSkipPrevious(STRControllerViewEventDispatcher dispatcher) {
    return false;
  }

  public static boolean dispatchPause(STRControllerViewEventDispatcher dispatcher, STRPlayBackController playbackController) {
    playbackController.pause();
    return true;
  }

  public static boolean dispatchPlay(STRControllerViewEventDispatcher dispatcher, STRPlayBackController playbackController) {
    playbackController.play();
    return true;
  }

  /**
   * The seek to 0 must come before play, so that playback starts again from the beginning rather
   * than from the current position.
   */
  public static boolean dispatchReload(STRControllerViewEventDispatcher dispatcher, STRPlayBackController playbackController) {
    playbackController.seekTo(0L);
    playbackController.play();
    return true;
  }

  public static boolean dispatchSeekTo(STRControllerViewEventDispatcher dispatcher, STRPlayBackController playbackController, long positionMs) {
    // Clamps the target to the range 0 to the duration: with a 60000 ms duration, 75000 becomes
    // 60000 and -500 becomes 0.
    playbackController.seekTo(Math.max(0, Math.min(playbackController.getMsDuration(), positionMs)));
    return true;
  }

  public static boolean onClickSizeChange(STRControllerViewEventDispatcher dispatcher, boolean isFullScreen) {
    return false;
  }

  public static boolean onControllerVisibilityChange(STRControllerViewEventDispatcher dispatcher, boolean isShow) {
    return false;
  }

  public static boolean onClickSettings(STRControllerViewEventDispatcher dispatcher) {
    return false;
  }

  public static boolean onClickClose(STRControllerViewEventDispatcher dispatcher) {
    return false;
  }
}

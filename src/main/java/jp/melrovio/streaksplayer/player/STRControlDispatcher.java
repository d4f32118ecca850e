/*
 * Declares handlers for play, pause, seek, skip and stop requests; only play, pause and seek
 * receive the controller to act on.
 */
package jp.melrovio.streaksplayer.player;

/**
 * 通知やメディアセッションからの操作を処理する。処理した場合はtrueを返す。
 */
public interface STRControlDispatcher {
    boolean dispatchPlay(STRPlayBackController controller);

    boolean dispatchPause(STRPlayBackController controller);

    boolean dispatchSeekTo(STRPlayBackController controller, long positionMs);

    boolean dispatchSkipNext();

    boolean dispatchSkipPrevious();

    boolean dispatchStop();
}

package jp.melrovio.streaksplayer.monitor;

/**
 * Told by the session about the operations a user asks for, before the player carries them out.
 */
public interface MediaSourceListener {
    void callPause(long playheadPositionMs);

    void callPlay(long playheadPositionMs);

    void callSeekTo(long fromPositionMs, long toPositionMs);

    default void callSetRate(float playbackRate, long playheadPositionMs) {
    }
}

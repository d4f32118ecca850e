package jp.melrovio.streaksplayer.player;

/**
 * 次に設定するメディアの再生設定。
 */
public class PlaybackParams {
    long startPositionMs;

    public PlaybackParams startPositionMs(long startPositionMs) {
        this.startPositionMs = startPositionMs;
        return this;
    }
}

/*
 * Static factory that returns a new PlaybackApiCaller on every call and cannot itself be
 * instantiated.
 */
package jp.melrovio.streaksplayer.streaks_api;

/**
 * APIの呼び出し口を作る。
 */
public final class StreaksApiHelper {

    private StreaksApiHelper() {}

    public static PlaybackApiCaller getPlaybackApiCaller() {
        return new PlaybackApiCaller();
    }
}

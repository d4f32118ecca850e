/*
 * Holds the playback options for the next media set, kept in package-visible fields that the
 * package reads directly, with chainable setters that return this same instance.
 */
package jp.melrovio.streaksplayer.player;

import jp.melrovio.streaksplayer.STRC;
import jp.melrovio.streaksplayer.model.DashSkipOption;

/**
 * 次に設定するメディアの再生設定。
 */
public class PlaybackParams {
    boolean autoPlay = true;
    /**
     * Boxed, so null means no start position was given.
     */
    Long startPositionMs;
    boolean forceIFramePatch;
    boolean useDynamicUrl;
    boolean forceDynamicUrlUpdate;
    DashSkipOption dashSkipOption;
    /**
     * Starts at STRC.TIME_UNSET until some other value is set.
     */
    long liveEdgeThresholdMs = STRC.TIME_UNSET;
    boolean retryOnBehindLiveWindow = true;
    boolean forceDefaultLicenseUrl;
    boolean multiSession;

    public PlaybackParams autoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        return this;
    }

    public PlaybackParams startPositionMs(long startPositionMs) {
        this.startPositionMs = startPositionMs;
        return this;
    }
}

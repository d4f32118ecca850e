/*
 * Contract for a fetcher of track info that runs once or repeats at a millisecond interval. It
 * registers and removes TracksCallback listeners, can stop fetching, and can be torn down.
 */
package jp.melrovio.streaksplayer.streaks_api;

import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.settings.TracksSettings;

/**
 * トラック（サムネイル）情報の取得。
 */
public interface TracksChecker {
    void addCallback(StreaksApiCallback.TracksCallback listener);

    void getOnce(TracksSettings settings);

    void getRepeatedly(TracksSettings settings, long intervalMillis);

    void removeCallback(StreaksApiCallback.TracksCallback listener);

    void destroy();

    void stopGetModel();
}

/*
 * Forwards every TracksChecker call to one TracksModelRequester that it creates itself, so
 * callbacks, fetching and teardown all act on that shared requester. getOnce and getRepeatedly
 * differ only in the interval they pass: -1 for getOnce, the caller's milliseconds for
 * getRepeatedly.
 */
package jp.melrovio.streaksplayer.streaks_api;

import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.settings.TracksSettings;

public class TracksCheckerImpl implements TracksChecker {
    private final TracksModelRequester modelRequester;

    public TracksCheckerImpl(){
        modelRequester = new TracksModelRequester();
    }

    @Override
    public void addCallback(StreaksApiCallback.TracksCallback listener) {
        modelRequester.addCallback(listener);
    }

    @Override
    public void getOnce(TracksSettings settings) {
        requestTracks(settings, -1L);
    }

    @Override
    public void getRepeatedly(TracksSettings settings, long intervalMillis) {
        requestTracks(settings, intervalMillis);
    }

    @Override
    public void removeCallback(StreaksApiCallback.TracksCallback listener) {
        modelRequester.removeCallback(listener);

    }

    private void requestTracks(TracksSettings settings, long intervalMs) {
        modelRequester.getModel(settings, intervalMs);
    }

    @Override
    public void destroy() {
        modelRequester.destroy();
    }

    @Override
    public void stopGetModel() {
        // Stops the requester, which also cancels any thumbnail loading in progress (see
        // TracksModelRequester.stop).
        modelRequester.stop();
    }
}

/*
 * Fetches media through a PlaybackRequest and passes the result, or the failure, to every
 * registered callback. getOnce runs a single fetch on the base class's main-thread schedule.
 */
package jp.melrovio.streaksplayer.streaks_api;

import jp.melrovio.streaksplayer.model.STRMedia;
import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.request.ApiRequest;
import jp.melrovio.streaksplayer.streaks_api.request.PlaybackRequest;
import jp.melrovio.streaksplayer.streaks_api.settings.PlaybackApiSettings;

/**
 * 再生APIからメディアを取得し、PlaybackApiCallbackへ渡す。
 */
public class PlaybackApiCaller extends BaseModelRequester {
    /**
     * Every registered callback must be a PlaybackApiCallback, or the cast in onSuccess throws
     * ClassCastException; failures need only the base StreaksApiCallback type.
     */
    private final ApiRequest.Callback modelCallback = new ApiRequest.Callback() {
        @Override
        public void onSuccess(Object data) {
            for (Object callback : callbacks) {
                ((StreaksApiCallback.PlaybackApiCallback) callback).onGetMedia((STRMedia) data);
            }
        }

        @Override
        public void onFail(Exception e) {
            for (Object callback : callbacks) {
                ((StreaksApiCallback) callback).onGetModelFailed(e);
            }
        }
    };

    /**
     * メディアを1回取得する。
     */
    public void getOnce(PlaybackApiSettings settings) {
        // A negative interval stops the base Runnable from reposting, giving exactly one fetch.
        getModel(settings, -1L);
    }

    @Override
    ApiRequest.Callback getModelCallback() {
        return modelCallback;
    }

    @Override
    PlaybackRequest createRequestHandler() {
        // The request is built on the main looper of the base handler, matching the thread the
        // polls run on.
        return new PlaybackRequest(handler.getLooper());
    }
}

/*
 * Polls live info at a given interval through a LiveInfoRequest and passes each result, or
 * failure, to every registered callback, on the main thread.
 */
package jp.melrovio.streaksplayer.streaks_api;

import jp.melrovio.streaksplayer.model.STRLiveInfo;
import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.request.ApiRequest;
import jp.melrovio.streaksplayer.streaks_api.request.LiveInfoRequest;
import jp.melrovio.streaksplayer.streaks_api.settings.LiveInfoSettings;

/**
 * ライブ情報を繰り返し取得し、LiveInfoCallbackへ渡す。
 */
public class STRLiveInfoPoller extends BaseModelRequester {
    /**
     * Registered callbacks must be LiveInfoCallback instances, or the success cast throws
     * ClassCastException.
     */
    private final ApiRequest.Callback modelCallback = new ApiRequest.Callback() {
        @Override
        public void onSuccess(Object data) {
            for (Object callback : callbacks) {
                ((StreaksApiCallback.LiveInfoCallback) callback).onGetInfo((STRLiveInfo) data);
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
     * intervalMsごとにライブ情報を取得する。
     */
    public void getRepeatedly(LiveInfoSettings settings, long intervalMs) {
        // An interval of 0 or below makes getModel fetch only once.
        getModel(settings, intervalMs);
    }

    @Override
    ApiRequest.Callback getModelCallback() {
        return modelCallback;
    }

    @Override
    LiveInfoRequest createRequestHandler() {
        // The request uses the base handler's main looper.
        return new LiveInfoRequest(handler.getLooper());
    }
}

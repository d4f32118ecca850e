/*
 * Requests an ad session through SsaiSessionRequest and passes the returned list, or the failure,
 * to every registered callback. Scheduling and cancelling come from the base class.
 */
package jp.melrovio.streaksplayer.streaks_api;

import android.os.Looper;

import java.util.List;

import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.request.ApiRequest;
import jp.melrovio.streaksplayer.streaks_api.request.SsaiSessionRequest;

/**
 * 広告セッション生成APIを呼び、応答のリストをListCallbackへ渡す。
 */
public class StreaksModelRequester extends BaseModelRequester {
    private final ApiRequest.Callback modelCallback = new ApiRequest.Callback() {
        @Override
        public void onSuccess(Object result) {
            // The result is passed on as a raw List; every registered callback must be a
            // ListCallback or the cast throws.
            for (Object callback : callbacks) {
                ((StreaksApiCallback.ListCallback) callback).onGetModels((List) result);
            }
        }

        @Override
        public void onFail(Exception error) {
            for (Object callback : callbacks) {
                ((StreaksApiCallback) callback).onGetModelFailed(error);
            }
        }
    };

    @Override
    ApiRequest.Callback getModelCallback() {
        return modelCallback;
    }

    @Override
    ApiRequest createRequestHandler() {
        // Uses the main looper directly, the same one the base handler is bound to.
        return new SsaiSessionRequest(Looper.getMainLooper());
    }
}

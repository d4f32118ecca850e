/*
 * Base for the API fetchers. getModel schedules a Runnable on a main-looper Handler that issues a
 * request and, when given a positive interval, reposts itself. Subclasses supply the request
 * object and the result callback, which passes results to the shared callbacks list. stop cancels
 * both the schedule and the in-flight handle.
 */
package jp.melrovio.streaksplayer.streaks_api;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.request.ApiRequest;
import jp.melrovio.streaksplayer.streaks_api.settings.StreaksApiSettings;

/**
 * APIを呼び、結果を登録されたコールバックへ渡す基本クラス。
 * リクエストはメインスレッドで始まり、結果もメインスレッドに届く。
 */
public abstract class BaseModelRequester {
    /**
     * A copy-on-write list, so subclasses can iterate over a snapshot while callbacks are added or
     * removed during dispatch.
     */
    protected final List callbacks = new CopyOnWriteArrayList();
    /**
     * Bound to the main looper, so every poll runs on the main thread.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily on the first poll and reused for all later polls and getModel calls.
     */
    private ApiRequest request;
    private ApiRequest.RequestHandle requestHandle;
    private Runnable poll;

    abstract ApiRequest.Callback getModelCallback();

    abstract ApiRequest createRequestHandler();

    public void addCallback(StreaksApiCallback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeCallback(StreaksApiCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * 取得を始める。intervalMsが正なら、その間隔で取得を繰り返す。実行中の取得は止める。
     */
    public void getModel(final StreaksApiSettings settings, final long intervalMs) {
        // Clears any earlier schedule first, so only one poll chain exists at a time.
        stop();
        poll = new Runnable() {
            @Override
            public void run() {
                // Cancels the previous round's handle before starting the next, so rounds don't
                // overlap.
                if (requestHandle != null) requestHandle.cancel();
                if (request == null) request = createRequestHandler();
                requestHandle = request.getModel(settings, getModelCallback());
                // Reposts only for a positive interval; -1 or 0 makes a single fetch.
                if (intervalMs > 0) handler.postDelayed(this, intervalMs);
            }
        };
        handler.post(poll);
    }

    public void stop() {
        if (poll != null) {
            handler.removeCallbacks(poll);
            poll = null;
        }
        if (requestHandle != null) {
            requestHandle.cancel();
            requestHandle = null;
        }
    }

    /**
     * stop runs before clearing, so no scheduled poll starts after the callbacks are gone.
     */
    public void destroy() {
        stop();
        callbacks.clear();
    }
}

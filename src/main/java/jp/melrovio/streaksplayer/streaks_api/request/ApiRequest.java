package jp.melrovio.streaksplayer.streaks_api.request;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.m;
import com.google.android.exoplayer2.source.p;
import com.google.android.exoplayer2.upstream.StreaksHttpDataSource;
import com.google.android.exoplayer2.upstream.StreaksLoader;
import com.google.android.exoplayer2.upstream.j;
import com.google.android.exoplayer2.upstream.n;
import com.google.android.exoplayer2.upstream.q;
import com.google.android.exoplayer2.upstream.s;
import com.google.android.exoplayer2.util.I;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import jp.melrovio.streaksplayer.streaks_api.LoadErrorPolicy;
import jp.melrovio.streaksplayer.streaks_api.settings.StreaksApiSettings;
import jp.melrovio.streaksplayer.util.STRUtil;

/**
 * APIをコールするモデルクラスの基本クラス。
 */
public abstract class ApiRequest implements s.a<Object> {
    public static final String TAG = "f";

    /**
     * callback
     */
    public interface Callback {
        /**
         * 失敗時
         *
         * @param e Exception
         */
        void onFail(Exception e);

        /**
         * 成功時
         *
         * @param data 成功時の結果
         */
        void onSuccess(Object data);
    }

    /**
     * Handle returned by getModel so the caller can stop the request later. It holds only the
     * loader it was built with, including one whose start failed.
     */
    public static class RequestHandle {
        private final StreaksLoader loader;

        public RequestHandle(StreaksLoader loader) {
            this.loader = loader;
        }

        /**
         * リクエストを取り消します。
         */
        public void cancel() {
            // The first call runs only while the check passes, but the second always runs, so
            // cancel can also be used on a loader that has already finished.
            if (loader.d()) loader.a();
            loader.e();
        }
    }

    protected final Handler handler;
    protected LoadErrorPolicy errorHandlingPolicy;

    /**
     * A null looper falls back to the main looper, so callbacks then run on the main thread. Every
     * instance starts with the same error policy, and subclasses may replace the protected field.
     */
    public ApiRequest(Looper looper) {
        if (looper == null) {
            looper = Looper.getMainLooper();
            Objects.requireNonNull(looper);
        }
        handler = new Handler(looper);
        this.errorHandlingPolicy = new LoadErrorPolicy(2);
    }

    /**
     * URLのクエリ文字列にパラメータを追加します。
     * クエリ文字列が既に存在する場合は、その後ろに追加されます。
     *
     * @param uri    ベースのURI
     * @param params 追加するパラメータ
     * @return パラメータを追加したURI
     */
    protected Uri appendParams(@NonNull Uri uri, Map<String, String> params) {
        // Null or empty params return the same uri. Existing query parameters are kept and new
        // ones are appended after them, so a key already present is added again rather than
        // replaced. For example, base?x=1 with {y=2} gives base?x=1&y=2. Order follows map
        // iteration, which is unspecified for the HashMap copies held in settings.
        if (params != null && !params.isEmpty()) {
            Uri.Builder builder = uri.buildUpon();
            for (String key : params.keySet()) {
                builder.appendQueryParameter(key, params.get(key));
            }
            uri = builder.build();
        }
        return uri;
    }

    /**
     * このモデルのLoadableを取得します。
     *
     * @param settings API設定
     * @return Loadable
     */
    public abstract s getLoadable(StreaksApiSettings settings);

    /**
     * 非同期でオブジェクトを取得します。
     * 成功時は{@link ApiRequest.Callback#onSuccess(Object)}が呼び出されます。
     *
     * @param settings 取得処理に必要なパラメータが登録されたオブジェクト
     * @param callback 取得結果のコールバック
     * @return Loaderを保持するハンドル
     */
    @NonNull
    public RequestHandle getModel(@NonNull StreaksApiSettings settings, final @Nullable Callback callback) {
        // A handle is returned even when starting the loader throws. In that case the failure is
        // posted to the callback, and the handle wraps the loader that never started.
        final String name = getClass().getSimpleName();
        final s loadable = getLoadable(settings);
        // The loader name is the subclass name plus loadable.c.a, or nothing after the dash when c
        // is null, e.g. "Loader:TextRequest-".
        String loaderName = "Loader:" + getClass().getSimpleName() + "-"
                + (loadable.c != null ? loadable.c.a : "");
        StreaksLoader loader = new StreaksLoader(loaderName);
        try {
            loader.a(loadable,
                new StreaksLoader.b() {
                    // Runs on the handler's looper 100 ms after each load error. onFail is posted
                    // only if maybeThrowError throws, and the loader gets e() first. Otherwise
                    // nothing is posted.
                    private void retry(StreaksLoader loader, String name, Callback callback) {
                        try {
                            loader.maybeThrowError();
                        } catch (Exception e) {
                            loader.e();
                            postFail(callback, e);
                        }
                    }

                    @Override
                    public void onLoadCompleted(StreaksLoader.e loadable, long elapsedRealtimeMs, long loadDurationMs) {
                        handleLoadCompleted((s) loadable, elapsedRealtimeMs, loadDurationMs);
                    }

                    @Override
                    public void onLoadCanceled(StreaksLoader.e loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
                        handleLoadCanceled((s) loadable, elapsedRealtimeMs, loadDurationMs, released);
                    }

                    @Override
                    public StreaksLoader.c onLoadError(StreaksLoader.e loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
                        return handleLoadError((s) loadable, elapsedRealtimeMs, loadDurationMs, error, errorCount);
                    }

                    // Whatever loadable.c() returns is posted as the success result on the
                    // handler's looper.
                    public void handleLoadCompleted(s loadable, long elapsedRealtimeMs, long loadDurationMs) {
                        loader.e();
                        postSuccess(callback, loadable.c());
                    }

                    // No callback is posted from this path, so a request stopped through
                    // RequestHandle gets neither onSuccess nor onFail from here.
                    public void handleLoadCanceled(s loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
                        // キャンセル時は何もしない
                    }

                    // The policy gets each error with its running errorCount and returns a delay.
                    // The value -9223372036854775807L is taken as the limit being exceeded, and
                    // StreaksLoader.h is returned. Any other value goes back to the loader as the
                    // retry delay.
                    public StreaksLoader.c handleLoadError(s loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
                        m loadEventInfo = new m(loadable.b, loadable.c,
                            loadable.d(), loadable.b(), elapsedRealtimeMs, loadDurationMs, loadable.a());
                        p mediaLoadData = new p(loadable.d);
                        long retryDelay = errorHandlingPolicy.a(
                            new q.c(loadEventInfo, mediaLoadData, error, errorCount));
                        boolean exceedLimit = retryDelay == -9223372036854775807L;
                        // Scheduled after every error, whether it will be retried or not.
                        handler.postDelayed(() -> this.retry(loader, name, callback), 100);
                        return exceedLimit ? StreaksLoader.h : StreaksLoader.a(false, retryDelay);
                    }
                },
                errorHandlingPolicy.a(10001));
        } catch (Exception e) {
            // A failure to start is reported through the same onFail path as load errors.
            loader.e();
            postFail(callback, e);
        }
        return new RequestHandle(loader);
    }

    /**
     * Both post helpers drop the result when callback is null. Otherwise delivery is always posted
     * to the handler, even when already on its looper.
     */
    private void postFail(final Callback callback, final Exception ex) {
        if (callback == null) return;
        handler.post(() -> notifyFail(callback, ex));
    }

    private void postSuccess(final Callback callback, final Object data) {
        if (callback == null) return;
        handler.post(() -> notifySuccess(callback, data));
    }

    private static void notifyFail(final Callback callback, final Exception ex) {
        callback.onFail(ex);
    }

    private static void notifySuccess(final Callback callback, final Object data) {
        callback.onSuccess(data);
    }

    /**
     * Builds a GET loadable. An empty or null user agent falls back to the default one. Headers
     * come from makeHeaders, so subclasses add their own there, and entries with null values are
     * skipped. The value 10001 here also appears in getModel's errorHandlingPolicy.a call.
     */
    protected s makeGetLoadable(@NonNull String baseUrl, @NonNull StreaksApiSettings settings) {
        String userAgent = settings.getUserAgent();
        if (TextUtils.isEmpty(userAgent)) userAgent = STRUtil.getDefaultUserAgent(null);
        n.b httpDataSourceFactory = new n.b()
            .a(userAgent)
            .a(settings.getConnectTimeoutMs())
            .b(settings.getReadTimeoutMs())
            .a(settings.isFollowRedirects());
        StreaksHttpDataSource dataSource = httpDataSourceFactory.a();
        Map<String, String> headers = makeHeaders(settings);
        if (headers != null) {
            for(String key:headers.keySet()) {
                String value = headers.get(key);
                if (value == null) continue;
                dataSource.a(key, value);
            }
        }
        j dataSpec = new j.b()
                .b(baseUrl)
                .b(1)
                .a(1)
                .a();
        return new s<>(dataSource, dataSpec, 10001, this::parse);
    }

    /**
     * Returns null only for null settings. Otherwise it returns a new mutable map that overriders
     * may add to. X-Streaks-Client is left out when the setting is null.
     */
    protected Map<String, String> makeHeaders(StreaksApiSettings settings) {
        if (settings == null) return null;
        HashMap headers = new HashMap<String, String>();
        if (settings.getStreaksClient() != null) {
            headers.put("X-Streaks-Client", settings.getStreaksClient());
        }
        return headers;
    }

    /**
     * Same setup as makeGetLoadable, but with a body. The Content-Type header is set even when
     * postData is null, in which case the body stays null.
     */
    protected s makePostLoadable(@NonNull String baseUrl, @NonNull StreaksApiSettings settings, String postData) {
        String userAgent = settings.getUserAgent();
        if (TextUtils.isEmpty(userAgent)) userAgent = STRUtil.getDefaultUserAgent(null);
        n.b httpDataSourceFactory = new n.b()
            .a(userAgent)
            .a(settings.getConnectTimeoutMs())
            .b(settings.getReadTimeoutMs())
            .a(settings.isFollowRedirects());
        StreaksHttpDataSource dataSource = httpDataSourceFactory.a();
        Map<String, String> headers = makeHeaders(settings);
        if (headers != null) {
            for(String key:headers.keySet()) {
                String value = headers.get(key);
                if (value == null) continue;
                dataSource.a(key, value);
            }
        }
        byte[] postDataBytes = null;
        try {
            if (postData != null) postDataBytes = I.d(postData);
            dataSource.a("Content-Type", "application/JSON; charset=utf-8");
        } catch (Exception e) {};
        j dataSpec = new j.b()
            .b(baseUrl)
            .b(2)
            .a(postDataBytes)
            .a(1)
            .a();
        return new s<>(dataSource, dataSpec, 10001, this::parse);
    }

    /**
     * Each subclass picks the result type, e.g. TextRequest returns a String and TracksRequest an
     * STRTracks.
     */
    @Override
    public abstract Object parse(Uri uri, InputStream inputStream) throws IOException;
}

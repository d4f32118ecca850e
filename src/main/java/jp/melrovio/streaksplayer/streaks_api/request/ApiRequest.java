/*
 * Runs one HTTP request for each getModel call on a StreaksLoader and reports the parsed result
 * through a Callback on a chosen looper. A subclass supplies getLoadable, usually through
 * makeGetLoadable or makePostLoadable, and parse, which turns the response body into the result.
 * Both loadable builders combine the settings' user agent, timeouts, redirect flag and makeHeaders
 * into a data source. getModel starts the loader and sends completion to postSuccess. Errors go
 * through errorHandlingPolicy and a delayed check that may post onFail. A RequestHandle is
 * returned for cancelling, and a cancelled load calls neither callback method.
 */
package jp.melrovio.streaksplayer.streaks_api.request;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.upstream.StreaksLoader;
import com.google.android.exoplayer2.util.Util;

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
public abstract class ApiRequest<T> implements ParsingLoadable.Parser<Object> {
    public static final String TAG = "f";

    /**
     * callback
     */
    public interface Callback<T> {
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
        void onSuccess(T data);
    }

    /**
     * getModel returns this even when starting the load failed. It wraps the same StreaksLoader
     * that the load callbacks release on completion or on a reported failure.
     */
    public static class RequestHandle<T> {
        private final StreaksLoader loader;

        public RequestHandle(StreaksLoader loader) {
            this.loader = loader;
        }

        /**
         * リクエストを取り消します。
         */
        public void cancel() {
            // Loading is cancelled only while it is active, but release runs every time. Calling
            // cancel after completion or failure releases the loader a second time.
            if (loader.isLoading()) loader.cancelLoading();
            loader.release();
        }
    }

    /**
     * Every success and failure notification is posted to this handler, so callbacks run on the
     * constructor's looper and not on the loading thread.
     */
    protected final Handler handler;
    /**
     * This field is not final. getModel reads it once when it starts, for the minimum retry count,
     * and again on each load error. A policy assigned before getModel applies to that request.
     */
    protected LoadErrorPolicy errorHandlingPolicy;

    public ApiRequest(Looper looper) {
        // A null looper falls back to the main looper. requireNonNull throws NullPointerException
        // right away if getMainLooper returns null.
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
        // Null or empty params return uri unchanged. Otherwise each pair is appended in the map's
        // iteration order and the existing query is kept: base?a=1 with {b=2} becomes
        // base?a=1&b=2. Uri.Builder encodes each key and value.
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
    public abstract ParsingLoadable getLoadable(StreaksApiSettings settings);

    /**
     * 非同期でオブジェクトを取得します。
     * 成功時は{@link ApiRequest.Callback#onSuccess(Object)}が呼び出されます。
     *
     * @param settings 取得処理に必要なパラメータが登録されたオブジェクト
     * @param callback 取得結果のコールバック
     * @return Loaderを保持するハンドル
     */
    @NonNull
    public RequestHandle<T> getModel(@NonNull StreaksApiSettings settings, final @Nullable Callback callback) {
        final String name = getClass().getSimpleName();
        // getLoadable runs before the try block. An exception from a subclass, such as a failed
        // settings cast, is thrown straight to the caller instead of reaching onFail.
        final ParsingLoadable loadable = getLoadable(settings);
        // The loader name is the subclass name plus loadable.dataSpec.uri, or nothing after the dash when dataSpec
        // is null, e.g. "Loader:TextRequest-".
        String loaderName = "Loader:" + getClass().getSimpleName() + "-"
                + (loadable.dataSpec != null ? loadable.dataSpec.uri : "");
        StreaksLoader loader = new StreaksLoader(loaderName);
        try {
            loader.startLoading(loadable,
                new StreaksLoader.Callback() {
                    // Runs on the handler's looper 100 ms after each load error. onFail is posted
                    // only if maybeThrowError throws, and the loader is released first. Otherwise
                    // nothing is posted.
                    private void retry(StreaksLoader loader, String name, Callback callback) {
                        try {
                            loader.maybeThrowError();
                        } catch (Exception e) {
                            loader.release();
                            postFail(callback, e);
                        }
                    }

                    @Override
                    public void onLoadCompleted(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs) {
                        // The loader hands back the loadable it was given. The cast holds because
                        // startLoading received a ParsingLoadable.
                        handleLoadCompleted((ParsingLoadable) loadable, elapsedRealtimeMs, loadDurationMs);
                    }

                    @Override
                    public void onLoadCanceled(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
                        handleLoadCanceled((ParsingLoadable) loadable, elapsedRealtimeMs, loadDurationMs, released);
                    }

                    @Override
                    public Loader.LoadErrorAction onLoadError(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
                        return handleLoadError((ParsingLoadable) loadable, elapsedRealtimeMs, loadDurationMs, error, errorCount);
                    }

                    // Whatever loadable.getResult() returns is posted as the success result on the
                    // handler's looper.
                    public void handleLoadCompleted(ParsingLoadable loadable, long elapsedRealtimeMs, long loadDurationMs) {
                        // The loader is released before posting, so it is already free when
                        // onSuccess runs. The raw Callback receives the Object from parse, so its
                        // runtime type is whatever the subclass's parse returns.
                        loader.release();
                        postSuccess(callback, loadable.getResult());
                    }

                    // With nothing done here, a request stopped through RequestHandle.cancel gets
                    // no further callback.
                    public void handleLoadCanceled(ParsingLoadable loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
                        // キャンセル時は何もしない
                    }

                    // The policy gets each error with its running errorCount and returns a delay.
                    // The value -9223372036854775807L is taken as the limit being exceeded, and
                    // Loader.DONT_RETRY_FATAL is returned. Any other value goes back to the loader as the
                    // retry delay.
                    public Loader.LoadErrorAction handleLoadError(ParsingLoadable loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
                        // Describes the failed attempt for the policy: task id, request spec,
                        // final URI, response headers, elapsed and load times, and bytes read so
                        // far.
                        LoadEventInfo loadEventInfo = new LoadEventInfo(loadable.loadTaskId, loadable.dataSpec,
                            loadable.getUri(), loadable.getResponseHeaders(), elapsedRealtimeMs, loadDurationMs, loadable.bytesLoaded());
                        MediaLoadData mediaLoadData = new MediaLoadData(loadable.type);
                        long retryDelay = errorHandlingPolicy.getRetryDelayMsFor(
                            new LoadErrorHandlingPolicy.LoadErrorInfo(loadEventInfo, mediaLoadData, error, errorCount));
                        boolean exceedLimit = retryDelay == -9223372036854775807L;
                        // The check is scheduled 100 ms after every error, whatever action is
                        // returned below, so maybeThrowError is consulted once per error.
                        handler.postDelayed(() -> this.retry(loader, name, callback), 100);
                        // For example, a policy delay of 1000 gives createRetryAction(false,
                        // 1000): another attempt after 1000 ms without resetting the error count.
                        return exceedLimit ? Loader.DONT_RETRY_FATAL : Loader.createRetryAction(false, retryDelay);
                    }
                },
                errorHandlingPolicy.getMinimumLoadableRetryCount(10001));
        } catch (Exception e) {
            // A failure to start is reported like a load failure: the loader is released first,
            // then onFail is posted. getModel still returns a handle to the released loader.
            loader.release();
            postFail(callback, e);
        }
        return new RequestHandle<>(loader);
    }

    private void postFail(final Callback callback, final Exception ex) {
        // A null callback drops the result silently. Posting keeps callbacks on the handler's
        // looper, in the order they were posted.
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
     * skipped. The value 10001 here also appears in getModel's errorHandlingPolicy.getMinimumLoadableRetryCount call.
     */
    protected ParsingLoadable makeGetLoadable(@NonNull String baseUrl, @NonNull StreaksApiSettings settings) {
        String userAgent = settings.getUserAgent();
        if (TextUtils.isEmpty(userAgent)) userAgent = STRUtil.getDefaultUserAgent(null);
        // The timeouts come straight from the settings, and redirects that switch between http and
        // https are followed only when isFollowRedirects is true.
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setConnectTimeoutMs(settings.getConnectTimeoutMs())
            .setReadTimeoutMs(settings.getReadTimeoutMs())
            .setAllowCrossProtocolRedirects(settings.isFollowRedirects());
        DefaultHttpDataSource dataSource = httpDataSourceFactory.createDataSource();
        Map<String, String> headers = makeHeaders(settings);
        if (headers != null) {
            for(String key:headers.keySet()) {
                String value = headers.get(key);
                if (value == null) continue;
                dataSource.setRequestProperty(key, value);
            }
        }
        DataSpec dataSpec = new DataSpec.Builder()
                .setUri(baseUrl)
                .setHttpMethod(1)
                .setFlags(1)
                .build();
        // parse is bound as the parser, so the subclass's parse produces the object that getModel
        // later delivers to onSuccess.
        return new ParsingLoadable<>(dataSource, dataSpec, 10001, this::parse);
    }

    protected Map<String, String> makeHeaders(StreaksApiSettings settings) {
        // Null settings give null, and both loadable builders treat that as no extra headers. The
        // result is otherwise a new mutable HashMap, so overrides such as the one in TracksRequest
        // can add entries.
        if (settings == null) return null;
        HashMap headers = new HashMap<String, String>();
        // The header is left out when the settings have no client string, as with the no-argument
        // settings builder.
        if (settings.getStreaksClient() != null) {
            headers.put("X-Streaks-Client", settings.getStreaksClient());
        }
        return headers;
    }

    /**
     * Sets up the same data source as makeGetLoadable, but sends postData as UTF-8 bytes, with no
     * body when postData is null. Content-Type is set after the makeHeaders entries and replaces
     * an entry under the same key. It is set even when there is no body.
     */
    protected ParsingLoadable makePostLoadable(@NonNull String baseUrl, @NonNull StreaksApiSettings settings, String postData) {
        String userAgent = settings.getUserAgent();
        if (TextUtils.isEmpty(userAgent)) userAgent = STRUtil.getDefaultUserAgent(null);
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setConnectTimeoutMs(settings.getConnectTimeoutMs())
            .setReadTimeoutMs(settings.getReadTimeoutMs())
            .setAllowCrossProtocolRedirects(settings.isFollowRedirects());
        DefaultHttpDataSource dataSource = httpDataSourceFactory.createDataSource();
        Map<String, String> headers = makeHeaders(settings);
        if (headers != null) {
            for(String key:headers.keySet()) {
                String value = headers.get(key);
                if (value == null) continue;
                dataSource.setRequestProperty(key, value);
            }
        }
        byte[] postDataBytes = null;
        try {
            if (postData != null) postDataBytes = Util.getUtf8Bytes(postData);
            dataSource.setRequestProperty("Content-Type", "application/JSON; charset=utf-8");
        } catch (Exception e) {};
        DataSpec dataSpec = new DataSpec.Builder()
            .setUri(baseUrl)
            .setHttpMethod(2)
            .setHttpBody(postDataBytes)
            .setFlags(1)
            .build();
        return new ParsingLoadable<>(dataSource, dataSpec, 10001, this::parse);
    }

    /**
     * ParsingLoadable calls this with the response body. Its return value becomes the onSuccess
     * data, and an IOException thrown here propagates out of the loadable's load.
     */
    @Override
    public abstract Object parse(Uri uri, InputStream inputStream) throws IOException;
}

/*
 * Turns a parameter map into a monitoring URL and loads it with a background loader, reporting
 * success or failure to a listener on the handler's thread. buildUrl keeps plain strings as they
 * are and sends numbers, booleans, arrays and maps through toJsonValue, which calls buildJsonArray
 * and buildJsonObject for nesting. send stores the listener and loader in fields, starts the load
 * under a retry policy, and routes completion and errors through postResult, which cancels the
 * loader before posting. With skipRequest set, no load runs and success is posted at once.
 */
package jp.melrovio.streaksplayer.monitor;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.upstream.StreaksLoader;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Objects;

import jp.melrovio.streaksplayer.streaks_api.LoadErrorPolicy;

/**
 * Builds a monitoring URL on the host (over https unless the host names its scheme) and loads
 * it. One listener gets the outcome through the handler.
 */
public class MonitorRequest {

    public static final int DEFAULT_VALUE = 0;
    private RequestListener listener;
    private final String host;
    private final String userAgent;
    private final Handler handler;
    /**
     * Loader of the latest send. Each send replaces it, while its callbacks keep their own
     * reference in requestLoader.
     */
    private StreaksLoader loader;
    private boolean skipRequest = false;
    private LoadErrorPolicy retryPolicy;

    public MonitorRequest(String host, String userAgent, Context context) {
        this.host = host;
        this.userAgent = userAgent;
        // Handler() binds to the looper of the constructing thread, so results are posted to the
        // thread that created this object, and that thread needs a looper.
        this.handler = new Handler();
    }

    /**
     * Only String keys are kept, and values that come out null are skipped. Nested objects and
     * arrays are written bare; everything else is quoted, so numbers become strings. Example:
     * {a=1, b={c=true}} gives {"a":"1","b":{"c":"true"}}. Keys and values are written unescaped,
     * in map iteration order. Returns null when nothing was written.
     */
    private String buildJsonObject(Map<Object, Object> data) {
        StringBuilder builder = new StringBuilder();
        for (Object s : data.keySet()) {
            if (s instanceof String) {
                String key = (String) s;
                Object value = data.get(key);
                String text = toJsonValue(value);
                if (text != null) {
                    if (builder.length() != 0) {
                        builder.append(",");
                    }
                    boolean isQuoted = !text.startsWith("{") && !text.startsWith("[");
                    builder.append('"').append(key).append('"').append(":");
                    if (isQuoted) {
                        builder.append('"');
                    }
                    builder.append(text);
                    if (isQuoted) {
                        builder.append('"');
                    }
                }
            }
        }
        if (builder.length() != 0) {
            return "{" + builder.toString() + "}";
        }
        return null;
    }

    /**
     * Every non-empty element is quoted, even a nested object. An array that writes nothing yields
     * "" rather than "[]", which buildUrl then skips. Example: ["x", 2] gives ["x","2"].
     */
    private String buildJsonArray(Object[] array) {
        StringBuilder builder = new StringBuilder();
        for (Object o : array) {
            String value = toJsonValue(o);
            if (!TextUtils.isEmpty(value)) {
                builder.append(builder.length() == 0 ? "[" : ",");
                builder.append('"').append(value).append('"');
            }
        }
        if (builder.length() != 0) {
            builder.append("]");
        }
        return builder.toString();
    }

    private void cancelLoad() {
        if (loader != null) {
            loader.cancelLoading();
        }
    }

    private void dispatchResult(boolean success) {
        if (success) {
            listener.onSuccess();
        } else {
            listener.onFailure();
        }
    }

    /**
     * Picks the values that buildUrl sends through toJsonValue: numbers, booleans, String arrays
     * and maps.
     */
    private boolean isPrimitive(Object value) {
        return value instanceof Integer
                || value instanceof Long
                || value instanceof Boolean
                || value instanceof Float
                || value instanceof Double
                || value instanceof String[]
                || value instanceof Map;
    }

    /**
     * Numbers and booleans become String.valueOf text. Any array is cast to Object[], so a
     * primitive array such as int[] throws and yields null. A null value fails at getClass, and
     * any other non-String fails the cast; both are caught and give null.
     */
    private String toJsonValue(Object o) {
        String value;
        try {
            if (o instanceof Integer
                    || o instanceof Long
                    || o instanceof Boolean
                    || o instanceof Float
                    || o instanceof Double) {
                value = String.valueOf(o);
            } else if (o.getClass().isArray()) {
                value = buildJsonArray((Object[]) o);
            } else if (o instanceof Map) {
                value = buildJsonObject((Map<Object, Object>) o);
            } else {
                value = (String) o;
            }
        } catch (Exception ex) {
            Objects.toString(o);
            value = null;
        }
        return value;
    }

    /**
     * The loader is cancelled even when no listener is set. dispatchResult reads the listener
     * field when it runs, not when it is posted.
     */
    private void postResult(boolean success) {
        cancelLoad();
        if (listener == null)
            return;
        handler.post(() -> dispatchResult(success));
    }

    /**
     * Uses the loader and listener captured by one send, so an earlier request's result still
     * reaches its own listener after a later send replaces the fields.
     */
    private void postResult(StreaksLoader requestLoader, RequestListener requestListener, boolean success) {
        requestLoader.cancelLoading();
        if (requestListener == null)
            return;
        handler.post(() -> {
            if (success) {
                requestListener.onSuccess();
            } else {
                requestListener.onFailure();
            }
        });
    }

    /**
     * endPoint is appended as one encoded path segment. Example: endPoint "view" with {id="v1",
     * n=3, tags=["a","b"]} gives /view?id=v1&n=3&tags=["a","b"], URL-encoded. Null values, empty
     * results and unsupported types are left out.
     */
    public String buildUrl(String endPoint, Map<String, Object> queryParams) {
        // A host that names its scheme (the local stand-in server: http) keeps it.
        Uri.Builder uriBuilder = Uri.parse(host.contains("://") ? host : "https://" + host).buildUpon();
        uriBuilder.appendPath(endPoint);
        if (queryParams != null) {
            String value;
            Object orValue;
            for (String key : queryParams.keySet()) {
                orValue = queryParams.get(key);
                if (isPrimitive(orValue)) {
                    value = toJsonValue(orValue);
                    if (TextUtils.isEmpty(value))
                        continue;
                } else if (orValue instanceof String) {
                    value = (String) orValue;
                } else {
                    Objects.toString(orValue);
                    continue;
                }
                uriBuilder.appendQueryParameter(key, value);
            }
        }
        return uriBuilder.build().toString();
    }

    public void send(String endPoint, Map<String, Object> queryParams, RequestListener listener) {
        this.listener = listener;
        loader = new StreaksLoader("MonitorRequest-" + endPoint);
        final StreaksLoader requestLoader = loader;
        retryPolicy = new LoadErrorPolicy(3);
        String requestUrl = buildUrl(endPoint, queryParams);
        Uri uri = Uri.parse(requestUrl);
        boolean resultCode;
        if (!skipRequest) {
            DefaultHttpDataSource dataSpec = new DefaultHttpDataSource.Factory()
                    .setUserAgent(userAgent).createDataSource();
            ParsingLoadable<String> loadable = new ParsingLoadable<>(dataSpec,
                    uri, 10001, new ResponseParser());
            resultCode = false;
            try {
                // The load runs on the loader's own thread; its callbacks report through the
                // captured loader and listener, and the return below skips the immediate
                // postResult.
                loader.startLoading(loadable, new StreaksLoader.Callback() {

                    // Runs 100 ms after each load error. If maybeThrowError throws, the request is
                    // reported as failed.
                    private void retryLoad() {
                        try {
                            requestLoader.maybeThrowError();
                        } catch (Exception ex) {
                            int defaultValue = DEFAULT_VALUE;
                            ex.toString();
                            postResult(requestLoader, listener, false);
                        }
                    }

                    @Override
                    public Loader.LoadErrorAction onLoadError(Loader.Loadable load, long startedTimestamp,
                                                       long durationMs, IOException exp, int retryCount) {
                        return handleLoadError((ParsingLoadable) load, startedTimestamp,
                                durationMs, exp, retryCount);
                    }

                    @Override
                    public void onLoadCompleted(Loader.Loadable load, long startedTimestamp, long durationMs) {
                        handleLoadCompleted((ParsingLoadable) load, startedTimestamp,
                                durationMs);
                    }

                    @Override
                    public void onLoadCanceled(Loader.Loadable load, long startedTimestamp, long durationMs, boolean released) {
                        handleLoadCanceled((ParsingLoadable) load, startedTimestamp,
                                durationMs, released);
                    }

                    // Builds load info from the loadable and the retry count, so retryPolicy can
                    // choose the retry delay. A retryLoad check is scheduled on every error,
                    // whether or not the load will be retried.
                    public Loader.LoadErrorAction handleLoadError(ParsingLoadable load,
                                                           long scheduledTimestamp, long startedTimestamp,
                                                           IOException exp, int retryCount) {
                        LoadEventInfo loadEventInfo = new LoadEventInfo(
                                load.loadTaskId, load.dataSpec, load.getUri(), load.getResponseHeaders(), scheduledTimestamp, startedTimestamp, load.bytesLoaded());
                        MediaLoadData mediaLoadData = new MediaLoadData(
                                load.type);
                        long retryUs = retryPolicy.getRetryDelayMsFor(new LoadErrorHandlingPolicy.LoadErrorInfo(loadEventInfo,
                                mediaLoadData, exp, retryCount));
                        // an unset time means no further retry
                        boolean isFatal = retryUs == -9223372036854775807L;
                        handler.postDelayed(() -> retryLoad(), 100L);
                        int defaultValue = DEFAULT_VALUE;
                        Objects.toString(uri);
                        // Without a retry delay the load ends as a fatal error. Otherwise it
                        // is retried after retryUs.
                        return isFatal ? Loader.DONT_RETRY_FATAL : Loader.createRetryAction(false, retryUs);
                    }

                    // Any completed load counts as success; the parsed body is not examined.
                    public void handleLoadCompleted(ParsingLoadable load,
                                                    long scheduledTimestamp, long startedTimestamp) {
                        postResult(requestLoader, listener, true);
                    }

                    // A cancelled load reports nothing to the listener.
                    public void handleLoadCanceled(ParsingLoadable load,
                                                   long scheduledTimestamp, long startedTimestamp, boolean suppress) {
                    }

                }, retryPolicy.getMinimumLoadableRetryCount(10001));
                return;
            } catch (Exception ex) {
                // a load that could not be started is reported as a failure below
            }
        } else {
            Objects.toString(uri);
            resultCode = true;
        }
        // Reached when skipRequest is set (success) or when startLoading threw (failure).
        postResult(resultCode);
    }

    /**
     * Takes effect from the next send onward.
     */
    public void setSkipRequest(boolean skipRequest) {
        this.skipRequest = skipRequest;
    }

    public interface RequestListener {
        /**
         * onSuccess is optional for listeners; onFailure must be implemented.
         */
        default void onSuccess() {
        }

        void onFailure();
    }

    /**
     * Reads the body line by line with the default charset, trims each line and joins the lines
     * with "\n". Example: "  ok \n done" gives "ok\ndone". Non-IO errors are wrapped in an
     * IOException, and the reader is closed in every case.
     */
    static class ResponseParser implements ParsingLoadable.Parser<String> {
        @Override
        public String parse(Uri uri, InputStream stream) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder builder = new StringBuilder();
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (builder.length() != 0) {
                        builder.append("\n");
                    }
                    builder.append(line);
                }
            } catch (IOException ioe) {
                throw ioe;
            } catch (Exception ex) {
                throw new IOException("結果のパースに失敗しました。", ex);
            } finally {
                Util.closeQuietly(reader);
            }
            return builder.toString();
        }
    }
}

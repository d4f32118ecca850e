/*
 * Public entry to the package-private HttpFetchTask. Each fetch builds a new task, forwards its
 * callbacks to the caller's FetchListener, and runs it on the shared thread pool, so several
 * fetches can be in flight at once.
 */
package jp.co.cylaro.interactive.commons;

import android.os.AsyncTask;

import jp.co.cylaro.interactive.domain.publish.PublishResponse;

public class HttpFetcher {
    private boolean parseConfig;

    public HttpFetcher(boolean parseConfig) {
        this.parseConfig = parseConfig;
    }

    public interface FetchListener {
        void onSuccess(Object object);
        void onFailure(PublishResponse publishResponse);
    }

    public void fetch(String httpUrl, int timeoutSec, final FetchListener listener){
        // The timeout is turned into a string because the task takes its URL and timeout as String
        // parameters, in that order.
        new HttpFetchTask(parseConfig, new HttpFetchTask.HttpFetchListener() {
            @Override
            public void onSuccess(Object object) {
                listener.onSuccess(object);
            }

            @Override
            public void onFailure(PublishResponse publishResponse) {
                listener.onFailure(publishResponse);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpUrl, String.valueOf(timeoutSec));
    }
}

/*
 * Performs one HTTP GET on an AsyncTask worker thread and reports the outcome on the main thread
 * through HttpFetchListener. doInBackground takes the URL and a timeout in seconds as strings and
 * returns the HTTP status, or 0 when any exception occurs. In config mode a 200 body is parsed
 * into the config field, and onPostExecute then succeeds only if that field is set. Otherwise
 * success means a status of 200, answered with an OK PublishResponse.
 */
package jp.co.cylaro.interactive.commons;

import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.cylaro.interactive.domain.config.VrConfig;
import jp.co.cylaro.interactive.domain.publish.PublishResponse;

class HttpFetchTask extends AsyncTask<String, Integer, Integer> {

    /**
     * onSuccess receives a VrConfig in config mode and a PublishResponse otherwise; onFailure
     * always gets a PublishResponse whose message is NG.
     */
    public interface HttpFetchListener {
        void onSuccess(Object object);
        void onFailure(PublishResponse publishResponse);
    }

    private boolean parseConfig;
    private HttpFetchListener listener;
    /**
     * Written on the worker thread by requestUrl and read by onPostExecute; stays null unless a
     * 200 body parses.
     */
    private VrConfig config;

    HttpFetchTask(boolean parseConfig, HttpFetchListener listener) {
        super();
        this.parseConfig = parseConfig;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(String... params) {
        String url = params[0];
        String timeoutSec = params[1];
        return requestUrl(url, timeoutSec);
    }

    int requestUrl(String urlStr, String timeoutSec) {
        HttpURLConnection urlConnection = null;
        try {

            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(urlStr).openConnection());
            urlConnection.setRequestMethod("GET");
            // Seconds become milliseconds for both timeouts, e.g. "5" gives 5000; a non-numeric
            // value throws and the method returns 0.
            urlConnection.setConnectTimeout(Integer.valueOf(timeoutSec) * 1000);
            urlConnection.setReadTimeout(Integer.valueOf(timeoutSec) * 1000);
            urlConnection.connect();
            int resStatus = urlConnection.getResponseCode();

            // A non-200 status is returned without reading the body, e.g. a 404 reaches
            // onPostExecute as a failure carrying 404.
            if (resStatus != HttpURLConnection.HTTP_OK) return resStatus;

            if (parseConfig) {
                InputStream inputStream = urlConnection.getInputStream();
                // The name argument is ignored because this parser reads the response stream; a
                // parse error throws, leaving config null and the result 0.
                config = new ConfigParser(inputStream).parse("");
            }
            return resStatus;
        } catch (Exception e) {
            Logger.error("Http Connection failed. ", e);
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {

        if (parseConfig) {
            if (config != null) {
                listener.onSuccess(config);
            } else {
                // A 200 response whose body failed to parse arrives here with result 0, not 200.
                PublishResponse response = new PublishResponse(
                        new PublishResponse.ResponseStatus(result),
                        new PublishResponse.ResponseMessage("NG")
                );
                listener.onFailure(response);
            }
        } else {
            if (result == HttpURLConnection.HTTP_OK) {
                PublishResponse response = new PublishResponse(
                        new PublishResponse.ResponseStatus(result),
                        new PublishResponse.ResponseMessage("OK")
                );

                listener.onSuccess(response);
            } else {
                PublishResponse response = new PublishResponse(
                        new PublishResponse.ResponseStatus(result),
                        new PublishResponse.ResponseMessage("NG")
                );
                listener.onFailure(response);
            }
        }
    }

}

/*
 * Holds immutable settings for a Live Info request: the common fields plus a project ID, media ID
 * and API key. Values go in through the nested Builder's chained setters and build. buildUpon
 * turns existing settings back into a builder holding the same values.
 */
package jp.melrovio.streaksplayer.streaks_api.settings;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Live Info APIに設定する情報を保持するクラス。
 */
public class LiveInfoSettings extends StreaksApiSettings {

    /**
     * Starts from the no-argument builder and copies every field, so nothing comes from a Context.
     * build then copies the parameters into a new map.
     */
    public Builder buildUpon() {
        return new Builder()
            .baseUrl(baseUrl)
            .userAgent(userAgent)
            .streaksClient(streaksClient)
            .connectTimeoutMs(connectTimeoutMs)
            .readTimeoutMs(readTimeoutMs)
            .followRedirects(followRedirects)
            .parameters(parameters)
            .projectId(projectId)
            .mediaId(mediaId)
            .apiKey(apiKey);
    }

    public static class Builder extends StreaksApiSettings.Builder<Builder> {
        String projectId;
        String mediaId;
        String apiKey;

        public Builder() {
            super();
        }

        /**
         * Unlike the no-argument form, this fills the user agent and X-Streaks-Client from the
         * context through StreaksApiSettings.Builder. Setters called afterwards override both.
         */
        public Builder(Context context) {
            super(context);
        }

        @Override
        public LiveInfoSettings build() {
            return new LiveInfoSettings(baseUrl, userAgent, streaksClient, connectTimeoutMs,
                readTimeoutMs, followRedirects, parameters, projectId, mediaId, apiKey);
        }

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder mediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder projectId(String projectId) {
            this.projectId = projectId;
            return this;
        }
    }

    final String projectId;
    final String mediaId;
    final String apiKey;

    /**
     * The common values go to StreaksApiSettings, which copies the parameters and turns null into
     * an empty map. The three remaining values are stored as given.
     */
    public LiveInfoSettings(final String baseUrl,
                            final String userAgent, final String streaksClient,
                            final int cto, final int rto,
                            final boolean followRedirects, @Nullable final Map<String, String> parameters,
                            final String projectId, final String mediaId, final String apiKey) {
        super(baseUrl, userAgent, streaksClient, cto, rto, followRedirects, parameters);
        this.projectId = projectId;
        this.mediaId = mediaId;
        this.apiKey = apiKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getMediaId() {
        return mediaId;
    }

    public String getProjectId() {
        return projectId;
    }

}

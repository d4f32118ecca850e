/*
 * Holds immutable settings for a Tracks request: the common fields plus a project ID, media ID,
 * API key and an array of target track types. TracksRequest reads the project ID, media ID and API
 * key to build its URL and headers. The nested Builder collects the values, and buildUpon copies
 * them back into a new builder.
 */
package jp.melrovio.streaksplayer.streaks_api.settings;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Tracksに設定する情報を保持するクラス。
 */
public class TracksSettings extends StreaksApiSettings {

    public static class Builder extends StreaksApiSettings.Builder<Builder> {
        String projectId;
        String mediaId;
        String apiKey;
        /**
         * Defaults to a one-element array holding TYPE_THUMBNAIL, whose value is 1.
         */
        int[] targetTypes = new int[] {TracksSettings.TYPE_THUMBNAIL};

        public Builder() {
            super();
        }

        public Builder(@Nullable Context context) {
            super(context);
        }

        @Override
        public TracksSettings build() {
            return new TracksSettings(baseUrl, userAgent, streaksClient, connectTimeoutMs,
                readTimeoutMs, followRedirects, parameters, projectId, mediaId, apiKey, targetTypes);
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

        public Builder targetTypes(int[] targetTypes) {
            this.targetTypes = targetTypes;
            return this;
        }
    }

    public static final int TYPE_THUMBNAIL = 1;

    final String projectId;
    final String mediaId;
    final String apiKey;
    final int[] targetTypes;

    public TracksSettings(final String baseUrl,
                          final String userAgent, final String streaksClient,
                          final int cto, final int rto, final boolean followRedirects,
                          @Nullable final Map<String, String> parameters,
                          final String projectId, final String mediaId, final String apiKey, final int[] targetTypes) {
        super(baseUrl, userAgent, streaksClient, cto, rto, followRedirects, parameters);
        this.projectId = projectId;
        this.mediaId = mediaId;
        this.apiKey = apiKey;
        // The array is stored without copying, so the caller's array, getTargetTypes and any
        // builder from buildUpon all refer to the same instance.
        this.targetTypes = targetTypes;
    }

    public Builder buildUpon() {
        // Uses the no-argument builder, so nothing is looked up from a Context. The parameters are
        // copied again at build, but targetTypes is passed on as the same array.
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
            .apiKey(apiKey)
            .targetTypes(targetTypes);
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

    public int[] getTargetTypes() {
        return targetTypes;
    }

}

/*
 * Holds the settings for a media request. It extends the shared API settings (base URL, user
 * agent, client value, timeouts, redirects and parameters) with a project id, media id, custom
 * parameter map, access token and secret key. Instances have no setters and are filled by
 * MediaApiSettingsBuilder. Its build call passes the builder's inherited fields to the parent
 * constructor and its own fields to this one. Any field never set on the builder arrives here as
 * null.
 */
package jp.melrovio.streaksplayer.streaks_api.settings;

import android.content.Context;

import java.util.Map;

public class MediaApiSettings extends StreaksApiSettings {
    final String mediaId;
    final String projectId;
    /**
     * Raw Map, so key and value types are not checked, and the reference is stored as given.
     */
    final Map customParams;
    final String accessToken;
    final String secretKey;

    public MediaApiSettings(String baseUrl, String userAgent, String streaksClient, int connectTimeoutMs, int readTimeoutMs, boolean followRedirects, Map parameters, String projectId, String mediaId, Map customParams, String accessToken, String secretKey) {
        super(baseUrl, userAgent, streaksClient, connectTimeoutMs, readTimeoutMs, followRedirects, parameters);
        this.projectId = projectId;
        this.mediaId = mediaId;
        this.customParams = customParams;
        this.accessToken = accessToken;
        this.secretKey = secretKey;
    }


    public Map getCustomParams() {
        return customParams;
    }
    public String getAccessToken() {
        return accessToken;
    }
    public String getSecretKey() {
        return secretKey;
    }
    public String getMediaId() {
        return mediaId;
    }
    public String getProjectId() {
        return projectId;
    }

    /**
     * Parameterised with its own type so setters inherited from the base Builder return
     * MediaApiSettingsBuilder and can be chained with the setters below.
     */
    public static class MediaApiSettingsBuilder extends Builder<MediaApiSettingsBuilder> {
        String projectId;
        String mediaId;
        Map customParams;
        String accessToken;
        String secretKey;

        /**
         * The Context is only handed to the base builder; this class does not use it.
         */
        public MediaApiSettingsBuilder(Context context) {
            super(context);
        }

        @Override
        public MediaApiSettings build() {
            // Argument order must match the constructor: the seven shared values first, then
            // project id before media id.
            return new MediaApiSettings(
                    this.baseUrl,
                    this.userAgent,
                    this.streaksClient,
                    this.connectTimeoutMs,
                    this.readTimeoutMs,
                    this.followRedirects,
                    this.parameters,
                    this.projectId,
                    this.mediaId,
                    this.customParams,
                    this.accessToken,
                    this.secretKey
            );
        }

        public MediaApiSettingsBuilder setCustomParams(Map customParams) {
            this.customParams = customParams;
            return this;
        }
        public MediaApiSettingsBuilder setAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }
        public MediaApiSettingsBuilder setSecretKey(String secretKey) {
            this.secretKey = secretKey;
            return this;
        }
        public MediaApiSettingsBuilder setMediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }
        public MediaApiSettingsBuilder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }
    }
}

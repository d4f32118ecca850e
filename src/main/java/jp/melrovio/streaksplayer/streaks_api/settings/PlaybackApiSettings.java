/*
 * Holds immutable settings for a Playback API request: the common fields plus a project ID, media
 * ID, API key and an STRPlatform. The only builder constructor takes a Context, from which the
 * platform, user agent and X-Streaks-Client are filled in. buildUpon copies every field into a new
 * builder so the settings can be changed and rebuilt.
 */
package jp.melrovio.streaksplayer.streaks_api.settings;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.Map;

import jp.melrovio.streaksplayer.platform.STRPlatform;
import jp.melrovio.streaksplayer.platform.STRPlatformFactory;

/**
 * Playback APIに設定する情報を保持するクラス。
 */
public class PlaybackApiSettings extends StreaksApiSettings {

    public static class Builder extends StreaksApiSettings.Builder<Builder> {
        String projectId;
        String mediaId;
        String apiKey;
        STRPlatform platform;

        public Builder(Context context) {
            super(context);
            // With a non-null context the platform comes from STRPlatformFactory. With null it
            // stays null unless platform() is called. The superclass constructor has already read
            // the user agent and client from the context in both cases.
            if (context != null) {
                platform = STRPlatformFactory.getPlatform(context);
            }
        }

        @Override
        public PlaybackApiSettings build() {
            return new PlaybackApiSettings(baseUrl, userAgent, streaksClient, connectTimeoutMs,
                readTimeoutMs, followRedirects, parameters, projectId, mediaId, apiKey, platform);
        }

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder mediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder platform(STRPlatform platform) {
            this.platform = platform;
            return this;
        }

        public Builder projectId(String projectId) {
            this.projectId = projectId;
            return this;
        }
    }

    /**
     * 広告のテンプレートIDを設定するためのクエリパラメータのキー
     */
    public static final String PARAMETER_KEY_AD_TEMPLATE_ID = "ati";

    final String projectId;
    final String mediaId;
    final String apiKey;
    final STRPlatform platform;

    public PlaybackApiSettings(final String baseUrl,
                               final String userAgent, final String streaksClient,
                               final int cto, final int rto,
                               final boolean followRedirects, @Nullable final Map<String, String> parameters,
                               final String projectId, final String mediaId, final String apiKey, final STRPlatform platform) {
        // platform may be null when the builder was given no context and platform() was never
        // called.
        super(baseUrl, userAgent, streaksClient, cto, rto, followRedirects, parameters);
        this.projectId = projectId;
        this.mediaId = mediaId;
        this.apiKey = apiKey;
        this.platform = platform;
    }

    public Builder buildUpon() {
        // Passes a null Context, so no platform is looked up. The setters then copy the platform
        // and every other field, overwriting what the superclass constructor set from the null
        // context.
        return new Builder(null)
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
            .platform(platform);
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getMediaId() {
        return mediaId;
    }

    public STRPlatform getPlatform() {
        return platform;
    }

    public String getProjectId() {
        return projectId;
    }

}

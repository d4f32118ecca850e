/*
 * Holds immutable settings for an EPG request: the common StreaksApiSettings fields plus a project
 * ID, EPG ID, channel ID and a watch-event-change flag. The nested Builder collects values through
 * chained setters, and build passes them all to the constructor. buildUpon goes the other way and
 * returns a builder preloaded with every field, so a copy can be changed and rebuilt.
 */
package jp.melrovio.streaksplayer.streaks_api.settings;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * EPG APIに設定する情報を保持するクラス。
 */
public class EPGSettings extends StreaksApiSettings {

    public static class Builder extends StreaksApiSettings.Builder<Builder> {
        String projectId;
        String epgId;
        String channelId;
        /**
         * Defaults to true, while the three ID fields stay null until they are set.
         */
        boolean needWatchEventChange = true;

        /**
         * Leaves the user agent and X-Streaks-Client null. The Context constructor fills both from
         * STRUtil instead.
         */
        public Builder() {
            super();
        }

        public Builder(@Nullable Context context) {
            super(context);
        }

        @Override
        public EPGSettings build() {
            return new EPGSettings(baseUrl, userAgent, streaksClient, connectTimeoutMs,
                readTimeoutMs, followRedirects, parameters, projectId, epgId, channelId, needWatchEventChange);
        }

        public Builder channelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        public Builder epgId(String epgId) {
            this.epgId = epgId;
            return this;
        }

        public Builder needWatchEventChange(boolean needWatchEventChange) {
            this.needWatchEventChange = needWatchEventChange;
            return this;
        }

        public Builder projectId(String projectId) {
            this.projectId = projectId;
            return this;
        }
    }

    final String projectId;
    final String epgId;
    final String channelId;
    final boolean needWatchEventChange;

    public EPGSettings(final String baseUrl,
                       final String userAgent, final String streaksClient,
                       final int cto, final int rto,
                       final boolean followRedirects, @Nullable final Map<String, String> parameters,
                       final String projectId, final String epgId, final String channelId, final boolean needWatchEventChange) {
        super(baseUrl, userAgent, streaksClient, cto, rto, followRedirects, parameters);
        this.projectId = projectId;
        this.epgId = epgId;
        this.channelId = channelId;
        this.needWatchEventChange = needWatchEventChange;
    }

    /**
     * Uses the no-argument builder, so nothing is looked up from a Context and every field is
     * copied over. The constructor copies the parameters map again at build, so the rebuilt
     * settings do not share it with these.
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
            .epgId(epgId)
            .channelId(channelId)
            .needWatchEventChange(needWatchEventChange);
    }

    public String getChannelId() {
        return channelId;
    }

    public String getEpgId() {
        return epgId;
    }

    public String getProjectId() {
        return projectId;
    }

    public boolean isNeedWatchEventChange() {
        return needWatchEventChange;
    }

}

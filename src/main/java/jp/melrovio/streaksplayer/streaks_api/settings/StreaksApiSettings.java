/*
 * Holds the values every API request needs in final fields that subclasses in this package read
 * directly: base URL, user agent, X-Streaks-Client string, connect and read timeouts, redirect
 * flag and query parameters. The generic Builder is the base of each subclass's builder. Its
 * setters return T, the subclass builder type, so common and subclass setters can be chained in
 * any order. The parameters map is a copy made at construction.
 */
package jp.melrovio.streaksplayer.streaks_api.settings;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.melrovio.streaksplayer.util.STRUtil;

/**
 * API用の設定。
 * Builderより構築できます。
 */
public class StreaksApiSettings {
    /**
     * T must be the concrete builder subclass. Each setter returns this cast to T, an unchecked
     * cast that holds as long as subclasses declare themselves as T, as in Builder extends
     * StreaksApiSettings.Builder<Builder>.
     */
    public static class Builder<T extends Builder<T>> {
        String baseUrl;
        String userAgent;
        String streaksClient;
        /**
         * Both timeouts start at 10 000 ms, and followRedirects starts at false, unless they are
         * set.
         */
        int connectTimeoutMs = 10_000;
        int readTimeoutMs = 10_000;
        boolean followRedirects;
        /**
         * The value passed to parameters is kept as given, and null is allowed; the constructor
         * turns null into an empty map at build.
         */
        Map parameters;

        /**
         * Leaves the user agent and X-Streaks-Client null. The loadable builders then fall back to
         * the default user agent, and makeHeaders leaves out the client header.
         */
        public Builder() {
            /* nop */
        }

        public Builder(Context context) {
            // Both values come from STRUtil using the context. The subclasses' buildUpon methods
            // pass no context or a null one, then set these values explicitly.
            this.userAgent = STRUtil.getDefaultUserAgent(context);
            this.streaksClient = STRUtil.getStreaksApiStreaksClient(context);
        }

        public StreaksApiSettings build() {
            return new StreaksApiSettings(baseUrl, userAgent, streaksClient, connectTimeoutMs, readTimeoutMs, followRedirects, parameters);
        }

        public T baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return (T) this;
        }

        public T connectTimeoutMs(int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return (T) this;
        }

        public T followRedirects(boolean followRedirects) {
            this.followRedirects = followRedirects;
            return (T) this;
        }

        public T parameters(@Nullable Map<String, String> parameters) {
            this.parameters = parameters;
            return (T) this;
        }

        public T readTimeoutMs(int readTimeoutMs) {
            this.readTimeoutMs = readTimeoutMs;
            return (T) this;
        }

        public T streaksClient(String streaksClient) {
            this.streaksClient = streaksClient;
            return (T) this;
        }

        public T userAgent(String userAgent) {
            this.userAgent = userAgent;
            return (T) this;
        }

    }

    final String baseUrl;
    final String userAgent;
    final String streaksClient;
    final int connectTimeoutMs;
    final int readTimeoutMs;
    final boolean followRedirects;
    /**
     * Never null: the constructors store either a HashMap copy or an immutable empty map.
     */
    @NonNull
    final Map<String, String> parameters;

    /**
     * A shortcut whose defaults match the Builder's: 10 000 ms timeouts, followRedirects false and
     * no parameters.
     */
    public StreaksApiSettings(String baseUrl, String userAgent, String streaksClient) {
        this.baseUrl = baseUrl;
        this.userAgent = userAgent;
        this.streaksClient = streaksClient;
        this.connectTimeoutMs = 10_000;
        this.readTimeoutMs = 10_000;
        this.followRedirects = false;
        this.parameters = Collections.emptyMap();
    }

    public StreaksApiSettings(final String baseUrl, final String userAgent, final String streaksClient,
                              final int connectTimeoutMs, final int readTimeoutMs,
                              final boolean followRedirects, @Nullable final Map<String, String> parameters) {
        this.baseUrl = baseUrl;
        this.userAgent = userAgent;
        this.streaksClient = streaksClient;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.followRedirects = followRedirects;
        // Because the map is copied, later changes to the caller's map do not reach these
        // settings.
        if (parameters != null) {
            this.parameters = new HashMap<String, String>(parameters);
        } else {
            this.parameters = Collections.<String, String>emptyMap();
        }
    }

    /**
     * Returns ベースURL
     *
     * @return ベースURL
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * 接続を待機する時間（ミリ秒）を返します。
     *
     * @return 接続を待機する時間（ミリ秒）
     */
    public int getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    /**
     * GETリクエストのパラメータを返します。
     *
     * @return GETリクエストのパラメータ
     */
    public Map<String, String> getParameters() {
        // Returns the stored map itself. When no parameters were given it is the immutable empty
        // map, so calling put on it throws UnsupportedOperationException.
        return parameters;
    }

    /**
     * 読み取りを待機する時間（ミリ秒）を返します。
     *
     * @return 読み取りを待機する時間（ミリ秒）
     */
    public int getReadTimeoutMs() {
        return readTimeoutMs;
    }

    /**
     * X-Streaks-Clientヘッダ用文字列を取得
     *
     * @return X-Streaks-Clientヘッダ用文字列
     */
    public String getStreaksClient() {
        return streaksClient;
    }

    /**
     * User-Agentヘッダ用文字列を取得
     *
     * @return User-Agentヘッダ用文字列
     */
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * 自動リダイレクトを有効にするかどうかを返します。
     *
     * @return 自動リダイレクトを有効にするかどうか
     */
    public boolean isFollowRedirects() {
        return followRedirects;
    }

}

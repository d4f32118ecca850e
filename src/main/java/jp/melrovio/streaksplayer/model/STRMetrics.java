/*
 * Immutable, serializable holder for the metrics server settings from the playback API: host,
 * session, session expiry, ping time and maximum session age. Each value is stored exactly as
 * passed to the constructor and returned unchanged by its getter, with no validation, so any of
 * the strings may be null.
 */
package jp.melrovio.streaksplayer.model;

import java.io.Serializable;

/**
 * メトリクス送信先の設定（再生APIのmetrics）。
 */
public class STRMetrics implements Serializable {
    private final String host;
    private final String session;
    private final long sessionExpire;
    private final int pingTime;
    private final int sessionMaxAge;

    public STRMetrics(String host, String session, long sessionExpire, int pingTime, int sessionMaxAge) {
        this.host = host;
        this.session = session;
        this.sessionExpire = sessionExpire;
        this.pingTime = pingTime;
        this.sessionMaxAge = sessionMaxAge;
    }

    public String getHost() {
        return host;
    }

    public String getSession() {
        return session;
    }

    public long getSessionExpire() {
        return sessionExpire;
    }

    public int getPingTime() {
        return pingTime;
    }

    public int getSessionMaxAge() {
        return sessionMaxAge;
    }
}

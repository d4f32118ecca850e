package jp.melrovio.streaksplayer.model;

import java.io.Serializable;

/**
 * メトリクス送信先の設定（再生APIのmetrics）。
 */
public class STRMetrics implements Serializable {
    private final String host;

    public STRMetrics(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }
}

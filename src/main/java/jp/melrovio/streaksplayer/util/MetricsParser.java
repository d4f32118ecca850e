/*
 * Maps a metrics object to STRMetrics; a null object gives null.
 */
package jp.melrovio.streaksplayer.util;

import org.json.JSONObject;

import jp.melrovio.streaksplayer.model.STRMetrics;

/**
 * 再生APIのmetricsを読む。
 */
final class MetricsParser {

    private MetricsParser() {}

    static STRMetrics parse(JSONObject json) {
        if (json == null) return null;
        // Missing strings become null, and missing or non-numeric numbers become 0 through optLong
        // and optInt.
        return new STRMetrics(STRJSONUtil.optString(json, "host"),
                STRJSONUtil.optString(json, "session"),
                json.optLong("session_expire"),
                json.optInt("ping_time"),
                json.optInt("session_max_age"));
    }
}

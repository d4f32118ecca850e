/*
 * Wraps the advertising object from the playback API as a map from string keys to string values.
 */
package jp.melrovio.streaksplayer.model;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Map;

import jp.melrovio.streaksplayer.util.STRJSONUtil;

/**
 * 広告設定（再生APIのadvertising）。
 */
public class STRAdvertising implements Serializable {
    private final Map<String, String> values;

    public STRAdvertising(Map<String, String> values) {
        this.values = values;
    }

    public static STRAdvertising parse(JSONObject json) {
        // A missing advertising object gives null rather than an empty instance, so callers must
        // check the result.
        if (json == null) return null;
        return new STRAdvertising(STRJSONUtil.optStringMap(json));
    }

    public Map<String, String> getValues() {
        return values;
    }
}

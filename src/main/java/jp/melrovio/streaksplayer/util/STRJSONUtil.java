/*
 * Null-tolerant readers over org.json objects that return null or an empty map instead of
 * throwing.
 */
package jp.melrovio.streaksplayer.util;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * JSONの読み取りユーティリティー。
 */
public final class STRJSONUtil {

    private STRJSONUtil() {}

    /**
     * 文字列値。キーがない、またはnullのときはnull。
     */
    public static String optString(JSONObject json, String key) {
        // isNull is true both for a missing key and for an explicit JSON null; this check stops a
        // JSON null from reaching optString, which would turn it into the text "null".
        if (json == null || json.isNull(key)) return null;
        return json.optString(key, null);
    }

    public static Map<String, String> optStringMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        if (json == null) return map;
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Non-string values are stringified, so a number 5 is stored as "5" and a JSON null as
            // null.
            map.put(key, optString(json, key));
        }
        return map;
    }

    public static Map<String, Object> optMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        if (json == null) return map;
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Values keep their JSON types; a JSON null is stored as JSONObject.NULL, not as Java
            // null.
            map.put(key, json.opt(key));
        }
        return map;
    }
}

/*
 * Scans the DrmType values in enum order and, for each one whose name is present as an object key,
 * builds a KeySystems entry from its license_url and hdcp_level strings. Keys that match no
 * DrmType are ignored.
 */
package jp.melrovio.streaksplayer.util;

import org.json.JSONObject;

import java.util.ArrayList;

import jp.melrovio.streaksplayer.enums.DrmType;
import jp.melrovio.streaksplayer.model.KeySystems;

/**
 * ソースのkey_systems（DRM種別名をキーとするオブジェクト）を読む。
 */
final class KeySystemParser {

    private KeySystemParser() {}

    static ArrayList<KeySystems> parse(JSONObject json) {
        ArrayList<KeySystems> keySystems = new ArrayList<>();
        // A null object gives an empty list, not null.
        if (json == null) return keySystems;
        for (DrmType drmType : DrmType.values()) {
            JSONObject item = json.optJSONObject(drmType.getDrmTypeName());
            // Entries that are missing or not JSON objects are skipped.
            if (item == null) continue;
            keySystems.add(new KeySystems(drmType,
                    STRJSONUtil.optString(item, "license_url"),
                    STRJSONUtil.optString(item, "hdcp_level")));
        }
        return keySystems;
    }
}

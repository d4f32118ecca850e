/*
 * Holds the id, name and status of a live stream parsed from a JSON string.
 */
package jp.melrovio.streaksplayer.model;

import org.json.JSONObject;

import jp.melrovio.streaksplayer.util.STRJSONUtil;

/**
 * ライブ配信の情報。
 */
public class STRLiveInfo extends STRApiObject {
    private final String id;
    private final String name;
    private final String status;

    STRLiveInfo(String id, String name, String status) {
        this.id = id;
        this.name = name;
        this.status = status;
    }

    /**
     * Invalid JSON makes the JSONObject constructor throw, but missing keys are read with
     * optString, so an absent field does not fail the parse.
     */
    public static STRLiveInfo parse(String jsonString) throws Exception {
        JSONObject json = new JSONObject(jsonString);
        return new STRLiveInfo(STRJSONUtil.optString(json, "id"), STRJSONUtil.optString(json, "name"),
                STRJSONUtil.optString(json, "status"));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }
}

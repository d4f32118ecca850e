/*
 * Parses the ad session creation reply into a value holding a numeric id, the ad info URL and a
 * query string. The result is wrapped in a list so it fits list-shaped callbacks.
 */
package jp.melrovio.streaksplayer.ssai.api.session;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 広告セッション生成APIの応答。
 */
public class SsaiSessionResponse {
    public final int id;
    /** 広告情報URL */
    public final String adInfoUrl;
    /** 動画URLに付けるクエリ（"session=..."） */
    public final String queryParameter;

    /**
     * Package-private, so outside this package instances come only from parse.
     */
    SsaiSessionResponse(int id, String adInfoUrl, String queryParameter) {
        this.id = id;
        this.adInfoUrl = adInfoUrl;
        this.queryParameter = queryParameter;
    }

    /**
     * {"id": 数値, "ad_info_url": "...", "query_parameter": "..."} を1件のリストにする。
     */
    public static List<SsaiSessionResponse> parse(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        List<SsaiSessionResponse> list = new ArrayList<>();
        // id falls back to -1 and query_parameter to "", but a missing ad_info_url throws
        // JSONException; the list always holds exactly one element.
        list.add(new SsaiSessionResponse(obj.optInt("id", -1), obj.getString("ad_info_url"), obj.optString("query_parameter", "")));
        return list;
    }
}

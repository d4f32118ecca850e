/*
 * Turns the ad info JSON into an SsaiAdInfo in one pass, nesting loops over breaks, ads, tracking
 * events and URLs. Optional keys fall back to defaults, while a missing required key or malformed
 * JSON throws JSONException, so no partial result is returned.
 */
package jp.melrovio.streaksplayer.ssai.api.ad;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 広告情報のJSONを読む。
 * {"ad_groups": [{"id", "ads": [{"id", "creative_id", "title", "start", "duration",
 * "tracking_events": [{"type", "offset", "urls": []}]}]}]}（時点と長さはミリ秒）
 */
public final class SsaiAdInfoParser {
    /**
     * Private so the class is used only through the static parse.
     */
    private SsaiAdInfoParser() {
    }

    public static SsaiAdInfo parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        List<SsaiAdGroup> groups = new ArrayList<>();
        JSONArray groupArray = root.optJSONArray("ad_groups");
        // The null check sits in the loop condition, so a missing "ad_groups" array gives an
        // SsaiAdInfo with an empty list.
        for (int g = 0; groupArray != null && g < groupArray.length(); g++) {
            JSONObject group = groupArray.getJSONObject(g);
            String groupId = group.optString("id");
            JSONArray adArray = group.optJSONArray("ads");
            // One count drives both the loop and each Ad's total; a missing "ads" array gives 0
            // and an empty break.
            int total = adArray == null ? 0 : adArray.length();
            List<SsaiAdGroup.Ad> ads = new ArrayList<>();
            for (int a = 0; a < total; a++) {
                JSONObject ad = adArray.getJSONObject(a);
                List<SsaiTrackingEvent> events = new ArrayList<>();
                JSONArray eventArray = ad.optJSONArray("tracking_events");
                for (int e = 0; eventArray != null && e < eventArray.length(); e++) {
                    JSONObject event = eventArray.getJSONObject(e);
                    List<String> urls = new ArrayList<>();
                    JSONArray urlArray = event.optJSONArray("urls");
                    for (int u = 0; urlArray != null && u < urlArray.length(); u++) {
                        urls.add(urlArray.getString(u));
                    }
                    // "type" is required (getString throws if absent), while a missing "offset"
                    // becomes 0 and missing "urls" an empty list.
                    events.add(new SsaiTrackingEvent(event.getString("type"), event.optLong("offset"), urls));
                }
                ads.add(new SsaiAdGroup.Ad(ad.optString("id"), ad.optString("creative_id"), ad.optString("title"),
                        groupId, a + 1, total, ad.getLong("start"), ad.getLong("duration"), events));
            }
            groups.add(new SsaiAdGroup(groupId, ads));
        }
        return new SsaiAdInfo(groups);
    }
}

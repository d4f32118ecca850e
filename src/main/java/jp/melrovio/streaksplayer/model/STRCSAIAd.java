package jp.melrovio.streaksplayer.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.melrovio.streaksplayer.util.STRJSONUtil;

/**
 * CSAI広告（再生APIのadsの1件）。
 */
public class STRCSAIAd implements Serializable {
    private final String type;
    private final String orgSrc;
    private final String src;
    private final String timeOffset;

    STRCSAIAd(Builder builder) {
        this.type = builder.type;
        this.orgSrc = builder.orgSrc;
        this.src = builder.src;
        this.timeOffset = builder.timeOffset;
    }

    /**
     * 広告リストを読む。srcが元のURL（置換前）になる。
     */
    public static List<STRCSAIAd> parse(JSONArray json) {
        List<STRCSAIAd> ads = new ArrayList<>();
        if (json == null) return ads;
        for (int i = 0; i < json.length(); i++) {
            JSONObject item = json.optJSONObject(i);
            if (item == null) continue;
            String src = STRJSONUtil.optString(item, "src");
            ads.add(new Builder()
                    .type(STRJSONUtil.optString(item, "type"))
                    .orgSrc(src)
                    .src(src)
                    .timeOffset(STRJSONUtil.optString(item, "time_offset"))
                    .build());
        }
        return ads;
    }

    public String getType() {
        return type;
    }

    public String getOrgSrc() {
        return orgSrc;
    }

    public String getSrc() {
        return src;
    }

    public String getTimeOffset() {
        return timeOffset;
    }

    /**
     * オフセット種別: 1 オフセットなし（VMAP）、2 "start"、3 "end"、0 時刻指定。
     */
    public int getOffsetType() {
        if (timeOffset == null || timeOffset.isEmpty()) return 1;
        if ("start".equals(timeOffset)) return 2;
        if ("end".equals(timeOffset)) return 3;
        return 0;
    }

    public static class Builder {
        String type;
        String orgSrc;
        String src;
        String timeOffset;

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder orgSrc(String orgSrc) {
            this.orgSrc = orgSrc;
            return this;
        }

        public Builder src(String src) {
            this.src = src;
            return this;
        }

        public Builder timeOffset(String timeOffset) {
            this.timeOffset = timeOffset;
            return this;
        }

        public STRCSAIAd build() {
            return new STRCSAIAd(this);
        }
    }
}

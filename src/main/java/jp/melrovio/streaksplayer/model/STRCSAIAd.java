/*
 * Models one client-side ad from the playback API, built through its Builder and read through
 * getters that classify its offset and type. parse reads the ads array, and buildupon copies an ad
 * into a new Builder so a changed variant can be made while the original stays untouched.
 */
package jp.melrovio.streaksplayer.model;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.annotation.IntDef;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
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
    private final String scte35;

    STRCSAIAd(Builder builder) {
        this.type = builder.type;
        this.orgSrc = builder.orgSrc;
        this.src = builder.src;
        this.timeOffset = builder.timeOffset;
        this.scte35 = builder.scte35;
    }

    /**
     * 広告リストを読む。srcが元のURL（置換前）になる。
     */
    public static List<STRCSAIAd> parse(JSONArray json) {
        // A null array gives an empty list, never null.
        List<STRCSAIAd> ads = new ArrayList<>();
        if (json == null) return ads;
        for (int i = 0; i < json.length(); i++) {
            JSONObject item = json.optJSONObject(i);
            // Entries that are not JSON objects are skipped silently instead of failing the whole
            // list.
            if (item == null) continue;
            // The same value goes into both orgSrc and src, so they start equal; scte35 is not
            // read from JSON and stays null.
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
     * オフセット種別: 0 "start"（プリロール）、-1 "end"（ポストロール）、1 オフセットなし（SCTEタグの雛形）、
     * 2 時刻指定、3 割合指定（"n%"）。
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({-1, 0, 1, 2, 3})
    public @interface AD_OFFSET_TYPE {
    }

    @AD_OFFSET_TYPE
    public int getOffsetType() {
        // The checks run in this order, so "" gives 1, "start" gives 0, "30%" gives 3, and
        // anything else, such as "00:10:00" or "Start" (case-sensitive), gives 2.
        if (timeOffset == null || timeOffset.isEmpty()) return 1;
        if ("start".equals(timeOffset)) return 0;
        if ("end".equals(timeOffset)) return -1;
        if (timeOffset.endsWith("%")) return 3;
        return 2;
    }

    /**
     * 1 IMAに渡す広告タグ（VMAP）、0 それ以外。
     */
    public int getTypeFlg() {
        // The comparison ignores case, so "VMAP" and "Vmap" both give 1, and a null type gives 0.
        return "vmap".equalsIgnoreCase(type) ? 1 : 0;
    }

    /** 広告タグのURLを持てばtrue */
    public boolean isEnable() {
        // Only src is checked; orgSrc may be set while this returns false.
        return src != null && !src.isEmpty();
    }

    /** この広告の値を写したBuilder */
    public Builder buildupon() {
        // All five fields are copied, including orgSrc and scte35, so a caller can replace src or
        // attach scte35 and still keep the original URL.
        return new Builder().type(type).orgSrc(orgSrc).src(src).timeOffset(timeOffset).scte35(scte35);
    }

    /**
     * Fields start null and build does no validation, so any of them may stay null in the ad.
     */
    public static class Builder {
        String type;
        String orgSrc;
        String src;
        String timeOffset;
        String scte35;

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

        /** SCTE35-OUTの値 */
        public Builder scte35(String scte35) {
            this.scte35 = scte35;
            return this;
        }

        public STRCSAIAd build() {
            return new STRCSAIAd(this);
        }
    }
}

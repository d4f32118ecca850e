/*
 * Holds one EPG event whose start and end times are converted to epoch milliseconds, tests whether
 * a time falls inside it, and defines equality over all five fields.
 */
package jp.melrovio.streaksplayer.model;

import com.google.android.exoplayer2.util.Util;

import org.json.JSONObject;

import java.util.Objects;

import jp.melrovio.streaksplayer.util.STRJSONUtil;

/**
 * 番組表の番組1件。開始・終了はエポックミリ秒。
 */
public class STREPGEvent extends STRApiObject {
    private final String id;
    private final String name;
    private final String description;
    private final long startAt;
    private final long endAt;

    STREPGEvent(String id, String name, String description, long startAt, long endAt) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.startAt = startAt;
        this.endAt = endAt;
    }

    /**
     * start_at and end_at are required: getString throws when either is missing, and
     * parseXsDateTime throws when the text is not an xs:dateTime; id, name and description are
     * optional.
     */
    static STREPGEvent parse(JSONObject json) throws Exception {
        return new STREPGEvent(STRJSONUtil.optString(json, "id"), STRJSONUtil.optString(json, "name"),
                STRJSONUtil.optString(json, "description"),
                Util.parseXsDateTime(json.getString("start_at")), Util.parseXsDateTime(json.getString("end_at")));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * 開始以上、終了未満の時刻なら放送中。
     */
    public boolean isOnAir(long timeMs) {
        // The range is half-open: with startAt 1000 and endAt 2000, times 1000 and 1999 are on air
        // but 2000 is not, so back-to-back events never both match.
        return startAt <= timeMs && timeMs < endAt;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof STREPGEvent)) return false;
        STREPGEvent other = (STREPGEvent) o;
        return startAt == other.startAt && endAt == other.endAt && Objects.equals(id, other.id)
                && Objects.equals(name, other.name) && Objects.equals(description, other.description);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, keeping the two consistent.
        return Objects.hash(id, name, description, startAt, endAt);
    }
}

/*
 * Parses the attribute list of one EXT-X-DATERANGE tag line with a regular expression and keeps
 * five attributes as strings. The two predicates then classify the range as an ad insertion or as
 * a start.
 */
package jp.melrovio.streaksplayer.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HLSの#EXT-X-DATERANGEタグの属性。
 */
public class DateRangeParams {
    /**
     * Names are upper-case letters, digits and hyphens; a value is either a quoted string, which
     * may contain commas, or everything up to the next comma.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    public final String id;
    public final String startDate;
    /** PLANNED-DURATION（秒） */
    public final String plannedDuration;
    public final String scte35Out;
    public final String scte35In;

    public DateRangeParams(String tag) {
        String id = null, startDate = null, plannedDuration = null, scte35Out = null, scte35In = null;
        int colon = tag.indexOf(':');
        // Only the text after the first colon is scanned, so a tag without a colon yields no
        // matches and every field stays null.
        Matcher matcher = ATTRIBUTE.matcher(colon < 0 ? "" : tag.substring(colon + 1));
        while (matcher.find()) {
            String value = matcher.group(2);
            // Surrounding quotes are stripped, so ID="ad1" stores ad1, while PLANNED-DURATION=30
            // stores 30 as written.
            if (value.startsWith("\"")) value = value.substring(1, value.length() - 1);
            // Unknown attributes are ignored, and an attribute that appears twice keeps its last
            // value.
            switch (matcher.group(1)) {
                case "ID":
                    id = value;
                    break;
                case "START-DATE":
                    startDate = value;
                    break;
                case "PLANNED-DURATION":
                    plannedDuration = value;
                    break;
                case "SCTE35-OUT":
                    scte35Out = value;
                    break;
                case "SCTE35-IN":
                    scte35In = value;
                    break;
                default:
                    break;
            }
        }
        this.id = id;
        this.startDate = startDate;
        this.plannedDuration = plannedDuration;
        this.scte35Out = scte35Out;
        this.scte35In = scte35In;
    }

    /** 広告の差し込み（SCTE35-OUTを持つ）ならtrue */
    public boolean isAdInsertion() {
        return scte35Out != null;
    }

    /** 開始時刻を持ち、区間を閉じるもの（SCTE35-IN）でなければtrue */
    public boolean isStart() {
        return startDate != null && scte35In == null;
    }
}

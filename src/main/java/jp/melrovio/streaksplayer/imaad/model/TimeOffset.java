/*
 * Turns a VMAP-style timeOffset string into seconds held as a float, with 0, -1 and -2 as the
 * sentinel values described below. parse is the main entry, and the int constructor builds fixed
 * offsets directly.
 */
package jp.melrovio.streaksplayer.imaad.model;

import android.text.TextUtils;

/**
 * VMAPのtimeOffset（広告の開始時点）。秒で持ち、0は"start"、-1は"end"、-2は位置が決まらないもの。
 */
public class TimeOffset {
    private final float offsetSec;

    public TimeOffset(int offsetSec) {
        this.offsetSec = offsetSec;
    }

    private TimeOffset(float offsetSec) {
        this.offsetSec = offsetSec;
    }

    /**
     * "start"、"end"、"hh:mm:ss(.mmm)"、秒の数値、"n%"（durationSecに対する割合）を読む。
     * 読めない値や長さ不明の割合は-2になる。
     */
    public static TimeOffset parse(String value, long durationSec) {
        if (TextUtils.isEmpty(value)) return new TimeOffset(-2f);
        String v = value.trim();
        // Matching is case-sensitive, so "Start" falls through to the numeric branch and ends as
        // -2.
        if ("start".equals(v)) return new TimeOffset(0f);
        if ("end".equals(v)) return new TimeOffset(-1f);
        try {
            if (v.endsWith("%")) {
                // A percentage needs a known positive length, so with durationSec 0 or below it
                // becomes -2 instead of 0.
                if (durationSec <= 0) return new TimeOffset(-2f);
                float percent = Float.parseFloat(v.substring(0, v.length() - 1));
                // For example, "25%" with durationSec 200 gives 200 * 25 / 100 = 50 seconds.
                return new TimeOffset(durationSec * percent / 100f);
            }
            if (v.contains(":")) {
                String[] parts = v.split(":");
                float sec = 0f;
                for (String part : parts) {
                    // Each colon-separated part multiplies the running total by 60, so
                    // "01:02:03.5" gives ((1 * 60) + 2) * 60 + 3.5 = 3723.5 seconds and "02:30"
                    // gives 150.
                    sec = sec * 60f + Float.parseFloat(part);
                }
                return new TimeOffset(sec);
            }
            return new TimeOffset(Float.parseFloat(v));
        } catch (NumberFormatException e) {
            return new TimeOffset(-2f);
        }
    }

    public float getFloatOffset() {
        return offsetSec;
    }
}

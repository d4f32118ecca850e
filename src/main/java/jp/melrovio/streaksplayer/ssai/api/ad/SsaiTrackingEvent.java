/*
 * Immutable tracking event: its type string, a millisecond offset that the parser sets to 0 when
 * absent, and the URLs to send to, with the list stored as passed.
 */
package jp.melrovio.streaksplayer.ssai.api.ad;

import java.util.List;

/**
 * 広告のトラッキングイベント（種別、広告開始からの時点、送信先URL）。
 */
public class SsaiTrackingEvent {
    /** "impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete" など */
    public final String type;
    public final long offsetMs;
    public final List<String> urls;

    public SsaiTrackingEvent(String type, long offsetMs, List<String> urls) {
        this.type = type;
        this.offsetMs = offsetMs;
        this.urls = urls;
    }
}

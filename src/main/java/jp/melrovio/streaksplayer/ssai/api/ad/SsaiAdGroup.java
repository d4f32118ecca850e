/*
 * Models one ad break as an id plus its ordered ads. Each ad carries its break's group id, its
 * 1-based slot and the break's ad count, its start and duration on the playback timeline in
 * milliseconds, and its tracking events. Every field is final and set once, and both lists are
 * stored as passed.
 */
package jp.melrovio.streaksplayer.ssai.api.ad;

import java.util.List;

/**
 * 広告ブレーク（続けて流れる広告の並び）。
 */
public class SsaiAdGroup {
    public final String id;
    public final List<Ad> ads;

    public SsaiAdGroup(String id, List<Ad> ads) {
        this.id = id;
        this.ads = ads;
    }

    /**
     * ストリームに差し込まれた広告1本。時点は再生位置（ミリ秒）。
     */
    public static class Ad {
        public final String id;
        public final String creativeId;
        public final String title;
        public final String groupId;
        /** ブレーク内の位置（1から）と広告数 */
        public final int position;
        public final int total;
        public final long startMs;
        public final long durationMs;
        public final List<SsaiTrackingEvent> trackingEvents;

        public Ad(String id, String creativeId, String title, String groupId, int position, int total,
                  long startMs, long durationMs, List<SsaiTrackingEvent> trackingEvents) {
            this.id = id;
            this.creativeId = creativeId;
            this.title = title;
            this.groupId = groupId;
            this.position = position;
            this.total = total;
            this.startMs = startMs;
            this.durationMs = durationMs;
            this.trackingEvents = trackingEvents;
        }

        /**
         * Start plus duration: an ad starting at 30000 and lasting 15000 ends at 45000.
         */
        public long getEndMs() {
            return startMs + durationMs;
        }
    }
}

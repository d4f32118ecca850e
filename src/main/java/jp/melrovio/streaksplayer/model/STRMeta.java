package jp.melrovio.streaksplayer.model;

/**
 * Timed metadata found in the stream: an HLS EXT-X-DATERANGE tag.
 */
public class STRMeta {
    public final DateRangeParams dateRange;

    public STRMeta(DateRangeParams dateRange) {
        this.dateRange = dateRange;
    }
}

/*
 * search walks a playlist text line by line. It builds Segments with cumulative start times and
 * the DATERANGE tags placed before them, and it collects the lines that start with any wanted tag.
 * Each call replaces the stored lines for that URI, and also its segments when it found any;
 * getSegments reads those segments. With newOnly set, a line already stored under any URI is not
 * passed on.
 */
package jp.melrovio.streaksplayer.hls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.melrovio.streaksplayer.model.DateRangeParams;

/**
 * 読み込んだHLSプレイリストから指定のタグ行を探し、見つかった行をリスナーへ渡す。
 */
public class STRHlsTagSearcher {
    private final String[] tags;
    private final boolean newOnly;
    private final TagListener listener;
    /** By playlist URI, as each rendition's media playlist is refreshed on its own. */
    private final Map<String, Set<String>> previousLines = new HashMap<>();
    private final Map<String, List<Segment>> segments = new HashMap<>();

    /**
     * @param tags     探すタグ（例 "#EXT-X-DATERANGE"）
     * @param newOnly  trueならどのプレイリストの前回にもなかった行だけ渡す
     */
    public STRHlsTagSearcher(String[] tags, boolean newOnly, TagListener listener) {
        this.tags = tags;
        this.newOnly = newOnly;
        this.listener = listener;
    }

    /**
     * プレイリスト本文を調べる。渡す行がなければ通知しない。
     */
    public void search(String uri, String playlist) {
        List<String> found = new ArrayList<>();
        Set<String> lines = new HashSet<>();
        List<Segment> segments = new ArrayList<>();
        List<DateRangeParams> pendingRanges = new ArrayList<>();
        long startTimeUs = 0L;
        long durationUs = -1L;
        // Splits on LF or CRLF; split drops any trailing empty lines.
        for (String line : playlist.split("\r?\n")) {
            if (line.startsWith("#EXT-X-DATERANGE")) {
                pendingRanges.add(new DateRangeParams(line));
            } else if (line.startsWith("#EXTINF:")) {
                // Skips the eight characters of #EXTINF:, so for #EXTINF:4.5,intro the duration
                // becomes 4500000 µs. A malformed number throws out of search.
                String value = line.substring(8);
                int comma = value.indexOf(',');
                durationUs = (long) (Double.parseDouble(comma < 0 ? value : value.substring(0, comma)) * 1000000);
            } else if (!line.isEmpty() && !line.startsWith("#") && durationUs >= 0) {
                segments.add(new Segment(line, startTimeUs, pendingRanges));
                startTimeUs += durationUs;
                durationUs = -1L;
                // A fresh list, so the ranges that come after this segment are not added to it.
                pendingRanges = new ArrayList<>();
            }
            for (String tag : tags) {
                if (line.startsWith(tag)) {
                    lines.add(line);
                    // wasSeen checks only the sets from earlier calls, so a line repeated within
                    // one text is passed on each time it appears.
                    if (!newOnly || !wasSeen(line)) found.add(line);
                    break;
                }
            }
        }
        // Replacing the set means a line that drops out of this playlist counts as new again if it
        // returns, unless another URI still holds it.
        previousLines.put(uri, lines);
        // A playlist text without segments keeps the segments read before for that URI.
        if (!segments.isEmpty()) this.segments.put(uri, segments);
        if (!found.isEmpty() && listener != null) listener.onTagsFound(found);
    }

    private boolean wasSeen(String line) {
        for (Set<String> lines : previousLines.values()) {
            if (lines.contains(line)) return true;
        }
        return false;
    }

    /**
     * URIのメディアプレイリストを最後に調べたときのセグメント。
     */
    public List<Segment> getSegments(String uri) {
        List<Segment> found = segments.get(uri);
        // An unknown URI gets a new empty list, which is not stored.
        return found != null ? found : new ArrayList<>();
    }

    /**
     * セグメントのURI、プレイリスト先頭からの開始時点、その前に置かれた#EXT-X-DATERANGEタグ。
     */
    public static class Segment {
        public final String url;
        public final long relativeStartTimeUs;
        public final List<DateRangeParams> dateRanges;

        Segment(String url, long relativeStartTimeUs, List<DateRangeParams> dateRanges) {
            this.url = url;
            this.relativeStartTimeUs = relativeStartTimeUs;
            this.dateRanges = dateRanges;
        }
    }

    public interface TagListener {
        void onTagsFound(List<String> tags);
    }
}

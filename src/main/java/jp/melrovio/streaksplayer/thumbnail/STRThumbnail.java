/*
 * Holds a list of thumbnail cues as given, without copying it, and answers the cue count and each
 * cue's start time by index.
 */
package jp.melrovio.streaksplayer.thumbnail;

import java.util.List;

import jp.melrovio.streaksplayer.model.STRThumbnailCue;

/**
 * 開始時刻順に並んだサムネイルキューの集まり。
 */
public class STRThumbnail {
    private final List<STRThumbnailCue> cues;

    public STRThumbnail(List<STRThumbnailCue> cues) {
        this.cues = cues;
    }

    public List<STRThumbnailCue> getAllCues() {
        return cues;
    }

    public int getEventTimeCount() {
        return cues.size();
    }

    /**
     * An index outside 0..count-1 throws, as List.get does.
     */
    public long getEventTime(int index) {
        return cues.get(index).startTime;
    }
}

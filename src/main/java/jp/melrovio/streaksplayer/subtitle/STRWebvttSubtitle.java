/*
 * Holds decoded cues and answers which cues to show at a given time in microseconds by scanning
 * them all.
 */
package jp.melrovio.streaksplayer.subtitle;

import com.google.android.exoplayer2.text.Cue;

import java.util.ArrayList;
import java.util.List;

import jp.melrovio.streaksplayer.model.STRWebvttCueInfo;

/**
 * 開始時刻順に並んだWebVTT字幕のキュー。
 */
public class STRWebvttSubtitle {
    private final List<STRWebvttCueInfo> cues;

    public STRWebvttSubtitle(List<STRWebvttCueInfo> cues) {
        this.cues = cues;
    }

    public List<STRWebvttCueInfo> getAllCues() {
        // Returns the stored list itself, not a copy.
        return cues;
    }

    /**
     * timeUsに表示するキュー。
     */
    public List<Cue> getCues(long timeUs) {
        List<Cue> result = new ArrayList<>();
        for (STRWebvttCueInfo info : cues) {
            // Half-open interval: a cue from 1,000,000 to 3,000,000 shows at 2,999,999 but not at
            // 3,000,000; overlapping cues all appear, in list order.
            if (info.startTimeUs <= timeUs && timeUs < info.endTimeUs) result.add(info.cue);
        }
        return result;
    }
}

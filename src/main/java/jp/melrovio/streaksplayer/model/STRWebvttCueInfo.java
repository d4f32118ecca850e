/*
 * Pairs one ExoPlayer subtitle Cue with its start and end times.
 */
package jp.melrovio.streaksplayer.model;

import com.google.android.exoplayer2.text.Cue;

/**
 * WebVTT字幕の1キュー（時刻はマイクロ秒）。
 */
public class STRWebvttCueInfo {
    public final Cue cue;
    public final long startTimeUs;
    public final long endTimeUs;

    public STRWebvttCueInfo(Cue cue, long startTimeUs, long endTimeUs) {
        this.cue = cue;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
    }
}

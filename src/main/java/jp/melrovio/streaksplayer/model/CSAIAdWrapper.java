/*
 * Pairs a CSAI ad with its break and a start and end offset in seconds, and converts those offsets
 * to milliseconds.
 */
package jp.melrovio.streaksplayer.model;

import jp.melrovio.streaksplayer.imaad.model.vmap.AdBreak;

/**
 * CSAI広告と、その広告ブレーク、開始・終了時点（秒）。
 */
public class CSAIAdWrapper {
    public final STRCSAIAd ad;
    public AdBreak adBreak;
    public float startOffset;
    public float endOffset;

    public CSAIAdWrapper(STRCSAIAd ad) {
        this.ad = ad;
    }

    /** 開始時点（ミリ秒）。-1（ポストロール）はそのまま */
    public long getStartOffsetMs() {
        return toMs(startOffset);
    }

    public long getEndOffsetMs() {
        return toMs(endOffset);
    }

    private static long toMs(float offsetSec) {
        // -1 passes through unchanged; any other value is scaled and truncated, so 2.5 becomes
        // 2500 and -2 becomes -2000.
        return offsetSec == -1f ? -1L : (long) (offsetSec * 1000);
    }
}

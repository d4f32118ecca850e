/*
 * Wraps ExoPlayer's CaptionStyleCompat, built from the six given values, so callers set caption
 * styling without using the library type.
 */
package jp.melrovio.streaksplayer.subtitle;

import android.graphics.Typeface;

import com.google.android.exoplayer2.ui.CaptionStyleCompat;

/**
 * 字幕の文字スタイル（文字色、背景色、枠の色、縁取りの種類と色、書体）。
 */
public class STRCaptionStyleCompat {
    /**
     * Package-private so STRSubtitleView can unwrap it.
     */
    final CaptionStyleCompat style;

    public STRCaptionStyleCompat(int foregroundColor, int backgroundColor, int windowColor, int edgeType, int edgeColor, Typeface typeface) {
        style = new CaptionStyleCompat(foregroundColor, backgroundColor, windowColor, edgeType, edgeColor, typeface);
    }
}

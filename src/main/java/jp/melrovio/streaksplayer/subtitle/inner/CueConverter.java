/*
 * Turns a cue's text into an image location. The text is trimmed, optionally rewritten by a
 * converter, and prefixed with a base URL when it is not already absolute. A new cue info is
 * returned.
 */
package jp.melrovio.streaksplayer.subtitle.inner;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import jp.melrovio.streaksplayer.model.STRWebvttCueInfo;
import jp.melrovio.streaksplayer.subtitle.CueTextConverter;

/**
 * 画像字幕のキューの文字列（画像ファイル名）を画像のURLにする。
 */
public final class CueConverter {
    private CueConverter() {}

    public static STRWebvttCueInfo convert(STRWebvttCueInfo cueInfo, @Nullable String baseURL, @Nullable CueTextConverter converter) {
        // Null text becomes an empty string, so the later steps never see null.
        String text = cueInfo.cue.text == null ? "" : cueInfo.cue.text.toString().trim();
        if (converter != null) text = converter.convert(text);
        // The prefix is added only when "://" is absent: base "imgs/" with "a.png" gives
        // "imgs/a.png".
        if (!TextUtils.isEmpty(baseURL) && !text.contains("://")) text = baseURL + text;
        // Builds a new cue and keeps the timing, leaving the input unchanged.
        return new STRWebvttCueInfo(cueInfo.cue.buildUpon().setText(text).build(), cueInfo.startTimeUs, cueInfo.endTimeUs);
    }
}

/*
 * Decodes WebVTT bytes into cue infos with ExoPlayer's parser utilities. It checks the header,
 * skips header lines up to the first blank line, then parses cue blocks until no bytes remain.
 */
package jp.melrovio.streaksplayer.subtitle;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.text.StreaksSubtitleDecoderException;
import com.google.android.exoplayer2.text.webvtt.WebvttCueInfo;
import com.google.android.exoplayer2.text.webvtt.WebvttCueParser;
import com.google.android.exoplayer2.text.webvtt.WebvttParserUtil;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.melrovio.streaksplayer.model.STRWebvttCueInfo;

/**
 * WebVTT字幕ファイルを読み、キューのリストにする。
 */
final class STRWebvttDecoder {

    STRWebvttDecoder(@Nullable Map<String, Integer> foregroundColors, @Nullable Map<String, Integer> backgroundColors) {
    }

    List<STRWebvttCueInfo> decode(byte[] data, int length, boolean reset) throws StreaksSubtitleDecoderException {
        // Only the first length bytes of data are read.
        ParsableByteArray parsable = new ParsableByteArray(data, length);
        try {
            WebvttParserUtil.validateWebvttHeaderLine(parsable);
        } catch (ParserException e) {
            // A bad header is rethrown as the decoder's own exception type.
            throw new StreaksSubtitleDecoderException(e);
        }
        // Reads lines until an empty line or the end of input, so the header block is consumed.
        while (!TextUtils.isEmpty(parsable.readLine())) {
            // ヘッダーを読み飛ばす
        }
        List<STRWebvttCueInfo> cues = new ArrayList<>();
        while (parsable.bytesLeft() > 0) {
            // An empty style list, so no CSS styles apply to the cues.
            WebvttCueInfo info = WebvttCueParser.parseCue(parsable, Collections.emptyList());
            // Blocks that yield no cue are skipped; the loop ends once every byte is consumed.
            if (info != null) cues.add(new STRWebvttCueInfo(info.cue, info.startTimeUs, info.endTimeUs));
        }
        return cues;
    }
}

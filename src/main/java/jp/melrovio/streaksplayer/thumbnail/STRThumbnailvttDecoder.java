/*
 * Turns thumbnail VTT bytes into cues. decode first checks the WebVTT header line, then skips
 * lines up to the first blank one, then lets the cue parser read cue after cue until no bytes
 * remain. Each cue's builder is preset with the given url, and cues the parser rejects are left
 * out.
 */
package jp.melrovio.streaksplayer.thumbnail;

import android.text.TextUtils;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.text.webvtt.WebvttParserUtil;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.util.ArrayList;
import java.util.List;

import jp.melrovio.streaksplayer.model.STRThumbnailCue;

/**
 * サムネイルVTTを読み、キューのリストにする。キューのbaseUrlはVTTのURL。
 */
final class STRThumbnailvttDecoder {
    private final STRThumbnailvttCueParser cueParser = new STRThumbnailvttCueParser();

    List<STRThumbnailCue> decode(byte[] data, int length, boolean reset, String url) throws ParserException {
        ParsableByteArray parsable = new ParsableByteArray(data, length);
        WebvttParserUtil.validateWebvttHeaderLine(parsable);
        // Stops at the first empty line, or at null when the data ends inside the header.
        while (!TextUtils.isEmpty(parsable.readLine())) {
            // ヘッダーを読み飛ばす
        }
        List<STRThumbnailCue> cues = new ArrayList<>();
        while (parsable.bytesLeft() > 0) {
            // A fresh builder per cue, so no field carries over from the previous cue.
            STRThumbnailCue.Builder builder = new STRThumbnailCue.Builder().setBaseUrl(url);
            if (cueParser.parseCue(parsable, builder)) {
                cues.add(builder.build());
            }
        }
        return cues;
    }
}

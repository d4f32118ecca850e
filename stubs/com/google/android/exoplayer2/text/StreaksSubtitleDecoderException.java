// Stands in for the player SDK's modified ExoPlayer SubtitleDecoderException
// (com.google.android.exoplayer2.text.StreaksSubtitleDecoderException), on the public one.
package com.google.android.exoplayer2.text;

public class StreaksSubtitleDecoderException extends SubtitleDecoderException {
    public StreaksSubtitleDecoderException(Throwable cause) {
        super(cause);
    }
}

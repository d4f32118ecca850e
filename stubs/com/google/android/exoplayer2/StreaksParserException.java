// Stands in for the player SDK's modified ExoPlayer ParserException
// (com.google.android.exoplayer2.StreaksParserException), on the public one.
package com.google.android.exoplayer2;

public class StreaksParserException extends ParserException {
    protected StreaksParserException(String message, Throwable cause, boolean contentIsMalformed, int dataType) {
        super(message, cause, contentIsMalformed, dataType);
    }
}

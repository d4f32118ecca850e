// Stands in for the player SDK's modified ExoPlayer ExoPlaybackException
// (com.google.android.exoplayer2.StreaksExoPlaybackException), keeping the public one's type.
package com.google.android.exoplayer2;

public class StreaksExoPlaybackException extends StreaksPlaybackException {
    public final @ExoPlaybackException.Type int type;

    StreaksExoPlaybackException(ExoPlaybackException error) {
        super(error);
        this.type = error.type;
    }
}

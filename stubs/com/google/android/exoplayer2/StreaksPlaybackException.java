// Stands in for the player SDK's modified ExoPlayer PlaybackException
// (com.google.android.exoplayer2.StreaksPlaybackException): the public one, made from the error the
// public player reports.
package com.google.android.exoplayer2;

public class StreaksPlaybackException extends PlaybackException {
    public static StreaksPlaybackException of(PlaybackException error) {
        return error instanceof ExoPlaybackException
                ? new StreaksExoPlaybackException((ExoPlaybackException) error) : new StreaksPlaybackException(error);
    }

    StreaksPlaybackException(PlaybackException error) {
        super(error.getMessage(), error.getCause(), error.errorCode, error.timestampMs);
    }
}

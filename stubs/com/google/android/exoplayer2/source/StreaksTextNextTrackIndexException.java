// Stands in for the player SDK's modified ExoPlayer's error on a bad next text track index
// (com.google.android.exoplayer2.source.StreaksTextNextTrackIndexException); the public player
// never raises it.
package com.google.android.exoplayer2.source;

public class StreaksTextNextTrackIndexException extends IllegalStateException {
}

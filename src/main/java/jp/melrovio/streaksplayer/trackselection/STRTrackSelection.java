package jp.melrovio.streaksplayer.trackselection;

import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;

/**
 * The SDK's adaptive track selection: ExoPlayer's adaptive selection by measured bandwidth.
 */
public class STRTrackSelection {
    public static class Factory extends AdaptiveTrackSelection.Factory {
    }
}

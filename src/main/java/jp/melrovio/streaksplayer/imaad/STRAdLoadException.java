/*
 * Wraps the ad media source's AdLoadException as the cause and keeps its message, so callers can
 * handle it as an ordinary IOException.
 */
package jp.melrovio.streaksplayer.imaad;

import com.google.android.exoplayer2.source.ads.StreaksAdsMediaSource;

import java.io.IOException;

/**
 * 広告の読込失敗をアプリへ伝える例外。
 */
public class STRAdLoadException extends IOException {
    public STRAdLoadException(StreaksAdsMediaSource.AdLoadException cause) {
        super(cause.getMessage(), cause);
    }
}

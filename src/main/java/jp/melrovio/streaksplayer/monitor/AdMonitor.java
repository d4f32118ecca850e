/*
 * Receives ad break start and end, ad start and stop, and ad errors; breaks are identified by id,
 * time offset and type, and single ads by an STRAd.
 */
package jp.melrovio.streaksplayer.monitor;

import jp.melrovio.streaksplayer.model.STRAd;

/**
 * 広告の出来事を計測へ伝える口。
 */
public interface AdMonitor {
    void onAdBreakStarted(String breakId, String breakTimeOffset, String breakType);

    void onAdBreakEnded(String breakId, String breakTimeOffset, String breakType);

    void onAdErrorEvent(String message, String breakId, String adId);

    void onAdStarted(STRAd ad);

    void onAdStopped(STRAd ad);
}

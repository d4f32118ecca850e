/*
 * Immutable holder for a single millisecond position, set once in the constructor and read through
 * the public field.
 */
package jp.melrovio.streaksplayer.ssai.api.ad;

/**
 * 広告区間が終わり本編に戻った時点（ミリ秒）。
 */
public class AdDiscontinuityEvent {
    public final long positionMs;

    public AdDiscontinuityEvent(long positionMs) {
        this.positionMs = positionMs;
    }
}

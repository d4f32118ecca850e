/*
 * Immutable position data for one ad within its pod, plus a pod index that is assigned separately
 * after construction.
 */
package jp.melrovio.streaksplayer.model;

/**
 * 広告ポッド内の位置（1から）と広告数、ポッドの再生位置（秒）。
 */
public class STRAdPodInfo {
    private final int adPosition;
    private final int totalAds;
    private final double timeOffset;

    public STRAdPodInfo(int adPosition, int totalAds, double timeOffset) {
        this.adPosition = adPosition;
        this.totalAds = totalAds;
        this.timeOffset = timeOffset;
    }

    public double getTimeOffset() {
        return timeOffset;
    }

    public int getAdPosition() {
        return adPosition;
    }

    public int getTotalAds() {
        return totalAds;
    }

    /** ポッドの番号（0はプリロール、-1はポストロール） */
    private int podIndex;

    public int getPodIndex() {
        return podIndex;
    }

    public void setPodIndex(int podIndex) {
        this.podIndex = podIndex;
    }
}

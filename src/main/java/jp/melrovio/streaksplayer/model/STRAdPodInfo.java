package jp.melrovio.streaksplayer.model;

/**
 * 広告ポッド内の位置（1から）と広告数。
 */
public class STRAdPodInfo {
    private final int adPosition;
    private final int totalAds;

    public STRAdPodInfo(int adPosition, int totalAds) {
        this.adPosition = adPosition;
        this.totalAds = totalAds;
    }

    public int getAdPosition() {
        return adPosition;
    }

    public int getTotalAds() {
        return totalAds;
    }
}

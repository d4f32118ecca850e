/*
 * Callbacks for ad display, loading, errors and events. It also holds AdStateChange, a value
 * object whose equality and hash cover all three onAdChanged arguments.
 */
package jp.melrovio.streaksplayer.imaad;

import com.google.android.exoplayer2.source.ads.StreaksAdsMediaSource;

import jp.melrovio.streaksplayer.model.STRAd;

/**
 * 広告の状態（表示切替、ロード中、エラー、イベント）を受け取るリスナー。
 */
public interface AdStateListener {
    /**
     * @param isAdPlaying 広告表示中ならtrue
     */
    void onAdChanged(boolean isAdPlaying, int adGroupIndex, int adIndex);

    /**
     * @param reason 1: IMA, 2: プレイヤー
     */
    void onAdLoadingChanged(boolean isLoading, int reason);

    void onAdError(StreaksAdsMediaSource.AdLoadException error);

    void onAdEvent(STRAd ad);

    /**
     * onAdChangedの引数の組。同じ組が続けて通知されないよう比較に使う。
     */
    final class AdStateChange {
        public final boolean isAdPlaying;
        public final int adGroupIndex;
        public final int adIndex;

        public AdStateChange(boolean isAdPlaying, int adGroupIndex, int adIndex) {
            this.isAdPlaying = isAdPlaying;
            this.adGroupIndex = adGroupIndex;
            this.adIndex = adIndex;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof AdStateChange)) return false;
            AdStateChange other = (AdStateChange) o;
            // Two changes are equal only when the playing flag, the group index and the ad index
            // all match.
            return isAdPlaying == other.isAdPlaying && adGroupIndex == other.adGroupIndex && adIndex == other.adIndex;
        }

        @Override
        public int hashCode() {
            // Combines the fields like a base-31 number: playing, group 0, ad 1 gives
            // (1*31+0)*31+1 = 962.
            return ((isAdPlaying ? 1 : 0) * 31 + adGroupIndex) * 31 + adIndex;
        }
    }
}

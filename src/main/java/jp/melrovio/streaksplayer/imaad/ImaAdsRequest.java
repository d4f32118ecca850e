/*
 * Carries the fixed User-Agent given at construction and an ad tag URL set afterwards, both read
 * directly through package-private fields.
 */
package jp.melrovio.streaksplayer.imaad;

/**
 * ImaAdLoaderへのリクエスト（広告タグURLとUser-Agent）。
 */
public class ImaAdsRequest {
    final String userAgent;
    String adTagUrl;

    public ImaAdsRequest(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }
}

/*
 * Holds the AdError given at construction; ImaAdLoader's fail builds one and passes that same
 * object to every listener.
 */
package jp.melrovio.streaksplayer.imaad;

import com.google.ads.interactivemedia.v3.api.AdError;

/**
 * ImaAdLoaderの失敗。
 */
public class AdLoadError {
    private final AdError error;

    public AdLoadError(AdError error) {
        this.error = error;
    }

    public AdError getError() {
        return error;
    }
}

// Stands in for the player SDK's modified ExoPlayer AdsMediaSource
// (com.google.android.exoplayer2.source.ads.StreaksAdsMediaSource): the public AdsMediaSource,
// taking the SDK's StreaksAdViewProvider, and its AdLoadException.
package com.google.android.exoplayer2.source.ads;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.WrappingMediaSource;
import com.google.android.exoplayer2.ui.StreaksAdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public final class StreaksAdsMediaSource extends WrappingMediaSource {
    public StreaksAdsMediaSource(MediaSource contentMediaSource, DataSpec adTagDataSpec, Object adsId,
                                 MediaSource.Factory adMediaSourceFactory, AdsLoader adsLoader,
                                 StreaksAdViewProvider adViewProvider) {
        super(new AdsMediaSource(contentMediaSource, adTagDataSpec, adsId, adMediaSourceFactory, adsLoader,
                adViewProvider::getAdViewGroup));
    }

    /** Failure to load ads. */
    public static final class AdLoadException extends IOException {
        private AdLoadException(Exception cause) {
            super(cause);
        }

        /** Ads failed to load as a whole (the ad tag). */
        public static AdLoadException createForAllAds(Exception error) {
            return new AdLoadException(error);
        }
    }
}

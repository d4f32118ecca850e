// Stand-in for ExoPlayer's IMA extension ImaAdsLoader (extension-ima, not served by any registry):
// a plain ads loader that requests no ads: it reports an ad playback state with no ad groups, so
// content plays without them. Its builder takes the
// IMA SDK settings and options and hands them on to nothing.
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.UiElement;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import jp.melrovio.streaksplayer.imaad.AdStateListener;
import jp.melrovio.streaksplayer.monitor.AdMonitor;

public final class ImaAdsLoader implements AdsLoader {
    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder setImaSdkSettings(ImaSdkSettings settings) {
            return this;
        }

        public Builder setAdUiElements(Set<UiElement> elements) {
            return this;
        }

        public Builder setCompanionAdSlots(Collection<CompanionAdSlot> slots) {
            return this;
        }

        public Builder setVastLoadTimeoutMs(int ms) {
            return this;
        }

        public Builder setMediaLoadTimeoutMs(int ms) {
            return this;
        }

        public Builder setMaxMediaBitrate(int bitrate) {
            return this;
        }

        public Builder setPlayAdBeforeStartPosition(boolean play) {
            return this;
        }

        public Builder setDebugModeEnabled(boolean enabled) {
            return this;
        }

        public Builder setAdPreloadTimeoutMs(long ms) {
            return this;
        }

        public Builder setEnablePreloading(boolean enable) {
            return this;
        }

        public Builder setAdStateListener(AdStateListener listener) {
            return this;
        }

        public Builder setAdMonitor(AdMonitor monitor) {
            return this;
        }

        public ImaAdsLoader build() {
            return new ImaAdsLoader();
        }
    }

    private ImaAdsLoader() {
    }

    /** No ad is ever shown, so there is no display container. */
    public AdDisplayContainer getAdDisplayContainer() {
        return null;
    }

    public void skipAd() {
    }

    /** Ends the ad being played; none ever is. */
    public void finishAd() {
    }

    @Override
    public void setPlayer(Player player) {
    }

    @Override
    public void release() {
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
    }

    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId, AdViewProvider adViewProvider, EventListener eventListener) {
        eventListener.onAdPlaybackState(new AdPlaybackState(adsId));
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup, IOException exception) {
    }
}

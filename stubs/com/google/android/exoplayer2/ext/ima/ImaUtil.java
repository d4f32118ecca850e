// Stand-in for ExoPlayer's IMA extension ImaUtil (extension-ima, not served by any registry): only
// the factory interface through which the player builds the served IMA SDK's objects.
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public final class ImaUtil {
    public interface ImaFactory {
        ImaSdkSettings createImaSdkSettings();

        AdsRenderingSettings createAdsRenderingSettings();

        AdDisplayContainer createAdDisplayContainer(ViewGroup container, VideoAdPlayer player);

        AdDisplayContainer createAudioAdDisplayContainer(Context context, VideoAdPlayer player);

        AdsRequest createAdsRequest();

        AdsLoader createAdsLoader(Context context, ImaSdkSettings imaSdkSettings, AdDisplayContainer adDisplayContainer);
    }

    private ImaUtil() {
    }
}

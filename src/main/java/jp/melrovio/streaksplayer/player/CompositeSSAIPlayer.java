/*
 * An abstract CompositeVideoPlayer for streams whose ads are stitched in on the server side; it
 * adds only a pass-through constructor, so a concrete subclass supplies any further behavior.
 */
package jp.melrovio.streaksplayer.player;

import android.content.Context;
import android.view.Surface;
import android.view.View;

import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import jp.melrovio.streaksplayer.imaad.AdStateListener;
import jp.melrovio.streaksplayer.monitor.AdMonitor;

/**
 * 広告をサーバー側でコンテンツに差し込んだストリームを再生する CompositeVideoPlayer。
 * 計測（MonitorManager）はこの型でモニターを選ぶ。
 */
public abstract class CompositeSSAIPlayer extends CompositeVideoPlayer {
    /**
     * Passes every argument unchanged and in the same order to CompositeVideoPlayer: the content
     * and ad players with their track selectors, the data source provider, view, surface, ad state
     * listener, ad monitor and IMA SDK settings.
     */
    public CompositeSSAIPlayer(Context context, ExoPlayer contentPlayer, DefaultTrackSelector contentTrackSelector,
                               ExoPlayer adPlayer, DefaultTrackSelector adTrackSelector,
                               PlayerDataSourceProvider dataSourceProvider, View view, Surface surface,
                               AdStateListener adStateListener, AdMonitor monitor, ImaSdkSettings imaSdkSettings) {
        super(context, contentPlayer, contentTrackSelector, adPlayer, adTrackSelector, dataSourceProvider, view,
                surface, adStateListener, monitor, imaSdkSettings);
    }
}

/*
 * Callback interface for player, ad, loading, track, metadata and lifecycle events. Every method
 * has an empty default body, so an implementer overrides only the events it needs and the rest are
 * ignored. All methods return void, so a listener cannot report back to the player through them.
 */
package jp.melrovio.streaksplayer.player;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.StreaksPlaybackException;

import jp.melrovio.streaksplayer.enums.LifecycleEvent;
import jp.melrovio.streaksplayer.imaad.STRAdLoadException;
import jp.melrovio.streaksplayer.model.STRAd;
import jp.melrovio.streaksplayer.model.STRFormat;
import jp.melrovio.streaksplayer.model.STRMeta;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.model.STRTrackGroupArray;

/**
 * プレイヤーのイベントを受け取るリスナー。必要なものだけ実装する。
 */
public interface STRPlayerListener {
    /**
     * Delivers playWhenReady and the state together; onPlayWhenReadyChanged and
     * onPlaybackStateChanged deliver them separately.
     */
    default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    }

    default void onAdEvent(STRAd ad) {
    }

    default void onReceiveLifecycleEvent(LifecycleEvent event) {
    }

    /**
     * Receives a long array and a boolean array with a separate count.
     */
    default void notifyAdStatus(long[] adGroupTimesMs, boolean[] playedAdGroups, int adGroupCount) {
    }

    /**
     * Receives positions as a two-dimensional long array.
     */
    default void notifyLiveAdStatus(long[][] adPositions) {
    }

    default void onAdModeChanged(boolean isAdPlaying, int adGroupIndex, int adIndex) {
    }

    default void onAdPlayWhenReadyChanged(boolean playWhenReady, int reason) {
    }

    default void onAdPlaybackStateChanged(int playbackState) {
    }

    /**
     * Uses the same exception type as onPlayerError; ad loading failures arrive separately through
     * onAdError as STRAdLoadException.
     */
    default void onAdPlayerError(StreaksPlaybackException error) {
    }

    default void onAdPlayerStateChanged(boolean playWhenReady, int playbackState) {
    }

    default void onAdPositionDiscontinuity(int reason) {
    }

    default void onAudioInputFormatChanged(STRFormat format) {
    }

    default void onVideoInputFormatChanged(STRFormat format) {
    }

    default void onCSAILoadingChanged(boolean isLoading, int reason) {
    }

    default void onCurrentMediaSet(STRSource source) {
    }

    default void onDetectMetadata(STRMeta meta) {
    }

    /**
     * Receives both the URL that was in use and the fallback URL.
     */
    default void onFallBackExecuted(String sourceUrl, String fallbackUrl) {
    }

    /**
     * Both parameters are declared non-null.
     */
    default void onLoadFailed(@NonNull String url, @NonNull Throwable error) {
    }

    /**
     * The URL is declared non-null.
     */
    default void onLoadSucceed(@NonNull String url) {
    }

    default void onLoadingChanged(boolean isLoading) {
    }

    default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
    }

    default void onPlaybackStateChanged(int playbackState) {
    }

    default void onPlayerError(StreaksPlaybackException error) {
    }

    default void onPositionDiscontinuity(int reason) {
    }

    /**
     * Receives the live offset in milliseconds.
     */
    default void onReachToLiveEdge(long liveOffsetMs) {
    }

    default void onRenderedFirstFrame() {
    }

    default void onSeekProcessed() {
    }

    default void onSurfaceSizeChanged(int width, int height) {
    }

    default void onTracksChanged(STRTrackGroupArray trackGroups) {
    }

    /**
     * Receives the size with the unapplied rotation and the pixel aspect ratio.
     */
    default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    default void onAdError(STRAdLoadException error) {
    }
}

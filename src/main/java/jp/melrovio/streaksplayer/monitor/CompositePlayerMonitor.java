package jp.melrovio.streaksplayer.monitor;

import android.content.Context;

import com.google.android.exoplayer2.F;
import com.google.android.exoplayer2.G;
import com.google.android.exoplayer2.StreaksFormat;
import com.google.android.exoplayer2.StreaksPlaybackException;
import com.google.android.exoplayer2.U;
import com.google.android.exoplayer2.analytics.b;
import com.google.android.exoplayer2.analytics.j;
import com.google.android.exoplayer2.video.k;
import com.google.android.exoplayer2.w;
import com.google.android.exoplayer2.x;

import java.io.IOException;
import java.util.List;

import jp.melrovio.streaksplayer.player.CompositeVideoPlayer2;
import jp.melrovio.streaksplayer.player.PlaybackPositions;
import jp.melrovio.streaksplayer.player.PlayerWrapper;

/**
 * Monitor for a CompositeVideoPlayer2, which exposes a content player through getVideoPlayer and
 * an ad player through getAdPlayer. One listener on each feeds the shared sessionState and
 * paramBuilder. isPlayingAd decides which player's rate and format changes are reported.
 */
public class CompositePlayerMonitor extends BasePlaybackMonitor {
    public static final String TAG2 = CompositeVideoPlayer2.class.getSimpleName();

    public CompositePlayerMonitor(
            Context context, MonitorLoader.MonitorInfoAdapter adapter, String debugMonitorId) {
        super(context, adapter, debugMonitorId);
    }

    public CompositeVideoPlayer2 compositePlayer;
    /**
     * Previous state and playWhenReady seen by updatePlaybackState. They start at 0 and false, so
     * the first ready state always counts as a change.
     */
    private int lastPlaybackState;
    private boolean lastPlayWhenReady;

    /**
     * Listener for the content player. Only seek starts, buffering, playback state, playWhenReady,
     * rate, timeline, errors and the three-argument format callbacks act. Every other override
     * passes its arguments to j together with this listener.
     */
    private final b videoPlayerListener =
            new b() {

                @Override
                public void onBandwidthEstimate(b.a_2 eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
                    j.o(this, eventTime, totalLoadTimeMs, totalBytesLoaded, bitrateEstimate);
                }

                @Override
                public void onVideoSizeChanged(b.a_2 eventTime, k videoSize) {
                    j.A0(this, eventTime, videoSize);
                }

                @Override
                public void onPositionDiscontinuity(b.a_2 eventTime, G.e oldPosition, G.e newPosition, int reason) {
                    // Only reason 1 calls onSeekStarted2; other discontinuity reasons are ignored
                    // here. The ad listener passes this callback to j instead.
                    if (reason == 1) {
                        onSeekStarted2();
                    }
                }

                @Override
                public void onPositionDiscontinuity(b.a_2 eventTime, int reason) {
                    j.b0(this, eventTime, reason);
                }

                @Override
                public void onMediaMetadataChanged(b.a_2 eventTime, x mediaMetadata) {
                    j.Q(this, eventTime, mediaMetadata);
                }

                @Override
                public void onPlaybackStateChanged(
                        b.a_2 eventTime, final int state) {
                    // A waiting period is recorded once: "waiting" is stamped and bufferTimer
                    // started only on entering state 2 while not already waiting. Every other
                    // state calls sendBufferEnd, not only the move to ready.
                    if (state == 2) {
                        if (!sessionState.isWaiting()) {
                            paramBuilder.put("waiting", System.currentTimeMillis());
                            sessionState.setWaiting(true);
                            bufferTimer.start();
                        }
                    } else {
                        sendBufferEnd();
                    }

                    // onSeekEnded runs before updatePlaybackState, which may call finishSeekTimer
                    // in the same pass.
                    if (state == 3) {
                        onSeekEnded();
                    }

                    updatePlaybackState();
                }

                @Override
                public void onPlaybackParametersChanged(b.a_2 eventTime, F playbackParameters) {
                    // Rate changes are split by source. The video listener reports only while no
                    // ad is playing, and the ad listener only while one is. Both ignore the event
                    // before bindPlayer has set compositePlayer.
                    if (compositePlayer != null && !compositePlayer.isPlayingAd()) {
                        onPlaybackRateChanged(playbackParameters);
                    }
                }

                @Override
                public void onPlaybackSuppressionReasonChanged(b.a_2 eventTime, int playbackSuppressionReason) {
                    j.V(this, eventTime, playbackSuppressionReason);
                }

                @Override
                public void onPlayerStateChanged(
                        b.a_2 eventTime, boolean playWhenReady, int playbackState) {
                    j.Z(this, eventTime, playWhenReady, playbackState);
                }

                // Errors go to onStalled; the ad listener does the same, so a failure in either
                // player is reported.
                @Override
                public void onPlayerError(b.a_2 eventTime, StreaksPlaybackException error) {
                    onStalled(error);
                }

                @Override
                public void onTimelineChanged(b.a_2 eventTime, final int reason) {
                    // The inherited player field is refreshed from the video player on every
                    // timeline change, before updateDuration. getPlayheadSeconds passes this field
                    // to PlaybackPositions, so the playhead uses the value taken at the latest
                    // timeline change.
                    final CompositeVideoPlayer2 source = compositePlayer;
                    if (source != null) {
                        player = source.getVideoPlayer().t();
                    }
                    updateDuration();
                }


                @Override
                public void onTrackSelectionParametersChanged(b.a_2 eventTime, com.google.android.exoplayer2.trackselection.j parameters) {
                    j.n0(this, eventTime, parameters);
                }

                @Override
                public void onTracksChanged(b.a_2 eventTime, U tracks) {
                    j.o0(this, eventTime, tracks);
                }

                @Override
                public void onIsLoadingChanged(b.a_2 eventTime, boolean isLoading) {
                    j.H(this, eventTime, isLoading);
                }

                @Override
                public void onLoadingChanged(b.a_2 eventTime, boolean isLoading) {
                    j.N(this, eventTime, isLoading);
                }

                @Override
                public void onAvailableCommandsChanged(b.a_2 eventTime, G.b availableCommands) {
                    j.n(this, eventTime, availableCommands);
                }

                @Override
                public void onIsPlayingChanged(b.a_2 eventTime, boolean isPlaying) {
                    j.I(this, eventTime, isPlaying);
                }

                @Override
                public void onMediaItemTransition(b.a_2 eventTime, w mediaItem, int reason) {
                    j.P(this, eventTime, mediaItem, reason);
                }

                @Override
                public void onEvents(G player, b.b_2 events) {
                    j.G(this, player, events);
                }

                // Both playWhenReady changes and playback state changes re-run
                // updatePlaybackState, since it reads both and each can change on its own.
                @Override
                public void onPlayWhenReadyChanged(b.a_2 eventTime, boolean playWhenReady, int reason) {
                    updatePlaybackState();
                }

                @Override
                public void onVolumeChanged(b.a_2 eventTime, float volume) {
                    j.B0(this, eventTime, volume);
                }

                @Override
                public void onPlaylistMetadataChanged(b.a_2 eventTime, x mediaMetadata) {
                    j.a0(this, eventTime, mediaMetadata);
                }

                @Override
                public void onSeekStarted(b.a_2 eventTime) {
                    j.i0(this, eventTime);
                }

                @Override
                public void onSeekProcessed(b.a_2 eventTime) {
                    j.h0(this, eventTime);
                }

                @Override
                public void onAudioSessionIdChanged(b.a_2 eventTime, int audioSessionId) {
                    j.k(this, eventTime, audioSessionId);
                }

                @Override
                public void onRenderedFirstFrame(b.a_2 eventTime, Object output, long renderTimeMs) {
                    j.d0(this, eventTime, output, renderTimeMs);
                }

                @Override
                public void onSurfaceSizeChanged(b.a_2 eventTime, int width, int height) {
                    j.l0(this, eventTime, width, height);
                }

                @Override
                public void onAudioAttributesChanged(b.a_2 eventTime, com.google.android.exoplayer2.audio.d audioAttributes) {
                    j.a(this, eventTime, audioAttributes);
                }

                @Override
                public void onSkipSilenceEnabledChanged(b.a_2 eventTime, boolean skipSilenceEnabled) {
                    j.k0(this, eventTime, skipSilenceEnabled);
                }

                @Override
                public void onDeviceInfoChanged(b.a_2 eventTime, com.google.android.exoplayer2.m deviceInfo) {
                    j.v(this, eventTime, deviceInfo);
                }

                @Override
                public void onDeviceVolumeChanged(b.a_2 eventTime, int volume, boolean muted) {
                    j.w(this, eventTime, volume, muted);
                }

                @Override
                public void onLoadStarted(b.a_2 eventTime, com.google.android.exoplayer2.source.m loadEventInfo,
                        com.google.android.exoplayer2.source.p mediaLoadData) {
                    j.M(this, eventTime, loadEventInfo, mediaLoadData);
                }

                @Override
                public void onLoadCompleted(b.a_2 eventTime, com.google.android.exoplayer2.source.m loadEventInfo,
                        com.google.android.exoplayer2.source.p mediaLoadData) {
                    j.K(this, eventTime, loadEventInfo, mediaLoadData);
                }

                @Override
                public void onLoadCanceled(b.a_2 eventTime, com.google.android.exoplayer2.source.m loadEventInfo,
                        com.google.android.exoplayer2.source.p mediaLoadData) {
                    j.J(this, eventTime, loadEventInfo, mediaLoadData);
                }

                @Override
                public void onLoadError(b.a_2 eventTime, com.google.android.exoplayer2.source.m loadEventInfo,
                        com.google.android.exoplayer2.source.p mediaLoadData, IOException error, boolean wasCanceled) {
                    j.L(this, eventTime, loadEventInfo, mediaLoadData, error, wasCanceled);
                }

                @Override
                public void onUpstreamDiscarded(b.a_2 eventTime, com.google.android.exoplayer2.source.p mediaLoadData) {
                    j.p0(this, eventTime, mediaLoadData);
                }

                @Override
                public void onPlayerReleased(b.a_2 eventTime) {
                    j.Y(this, eventTime);
                }

                @Override
                public void onAudioEnabled(b.a_2 eventTime, com.google.android.exoplayer2.decoder.e counters) {
                    j.g(this, eventTime, counters);
                }

                @Override
                public void onAudioDecoderInitialized(b.a_2 eventTime, String decoderName, long initializationDurationMs) {
                    j.c(this, eventTime, decoderName, initializationDurationMs);
                }

                @Override
                public void onAudioDecoderInitialized(b.a_2 eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                    j.d(this, eventTime, decoderName, initializedTimestampMs, initializationDurationMs);
                }

                @Override
                public void onAudioInputFormatChanged(b.a_2 eventTime, StreaksFormat format) {
                    j.h(this, eventTime, format);
                }

                @Override
                public void onAudioInputFormatChanged(b.a_2 eventTime, StreaksFormat format,
                        com.google.android.exoplayer2.decoder.g decoderReuseEvaluation) {
                    // Same split as the rate: content format changes are dropped while an ad
                    // plays. The local copy keeps the null check and the isPlayingAd call on the
                    // same object. Only this three-argument overload acts; the two-argument one
                    // passes through to j. 1 comes from the audio callback and 2 from the video
                    // one, the same pairing as the a() and b() calls in updatePlaybackState.
                    final CompositeVideoPlayer2 source = compositePlayer;
                    if (source != null && !source.isPlayingAd()) {
                        onFormatChanged(1, format);
                        notifyFormatChange();
                    }
                }

                @Override
                public void onAudioPositionAdvancing(b.a_2 eventTime, long playoutStartSystemTimeMs) {
                    j.j(this, eventTime, playoutStartSystemTimeMs);
                }

                @Override
                public void onAudioUnderrun(b.a_2 eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
                    j.m(this, eventTime, bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
                }

                @Override
                public void onAudioDecoderReleased(b.a_2 eventTime, String decoderName) {
                    j.e(this, eventTime, decoderName);
                }

                @Override
                public void onAudioDisabled(b.a_2 eventTime, com.google.android.exoplayer2.decoder.e counters) {
                    j.f(this, eventTime, counters);
                }

                @Override
                public void onAudioSinkError(b.a_2 eventTime, Exception audioSinkError) {
                    j.l(this, eventTime, audioSinkError);
                }

                @Override
                public void onAudioCodecError(b.a_2 eventTime, Exception audioCodecError) {
                    j.b(this, eventTime, audioCodecError);
                }

                @Override
                public void onVideoEnabled(b.a_2 eventTime, com.google.android.exoplayer2.decoder.e counters) {
                    j.v0(this, eventTime, counters);
                }

                @Override
                public void onVideoDecoderInitialized(b.a_2 eventTime, String decoderName, long initializationDurationMs) {
                    j.r0(this, eventTime, decoderName, initializationDurationMs);
                }

                @Override
                public void onVideoDecoderInitialized(b.a_2 eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                    j.s0(this, eventTime, decoderName, initializedTimestampMs, initializationDurationMs);
                }

                @Override
                public void onVideoInputFormatChanged(b.a_2 eventTime, StreaksFormat format) {
                    j.x0(this, eventTime, format);
                }

                @Override
                public void onVideoInputFormatChanged(b.a_2 eventTime, StreaksFormat format,
                        com.google.android.exoplayer2.decoder.g decoderReuseEvaluation) {
                    // Video counterpart of the audio format handling above. It is gated the same
                    // way and passes track type 2.
                    final CompositeVideoPlayer2 source = compositePlayer;
                    if (source != null && !source.isPlayingAd()) {
                        onFormatChanged(2, format);
                        notifyFormatChange();
                    }
                }

                @Override
                public void onDroppedVideoFrames(b.a_2 eventTime, int droppedFrames, long elapsedMs) {
                    j.F(this, eventTime, droppedFrames, elapsedMs);
                }

                @Override
                public void onVideoFrameProcessingOffset(b.a_2 eventTime, long totalProcessingOffsetUs, int frameCount) {
                    j.w0(this, eventTime, totalProcessingOffsetUs, frameCount);
                }

                @Override
                public void onVideoDecoderReleased(b.a_2 eventTime, String decoderName) {
                    j.t0(this, eventTime, decoderName);
                }

                @Override
                public void onVideoDisabled(b.a_2 eventTime, com.google.android.exoplayer2.decoder.e counters) {
                    j.u0(this, eventTime, counters);
                }

                @Override
                public void onVideoCodecError(b.a_2 eventTime, Exception videoCodecError) {
                    j.q0(this, eventTime, videoCodecError);
                }

                @Override
                public void onSeekBackIncrementChanged(b.a_2 eventTime, long seekBackIncrementMs) {
                    j.f0(this, eventTime, seekBackIncrementMs);
                }

                @Override
                public void onSeekForwardIncrementChanged(b.a_2 eventTime, long seekForwardIncrementMs) {
                    j.g0(this, eventTime, seekForwardIncrementMs);
                }

                @Override
                public void onMaxSeekToPreviousPositionChanged(b.a_2 eventTime, long maxSeekToPreviousPositionMs) {
                    j.O(this, eventTime, maxSeekToPreviousPositionMs);
                }

                @Override
                public void onDecoderEnabled(b.a_2 eventTime, int trackType, com.google.android.exoplayer2.decoder.e decoderCounters) {
                    j.s(this, eventTime, trackType, decoderCounters);
                }

                @Override
                public void onDecoderInitialized(b.a_2 eventTime, int trackType, String decoderName, long initializationDurationMs) {
                    j.t(this, eventTime, trackType, decoderName, initializationDurationMs);
                }

                @Override
                public void onDecoderDisabled(b.a_2 eventTime, int trackType, com.google.android.exoplayer2.decoder.e decoderCounters) {
                    j.r(this, eventTime, trackType, decoderCounters);
                }

                @Override
                public void onDecoderInputFormatChanged(b.a_2 eventTime, int trackType, StreaksFormat format) {
                    j.u(this, eventTime, trackType, format);
                }

                @Override
                public void onDrmSessionManagerError(b.a_2 eventTime, Exception error) {
                    j.D(this, eventTime, error);
                }

                @Override
                public void onDrmKeysRestored(b.a_2 eventTime) {
                    j.A(this, eventTime);
                }

                @Override
                public void onDrmKeysRemoved(b.a_2 eventTime) {
                    j.z(this, eventTime);
                }

                @Override
                public void onDrmKeysLoaded(b.a_2 eventTime) {
                    j.y(this, eventTime);
                }

                @Override
                public void onDrmSessionReleased(b.a_2 eventTime) {
                    j.E(this, eventTime);
                }

                @Override
                public void onDownstreamFormatChanged(b.a_2 eventTime, com.google.android.exoplayer2.source.p mediaLoadData) {
                    j.x(this, eventTime, mediaLoadData);
                }

                @Override
                public void onDrmSessionAcquired(b.a_2 eventTime) {
                    j.B(this, eventTime);
                }

                @Override
                public void onMetadata(b.a_2 eventTime, com.google.android.exoplayer2.metadata.a_2 metadata) {
                    j.R(this, eventTime, metadata);
                }

                @Override
                public void onCues(b.a_2 eventTime, com.google.android.exoplayer2.text.e cues) {
                    j.p(this, eventTime, cues);
                }

                @Override
                public void onRepeatModeChanged(b.a_2 eventTime, int repeatMode) {
                    j.e0(this, eventTime, repeatMode);
                }

                @Override
                public void onCues(b.a_2 eventTime, List cues) {
                    j.q(this, eventTime, cues);
                }

                @Override
                public void onDrmSessionAcquired(b.a_2 eventTime, int state) {
                    j.C(this, eventTime, state);
                }

                @Override
                public void onVideoSizeChanged(b.a_2 eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                    j.z0(this, eventTime, width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
                }

                @Override
                public void onShuffleModeChanged(b.a_2 eventTime, boolean shuffleModeEnabled) {
                    j.j0(this, eventTime, shuffleModeEnabled);
                }

                @Override
                public void onPlayerErrorChanged(b.a_2 eventTime, StreaksPlaybackException error) {
                    j.X(this, eventTime, error);
                }
            };

    /**
     * Listener for the ad player. It passes the same callbacks to j as the video listener. Rate
     * and format events act only while isPlayingAd is true, and state is re-evaluated from
     * onPlayerStateChanged.
     */
    private final b adPlayerListener =
            new b() {

                @Override
                public void onBandwidthEstimate(b.a_2 eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
                    j.o(this, eventTime, totalLoadTimeMs, totalBytesLoaded, bitrateEstimate);
                }

                @Override
                public void onVideoSizeChanged(b.a_2 eventTime, k videoSize) {
                    j.A0(this, eventTime, videoSize);
                }

                @Override
                public void onPlaybackStateChanged(b.a_2 eventTime, int playbackState) {
                    j.U(this, eventTime, playbackState);
                }

                @Override
                public void onPlayWhenReadyChanged(b.a_2 eventTime, boolean playWhenReady, int reason) {
                    j.S(this, eventTime, playWhenReady, reason);
                }

                @Override
                public void onMediaMetadataChanged(b.a_2 eventTime, x mediaMetadata) {
                    j.Q(this, eventTime, mediaMetadata);
                }

                @Override
                public void onPlaybackParametersChanged(b.a_2 eventTime, F playbackParameters) {
                    if (compositePlayer != null && compositePlayer.isPlayingAd()) {
                        onPlaybackRateChanged(playbackParameters);
                    }
                }

                @Override
                public void onPlaybackSuppressionReasonChanged(b.a_2 eventTime, int playbackSuppressionReason) {
                    j.V(this, eventTime, playbackSuppressionReason);
                }

                @Override
                public void onPlayerError(b.a_2 eventTime, StreaksPlaybackException error) {
                    onStalled(error);
                }

                // The ad listener re-evaluates state from this callback. It passes
                // onPlaybackStateChanged and onPlayWhenReadyChanged to j, and keeps no waiting or
                // seek tracking of its own.
                @Override
                public void onPlayerStateChanged(b.a_2 eventTime, final boolean playWhenReady, final int playbackState) {
                    updatePlaybackState();
                }

                @Override
                public void onTimelineChanged(b.a_2 eventTime, final int reason) {
                    j.m0(this, eventTime, reason);
                }

                @Override
                public void onTrackSelectionParametersChanged(b.a_2 eventTime, com.google.android.exoplayer2.trackselection.j parameters) {
                    j.n0(this, eventTime, parameters);
                }

                @Override
                public void onTracksChanged(b.a_2 eventTime, U tracks) {
                    j.o0(this, eventTime, tracks);
                }

                @Override
                public void onIsLoadingChanged(b.a_2 eventTime, boolean isLoading) {
                    j.H(this, eventTime, isLoading);
                }

                @Override
                public void onLoadingChanged(b.a_2 eventTime, boolean isLoading) {
                    j.N(this, eventTime, isLoading);
                }

                @Override
                public void onAvailableCommandsChanged(b.a_2 eventTime, G.b availableCommands) {
                    j.n(this, eventTime, availableCommands);
                }

                @Override
                public void onEvents(G player, b.b_2 events) {
                    j.G(this, player, events);
                }

                @Override
                public void onMediaItemTransition(b.a_2 eventTime, w mediaItem, int reason) {
                    j.P(this, eventTime, mediaItem, reason);
                }

                @Override
                public void onVolumeChanged(b.a_2 eventTime, float volume) {
                    j.B0(this, eventTime, volume);
                }

                @Override
                public void onPlaylistMetadataChanged(b.a_2 eventTime, x mediaMetadata) {
                    j.a0(this, eventTime, mediaMetadata);
                }

                @Override
                public void onSeekStarted(b.a_2 eventTime) {
                    j.i0(this, eventTime);
                }

                @Override
                public void onSeekProcessed(b.a_2 eventTime) {
                    j.h0(this, eventTime);
                }

                @Override
                public void onAudioSessionIdChanged(b.a_2 eventTime, int audioSessionId) {
                    j.k(this, eventTime, audioSessionId);
                }

                @Override
                public void onRenderedFirstFrame(b.a_2 eventTime, Object output, long renderTimeMs) {
                    j.d0(this, eventTime, output, renderTimeMs);
                }

                @Override
                public void onSurfaceSizeChanged(b.a_2 eventTime, int width, int height) {
                    j.l0(this, eventTime, width, height);
                }

                @Override
                public void onAudioAttributesChanged(b.a_2 eventTime, com.google.android.exoplayer2.audio.d audioAttributes) {
                    j.a(this, eventTime, audioAttributes);
                }

                @Override
                public void onSkipSilenceEnabledChanged(b.a_2 eventTime, boolean skipSilenceEnabled) {
                    j.k0(this, eventTime, skipSilenceEnabled);
                }

                @Override
                public void onDeviceInfoChanged(b.a_2 eventTime, com.google.android.exoplayer2.m deviceInfo) {
                    j.v(this, eventTime, deviceInfo);
                }

                @Override
                public void onDeviceVolumeChanged(b.a_2 eventTime, int volume, boolean muted) {
                    j.w(this, eventTime, volume, muted);
                }

                @Override
                public void onLoadStarted(b.a_2 eventTime, com.google.android.exoplayer2.source.m loadEventInfo,
                        com.google.android.exoplayer2.source.p mediaLoadData) {
                    j.M(this, eventTime, loadEventInfo, mediaLoadData);
                }

                @Override
                public void onLoadCompleted(b.a_2 eventTime, com.google.android.exoplayer2.source.m loadEventInfo,
                        com.google.android.exoplayer2.source.p mediaLoadData) {
                    j.K(this, eventTime, loadEventInfo, mediaLoadData);
                }

                @Override
                public void onLoadCanceled(b.a_2 eventTime, com.google.android.exoplayer2.source.m loadEventInfo,
                        com.google.android.exoplayer2.source.p mediaLoadData) {
                    j.J(this, eventTime, loadEventInfo, mediaLoadData);
                }

                @Override
                public void onLoadError(b.a_2 eventTime, com.google.android.exoplayer2.source.m loadEventInfo,
                        com.google.android.exoplayer2.source.p mediaLoadData, IOException error, boolean wasCanceled) {
                    j.L(this, eventTime, loadEventInfo, mediaLoadData, error, wasCanceled);
                }

                @Override
                public void onUpstreamDiscarded(b.a_2 eventTime, com.google.android.exoplayer2.source.p mediaLoadData) {
                    j.p0(this, eventTime, mediaLoadData);
                }

                @Override
                public void onPlayerReleased(b.a_2 eventTime) {
                    j.Y(this, eventTime);
                }

                @Override
                public void onAudioEnabled(b.a_2 eventTime, com.google.android.exoplayer2.decoder.e counters) {
                    j.g(this, eventTime, counters);
                }

                @Override
                public void onAudioDecoderInitialized(b.a_2 eventTime, String decoderName, long initializationDurationMs) {
                    j.c(this, eventTime, decoderName, initializationDurationMs);
                }

                @Override
                public void onAudioDecoderInitialized(b.a_2 eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                    j.d(this, eventTime, decoderName, initializedTimestampMs, initializationDurationMs);
                }

                @Override
                public void onAudioInputFormatChanged(b.a_2 eventTime, StreaksFormat format) {
                    j.h(this, eventTime, format);
                }

                @Override
                public void onAudioInputFormatChanged(b.a_2 eventTime, StreaksFormat format,
                        com.google.android.exoplayer2.decoder.g decoderReuseEvaluation) {
                    final CompositeVideoPlayer2 source = compositePlayer;
                    // Mirror of the content listener's check: ad format changes count only while
                    // isPlayingAd is true.
                    if (source != null && source.isPlayingAd()) {
                        onFormatChanged(1, format);
                        notifyFormatChange();
                    }
                }

                @Override
                public void onAudioPositionAdvancing(b.a_2 eventTime, long playoutStartSystemTimeMs) {
                    j.j(this, eventTime, playoutStartSystemTimeMs);
                }

                @Override
                public void onAudioUnderrun(b.a_2 eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
                    j.m(this, eventTime, bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
                }

                @Override
                public void onAudioDecoderReleased(b.a_2 eventTime, String decoderName) {
                    j.e(this, eventTime, decoderName);
                }

                @Override
                public void onAudioDisabled(b.a_2 eventTime, com.google.android.exoplayer2.decoder.e counters) {
                    j.f(this, eventTime, counters);
                }

                @Override
                public void onAudioSinkError(b.a_2 eventTime, Exception audioSinkError) {
                    j.l(this, eventTime, audioSinkError);
                }

                @Override
                public void onAudioCodecError(b.a_2 eventTime, Exception audioCodecError) {
                    j.b(this, eventTime, audioCodecError);
                }

                @Override
                public void onVideoEnabled(b.a_2 eventTime, com.google.android.exoplayer2.decoder.e counters) {
                    j.v0(this, eventTime, counters);
                }

                @Override
                public void onVideoDecoderInitialized(b.a_2 eventTime, String decoderName, long initializationDurationMs) {
                    j.r0(this, eventTime, decoderName, initializationDurationMs);
                }

                @Override
                public void onVideoDecoderInitialized(b.a_2 eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                    j.s0(this, eventTime, decoderName, initializedTimestampMs, initializationDurationMs);
                }

                @Override
                public void onVideoInputFormatChanged(b.a_2 eventTime, StreaksFormat format) {
                    j.x0(this, eventTime, format);
                }

                @Override
                public void onVideoInputFormatChanged(b.a_2 eventTime, StreaksFormat format,
                        com.google.android.exoplayer2.decoder.g decoderReuseEvaluation) {
                    final CompositeVideoPlayer2 source = compositePlayer;
                    if (source != null && source.isPlayingAd()) {
                        onFormatChanged(2, format);
                        notifyFormatChange();
                    }
                }

                @Override
                public void onDroppedVideoFrames(b.a_2 eventTime, int droppedFrames, long elapsedMs) {
                    j.F(this, eventTime, droppedFrames, elapsedMs);
                }

                @Override
                public void onVideoFrameProcessingOffset(b.a_2 eventTime, long totalProcessingOffsetUs, int frameCount) {
                    j.w0(this, eventTime, totalProcessingOffsetUs, frameCount);
                }

                @Override
                public void onVideoDecoderReleased(b.a_2 eventTime, String decoderName) {
                    j.t0(this, eventTime, decoderName);
                }

                @Override
                public void onVideoDisabled(b.a_2 eventTime, com.google.android.exoplayer2.decoder.e counters) {
                    j.u0(this, eventTime, counters);
                }

                @Override
                public void onVideoCodecError(b.a_2 eventTime, Exception videoCodecError) {
                    j.q0(this, eventTime, videoCodecError);
                }

                @Override
                public void onSeekBackIncrementChanged(b.a_2 eventTime, long seekBackIncrementMs) {
                    j.f0(this, eventTime, seekBackIncrementMs);
                }

                @Override
                public void onSeekForwardIncrementChanged(b.a_2 eventTime, long seekForwardIncrementMs) {
                    j.g0(this, eventTime, seekForwardIncrementMs);
                }

                @Override
                public void onMaxSeekToPreviousPositionChanged(b.a_2 eventTime, long maxSeekToPreviousPositionMs) {
                    j.O(this, eventTime, maxSeekToPreviousPositionMs);
                }

                @Override
                public void onDecoderEnabled(b.a_2 eventTime, int trackType, com.google.android.exoplayer2.decoder.e decoderCounters) {
                    j.s(this, eventTime, trackType, decoderCounters);
                }

                @Override
                public void onDecoderInitialized(b.a_2 eventTime, int trackType, String decoderName, long initializationDurationMs) {
                    j.t(this, eventTime, trackType, decoderName, initializationDurationMs);
                }

                @Override
                public void onDecoderDisabled(b.a_2 eventTime, int trackType, com.google.android.exoplayer2.decoder.e decoderCounters) {
                    j.r(this, eventTime, trackType, decoderCounters);
                }

                @Override
                public void onDecoderInputFormatChanged(b.a_2 eventTime, int trackType, StreaksFormat format) {
                    j.u(this, eventTime, trackType, format);
                }

                @Override
                public void onDrmSessionManagerError(b.a_2 eventTime, Exception error) {
                    j.D(this, eventTime, error);
                }

                @Override
                public void onDrmKeysRestored(b.a_2 eventTime) {
                    j.A(this, eventTime);
                }

                @Override
                public void onDrmKeysRemoved(b.a_2 eventTime) {
                    j.z(this, eventTime);
                }

                @Override
                public void onDrmKeysLoaded(b.a_2 eventTime) {
                    j.y(this, eventTime);
                }

                @Override
                public void onDrmSessionReleased(b.a_2 eventTime) {
                    j.E(this, eventTime);
                }

                @Override
                public void onDownstreamFormatChanged(b.a_2 eventTime, com.google.android.exoplayer2.source.p mediaLoadData) {
                    j.x(this, eventTime, mediaLoadData);
                }

                @Override
                public void onDrmSessionAcquired(b.a_2 eventTime) {
                    j.B(this, eventTime);
                }

                @Override
                public void onMetadata(b.a_2 eventTime, com.google.android.exoplayer2.metadata.a_2 metadata) {
                    j.R(this, eventTime, metadata);
                }

                @Override
                public void onCues(b.a_2 eventTime, com.google.android.exoplayer2.text.e cues) {
                    j.p(this, eventTime, cues);
                }

                @Override
                public void onCues(b.a_2 eventTime, List cues) {
                    j.q(this, eventTime, cues);
                }

                @Override
                public void onIsPlayingChanged(b.a_2 eventTime, boolean isPlaying) {
                    j.I(this, eventTime, isPlaying);
                }

                @Override
                public void onDrmSessionAcquired(b.a_2 eventTime, int state) {
                    j.C(this, eventTime, state);
                }

                @Override
                public void onPositionDiscontinuity(b.a_2 eventTime, int reason) {
                    j.b0(this, eventTime, reason);
                }

                @Override
                public void onPositionDiscontinuity(b.a_2 eventTime, G.e oldPosition, G.e newPosition, int reason) {
                    j.c0(this, eventTime, oldPosition, newPosition, reason);
                }

                @Override
                public void onVideoSizeChanged(b.a_2 eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                    j.z0(this, eventTime, width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
                }

                @Override
                public void onRepeatModeChanged(b.a_2 eventTime, int repeatMode) {
                    j.e0(this, eventTime, repeatMode);
                }

                @Override
                public void onShuffleModeChanged(b.a_2 eventTime, boolean shuffleModeEnabled) {
                    j.j0(this, eventTime, shuffleModeEnabled);
                }

                @Override
                public void onPlayerErrorChanged(b.a_2 eventTime, StreaksPlaybackException error) {
                    j.X(this, eventTime, error);
                }
            };

    /**
     * A null player gives a playhead of 0.
     */
    private float getPlayheadSeconds(com.google.android.exoplayer2.n exoPlayer) {
        float playhead = 0;
        if (exoPlayer == null) {
            return playhead;
        }

        long approximatePosition = PlaybackPositions.getApproximatePosition(exoPlayer, player, playbackWindow);
        // Whole seconds only, because the long division runs before the float conversion. For
        // example, 12345 ms gives 12.0, not 12.345. A negative position gives 0.
        playhead = (0L <= approximatePosition) ? approximatePosition / 1000 : 0;
        return playhead;
    }

    /**
     * Reads compositePlayer without a null check, so it may only run after bindPlayer has set it.
     * If the video player is null it returns before recording anything, even when an ad player
     * exists.
     */
    private void updatePlaybackState() {
        final com.google.android.exoplayer2.n exoPlayer =
                compositePlayer.getVideoPlayer();
        final com.google.android.exoplayer2.n adPlayer = compositePlayer.getAdPlayer();

        if (exoPlayer == null) {
            return;
        }

        final int state = exoPlayer.getPlaybackState();
        final boolean playWhenReady = exoPlayer.getPlayWhenReady();
        // -1 never equals 3, so a missing ad player skips the ad block at the end.
        final int adState = (adPlayer == null) ? -1 : adPlayer.getPlaybackState();
        final boolean adPlayWhenReady = (adPlayer != null) && adPlayer.getPlayWhenReady();

        final boolean playingAd = compositePlayer.isPlayingAd();
        // Stored before any branching, so everything after this in the pass sees the current ad
        // mode.
        sessionState.setPlayingAd(playingAd);

        // 動画の終わり
        if (state == 4) {
            // "ended" is stamped once, guarded by isEnded. viewTimer is read on every call in
            // state 4.
            if (!sessionState.isEnded()) {
                paramBuilder.put("ended", System.currentTimeMillis());
                sessionState.setEnded(true);
            }
            getTimerValue(viewTimer);
        }

        // ready
        if (state == 3) {
            if (lastPlaybackState != state) {
                paramBuilder.put("canplay", System.currentTimeMillis());
                // "canplaythrough" is stamped only when ready comes directly after buffering (2
                // then 3). Ready after any other state gets only "canplay".
                if (lastPlaybackState == 2) {
                    paramBuilder.put("canplaythrough", System.currentTimeMillis());
                }
            }

            final PlaybackTimer timer;
            // The video player's rate and formats are reported whenever it is ready and playing,
            // even during an ad. The ad block at the end can overwrite them.
            if (playWhenReady) {
                // 再生中
                onPlaybackRateChanged(exoPlayer.d());
                onFormatChanged(2, exoPlayer.b());
                onFormatChanged(1, exoPlayer.a());
                startTimer(playTimer);
                // "playing" is stamped on entering ready with play set, or when play is set while
                // already ready. It is not stamped on every call.
                if (lastPlaybackState != state || playWhenReady != lastPlayWhenReady) {
                    paramBuilder.put("playing", System.currentTimeMillis());
                }
                // The start check uses the ad flag while an ad plays and the content flag
                // otherwise. triggerStart is called whenever that flag is not yet set. Otherwise,
                // playing from a paused state calls finishSeekTimer.
                if ((playingAd && !sessionState.adState.isStarted()) || (!playingAd && !sessionState.hasStarted())) {
                    // ユーザーによって最初の開始処理が呼ばれていない
                    // 自動的にスタート
                    triggerStart();
                } else if (sessionState.isPaused()) {
                    // ad, contentで区別しない
                    finishSeekTimer();
                }
                timer = viewTimer;
                // The view timer only runs for content; while an ad plays it is read instead of
                // started.
                if (!playingAd) {
                    startTimer(timer);
                } else {
                    getTimerValue(timer);
                }

            } else {
                // 停止中
                if ((playingAd && !sessionState.adState.isStarted()) || (!playingAd && !sessionState.hasStarted())) {
                    // ユーザーによって最初の開始処理が呼ばれていない
                    // 自動的にスタート
                    triggerStart();
                } else if (sessionState.hasStarted() &&
                        !sessionState.isPaused()) {
                    // ad, contentで区別しない
                    sendPause();
                }

                // While ready but not playing, both the view and play timers are read. sendPause
                // is gated on the content start flag and on not already being paused, even during
                // an ad.
                timer = playTimer;
                getTimerValue(viewTimer);
                getTimerValue(timer);
            }

            // View state (durations, live flag, rate, volume) is refreshed only in the ready
            // state.
            updateViewState();
        }
        // The last-seen values are stored only after the ready block, so the checks in it compare
        // against the previous call. Storing them earlier would make every transition look
        // unchanged. They are stored on every call, not only in the ready state, so a move from
        // buffering to ready is still seen.
        lastPlaybackState = state;
        lastPlayWhenReady = playWhenReady;
        // This runs on every call, whatever the content state was. adState is -1 when there is no
        // ad player, so this only acts when the ad player is in state 3 with playWhenReady set.
        // Because it comes after the content block, the ad player's rate and formats are the last
        // ones reported when both players are ready and playing. It repeats triggerStart, the
        // rate, the formats and startTimer on every such call.
        if (adState == 3 && adPlayWhenReady) {
            triggerStart();
            onPlaybackRateChanged(adPlayer.d());
            onFormatChanged(2, adPlayer.b());
            onFormatChanged(1, adPlayer.a());
            startTimer(playTimer);

        }
    }

    /**
     * Null or playWhenReady false gives false. Buffering counts as well as ready, so a player
     * waiting for data while set to play is active.
     */
    private boolean isActiveState(com.google.android.exoplayer2.n player) {
        if (player == null) {
            return false;
        }
        final int state = player.getPlaybackState();
        // buffering (2) or ready (3) while playWhenReady is set
        return player.getPlayWhenReady()
                && (state == 2 || state == 3);
    }

    /**
     * 広告の尺(duration)を取得する
     */
    private void updateAdDuration() {
        final long adDuration = compositePlayer.getAdDuration();
        // A positive duration is stored in whole seconds, so 15500 ms gives 15. Zero or negative
        // clears the key with null.
        if (0L < adDuration) {
            paramBuilder.putIfChanged("adDuration", adDuration / 1000);
        } else {
            paramBuilder.put("adDuration", null);
        }
    }

    private void updateDuration() {
        final long duration = compositePlayer.getDuration();
        // Live streams and non-positive durations clear "duration". Otherwise 90500 ms is stored
        // as 90, and "durationchange" is stamped only when putIfChanged returns true.
        if (compositePlayer.isLive() || duration <= 0) {
            paramBuilder.put("duration", null);
        } else {
            if (paramBuilder.putIfChanged("duration", duration / 1000)) {
                paramBuilder.put("durationchange", System.currentTimeMillis());
            }
        }
    }

    void bindPlayer(CompositeVideoPlayer2 source) {
        // compositePlayer is set before the listeners are registered because their callbacks read
        // it. Either inner player may be null and is then skipped.
        compositePlayer = source;
        final com.google.android.exoplayer2.n exoPlayer =
                source.getVideoPlayer();
        final com.google.android.exoplayer2.n adPlayer = source.getAdPlayer();

        if (exoPlayer != null) {
            exoPlayer.b(videoPlayerListener);
        }
        if (adPlayer != null) {
            adPlayer.b(adPlayerListener);
        }
    }
    @Override
    void bindPlayer(PlayerWrapper player) {
        // The cast throws ClassCastException for any other PlayerWrapper.
        bindPlayer((CompositeVideoPlayer2)player);
    }

    @Override
    boolean isLive() {
        CompositeVideoPlayer2 source = compositePlayer;
        if (source == null) {
            return false;
        }
        return source.isLive();
    }

    @Override
    boolean isContentStarted() {
        CompositeVideoPlayer2 source = compositePlayer;
        if (source == null) {
            return false;
        }
        // True when either player is set to play and is buffering or ready.
        return isActiveState(compositePlayer.getVideoPlayer())
                || isActiveState(compositePlayer.getAdPlayer());
    }

    @Override
    boolean isPlaybackStarted() {
        CompositeVideoPlayer2 source = compositePlayer;
        if (source == null) {
            return false;
        }
        // Returns isPlayingAd, so this is true only during an ad.
        return compositePlayer.isPlayingAd();
    }

    @Override
    void clearPlayback() {
        CompositeVideoPlayer2 source = compositePlayer;
        if (source == null) {
            return;
        }
        final com.google.android.exoplayer2.n exoPlayer =
                compositePlayer.getVideoPlayer();
        final com.google.android.exoplayer2.n adPlayer = compositePlayer.getAdPlayer();
        // Passes the same listener objects that bindPlayer gave to b(), which is why they are held
        // in final fields. compositePlayer itself is left set.
        if (exoPlayer != null) {
            exoPlayer.a(videoPlayerListener);
        }
        if (adPlayer != null) {
            adPlayer.a(adPlayerListener);
        }
    }

    @Override
    void isSessionActive() {
        // Refreshes both durations and returns nothing; updateViewState calls it first.
        updateDuration();
        updateAdDuration();
    }

    @Override
    void updateProgress() {
        CompositeVideoPlayer2 source = compositePlayer;
        if (source == null) {
            return;
        }

        // 再生ポジション, VIEW(秒)
        float playhead = getPlayheadSeconds(compositePlayer.getVideoPlayer());

        // Written on every progress call, and 0 when the video player is null.
        paramBuilder.put("playhead", playhead);

        // 広告のプレイヘッド
        long adPosition = compositePlayer.getAdCurrentPosition();
        // Unlike the content playhead, this divides by 1000.0f and keeps the fraction, so 15250 ms
        // gives 15.25. A negative position gives 0.
        final float adPlayhead = (0L <= adPosition) ? adPosition / 1000.0f : 0;
        paramBuilder.put("adPlayhead", adPlayhead);
        updateAdDuration();

        final long playheadAsUTC = compositePlayer.getCurrentPositionAsUTC();
        // The UTC playhead is written only when positive; zero or negative is not written.
        if (0L < playheadAsUTC) {
            paramBuilder.put("playheadAsUTC", playheadAsUTC);
        }
    }
    @Override
    void updateViewState() {
        isSessionActive();
        // Reads compositePlayer without a null check, so a bound player is required. Only the rate
        // depends on the video player being present.
        final boolean isLive = compositePlayer.isLive();
        paramBuilder.put("live", isLive);
        G exoPlayer =
                compositePlayer.getVideoPlayer();

        if (exoPlayer != null) {
            // 再生速度
            final F playbackParameters = exoPlayer.d();
            paramBuilder.put("playrate", playbackParameters.a);
        }

        // 音量
        int volume = getSystemVolume();
        // A negative volume is skipped, and "volumechange" is stamped only when putIfChanged
        // reports a new volume.
        if (0 <= volume) {
            if (paramBuilder.putIfChanged("volume", volume)) {
                paramBuilder.put("volumechange", System.currentTimeMillis());
            }
        }
    }

    @Override
    public void onAdModeChanged(boolean playing, int adGroupIndex, int adIndex) {
        // Ad mode switches re-evaluate state at once, since isPlayingAd decides which player's
        // events count.
        updatePlaybackState();
    }

    @Override
    void onAdBreakCompleted() {

    }
}

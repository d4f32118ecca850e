/*
 * Feeds the inherited metrics session from one ExoPlayer's analytics events. bindPlayer registers
 * a listener whose callbacks stamp times into paramBuilder, update sessionState, start and stop
 * the view and play timers, and trigger view, pause, resume and buffer-end sends. updateViewState
 * and updateProgress read duration, live flag, rate, volume and position from the player on
 * demand. bindPlayer must come before the listener-driven paths, since getVideoPlayer reads the
 * wrapper without a null check.
 */
package jp.melrovio.streaksplayer.monitor;

import android.content.Context;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;

import jp.melrovio.streaksplayer.player.PlaybackPositions;
import jp.melrovio.streaksplayer.player.PlayerWrapper;

/**
 * Monitor for a SinglePlayer: one ExoPlayer plays the content (and any ads inserted in it).
 */
public class SinglePlayerMonitor extends BasePlaybackMonitor {
    private PlayerWrapper playerWrapper;
    /**
     * Holds the state seen at the previous updatePlaybackState; it starts at 0, which is no
     * ExoPlayer state, so the first READY always stamps canplay.
     */
    private int lastPlaybackState;

    private final AnalyticsListener listener = new AnalyticsListener() {
        @Override
        public void onPositionDiscontinuity(EventTime eventTime, Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            // Only user seeks start seek tracking; other discontinuities, such as period
            // transitions, are ignored.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) onSeekStarted2();
        }

        @Override
        public void onPlaybackStateChanged(EventTime eventTime, int state) {
            // "waiting" is stamped once per stall; any other state ends it.
            if (state == Player.STATE_BUFFERING) {
                if (!sessionState.isBuffering()) {
                    paramBuilder.put("waiting", System.currentTimeMillis());
                    sessionState.setBuffering(true);
                    bufferTimer.restart();
                }
            } else {
                sendBufferEnd();
            }
            // Reaching READY ends any seek in progress, before the state-driven sends below run.
            if (state == Player.STATE_READY) onSeekEnded();
            updatePlaybackState();
        }

        @Override
        public void onPlayWhenReadyChanged(EventTime eventTime, boolean playWhenReady, int reason) {
            updatePlaybackState();
        }

        @Override
        public void onPlaybackParametersChanged(EventTime eventTime, PlaybackParameters playbackParameters) {
            onPlaybackRateChanged(playbackParameters);
        }

        @Override
        public void onPlayerError(EventTime eventTime, PlaybackException error) {
            onStalled(error);
        }

        @Override
        public void onTimelineChanged(EventTime eventTime, int reason) {
            // Keeps the inherited timeline field in step with the player, since updateProgress
            // passes it to PlaybackPositions.
            player = getVideoPlayer().getCurrentTimeline();
        }

        @Override
        public void onAudioInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
            onFormatChanged(C.TRACK_TYPE_AUDIO, format);
            refreshPingTimer();
        }

        @Override
        public void onVideoInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
            onFormatChanged(C.TRACK_TYPE_VIDEO, format);
            refreshPingTimer();
        }
    };

    public SinglePlayerMonitor(Context context, MonitorLoader.MonitorInfoAdapter infoAdapter, String monitorId) {
        super(context, infoAdapter, monitorId);
    }

    private ExoPlayer getVideoPlayer() {
        return playerWrapper.getVideoPlayer();
    }

    /**
     * Stamps ended, canplay and playing, and sends view, pause and resume as the state changes.
     */
    private void updatePlaybackState() {
        ExoPlayer exoPlayer = getVideoPlayer();
        int state = exoPlayer.getPlaybackState();
        boolean playWhenReady = exoPlayer.getPlayWhenReady();
        // Stamped once; sessionState's end flag blocks repeats.
        if (state == Player.STATE_ENDED && !sessionState.isEnd()) {
            paramBuilder.put("ended", System.currentTimeMillis());
            sessionState.setEnd(true);
            stopTimer(viewTimer);
            stopTimer(playTimer);
        }
        if (state == Player.STATE_READY) {
            if (lastPlaybackState != state) {
                paramBuilder.put("canplay", System.currentTimeMillis());
                // For example, IDLE to READY stamps only canplay, BUFFERING to READY stamps
                // canplay and canplaythrough, and staying in READY stamps neither.
                if (lastPlaybackState == Player.STATE_BUFFERING) {
                    paramBuilder.put("canplaythrough", System.currentTimeMillis());
                }
            }
            sendView();
            // Actually playing: reports the current formats, runs both timers, stamps playing and,
            // if a pause was reported, sends resume.
            if (playWhenReady) {
                onFormatChanged(C.TRACK_TYPE_VIDEO, exoPlayer.getVideoFormat());
                onFormatChanged(C.TRACK_TYPE_AUDIO, exoPlayer.getAudioFormat());
                startTimer(viewTimer);
                startTimer(playTimer);
                paramBuilder.put("playing", System.currentTimeMillis());
                if (sessionState.isPause()) sendResume();
            } else {
                // Ready but paused: pause is sent only while the pause flag is clear, and both
                // timers stop.
                if (!sessionState.isPause()) sendPause();
                stopTimer(viewTimer);
                stopTimer(playTimer);
            }
            updateViewState();
        }
        // Recorded for every state, so the canplay comparison above sees BUFFERING, ENDED and IDLE
        // too.
        lastPlaybackState = state;
    }

    @Override
    void bindPlayer(PlayerWrapper playerWrapper) {
        this.playerWrapper = playerWrapper;
        // Must come before the other player calls, since getVideoPlayer reads playerWrapper
        // without a null check.
        getVideoPlayer().addAnalyticsListener(listener);
    }

    @Override
    void clearPlayback() {
        // The wrapper stays set, so view-state and progress updates still read the player after
        // this.
        if (playerWrapper != null) getVideoPlayer().removeAnalyticsListener(listener);
    }

    @Override
    void updateDurations() {
        long duration = getVideoPlayer().getDuration();
        // getDuration is negative (C.TIME_UNSET) when the duration is unknown, so both an unknown
        // duration and a live stream remove the key.
        if (isLive() || duration <= 0) {
            paramBuilder.put("duration", null);
        } else if (paramBuilder.putIfChanged("duration", duration / 1000)) {
            paramBuilder.put("durationchange", System.currentTimeMillis());
        }
    }

    @Override
    void updateViewState() {
        if (playerWrapper == null) return;
        updateDurations();
        paramBuilder.put("live", isLive());
        paramBuilder.put("playrate", getVideoPlayer().getPlaybackParameters().speed);
        int volume = getSystemVolume();
        // A negative volume is skipped and leaves the last value in place.
        if (0 <= volume && paramBuilder.putIfChanged("volume", volume)) {
            paramBuilder.put("volumechange", System.currentTimeMillis());
        }
    }

    @Override
    void updateProgress() {
        if (playerWrapper == null) return;
        long positionMs = PlaybackPositions.getCurrentPositionMs(getVideoPlayer(), player, period);
        // Whole seconds only
        paramBuilder.put("playhead", positionMs >= 0L ? positionMs / 1000L : 0f);
        long playheadAsUTC = playerWrapper.getCurrentPositionAsUTC();
        // The previous value stays when the UTC position is not positive.
        if (playheadAsUTC > 0) paramBuilder.put("playheadAsUTC", playheadAsUTC);
    }

    @Override
    boolean isContentStarted() {
        if (playerWrapper == null) return false;
        ExoPlayer exoPlayer = getVideoPlayer();
        int state = exoPlayer.getPlaybackState();
        // Counts as started while the player wants to play and is buffering or ready; paused, idle
        // or ended gives false.
        return exoPlayer.getPlayWhenReady() && (state == Player.STATE_BUFFERING || state == Player.STATE_READY);
    }

    @Override
    boolean isPlayingAd() {
        return playerWrapper != null && playerWrapper.isPlayingAd();
    }

    @Override
    boolean isLive() {
        return playerWrapper != null && playerWrapper.isLive();
    }

    @Override
    void onAdBreakCompleted() {
    }
}

/*
 * Turns the events of a two-part player (a content ExoPlayer and an ad ExoPlayer) into playback
 * analytics reported through the inherited monitor. attachPlayer registers one AnalyticsListener
 * on each player, and clearPlayback removes them. Each listener forwards seek, error, buffering
 * and state changes, and drops format and rate events that belong to whichever player is not
 * currently active. READY states on either player go through handleVideoPlaybackState or
 * handleAdPlaybackState, which stamp times in paramBuilder, drive the view and play timers and
 * send view, pause and resume. The overridden hooks pull positions, durations, rate, volume and
 * the live flag into paramBuilder.
 */
package jp.melrovio.streaksplayer.monitor;

import android.content.Context;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;

import jp.melrovio.streaksplayer.player.CompositeVideoPlayer;
import jp.melrovio.streaksplayer.player.PlayerWrapper;
import jp.melrovio.streaksplayer.player.PlaybackPositions;

public class StreaksPlayerMonitor extends BasePlaybackMonitor {
    /**
     * Listener on the content player; attachPlayer registers it, and most of its callbacks read
     * compositePlayer, so they depend on attachPlayer having set that field.
     */
    private final AnalyticsListener videoPlayerListener = new AnalyticsListener() {
        private void reportContentFormat(int trackType, Format format) {
            // Both players raise format events, so content formats are reported only while no ad
            // is playing; otherwise an ad's format would be booked as content.
            if (compositePlayer.isPlayingAd()) return;

            onFormatChanged(trackType, format);
            refreshPingTimer();
        }

        @Override
        public void onPositionDiscontinuity(EventTime eventTime, Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            // Only seek discontinuities start a seek; the seek ends when the player reaches READY
            // in onPlaybackStateChanged.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                onSeekStarted2();
            }
        }

        @Override
        public void onPlayWhenReadyChanged(EventTime eventTime, boolean playWhenReady, int playbackState) {
            // The current state is read from the video player itself, and the new playWhenReady
            // value comes from the callback.
            handleVideoPlaybackState(
                playWhenReady,
                compositePlayer.getVideoPlayer().getPlaybackState()
            );
        }

        @Override
        public void onPlaybackParametersChanged(EventTime eventTime, PlaybackParameters playbackParameters) {
            if (compositePlayer.isPlayingAd()) return;

            onPlaybackRateChanged(playbackParameters);
        }

        @Override
        public void onPlaybackStateChanged(EventTime eventTime, int playbackState) {
            if (playbackState == Player.STATE_BUFFERING) {
                // The guard marks only the first BUFFERING event of a stretch, so repeated events
                // keep the original waiting time and do not restart bufferTimer.
                if (!sessionState.isBuffering()) {
                    paramBuilder.put("waiting", System.currentTimeMillis());
                    sessionState.setBuffering(true);
                    bufferTimer.start();
                }
            } else {
                // Any state other than BUFFERING (READY, IDLE or ENDED) closes an open buffering
                // stretch.
                sendBufferEnd();
            }

            if (playbackState == Player.STATE_READY) {
                onSeekEnded();
            }

            handleVideoPlaybackState(
                compositePlayer.getVideoPlayer().getPlayWhenReady(),
                playbackState
            );

            // Updated last so that handleVideoPlaybackState still sees the previous state when it
            // decides whether to stamp canplay and canplaythrough.
            lastPlaybackState = playbackState;
        }

        @Override
        public void onPlayerError(EventTime eventTime, PlaybackException error) {
            onStalled(error);
        }

        @Override
        public void onTimelineChanged(EventTime eventTime, int reason) {
            if (compositePlayer == null) {
                return;
            }

            // Caches the content timeline in the field named player, which getPlayheadPosition
            // passes on with period.
            player = compositePlayer.getVideoPlayer().getCurrentTimeline();
        }

        @Override
        public void onAudioInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
            reportContentFormat(C.TRACK_TYPE_AUDIO, format);
        }

        @Override
        public void onVideoInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
            reportContentFormat(C.TRACK_TYPE_VIDEO, format);
        }
    };

    /**
     * Listener on the ad player, the mirror of the content listener: its format and rate events
     * count only while an ad is playing.
     */
    private final AnalyticsListener adPlayerListener = new AnalyticsListener() {
        private void reportAdFormat(int trackType, Format format) {
            if (!compositePlayer.isPlayingAd()) return;

            onFormatChanged(trackType, format);
            refreshPingTimer();
        }

        @Override
        public void onPlayWhenReadyChanged(EventTime eventTime, boolean playWhenReady, int reason) {
            if (compositePlayer.getAdPlayer() == null) return;

            handleAdPlaybackState(
                playWhenReady,
                compositePlayer.getAdPlayer().getPlaybackState()
            );
        }

        @Override
        public void onPlaybackParametersChanged(EventTime eventTime, PlaybackParameters playbackParameters) {
            if (!compositePlayer.isPlayingAd()) return;

            onPlaybackRateChanged(playbackParameters);
        }

        @Override
        public void onPlaybackStateChanged(EventTime eventTime, int playbackState) {
            // The ad player can be absent on the composite, and handleAdPlaybackState repeats the
            // null check for other callers.
            if (compositePlayer.getAdPlayer() == null) return;

            handleAdPlaybackState(
                compositePlayer.getAdPlayer().getPlayWhenReady(),
                playbackState
            );
        }

        @Override
        public void onPlayerError(EventTime eventTime, PlaybackException error) {
            onStalled(error);
        }

        @Override
        public void onAudioInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
            reportAdFormat(C.TRACK_TYPE_AUDIO, format);
        }

        @Override
        public void onVideoInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
            reportAdFormat(C.TRACK_TYPE_VIDEO, format);
        }

        @Override
        public void onPositionDiscontinuity(EventTime eventTime, Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                onSeekStarted2();
            }
        }
    };

    /**
     * Previous content-player state. Its Java default of 0 matches no Player.STATE_* constant, so
     * the first READY is always treated as a change.
     */
    private int lastPlaybackState;
    /**
     * Null until attachPlayer accepts a player; clearPlayback leaves it set.
     */
    public CompositeVideoPlayer compositePlayer;

    private boolean isPlaybackActive(ExoPlayer player) {
        if (player == null) {
            return false;
        }

        int state = player.getPlaybackState();
        // IDLE and ENDED never count as active; BUFFERING counts only when the player intends to
        // play.
        return player.getPlayWhenReady() && (state == Player.STATE_BUFFERING || state == Player.STATE_READY);
    }

    float getPlayheadPosition(Player target) {
        if (target == null) {
            return 0f;
        }

        long positionMSec = PlaybackPositions.getCurrentPositionMs(
            target,
            player,
            period
        );

        // Whole seconds only
        return positionMSec >= 0L ? positionMSec / 1000L : 0f;
    }

    @Override
    void onAdBreakCompleted() {
        // Runs when an ad break ends, so the content READY handling runs even if the content
        // player raises no state change of its own.
        if (compositePlayer == null || compositePlayer.getVideoPlayer() == null) return;
        if (compositePlayer.isPlayingAd()) return;

        Player videoPlayer = compositePlayer.getVideoPlayer();
        handleVideoPlaybackState(
            videoPlayer.getPlayWhenReady(),
            videoPlayer.getPlaybackState()
        );
    }

    @Override
    boolean isLive() {
        if (compositePlayer == null) return false;

        return compositePlayer.isLive();
    }

    @Override
    boolean isContentStarted() {
        if (compositePlayer == null) return false;

        // Either player counts, so an active ad alone makes the content count as started.
        return isPlaybackActive(compositePlayer.getVideoPlayer()) ||
            isPlaybackActive(compositePlayer.getAdPlayer());
    }

    @Override
    void updateViewState() {
        // Durations are refreshed first, even when compositePlayer is null, because
        // updateDurations does its own null check.
        updateDurations();

        if (compositePlayer == null) {
            return;
        }

        Player videoPlayer = compositePlayer.getVideoPlayer();

        if (videoPlayer != null) {
            PlaybackParameters playbackParameters = videoPlayer.getPlaybackParameters();
            paramBuilder.put("playrate", playbackParameters.speed);
        }

        int systemVolume = getSystemVolume();

        // A negative system volume is skipped, so no volume or volumechange is recorded for it.
        if (systemVolume >= 0) {
            // volumechange is stamped only when putIfChanged reports that the stored volume
            // actually changed.
            boolean hasVolumeChanged = paramBuilder.putIfChanged("volume", systemVolume);
            if (hasVolumeChanged) {
                paramBuilder.put("volumechange", System.currentTimeMillis());
            }
        }
    }

    @Override
    void updateProgress() {
        if (compositePlayer == null) {
            return;
        }

        ExoPlayer videoPlayer = compositePlayer.getVideoPlayer();

        if (videoPlayer != null) {
            float playheadPosition = getPlayheadPosition(videoPlayer);
            paramBuilder.put("playhead", playheadPosition);
        }

        ExoPlayer adPlayer = compositePlayer.getAdPlayer();

        if (adPlayer != null) {
            float adPlayhead = getPlayheadPosition(adPlayer);
            paramBuilder.put("adPlayhead", adPlayhead);
        }

        long playheadAsUTC = compositePlayer.getCurrentPositionAsUTC();

        // Only a positive wall-clock position is recorded; zero or negative values leave any
        // earlier value in place.
        if (playheadAsUTC > 0) {
            paramBuilder.put("playheadAsUTC", playheadAsUTC);
        }
    }

    @Override
    boolean isPlayingAd() {
        if (compositePlayer == null) {
            return false;
        }

        return compositePlayer.isPlayingAd();
    }

    @Override
    void bindPlayer(PlayerWrapper player) {
        // The cast assumes the wrapper is a CompositeVideoPlayer; any other PlayerWrapper throws
        // ClassCastException.
        attachPlayer((CompositeVideoPlayer) player);
    }

    void attachPlayer(CompositeVideoPlayer player) {
        // Both sub-players must exist. Otherwise the call is ignored, and the previous
        // compositePlayer and listeners stay as they were.
        if (player == null || player.getVideoPlayer() == null || player.getAdPlayer() == null) return;

        compositePlayer = player;
        compositePlayer.getVideoPlayer().addAnalyticsListener(videoPlayerListener);
        compositePlayer.getAdPlayer().addAnalyticsListener(adPlayerListener);
    }

    @Override
    void clearPlayback() {
        // Only the listeners are detached; compositePlayer keeps its reference, so the hooks can
        // still read the players afterwards.
        if (compositePlayer != null) {
            ExoPlayer videoPlayer = compositePlayer.getVideoPlayer();
            ExoPlayer adPlayer = compositePlayer.getAdPlayer();

            if (videoPlayer != null) {
                videoPlayer.removeAnalyticsListener(videoPlayerListener);
            }

            if (adPlayer != null) {
                adPlayer.removeAnalyticsListener(adPlayerListener);
            }
        }
    }

    @Override
    void updateDurations() {
        if (compositePlayer == null) return;

        // Order matters: reportDuration may store a numeric duration first, and for live streams
        // the last step replaces it with null.
        reportDuration();
        reportAdDuration();
        boolean isLive = isLive();
        paramBuilder.put("live", isLive);
        if (isLive) paramBuilder.put("duration", null);
    }

    void reportDuration() {
        if (compositePlayer == null) return;

        Player videoPlayer = compositePlayer.getVideoPlayer();

        if (videoPlayer == null) {
            paramBuilder.put("duration", null);
            return;
        }

        long duration = videoPlayer.getDuration();

        // Unset durations (ExoPlayer's negative C.TIME_UNSET) and zero are skipped, so the last
        // known duration stays. For example, 90500 ms is stored as 90.
        if (0L < duration) {
            boolean hasDurationChanged = paramBuilder.putIfChanged("duration", duration / 1000);
            if (hasDurationChanged) {
                paramBuilder.put("durationchange", System.currentTimeMillis());
            }
        }
    }

    void reportAdDuration() {
        // Reads compositePlayer without a null check, so callers must ensure it is set, as
        // updateDurations does.
        Player adPlayer = compositePlayer.getAdPlayer();

        if (adPlayer != null) {
            long duration = adPlayer.getDuration();

            if (0L < duration) {
                // Unlike the content duration, a changed ad duration stamps no change time.
                paramBuilder.putIfChanged("adDuration", duration / 1000);
            }
        } else {
            paramBuilder.put("adDuration", null);
        }
    }

    public StreaksPlayerMonitor(Context context, MonitorLoader.MonitorInfoAdapter infoAdapter, String outputFormat) {
        super(context, infoAdapter, outputFormat);
    }

    /**
     * Only READY is handled. Buffering is tracked in onPlaybackStateChanged, and every other state
     * falls through unchanged.
     */
    void handleVideoPlaybackState(boolean playWhenReady, int playbackState) {
        if (compositePlayer == null || compositePlayer.getVideoPlayer() == null) return;

        ExoPlayer videoPlayer = compositePlayer.getVideoPlayer();

        switch (playbackState) {
            case Player.STATE_READY:
                // Holds the ad flag from before this call, so a return from an ad to READY content
                // can be detected even when the content state itself stayed READY.
                boolean wasPlaying = sessionState.isAd();
                sessionState.setAd(compositePlayer.isPlayingAd());

                // canplay is stamped for content that has just become READY or is resuming after
                // an ad. For example, BUFFERING to READY stamps both canplay and canplaythrough,
                // while IDLE to READY stamps only canplay.
                if (!compositePlayer.isPlayingAd()
                        && (lastPlaybackState != Player.STATE_READY || wasPlaying)) {
                    paramBuilder.put("canplay", System.currentTimeMillis());
                    if (lastPlaybackState == Player.STATE_BUFFERING) {
                        paramBuilder.put("canplaythrough", System.currentTimeMillis());
                    }
                }

                sendView();

                // When playing, the current rate and both formats are re-reported before the
                // timers start, because playback may resume without any format or rate change
                // event.
                if (playWhenReady) {
                    onPlaybackRateChanged(videoPlayer.getPlaybackParameters());
                    onFormatChanged(C.TRACK_TYPE_VIDEO, videoPlayer.getVideoFormat());
                    onFormatChanged(C.TRACK_TYPE_AUDIO, videoPlayer.getAudioFormat());

                    startTimer(viewTimer);
                    startTimer(playTimer);
                    paramBuilder.put("playing", System.currentTimeMillis());
                    if (sessionState.isPause()) {
                        sendResume();
                    }
                } else {
                    if (!sessionState.isPause()) {
                        sendPause();
                    }

                    // When paused, the view timer is always read, and the play timer only for
                    // content, since sessionState may still mark an ad.
                    getTimerValue(viewTimer);

                    if (!sessionState.isAd()) {
                        getTimerValue(playTimer);
                    }
                }

                // Runs on every READY, whether playing or paused, so rate and volume stay current
                // at each transition.
                updateViewState();

                break;
            default:
                break;
        }
    }

    void handleAdPlaybackState(boolean playWhenReady, int playbackState) {
        if (compositePlayer == null || compositePlayer.getAdPlayer() == null) return;

        ExoPlayer adPlayer = compositePlayer.getAdPlayer();

        switch (playbackState) {
            case Player.STATE_READY:
                // Reaching READY ends any seek on the ad player, matching the content listener's
                // handling.
                onSeekEnded();

                if (playWhenReady) {
                    sessionState.setAd(true);
                    // sendView is skipped once the session has joined, so an ad starting
                    // mid-session does not send a second view.
                    if (!sessionState.isJoin()) sendView();
                    onPlaybackRateChanged(adPlayer.getPlaybackParameters());
                    onFormatChanged(C.TRACK_TYPE_VIDEO, adPlayer.getVideoFormat());
                    onFormatChanged(C.TRACK_TYPE_AUDIO, adPlayer.getAudioFormat());
                    // Unlike content, a paused ad does nothing beyond ending the seek: no pause is
                    // sent and no timer is read.
                    startTimer(playTimer);
                }

                break;
            default:
                break;
        }
    }
}

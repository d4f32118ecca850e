/*
 * Turns the events of a composite player's two ExoPlayer instances, one for content and one for
 * ads, into timestamps, timer calls and values written to the inherited paramBuilder and
 * sessionState. bindPlayer stores the composite player and attaches one AnalyticsListener to each
 * inner player, and clearPlayback detaches them. Both listeners funnel into updatePlaybackState,
 * which re-reads both players and drives start, pause, end, timers, rate and format reporting,
 * keeping the last content state and playWhenReady between calls. Content listener rate and format
 * events count only while no ad plays, and the ad listener's only while one does. updateProgress,
 * updateViewState and updateDurations pull positions, durations, live flag, rate and volume on
 * demand.
 */
package jp.melrovio.streaksplayer.monitor;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;

import jp.melrovio.streaksplayer.player.CompositeVideoPlayer2;
import jp.melrovio.streaksplayer.player.PlaybackPositions;
import jp.melrovio.streaksplayer.player.PlayerWrapper;

public class CompositePlayerMonitor extends BasePlaybackMonitor {
    /**
     * Holds the simple name of CompositeVideoPlayer2, not of this monitor class.
     */
    public static final String TAG2 = CompositeVideoPlayer2.class.getSimpleName();

    public CompositePlayerMonitor(
            Context context, MonitorLoader.MonitorInfoAdapter adapter, String debugMonitorId) {
        super(context, adapter, debugMonitorId);
    }

    /**
     * Set by bindPlayer and never cleared here; updatePlaybackState, updateDuration,
     * updateAdDuration and updateViewState dereference it without a null check, so they need
     * bindPlayer to have run first.
     */
    public CompositeVideoPlayer2 compositePlayer;
    /**
     * Content player state seen by the previous updatePlaybackState call; it starts at 0, so the
     * first call that sees ready counts as an entry into ready and writes canplay.
     */
    private int lastPlaybackState;
    /**
     * playWhenReady from the previous call; with lastPlaybackState it decides whether a ready,
     * playing call writes a new playing timestamp.
     */
    private boolean lastPlayWhenReady;

    /**
     * Listener for the content player. Only seek starts, buffering, playback state, playWhenReady,
     * rate, timeline, errors and the three-argument format callbacks act. The other callbacks
     * keep the listener's defaults.
     */
    private final AnalyticsListener videoPlayerListener =
            new AnalyticsListener() {

                @Override
                public void onPositionDiscontinuity(AnalyticsListener.EventTime eventTime, Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                    // Only reason 1 (a seek) calls onSeekStarted2; other discontinuity reasons are ignored
                    // here. The ad listener does not handle this callback.
                    if (reason == 1) {
                        onSeekStarted2();
                    }
                }

                @Override
                public void onPlaybackStateChanged(
                        AnalyticsListener.EventTime eventTime, final int state) {
                    // State 2 is buffering: waiting is stamped and the buffer timer started only
                    // when isBuffering is still false, so repeated buffering reports in one
                    // episode keep the first timestamp.
                    if (state == 2) {
                        if (!sessionState.isBuffering()) {
                            paramBuilder.put("waiting", System.currentTimeMillis());
                            sessionState.setBuffering(true);
                            bufferTimer.start();
                        }
                    } else {
                        // Every non-buffering state, ready, idle and ended alike, goes through
                        // sendBufferEnd.
                        sendBufferEnd();
                    }

                    // Reaching ready (3) is what calls onSeekEnded, pairing with the
                    // onSeekStarted2 call made on a seek discontinuity.
                    if (state == 3) {
                        onSeekEnded();
                    }

                    // Runs after the buffering and seek bookkeeping above, so it sees the
                    // sessionState those steps updated.
                    updatePlaybackState();
                }

                @Override
                public void onPlaybackParametersChanged(AnalyticsListener.EventTime eventTime, PlaybackParameters playbackParameters) {
                    // The two listeners split rate reporting by isPlayingAd: the content player's
                    // rate counts only outside ads.
                    if (compositePlayer != null && !compositePlayer.isPlayingAd()) {
                        onPlaybackRateChanged(playbackParameters);
                    }
                }

                @Override
                public void onPlayerError(AnalyticsListener.EventTime eventTime, PlaybackException error) {
                    // Errors from the content player and from the ad player both go to onStalled.
                    onStalled(error);
                }

                @Override
                public void onTimelineChanged(AnalyticsListener.EventTime eventTime, final int reason) {
                    final CompositeVideoPlayer2 source = compositePlayer;
                    if (source != null) {
                        // Stores the content timeline in the inherited player field, which
                        // getPlayheadSeconds later passes to PlaybackPositions together with
                        // window.
                        player = source.getVideoPlayer().getCurrentTimeline();
                    }
                    updateDuration();
                }

                @Override
                public void onPlayWhenReadyChanged(AnalyticsListener.EventTime eventTime, boolean playWhenReady, int reason) {
                    // The new flag is not taken from this argument; updatePlaybackState re-reads
                    // it from the player.
                    updatePlaybackState();
                }

                @Override
                public void onAudioInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format,
                        DecoderReuseEvaluation decoderReuseEvaluation) {
                    // Same split as the rate: content format changes are dropped while an ad
                    // plays. The local copy keeps the null check and the isPlayingAd call on the
                    // same object. Only this three-argument overload acts; 1 comes from the audio
                    // callback and 2 from the video one, the same pairing as the getAudioFormat()
                    // and getVideoFormat() calls in updatePlaybackState.
                    final CompositeVideoPlayer2 source = compositePlayer;
                    if (source != null && !source.isPlayingAd()) {
                        onFormatChanged(1, format);
                        refreshPingTimer();
                    }
                }

                @Override
                public void onVideoInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format,
                        DecoderReuseEvaluation decoderReuseEvaluation) {
                    final CompositeVideoPlayer2 source = compositePlayer;
                    if (source != null && !source.isPlayingAd()) {
                        onFormatChanged(2, format);
                        refreshPingTimer();
                    }
                }

            };

    /**
     * Listener for the ad player. Rate
     * and format events act only while isPlayingAd is true, and state is re-evaluated from
     * onPlayerStateChanged.
     */
    private final AnalyticsListener adPlayerListener =
            new AnalyticsListener() {

                @Override
                public void onPlaybackParametersChanged(AnalyticsListener.EventTime eventTime, PlaybackParameters playbackParameters) {
                    // Mirror of the content check: ad rate changes count only while isPlayingAd is
                    // true.
                    if (compositePlayer != null && compositePlayer.isPlayingAd()) {
                        onPlaybackRateChanged(playbackParameters);
                    }
                }

                @Override
                public void onPlayerError(AnalyticsListener.EventTime eventTime, PlaybackException error) {
                    onStalled(error);
                }

                // The ad listener re-evaluates state from this callback. It keeps the
                // defaults of onPlaybackStateChanged and onPlayWhenReadyChanged, and keeps no
                // waiting or seek tracking of its own.
                @Override
                public void onPlayerStateChanged(AnalyticsListener.EventTime eventTime, final boolean playWhenReady, final int playbackState) {
                    updatePlaybackState();
                }

                @Override
                public void onAudioInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format,
                        DecoderReuseEvaluation decoderReuseEvaluation) {
                    final CompositeVideoPlayer2 source = compositePlayer;
                    if (source != null && source.isPlayingAd()) {
                        onFormatChanged(1, format);
                        refreshPingTimer();
                    }
                }

                @Override
                public void onVideoInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format,
                        DecoderReuseEvaluation decoderReuseEvaluation) {
                    final CompositeVideoPlayer2 source = compositePlayer;
                    if (source != null && source.isPlayingAd()) {
                        onFormatChanged(2, format);
                        refreshPingTimer();
                    }
                }

            };

    /**
     * Returns the content playhead in whole seconds: the millisecond position is divided by 1000
     * as a long before widening to float, so 12345 ms gives 12.0; a negative position or a null
     * player gives 0.
     */
    private float getPlayheadSeconds(ExoPlayer exoPlayer) {
        float playhead = 0;
        if (exoPlayer == null) {
            return playhead;
        }

        long approximatePosition = PlaybackPositions.getApproximatePosition(exoPlayer, player, window);
        playhead = (0L <= approximatePosition) ? approximatePosition / 1000 : 0;
        return playhead;
    }

    /**
     * Re-derives the session from the current state of both players rather than from the event
     * that called it, so both listeners and onAdModeChanged get the same result for the same
     * player state. Only the content player's ended and ready states drive ended, canplay,
     * playing, pause and the timers; the ad player adds a last start, rate and format report when
     * it is ready and playing.
     */
    private void updatePlaybackState() {
        final ExoPlayer exoPlayer =
                compositePlayer.getVideoPlayer();
        final ExoPlayer adPlayer = compositePlayer.getAdPlayer();

        if (exoPlayer == null) {
            return;
        }

        final int state = exoPlayer.getPlaybackState();
        final boolean playWhenReady = exoPlayer.getPlayWhenReady();
        // -1 stands for a missing ad player, so the adState == 3 check at the end fails.
        final int adState = (adPlayer == null) ? -1 : adPlayer.getPlaybackState();
        final boolean adPlayWhenReady = (adPlayer != null) && adPlayer.getPlayWhenReady();

        final boolean playingAd = compositePlayer.isPlayingAd();
        sessionState.setAd(playingAd);

        // 動画の終わり
        if (state == 4) {
            // ended is stamped once while the session end flag stays set, but the view timer goes
            // through getTimerValue on every ended call.
            if (!sessionState.isEnd()) {
                paramBuilder.put("ended", System.currentTimeMillis());
                sessionState.setEnd(true);
            }
            getTimerValue(viewTimer);
        }

        // ready
        if (state == 3) {
            // canplay is stamped on each entry into ready, and canplaythrough too when the
            // previous state was buffering. Example: 2 then 3 writes both, 1 then 3 writes only
            // canplay, 3 then 3 writes neither.
            if (lastPlaybackState != state) {
                paramBuilder.put("canplay", System.currentTimeMillis());
                if (lastPlaybackState == 2) {
                    paramBuilder.put("canplaythrough", System.currentTimeMillis());
                }
            }

            final Stopwatch timer;
            if (playWhenReady) {
                // 再生中
                onPlaybackRateChanged(exoPlayer.getPlaybackParameters());
                // Content rate and formats are reported on every ready, playing call, not only on
                // change; the ad block at the end runs later and reports the ad player's values
                // after these.
                onFormatChanged(2, exoPlayer.getVideoFormat());
                onFormatChanged(1, exoPlayer.getAudioFormat());
                startTimer(playTimer);
                // playing is stamped on entry into ready or when playWhenReady flips while already
                // ready, e.g. resuming from pause without rebuffering.
                if (lastPlaybackState != state || playWhenReady != lastPlayWhenReady) {
                    paramBuilder.put("playing", System.currentTimeMillis());
                }
                // triggerStart is called whenever the session has not started, ad or content
                // alike. Otherwise,
                // playing from a paused state calls finishSeekTimer.
                if (!sessionState.isStart()) {
                    // ユーザーによって最初の開始処理が呼ばれていない
                    // 自動的にスタート
                    triggerStart();
                } else if (sessionState.isPause()) {
                    // ad, contentで区別しない
                    finishSeekTimer();
                }
                // The view timer is started only for content; during an ad getTimerValue is called
                // on it instead.
                timer = viewTimer;
                if (!playingAd) {
                    startTimer(timer);
                } else {
                    getTimerValue(timer);
                }

            } else {
                // 停止中
                if (!sessionState.isStart()) {
                    // ユーザーによって最初の開始処理が呼ばれていない
                    // 自動的にスタート
                    triggerStart();
                } else if (sessionState.isStart() &&
                        !sessionState.isPause()) {
                    // ad, contentで区別しない
                    sendPause();
                }

                // Paused in ready: both the view and the play timer go through getTimerValue.
                timer = playTimer;
                getTimerValue(viewTimer);
                getTimerValue(timer);
            }

            // Runs only in the ready state, refreshing durations, live flag, rate and volume.
            updateViewState();
        }
        // Recorded on every call that gets past the null check, whatever the state, so the next
        // call compares against it.
        lastPlaybackState = state;
        lastPlayWhenReady = playWhenReady;
        // A ready, playing ad player calls triggerStart on every call, without checking isStart,
        // and its rate and formats are reported after the content values above.
        if (adState == 3 && adPlayWhenReady) {
            triggerStart();
            onPlaybackRateChanged(adPlayer.getPlaybackParameters());
            onFormatChanged(2, adPlayer.getVideoFormat());
            onFormatChanged(1, adPlayer.getAudioFormat());
            startTimer(playTimer);

        }
    }

    private boolean isActiveState(ExoPlayer player) {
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
        // Milliseconds are divided as longs, so 15900 ms is stored as 15; zero or negative stores
        // null.
        final long adDuration = compositePlayer.getAdDuration();
        if (0L < adDuration) {
            paramBuilder.putIfChanged("adDuration", adDuration / 1000);
        } else {
            paramBuilder.put("adDuration", null);
        }
    }

    private void updateDuration() {
        final long duration = compositePlayer.getDuration();
        // Live streams and non-positive durations store null; otherwise whole seconds, and
        // durationchange is stamped only when putIfChanged reports a new value, e.g. 90500 ms then
        // 90900 ms both give 90, so the second stamps nothing.
        if (compositePlayer.isLive() || duration <= 0) {
            paramBuilder.put("duration", null);
        } else {
            if (paramBuilder.putIfChanged("duration", duration / 1000)) {
                paramBuilder.put("durationchange", System.currentTimeMillis());
            }
        }
    }

    /**
     * Stores the composite player before attaching listeners, so callbacks find it set; a missing
     * inner player gets no listener. Calling it again attaches the same listener instances to the
     * new players without detaching them from earlier ones.
     */
    void bindPlayer(CompositeVideoPlayer2 source) {
        compositePlayer = source;
        final ExoPlayer exoPlayer =
                source.getVideoPlayer();
        final ExoPlayer adPlayer = source.getAdPlayer();

        if (exoPlayer != null) {
            exoPlayer.addAnalyticsListener(videoPlayerListener);
        }
        if (adPlayer != null) {
            adPlayer.addAnalyticsListener(adPlayerListener);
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
        // True while either the content or the ad player is buffering or ready with playWhenReady
        // set.
        return isActiveState(compositePlayer.getVideoPlayer())
                || isActiveState(compositePlayer.getAdPlayer());
    }

    @Override
    boolean isPlayingAd() {
        CompositeVideoPlayer2 source = compositePlayer;
        if (source == null) {
            return false;
        }
        return compositePlayer.isPlayingAd();
    }

    /**
     * Detaches the same listener instances bindPlayer attached; compositePlayer stays set, so
     * isLive, isPlayingAd and updateProgress keep reading it afterwards.
     */
    @Override
    void clearPlayback() {
        CompositeVideoPlayer2 source = compositePlayer;
        if (source == null) {
            return;
        }
        final ExoPlayer exoPlayer =
                compositePlayer.getVideoPlayer();
        final ExoPlayer adPlayer = compositePlayer.getAdPlayer();
        if (exoPlayer != null) {
            exoPlayer.removeAnalyticsListener(videoPlayerListener);
        }
        if (adPlayer != null) {
            adPlayer.removeAnalyticsListener(adPlayerListener);
        }
    }

    @Override
    void updateDurations() {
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

        paramBuilder.put("playhead", playhead);

        // 広告のプレイヘッド
        long adPosition = compositePlayer.getAdCurrentPosition();
        // Unlike the content playhead, the ad playhead keeps fractions: 12345 ms gives 12.345, and
        // negative positions give 0.
        final float adPlayhead = (0L <= adPosition) ? adPosition / 1000.0f : 0;
        paramBuilder.put("adPlayhead", adPlayhead);
        updateAdDuration();

        final long playheadAsUTC = compositePlayer.getCurrentPositionAsUTC();
        // playheadAsUTC is written only when positive.
        if (0L < playheadAsUTC) {
            paramBuilder.put("playheadAsUTC", playheadAsUTC);
        }
    }
    @Override
    void updateViewState() {
        updateDurations();
        final boolean isLive = compositePlayer.isLive();
        paramBuilder.put("live", isLive);
        Player exoPlayer =
                compositePlayer.getVideoPlayer();

        if (exoPlayer != null) {
            // 再生速度
            final PlaybackParameters playbackParameters = exoPlayer.getPlaybackParameters();
            // Rate comes from the content player only, even while an ad plays.
            paramBuilder.put("playrate", playbackParameters.speed);
        }

        // 音量
        int volume = getSystemVolume();
        // A negative volume from getSystemVolume is skipped, and volumechange is stamped only when
        // the stored volume changes.
        if (0 <= volume) {
            if (paramBuilder.putIfChanged("volume", volume)) {
                paramBuilder.put("volumechange", System.currentTimeMillis());
            }
        }
    }

    @Override
    public void onAdModeChanged(boolean playing, int adGroupIndex, int adIndex) {
        // The ad mode arguments are not used; state is re-read from both players instead.
        updatePlaybackState();
    }

    @Override
    void onAdBreakCompleted() {

    }
}

/*
 * Tracks one playback session and reports it as named events to the host from the info adapter,
 * via a new MonitorRequest per send, and gives each registered listener its own copy of every
 * event's parameters. State is shared across all steps: sessionState flags fix the event order,
 * paramBuilder collects key/value fields that each build*Params call snapshots, and six
 * stopwatches time viewing, play, join, buffering, pause and seek. The expected order is
 * changeSource (sends init), triggerStart (sends start), sendView (sends join, then view or
 * adView), and finally release (sends stop). An init or start that fails is kept and resent before
 * later events. A session that is too old or idle too long is stopped and restarted. Subclasses
 * supply player-specific values through the abstract hooks.
 */
package jp.melrovio.streaksplayer.monitor;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.StreaksPlaybackException;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.util.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.melrovio.streaksplayer.enums.DeliveryMethod;
import jp.melrovio.streaksplayer.enums.DrmType;
import jp.melrovio.streaksplayer.enums.LifecycleEvent;
import jp.melrovio.streaksplayer.model.STRAd;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.player.PlayerWrapper;
import jp.melrovio.streaksplayer.player.STRPlayerListener;
import jp.melrovio.streaksplayer.util.STRUtil;

/**
 * 再生イベント監視を主管するベースモニター。
 */
public abstract class BasePlaybackMonitor implements STRPlayerListener {
    private static final String TAG = "Monitor";

    /**
     * Passed to every MonitorRequest this monitor creates.
     */
    private final String monitorId;
    private final Context context;
    /**
     * Copy-on-write, so a listener may add or remove listeners while the loops below are sending
     * to the list. addListener uses addIfAbsent, so one listener is never notified twice for the
     * same event.
     */
    private final CopyOnWriteArrayList<MonitorLoader.MonitorEventListener> listeners;
    /**
     * Holds the init, start, play, join, pause, resume, buffering, fail, end and ad flags that
     * gate each send method. Its enabled field blocks all sending when false.
     */
    protected final MonitoringStatus sessionState;
    /**
     * Collects fields from every callback. A build*Params call turns the collected fields into the
     * map for one event. reset() is called when the source changes or the session resets.
     */
    protected final MonitorParamBuilder paramBuilder;
    private AudioManager audioManager;
    private VolumeReceiver volumeReceiver;

    /**
     * Set to null by release. After that createSender returns null, so every send method stops at
     * its first check.
     */
    private MonitorLoader.MonitorInfoAdapter infoAdapter;

    protected Timeline player;
    private String sessionId;

    private STRSource source;

    /**
     * Set when init succeeds. Zero means the session age is unknown, and isSessionAgeExpired then
     * returns false.
     */
    private long sessionStartTime;
    /**
     * Set after any successful send. Zero turns off idle expiry in isIdleSessionExpired.
     */
    private long lastActivityTime;
    /**
     * Sum of the bytes reported by onBandwidthSample since the last updateMetrics, which writes it
     * as throughput and then zeroes it.
     */
    private long bytesTransferred = 0;

    /**
     * Maps "init" or "start" to the parameters of a send that failed. flushPendingEvents resends
     * them in that order before any later event.
     */
    private final HashMap pendingEvents = new HashMap();
    /**
     * viewTimer and playTimer give vt and pt. joinTimer runs from start to join, and the other
     * three give the buffer, pause and seek durations.
     */
    protected final Stopwatch viewTimer = new Stopwatch();
    protected final Stopwatch playTimer = new Stopwatch();
    protected final Stopwatch joinTimer = new Stopwatch();
    protected final Stopwatch bufferTimer = new Stopwatch();
    protected final Stopwatch pauseTimer = new Stopwatch();
    protected final Stopwatch seekTimer = new Stopwatch();
    /**
     * Null until the first refreshPingTimer after init. cancelPingTimer sets it back to null, so
     * the next refresh creates a new timer.
     */
    protected PingTimer pingTimer;
    /**
     * Set by onSeekPending only once the session has started. It gates both seek callbacks, and
     * onSeekEnded clears it.
     */
    private boolean seeking = false;
    protected boolean inAdBreak = false;
    protected final Timeline.Window window;
    protected final Timeline.Period period;

    /**
     * Watches the whole process, not one activity. It is added in the constructor and removed in
     * release.
     */
    private final LifecycleObserver lifecycleObserver = new LifecycleObserver() {
        /**
         * アプリがフォアグラウンドに戻ったイベントを処理します。
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        private void onStart(LifecycleOwner owner) {
            // putIfChanged is true only on a real change, so a repeated ON_START does not stamp a
            // new visibilitychange time.
            if (paramBuilder.putIfChanged("background", false)) {
                paramBuilder.put("visibilitychange", System.currentTimeMillis());
            }
            // Restarts the ping countdown, so the next ping comes one full interval after the app
            // comes back.
            refreshPingTimer();
        }

        /**
         * アプリがバックグラウンドに移動したイベントを処理します。
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        private void onStop(LifecycleOwner owner) {
            if (paramBuilder.putIfChanged("background", true)) {
                paramBuilder.put("visibilitychange", System.currentTimeMillis());
            }
            refreshPingTimer();
        }
    };

    /**
     * Returns -1 when there is no context. The AudioManager is fetched once and then reused.
     */
    protected int getSystemVolume() {
        if (context == null) return -1;
        if (audioManager == null)
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Every send method calls this first as its gate. Nothing is sent until changeSource has
     * stored a source with metrics, and nothing is sent after release clears the adapter. In debug
     * mode the adapter makes the request skip the network.
     */
    private MonitorRequest createSender() {
        if (source == null || source.getMetrics() == null) return null;
        if (infoAdapter == null) return null;
        MonitorRequest sender = new MonitorRequest(infoAdapter.getHost(), monitorId, context);
        sender.setSkipRequest(infoAdapter.isDebug());
        return sender;
    }

    /**
     * Returns -1 for a null stopwatch so callers need no null check.
     */
    protected long getTimerValue(Stopwatch timer) {
        if (timer == null) return -1;
        return timer.getTime();
    }

    private void refreshMetricsBeforeStop() {
        updateMetrics();
    }

    /**
     * The abort stamp is written before the sender check, so it stays in the builder even if no
     * stop goes out. Pending init or start is resent first, so the server gets them before stop.
     * Listeners get onStop even when sendWithCallback drops the request because monitoring is
     * disabled.
     */
    private void sendStop(boolean abort) {
        if (abort) {
            paramBuilder.put("abort", System.currentTimeMillis());
        }
        MonitorRequest sender = createSender();
        if (sender == null) return;
        flushPendingEvents();
        refreshMetricsBeforeStop();

        Map params = paramBuilder.buildStopParams();
        sendEvent("stop", params);
        Map finalParams = params;
        for (MonitorLoader.MonitorEventListener listener : listeners) {
            if (listener != null) listener.onStop(copyParams(finalParams));
        }
    }

    /**
     * startTimer, stopTimer and resetTimer all accept null. stopTimer returns -1 when the
     * stopwatch is null.
     */
    protected void startTimer(Stopwatch timer) {
        if (timer == null) return;
        timer.start();
    }

    protected long stopTimer(Stopwatch timer) {
        if (timer == null) return -1;
        return timer.stop();
    }

    protected void resetTimer(Stopwatch timer) {
        if (timer == null) return;
        timer.reset();
    }

    /**
     * Called by sendResume after the pause stopwatch has stopped. Metrics are refreshed first. The
     * reset makes the next pause measure from zero instead of adding to this one.
     */
    private void finishPauseTimer() {
        updateMetrics();
        paramBuilder.put("pauseDuration", pauseTimer.getDuration());
        resetTimer(pauseTimer);
    }

    /**
     * Takes the duration from the stopwatch that onSeekEnded stopped, then clears it for the next
     * seek.
     */
    protected void finishSeekTimer() {
        paramBuilder.put("seekDuration", seekTimer.getDuration());
        resetTimer(seekTimer);
    }

    /**
     * Writes the buffering time measured so far and then clears it. It runs only from
     * sendBufferEnd.
     */
    private void flushBufferTimer() {
        paramBuilder.put("bufferDuration", bufferTimer.getDuration());
        resetTimer(bufferTimer);
    }

    /**
     * The init flag is set before the parameters are built, so a second call returns early. This
     * holds even when the build throws and nothing is sent. If the send fails, the map is queued
     * for flushPendingEvents. If it succeeds, the session-age clock starts. Listeners are told
     * right after the send call, without waiting for its callback.
     */
    private void sendInit() {
        if (createSender() == null) return;
        if (sessionState.isInit() || !sessionState.enabled) return;
        sessionState.setInit(true);
        addSessionParams();

        Map params;
        try {
            params = paramBuilder.buildInitParams();
        } catch (MonitorParamBuilder.TurnBackTimeException e) {
            return;
        }
        Map reqParams = params;

        sendWithCallback("init", params, new MonitorRequest.RequestListener() {
            @Override
            public void onFailure() {
                pendingEvents.put("init", reqParams);
            }

            @Override
            public void onSuccess() {
                sessionStartTime = System.currentTimeMillis();
            }
        });

        for (MonitorLoader.MonitorEventListener listener : listeners) {
            if (listener != null) listener.onInit(copyParams(reqParams));
        }
    }

    /**
     * Needs init first and runs once per session. Flushing first lets a failed init go out before
     * start. joinTimer starts here, and sendJoin stops it, so joinDuration is the time from start
     * to join.
     */
    private void sendStart() {
        if (createSender() == null) return;
        if (!sessionState.isInit()) return;
        if (sessionState.isStart()) return;
        if (!sessionState.enabled) return;

        flushPendingEvents();
        sessionState.setStart(true);

        startTimer(joinTimer);
        addSessionParams();

        Map params;
        try {
            params = paramBuilder.buildStartParams();
        } catch (MonitorParamBuilder.TurnBackTimeException e) {
            return;
        }
        Map reqParams = params;

        sendWithCallback("start", params, new MonitorRequest.RequestListener() {
            @Override
            public void onFailure() {
                pendingEvents.put("start", reqParams);
            }
        });

        for (MonitorLoader.MonitorEventListener listener : listeners) {
            if (listener != null) listener.onStart(copyParams(reqParams));
        }
    }

    /**
     * The play flag makes join happen once per session. joinDuration is read after the stopwatch
     * stops, so it covers only start to join.
     */
    private void sendJoin() {
        if (createSender() == null) return;

        if (sessionState.isPlay() || !sessionState.enabled) return;

        flushPendingEvents();
        sessionState.setPlay(true);

        stopTimer(joinTimer);
        paramBuilder.put("joinDuration", joinTimer.getDuration());

        updateViewState();
        Map params;
        try {
            params = paramBuilder.buildJoinParams();
        } catch (MonitorParamBuilder.TurnBackTimeException e) {
            return;
        }
        sendEvent("join", params);
        for (MonitorLoader.MonitorEventListener listener : listeners) {
            if (listener != null) listener.onJoin(copyParams(params));
        }
    }

    /**
     * Sends the view or adView event, plus any init, start and join not sent yet. The first check
     * drops repeat calls once both content and an ad have been viewed in this session.
     */
    protected void sendView() {
        if (createSender() == null) return;
        if (sessionState.isJoin() && sessionState.adStatus.isView()) return;
        if (!sessionState.enabled) return;

        // 再セッションの要否をチェック
        if (restartSessionIfExpired()) return; // restart後に早期return

        // No init yet means any queued maps belong to a dead session, so they are dropped and a
        // fresh init and start go out in order.
        if (!sessionState.isInit()) {
            pendingEvents.clear();
            sendInit();
            sendStart();
        } else {
            flushPendingEvents();
        }

        if (!sessionState.isPlay()) {
            sendJoin();
        }

        // The ad-view flag and the join flag each allow one view event. sendAdStop and sendAdError
        // clear the ad flag, so each new ad can send adView again.
        if (sessionState.isAd()) {
            if (sessionState.adStatus.isView()) return;
            sessionState.adStatus.setView(true);
        } else {
            if (sessionState.isJoin()) return;
            sessionState.setJoin(true);
        }

        // Any buffering before the first frame is dropped, not reported as a bufferEnd.
        endBufferingState();

        // This is the first point where the ping timer is started or restarted.
        refreshPingTimer();

        addStartParams();

        String event;
        Map params;
        try {
            if (sessionState.isAd()) {
                event = "adView";
                params = paramBuilder.buildAdViewParams();
            } else {
                event = "view";
                params = paramBuilder.buildViewParams();
            }
        } catch (MonitorParamBuilder.TurnBackTimeException e) {
            // A build that throws means the clock went backwards. The expiry check may then find
            // the session idle-expired and restart it.
            restartSessionIfExpired();
            return;
        }

        sendEvent(event, params);

        Map finalParams = params;
        for (MonitorLoader.MonitorEventListener listener : listeners) {
            if (listener != null) {
                if (sessionState.isAd()) listener.onAdView(copyParams(finalParams));
                else listener.onView(copyParams(finalParams));
            }
        }
    }

    /**
     * The ad, seek, buffer, pause, resume, ping and error senders share this pattern: sender and
     * enabled checks, restart on expiry, flush queued events, build, send, then notify listeners.
     * If the session was restarted, the current event is dropped and the method returns.
     */
    private void sendAdBreakStart() {
        if (createSender() == null) return;
        if (!sessionState.enabled) return;

        if (restartSessionIfExpired()) return;

        flushPendingEvents();
        Map params;
        try {
            params = paramBuilder.buildAdBreakParams();
        } catch (MonitorParamBuilder.TurnBackTimeException e) {
            restartSessionIfExpired();
            return;
        }
        // Both ad-break events use buildAdBreakParams and differ only in event name and listener
        // method.
        sendEvent("adBreakStart", params);
        for (MonitorLoader.MonitorEventListener listener : listeners) {
            if (listener != null) listener.onAdBreakStart(copyParams(params));
        }
    }

    private void sendAdStart() {
        if (createSender() == null) return;
        if (!sessionState.enabled) return;

        if (restartSessionIfExpired()) return;

        flushPendingEvents();
        Map params;
        try {
            params = paramBuilder.buildAdParams();
        } catch (MonitorParamBuilder.TurnBackTimeException e) {
            restartSessionIfExpired();
            return;
        }
        sendEvent("adStart", params);
        for (MonitorLoader.MonitorEventListener listener : listeners) {
            if (listener != null) listener.onAdStart(copyParams(params));
        }
    }

    private void sendAdStop() {
        if (createSender() == null) return;
        if (!sessionState.enabled) return;

        if (restartSessionIfExpired()) return;

        flushPendingEvents();
        // The ad-view flag is cleared before building, so the next ad's first view in sendView
        // sends adView again.
        sessionState.adStatus.setView(false);
        Map params;
        try {
            params = paramBuilder.buildAdParams();
        } catch (MonitorParamBuilder.TurnBackTimeException e) {
            restartSessionIfExpired();
            return;
        }
        sendEvent("adStop", params);
        for (MonitorLoader.MonitorEventListener listener : listeners) {
            if (listener != null) listener.onAdEnd(copyParams(params));
        }
    }

    private void sendAdError() {
        if (createSender() == null) return;
        if (!sessionState.enabled) return;

        if (restartSessionIfExpired()) return;

        flushPendingEvents();
        // An ad error also ends that ad's view, like sendAdStop.
        sessionState.adStatus.setView(false);
        Map params;
        try {
            params = paramBuilder.buildAdErrorParams();
        } catch (MonitorParamBuilder.TurnBackTimeException e) {
            restartSessionIfExpired();
            return;
        }
        sendEvent("adError", params);
        for (MonitorLoader.MonitorEventListener listener : listeners) {
            if (listener != null) listener.onAdError(copyParams(params));
        }
    }

    /**
     * Reached from onSeekEnded once the seek stopwatch has stopped.
     */
    protected void sendSeekEnd() {
        if (createSender() == null) return;
        if (!sessionState.enabled) return;

        if (restartSessionIfExpired()) return;

        flushPendingEvents();
        // Writes seekDuration and clears the seek stopwatch.
        finishSeekTimer();

        Map params;
        try {
            params = paramBuilder.buildSeekEndParams();
        } catch (MonitorParamBuilder.TurnBackTimeException e) {
            restartSessionIfExpired();
            return;
        }
        sendEvent("seekEnd", params);
        for (MonitorLoader.MonitorEventListener listener : listeners) {
            if (listener != null) listener.onSeekEnd(copyParams(params));
        }
    }

    /**
     * Sends bufferEnd only while buffering, with no playback failure, and once content has joined
     * or an ad is on screen. Buffering before that is cleared silently by endBufferingState in
     * sendView.
     */
    protected void sendBufferEnd() {
        if (createSender() == null) return;
        if (!sessionState.enabled) return;
        if (!sessionState.isBuffering()) return;
        if (sessionState.isFail()) return;
        if (!sessionState.isJoin() && !sessionState.adStatus.isView()) return;

        if (restartSessionIfExpired()) return;

        flushPendingEvents();
        flushBufferTimer();
        // The flag is cleared after bufferDuration is written, so the duration belongs to the
        // buffering spell that is just ending.
        sessionState.setBuffering(false);
        Map params;
        try {
            params = paramBuilder.buildBufferEndParams();
        } catch (MonitorParamBuilder.TurnBackTimeException e) {
            restartSessionIfExpired();
            return;
        }

        sendEvent("bufferEnd", params);
        for (MonitorLoader.MonitorEventListener listener : listeners) {
            if (listener != null) listener.onBufferEnd(copyParams(params));
        }
    }

    /**
     * Pause and resume flags toggle each other, so pause then resume then pause again sends three
     * events, while a second pause in a row sends nothing.
     */
    protected void sendPause() {
        if (createSender() == null) return;
        if (sessionState.isPause()) return;
        if (!sessionState.enabled) return;

        if (restartSessionIfExpired()) return;

        flushPendingEvents();
        sessionState.setPause(true);
        sessionState.setResume(false);
        // The pause stopwatch starts here and is stopped in sendResume, which reports its time as
        // pauseDuration.
        startTimer(pauseTimer);
        refreshMetrics();
        Map params;
        try {
            params = paramBuilder.buildPauseParams();
        } catch (MonitorParamBuilder.TurnBackTimeException e) {
            restartSessionIfExpired();
            return;
        }
        sendEvent("pause", params);
        for (MonitorLoader.MonitorEventListener listener : listeners) {
            if (listener != null) listener.onPause(copyParams(params));
        }
    }

    /**
     * The fail flag is cleared before the pause check, so any resume callback lets sendBufferEnd
     * work again, even when no resume event is sent.
     */
    protected void sendResume() {
        if (createSender() == null) return;
        sessionState.setFail(false);
        if (!sessionState.isPause()) return;
        if (sessionState.isResume()) return;
        if (!sessionState.enabled) return;

        if (restartSessionIfExpired()) return;

        flushPendingEvents();
        sessionState.setResume(true);
        sessionState.setPause(false);
        stopTimer(pauseTimer);
        finishPauseTimer();
        Map params;
        try {
            params = paramBuilder.buildResumeParams();
        } catch (MonitorParamBuilder.TurnBackTimeException e) {
            restartSessionIfExpired();
            return;
        }
        sendEvent("resume", params);
        for (MonitorLoader.MonitorEventListener listener : listeners) {
            if (listener != null) listener.onResume(copyParams(params));
        }
    }

    /**
     * Runs from the PingTimer callback at the adapter's ping interval. It sends current metrics,
     * with the buffering and ad flags passed to the builder.
     */
    private void sendPing() {
        if (createSender() == null) return;

        if (!sessionState.enabled) return;

        if (restartSessionIfExpired()) return;

        flushPendingEvents();
        updateMetrics();
        Map params;
        try {
            params = paramBuilder.buildPingParams(sessionState.isBuffering(), sessionState.isAd());
        } catch (MonitorParamBuilder.TurnBackTimeException e) {
            restartSessionIfExpired();
            return;
        }
        sendEvent("ping", params);
        for (MonitorLoader.MonitorEventListener listener : listeners) {
            if (listener != null) listener.onPing(copyParams(params));
        }
    }

    /**
     * Only content, not an ad, stamps firstplay. infoAdapter is used without a null check because
     * createSender has already proved it is set.
     */
    private void addStartParams() {
        if (!sessionState.isAd())
            paramBuilder.put("firstplay", System.currentTimeMillis());
        paramBuilder.put("session", getOrCreateSessionId());
        paramBuilder.put("mediaId", infoAdapter.getMediaId());
        paramBuilder.put("mediaRefId", infoAdapter.getMediaRefId());
        paramBuilder.put("contentId", infoAdapter.getContentId());
        updateViewState();
    }

    private void refreshMetrics() {
        updateMetrics();
    }

    /**
     * Needs monitoring enabled, an init sent and a positive ping interval. The first call creates
     * and starts the timer, and later calls restart its countdown.
     */
    protected void refreshPingTimer() {
        if (!sessionState.enabled) return;
        if (!sessionState.isInit()) return;
        if (infoAdapter == null || infoAdapter.getPingTime() <= 0) return;

        if (pingTimer == null) {
            pingTimer = new PingTimer(infoAdapter.getPingTime(), () -> sendPing());
            pingTimer.start();
        } else {
            pingTimer.restart();
        }
    }

    /**
     * Sets the field to null so refreshPingTimer builds a new timer next time.
     */
    protected void cancelPingTimer() {
        if (pingTimer == null) return;
        pingTimer.cancel();
        pingTimer = null;
    }

    /**
     * Uses the same session id as the events before it, and stamps the error time.
     */
    private void addErrorParams() {
        paramBuilder.put("session", getOrCreateSessionId());
        paramBuilder.put("error", System.currentTimeMillis());
    }

    /**
     * Does nothing until the ping timer exists, which is after the first view. For example, with a
     * last ping at 10,000 ms and a current time of 25,000 ms, diffTime is 15,000. With no ping
     * yet, or a negative gap, diffTime is 0. bufferDuration is written only while content, not an
     * ad, is buffering.
     */
    private void updateMetrics() {
        if (pingTimer == null || infoAdapter == null) return;

        paramBuilder.put("session", getOrCreateSessionId());

        long pingTime = pingTimer.getLastPingTime();
        long diff = 0;
        if (0 < pingTime) {
            diff = pingTimer.getCurrentPingTime() - pingTime;
        }
        if (diff < 0) diff = 0;
        paramBuilder.put("diffTime", diff);

        paramBuilder.put("pingTime", infoAdapter.getPingTime());
        updateProgress();
        paramBuilder.put("vt", viewTimer.getDuration());
        paramBuilder.put("pt", playTimer.getDuration());
        paramBuilder.put("live", isLive());
        paramBuilder.put("fullscreen", infoAdapter.isFullScreen());
        paramBuilder.put("playerSize", infoAdapter.getPlayerSize());
        if (sessionState.isBuffering()) {
            if (!sessionState.isAd()) {
                paramBuilder.put("bufferDuration", bufferTimer.getDuration());
            }
        }
        paramBuilder.put("pip", infoAdapter.isPip());

        updateDurations();

        // Throughput is written only when bytes arrived since the last update. Samples of 300,000
        // and 200,000 bytes give 500,000, and the counter then goes back to zero.
        if (0 < bytesTransferred) {
            paramBuilder.put("throughput", bytesTransferred);
            bytesTransferred = 0;
        }
    }

    /**
     * Only the byte count is used. Negative samples are ignored.
     */
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
        if (bytes < 0) return;
        bytesTransferred += bytes;
    }

    /**
     * A change from speed 1.0 to 1.5 stamps ratechange and restarts the ping countdown. Setting
     * the same speed again does nothing.
     */
    protected void onPlaybackRateChanged(PlaybackParameters playbackParameters) {
        if (paramBuilder.putIfChanged("playrate", playbackParameters.speed)) {
            paramBuilder.put("ratechange", System.currentTimeMillis());
            refreshPingTimer();
        }
    }

    /**
     * Only errors that STRUtil reports as retryable are stamped as a stall.
     */
    protected void onStalled(PlaybackException error) {
        if (!STRUtil.isRetryableError(error)) return;
        paramBuilder.put("stalled", System.currentTimeMillis());
    }

    /**
     * Does nothing unless onSeekPending has flagged a seek after start, so seeks before start
     * leave no seeking stamp and start no stopwatch.
     */
    protected void onSeekStarted2() {
        if (!seeking) return;
        paramBuilder.put("seeking", System.currentTimeMillis());
        startTimer(seekTimer);
    }

    /**
     * The flag is cleared before sending, so a repeated end callback for the same seek sends
     * nothing.
     */
    protected void onSeekEnded() {
        if (!seeking) return;
        seeking = false;

        paramBuilder.put("seeked", System.currentTimeMillis());
        stopTimer(seekTimer);

        sendSeekEnd();
    }

    /**
     * A type other than 1 or 2 changes no fields but still refreshes the view state.
     */
    protected void onFormatChanged(int type, Format format) {
        if (format == null) return;
        // 1: audio, 2: video
        if (type == 1) onAudioFormatChanged(format);
        else if (type == 2) onVideoFormatChanged(format);
        updateViewState();
    }

    private void onAudioFormatChanged(Format format) {
        if (!TextUtils.isEmpty(format.codecs)) {
            paramBuilder.put("audioCodec", format.codecs);
        }
        // -1 is ExoPlayer's Format.NO_VALUE, so unknown fields are skipped rather than sent as -1.
        if (format.sampleRate != -1) {
            paramBuilder.put("audioSamplingRate", format.sampleRate);
        }
        if (format.channelCount != -1) {
            paramBuilder.put("channels", format.channelCount);
        }
        paramBuilder.put("renditionswitch", System.currentTimeMillis());
    }

    private void onVideoFormatChanged(Format format) {
        int width = format.width;
        int height = format.height;
        if (width != -1 && height != -1) {
            // A 1280 by 720 format is sent as "1280x720". If either side is unknown, no resolution
            // is written.
            paramBuilder.put("resolution", width + "x" + height);
        }

        if (format.bitrate != -1) {
            paramBuilder.put("bitrate", format.bitrate);
        }

        if (!TextUtils.isEmpty(format.codecs)) {
            paramBuilder.put("videoCodec", format.codecs);
        }
        paramBuilder.put("renditionswitch", System.currentTimeMillis());
    }

    /**
     * Gives listeners maps separate from the builder's. Nested maps are copied again at every
     * depth, while other values are shared. A null input returns the immutable empty map.
     */
    private Map copyParams(Map params) {
        if (params == null) return Collections.EMPTY_MAP;
        Map newMap = new HashMap<>(params);
        for (String key : (Set<String>) params.keySet()) {
            Object param = params.get(key);
            if (param instanceof Map) newMap.put(key, copyParams((Map) param));
        }
        return newMap;
    }

    /**
     * Built once per session as the adapter's session plus "_" plus the current milliseconds.
     * resetSessionState clears it. It stays null while the adapter is null.
     */
    private String getOrCreateSessionId() {
        if (sessionId == null && infoAdapter != null) {
            sessionId = infoAdapter.getSession() + "_" + System.currentTimeMillis();
        }
        return sessionId;
    }
    
    /**
     * Sends nothing while disabled or without a sender. The callback is then never called, so
     * callers' failure handlers do not queue anything. Every success refreshes lastActivityTime,
     * which drives idle expiry.
     */
    private void sendWithCallback(String eventName, Map params, MonitorRequest.RequestListener callback) {
        MonitorRequest sender = createSender();
        if (sender != null && sessionState.enabled) {
            sender.send(eventName, params, new MonitorRequest.RequestListener() {
                @Override
                public void onFailure() {
                    if (callback != null) callback.onFailure();
                }

                @Override
                public void onSuccess() {
                    lastActivityTime = System.currentTimeMillis();
                    if (callback != null) callback.onSuccess();
                }
            });
        }
    }

    private void sendEvent(String eventName, Map params) {
        sendWithCallback(eventName, params, null);
    }

    /**
     * Seeks before the session has started are ignored.
     */
    public void onSeekPending(long currentPosition, long seekPosition) {
        if (!sessionState.isStart()) return;
        seeking = true;
    }

    /**
     * Ends buffering without a bufferEnd event and drops the time measured so far.
     */
    protected void endBufferingState() {
        if (!sessionState.isBuffering()) return;
        sessionState.setBuffering(false);
        resetTimer(bufferTimer);
    }

    /**
     * CONTENT_COMPLETE sets the end flag, and release then sends stop without the abort stamp.
     */
    @Override
    public void onReceiveLifecycleEvent(LifecycleEvent event) {
        if (event == null) return;
        switch (event) {
            case ALL_COMPLETE:
                getTimerValue(playTimer);
                break;
            case CONTENT_COMPLETE:
                paramBuilder.put("ended", System.currentTimeMillis());
                sessionState.setEnd(true);
                getTimerValue(viewTimer);
                break;
        }
    }

    /**
     * Play and pause positions are recorded only after start.
     */
    public void onPlay(long position) {
        if (sessionState.isStart()) paramBuilder.put("play", position);
    }

    public void onPauseRequested(long position) {
        if (!sessionState.isStart()) return;
        paramBuilder.put("pause", position);
    }

    /**
     * These fields go into the adError event sent next.
     */
    public void onAdErrorEvent(String message, String breakId, String adId) {
        paramBuilder.put("msg", message);
        paramBuilder.put("breakId", breakId);
        paramBuilder.put("adId", adId);
        sendAdError();
    }

    @Override
    public void onPlayerError(StreaksPlaybackException error) {
        // Only the cause's message is recorded. The error's own message is not used.
        Throwable cause = error.getCause();
        if (cause != null) {
            paramBuilder.put("msg", cause.getMessage());
        }
        sendError();
    }

    @Override
    public void onAdModeChanged(boolean inAdBreak, int adListContentId, int adPosition) {
    }

    /**
     * Sets the fail flag, which blocks sendBufferEnd until sendResume clears it. It also stops
     * pings.
     */
    private void sendError() {
        if (createSender() == null) return;
        if (!sessionState.enabled) return;

        if (restartSessionIfExpired()) return;

        flushPendingEvents();
        sessionState.setFail(true);
        cancelPingTimer();
        addErrorParams();
        Map params;
        try {
            params = paramBuilder.buildErrorParams();
        } catch (MonitorParamBuilder.TurnBackTimeException e) {
            restartSessionIfExpired();
            return;
        }
        sendEvent("error", params);
        for (MonitorLoader.MonitorEventListener listener : listeners) {
            if (listener != null) listener.onError(copyParams(params));
        }
    }

    /**
     * Sent as "adBreakStop" but given to listeners as onAdBreakEnd.
     */
    private void sendAdBreakEnd() {
        if (createSender() == null) return;
        if (!sessionState.enabled) return;

        if (restartSessionIfExpired()) return;

        flushPendingEvents();
        Map params;
        try {
            params = paramBuilder.buildAdBreakParams();
        } catch (MonitorParamBuilder.TurnBackTimeException e) {
            restartSessionIfExpired();
            return;
        }
        sendEvent("adBreakStop", params);
        for (MonitorLoader.MonitorEventListener listener : listeners) {
            if (listener != null) listener.onAdBreakEnd(copyParams(params));
        }
    }

    /**
     * Writes device, user, app, content and source fields before init and start. With no source,
     * the source keys are written as null, so no values from an earlier source remain.
     */
    private void addSessionParams() {
        if (infoAdapter == null) return;

        paramBuilder.put("session", getOrCreateSessionId());
        paramBuilder.put("os", infoAdapter.getOS());
        paramBuilder.put("catalog", infoAdapter.getCatalog());
        paramBuilder.put("osVersion", infoAdapter.getOsVersion());
        paramBuilder.put("deviceType", infoAdapter.getDeviceType());
        paramBuilder.put("deviceCode", infoAdapter.getDeviceCode());
        paramBuilder.put("deviceVendor", infoAdapter.getDeviceVendor());
        paramBuilder.put("deviceBrand", infoAdapter.getDeviceBrand());
        paramBuilder.put("deviceModel", infoAdapter.getDeviceModel());
        paramBuilder.put("deviceUUID", infoAdapter.getDeviceUUID());
        paramBuilder.put("ua", infoAdapter.getUserAgent());
        paramBuilder.put("vpn", infoAdapter.isVPN());
        paramBuilder.put("tor", infoAdapter.isTOR());
        paramBuilder.put("hosting", infoAdapter.isHosting());
        paramBuilder.put("publicProxy", infoAdapter.isPublicProxy());
        paramBuilder.put("country", infoAdapter.getCountry());
        paramBuilder.put("page", infoAdapter.getPage());
        paramBuilder.put("referer", infoAdapter.getReferer());
        paramBuilder.put("userId", infoAdapter.getUserId());
        paramBuilder.put("userType", infoAdapter.getUserType());
        paramBuilder.put("pingTime", infoAdapter.getPingTime());
        paramBuilder.put("title", infoAdapter.getTitle());
        paramBuilder.put("contentId", infoAdapter.getContentId());
        paramBuilder.put("contentType", infoAdapter.getContentType());
        paramBuilder.put("tags", infoAdapter.getTags());
        paramBuilder.put("appName", infoAdapter.getAppName());
        paramBuilder.put("appVersion", infoAdapter.getAppVersion());
        paramBuilder.put("playerName", infoAdapter.getPlayerName());
        paramBuilder.put("playerVersion", infoAdapter.getPlayerVersion());
        paramBuilder.put("obfuscateIp", infoAdapter.isObfuscateIp());
        paramBuilder.put("loadstart", System.currentTimeMillis());
        if (source != null && !TextUtils.isEmpty(source.getEpg())) {
            paramBuilder.put("epgId", source.getEpg());
        }
        paramBuilder.put("project", infoAdapter.getProject());
        paramBuilder.put("mediaId", infoAdapter.getMediaId());
        paramBuilder.put("mediaRefId", infoAdapter.getMediaRefId());
        paramBuilder.put("mediaType", infoAdapter.getMediaType());
        paramBuilder.put("session", getOrCreateSessionId());

        if (source != null) {
            String str = source.getSourceId();
            if (!TextUtils.isEmpty(str)) {
                paramBuilder.put("sourceId", str);
            }

            str = source.getVideoUrl();
            if (!TextUtils.isEmpty(str)) {
                paramBuilder.put("resource", str);
            }

            str = source.getEpg();
            if (!TextUtils.isEmpty(str)) {
                paramBuilder.put("epgId", str);
            }

            str = source.getPlaybackPolicy();
            if (!TextUtils.isEmpty(str)) {
                paramBuilder.put("playbackPolicy", str);
            }

            str = null;
            DeliveryMethod dlMethod = source.getDeliveryMethod();

            if (dlMethod != null) {
                // Maps the delivery method to the streamingType text. An unknown or null method
                // writes no streamingType.
                switch (dlMethod) {
                    case HLS:
                        str = "hls";
                        break;
                    case MPEG_DASH:
                        str = "dash";
                        break;
                    case MP4:
                        str = "mp4";
                        break;
                    case SMOOTH_STREAMING:
                        str = "mss";
                        break;
                    default:
                        str = null;
                        break;
                }
            }

            if (str != null) {
                paramBuilder.put("streamingType", str);
            }

            str = source.getCdn();

            if (!TextUtils.isEmpty(str)) {
                paramBuilder.put("cdn", str);
            }
            str = null;
            DrmType drmType = source.getDrmType();
            if (drmType != null) {
                // Only Widevine and PlayReady are written. Any other DRM type maps to an empty
                // string, so no drmType is written.
                switch (drmType) {
                    case WIDE_VINE:
                        str = "widevine";
                        break;
                    case PLAY_READY:
                        str = "playready";
                        break;
                    default:
                        str = "";
                        break;
                }
                if (!TextUtils.isEmpty(str)) {
                    paramBuilder.put("drmType", str);
                }
            }
            // channel and program use putIfChanged, unlike the other source fields.
            paramBuilder.putIfChanged("channel", source.getChannel());
            paramBuilder.putIfChanged("program", source.getProgram());
        } else {
            paramBuilder.put("streamingType", null);
            paramBuilder.put("cdn", null);
            paramBuilder.put("drmType", null);
            paramBuilder.put("sourceId", null);
            paramBuilder.put("resource", null);
            paramBuilder.put("epgId", null);
            paramBuilder.put("playbackPolicy", null);
            paramBuilder.putIfChanged("channel", null);
            paramBuilder.putIfChanged("program", null);
        }

        paramBuilder.put("param1", infoAdapter.getParam1());
        paramBuilder.put("param2", infoAdapter.getParam2());
        paramBuilder.put("param3", infoAdapter.getParam3());
        paramBuilder.put("param4", infoAdapter.getParam4());
        paramBuilder.put("param5", infoAdapter.getParam5());
        paramBuilder.put("param6", infoAdapter.getParam6());
        paramBuilder.put("param7", infoAdapter.getParam7());
        paramBuilder.put("param8", infoAdapter.getParam8());
        paramBuilder.put("param9", infoAdapter.getParam9());
        paramBuilder.put("param10", infoAdapter.getParam10());
        paramBuilder.put("param11", infoAdapter.getParam11());
        paramBuilder.put("param12", infoAdapter.getParam12());
        paramBuilder.put("param13", infoAdapter.getParam13());
        paramBuilder.put("param14", infoAdapter.getParam14());
        paramBuilder.put("param15", infoAdapter.getParam15());
        paramBuilder.put("param16", infoAdapter.getParam16());
        paramBuilder.put("param17", infoAdapter.getParam17());
        paramBuilder.put("param18", infoAdapter.getParam18());
        paramBuilder.put("param19", infoAdapter.getParam19());
        paramBuilder.put("param20", infoAdapter.getParam20());
    }

    /**
     * Called by release after the session reset.
     */
    abstract void clearPlayback();

    /**
     * Called by updateMetrics after the shared fields are written.
     */
    abstract void updateDurations();

    /**
     * Called on join, on view start, on format change and on enable.
     */
    abstract void updateViewState();

    abstract void bindPlayer(PlayerWrapper playerWrapper);

    /**
     * Registers the lifecycle observer with the process owner right away. release removes it
     * again.
     */
    public BasePlaybackMonitor(Context context, MonitorLoader.MonitorInfoAdapter infoAdapter, String monitorId) {
        this.context = context;
        this.infoAdapter = infoAdapter;
        listeners = new CopyOnWriteArrayList<>();
        sessionState = new MonitoringStatus();
        paramBuilder = new MonitorParamBuilder();
        this.monitorId = monitorId;
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
        window = new Timeline.Window();
        period = new Timeline.Period();
    }

    /**
     * Keeps the session flags, so enable can continue the same session. Only the volume receiver
     * and the pings stop.
     */
    public void disable() {
        if (!sessionState.enabled) return;
        sessionState.enabled = false;
        unregisterVolumeReceiver();
        cancelPingTimer();
    }

    /**
     * Pings restart only if the session had already started.
     */
    public void enable() {
        if (!sessionState.enabled) {
            sessionState.enabled = true;
            registerVolumeReceiver();
            updateViewState();
            if (sessionState.isStart()) {
                refreshPingTimer();
            }
        }
    }

    /**
     * Returns after cancelling pings if the new source has no metrics. This.source is then not
     * updated, so createSender keeps using the previous source. Otherwise any old session is
     * cleared, the adapter takes the new session and source, the builder is reset, and init is
     * sent. isReenter adds the srcchange stamp.
     */
    public void changeSource(STRSource source, boolean isReenter) {
        if (infoAdapter == null) return;
        cancelPingTimer();
        if (source.getMetrics() == null) return;
        registerVolumeReceiver();
        if (sessionState.isInit()) {
            resetSessionState();
        }
        this.source = source;
        infoAdapter.changeSession();
        infoAdapter.setParamBySource(source);
        paramBuilder.reset();
        if (isReenter) paramBuilder.put("srcchange", System.currentTimeMillis());
        sendInit();
    }

    public void addListener(MonitorLoader.MonitorEventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(MonitorLoader.MonitorEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Sends start only if init has already been sent.
     */
    public void triggerStart() {
        sendStart();
    }

    /**
     * Stop is sent first, while the session id, flags and adapter are still set. It carries the
     * abort stamp unless content completed. After the adapter is cleared, every send and
     * changeSource does nothing.
     */
    public void release() {
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);
        unregisterVolumeReceiver();
        sendStop(!sessionState.isEnd());
        resetSessionState();
        clearPlayback();
        stopTimer(viewTimer);
        stopTimer(playTimer);
        stopTimer(joinTimer);
        stopTimer(bufferTimer);
        stopTimer(pauseTimer);
        stopTimer(seekTimer);
        cancelPingTimer();
        listeners.clear();
        pendingEvents.clear();
        sessionState.enabled = false;
        infoAdapter = null;
    }

    /**
     * Resends init before start. Each map is removed before sending and put back on failure, so it
     * is never queued twice. Success sets the matching flag, and for init also starts the
     * session-age clock. Without a sender, the remaining maps stay queued.
     */
    private void flushPendingEvents() {
        if (!sessionState.enabled || pendingEvents.isEmpty()) return;

        String[] events = {"init", "start"};

        for (String eventName : events) {
            MonitorRequest sender = createSender();
            if (sender == null) return;
            final Map params = (Map) pendingEvents.remove(eventName);
            if (params == null || params.isEmpty()) continue;

            final String finalEventName = eventName;
            sender.send(eventName, params, new MonitorRequest.RequestListener() {
                @Override
                public void onFailure() {
                    pendingEvents.put(finalEventName, params);
                }

                @Override
                public void onSuccess() {
                    if (Util.areEqual((Object) "init", (Object) finalEventName)) {
                        sessionStartTime = System.currentTimeMillis();
                        sessionState.setInit(true);
                    } else if (Util.areEqual((Object) "start", (Object) finalEventName)) {
                        sessionState.setStart(true);
                    }
                }
            });
        }
    }

    /**
     * Returns false unless the session has an id and has expired. Otherwise stop goes out under
     * the old id, all state and stopwatches are cleared, and true is returned so the caller drops
     * its event. When content had started, init, start and view go out again. The nested sendView
     * does not restart again, because both expiry clocks were reset to zero or to now.
     */
    private boolean restartSessionIfExpired() {
        if (!isSessionAgeExpired() && !isIdleSessionExpired()) return false;
        if (sessionId == null) return false;

        sendStop(false);
        resetSessionState();
        cancelPingTimer();
        resetTimer(viewTimer);
        resetTimer(playTimer);
        resetTimer(joinTimer);
        resetTimer(bufferTimer);
        resetTimer(pauseTimer);
        resetTimer(seekTimer);
        if (isContentStarted()) {
            pendingEvents.clear();
            sendInit();
            sendStart();
            startTimer(playTimer);
            // The view timer starts only when no ad plays, so ad time is not counted as view time.
            if (!isPlayingAd()) startTimer(viewTimer);
            sendView();
        }
        return true;
    }

    /**
     * The max age is in seconds. With a start at 1,000,000 ms, a current time of 4,600,000 ms and
     * a max age of 3600, the age is 3,600,000 / 1000 = 3600, which counts as expired.
     */
    private boolean isSessionAgeExpired() {
        if (infoAdapter == null) return false;

        int maxAgeSec = infoAdapter.getSessionMaxAge();
        if (maxAgeSec <= 0) return false;
        if (sessionStartTime <= 0) return false;

        long ageSec = (System.currentTimeMillis() - sessionStartTime) / 1000L;
        return ageSec >= maxAgeSec;
    }

    /**
     * The idle limit is compared with a millisecond gap. With a last send at 1,000,000 ms, a clock
     * reading 930,000 is below 940,000 and counts as expired. At 950,000 the gap is -50,000, which
     * is never at or above a positive limit.
     */
    private boolean isIdleSessionExpired() {
        if (infoAdapter == null) return false;
        if (lastActivityTime <= 0) return false;

        long now = System.currentTimeMillis();
        long gap = now - lastActivityTime;

        // 端末時刻が巻き戻った場合も期限切れとみなす
        if (now < lastActivityTime - 60_000) return true;

        long expired = infoAdapter.getSessionExpired();
        return 0 < expired && expired <= gap;
    }

    /**
     * Zeroing both clocks turns off both expiry checks until the next successful send.
     */
    private void resetSessionState() {
        sessionState.reset();
        sessionId = null;
        lastActivityTime = 0;
        sessionStartTime = 0;
        bytesTransferred = 0;
        paramBuilder.reset();
    }

    /**
     * inAdBreak is cleared before the event is sent. The subclass hook runs after the adBreakStop
     * event.
     */
    public void onAdBreakEnded(String breakId, String breakTimeOffset, String breakType) {
        inAdBreak = false;
        paramBuilder.put("breakId", breakId);
        paramBuilder.put("breakTimeOffset", breakTimeOffset);
        paramBuilder.put("breakType", breakType);
        sendAdBreakEnd();
        onAdBreakCompleted();
    }

    public void onAdBreakStarted(String breakId, String breakTimeOffset, String breakType) {
        inAdBreak = true;
        paramBuilder.put("breakId", breakId);
        paramBuilder.put("breakTimeOffset", breakTimeOffset);
        paramBuilder.put("breakType", breakType);
        sendAdBreakStart();
    }

    /**
     * A null ad leaves the earlier ad fields untouched before adStart is sent.
     */
    public void onAdStarted(STRAd ad) {
        if (ad != null) {
            paramBuilder.put("adId", ad.getAdId());
            paramBuilder.put("adTitle", ad.getTitle());
            paramBuilder.put("adSystem", ad.getAdSystem());
            paramBuilder.put("adDescription", ad.getDescription());
            paramBuilder.put("adContentType", ad.getContentType());
            paramBuilder.put("adCreativeId", ad.getCreativeId());
        }
        sendAdStart();
    }

    public void onAdStopped(STRAd ad) {
        if (ad != null) {
            paramBuilder.put("adId", ad.getAdId());
            paramBuilder.put("adTitle", ad.getTitle());
            paramBuilder.put("adSystem", ad.getAdSystem());
            paramBuilder.put("adDescription", ad.getDescription());
            paramBuilder.put("adContentType", ad.getContentType());
            paramBuilder.put("adCreativeId", ad.getCreativeId());
        }
        sendAdStop();
    }

    abstract void onAdBreakCompleted();
    
    /**
     * Registers at most one receiver. Exceptions from registering are swallowed.
     */
    private void registerVolumeReceiver() {
        if (volumeReceiver != null || context == null) return;

        try {
            volumeReceiver = new VolumeReceiver((streamType, volume) -> onVolumeChanged(streamType, volume));
            IntentFilter filter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
            context.registerReceiver(volumeReceiver, filter);
        } catch (Exception ignored) {
        }
    }

    /**
     * The field is cleared only after unregistering succeeds.
     */
    private void unregisterVolumeReceiver() {
        if (context == null || volumeReceiver == null) return;

        try {
            context.unregisterReceiver(volumeReceiver);
            volumeReceiver = null;
        } catch (Exception ignore) {
        }
    }

    /**
     * The stream type is ignored. A volumechange time is stamped only when the volume value
     * actually changes.
     */
    private void onVolumeChanged(int streamType, int volume) {
        if (paramBuilder.putIfChanged("volume", volume)) {
            paramBuilder.put("volumechange", System.currentTimeMillis());
        }
    }

    /**
     * isContentStarted and isPlayingAd decide what a session restart sends again. isLive and
     * updateProgress feed updateMetrics.
     */
    abstract boolean isContentStarted();
    abstract boolean isPlayingAd();
    abstract boolean isLive();
    abstract void updateProgress();
}

/*
 * Fronts the monitoring for one player: it picks a concrete monitor that matches the player type
 * and forwards player, ad, media, bandwidth and lifecycle events to it. Until attachPlayer creates
 * that delegate, every forwarded event is dropped and listeners wait in a pending list, which
 * attachPlayer then adds to the delegate. onCurrentMediaSet decides whether a new source starts a
 * new session, using the last URL and any URL set by a fallback. release drops the delegate, the
 * pending listeners and the info adapter.
 */
package jp.melrovio.streaksplayer.monitor;

import android.content.Context;
import android.view.View;

import com.google.android.exoplayer2.StreaksPlaybackException;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

import java.util.concurrent.CopyOnWriteArrayList;

import jp.melrovio.streaksplayer.enums.LifecycleEvent;
import jp.melrovio.streaksplayer.model.STRAd;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.player.CompositeSSAIPlayer;
import jp.melrovio.streaksplayer.player.CompositeVideoPlayer;
import jp.melrovio.streaksplayer.player.CompositeVideoPlayer2;
import jp.melrovio.streaksplayer.player.PlayerWrapper;
import jp.melrovio.streaksplayer.player.STRPlayerListener;
import jp.melrovio.streaksplayer.player.SinglePlayer;

public class MonitorManager implements MonitorLoader, STRPlayerListener, AdMonitor, MediaSourceListener,
        BandwidthMeter.EventListener {

    private final Context context;
    private MonitorLoader.MonitorInfoAdapter infoAdapter;
    private BasePlaybackMonitor delegate;
    /**
     * Holds listeners registered before a delegate exists. addIfAbsent keeps out duplicates, and
     * the copy-on-write list lets attachPlayer iterate over it while listeners are added or
     * removed.
     */
    private final CopyOnWriteArrayList<MonitorLoader.MonitorEventListener> pendingListeners = new CopyOnWriteArrayList<>();
    private String currentUrl;

    private final String monitorId;
    /**
     * Holds the URL set by the latest fallback. It is cleared each time onCurrentMediaSet starts a
     * session.
     */
    private String fallbackUrl;

    public MonitorManager(Context context, MonitorInfoAdapter adapter, String monitorId) {
        this.context = context;
        this.infoAdapter = adapter;
        this.monitorId = monitorId;
    }

    @Override
    public void addEventListener(MonitorEventListener listener) {
        if (delegate != null) {
            delegate.addListener(listener);
        } else {
            // Held until attachPlayer creates a delegate; it is also added to the delegate when
            // attachPlayer is called again.
            pendingListeners.addIfAbsent(listener);
        }
    }

    @Override
    public void onAdBreakEnded(String level, String breakId, String breakOffsetMs) {
        if (delegate != null)
            delegate.onAdBreakEnded(level, breakId, breakOffsetMs);
    }

    @Override
    public void callPause(long playheadPositionMs) {
        if (delegate != null) {
            delegate.onPauseRequested(playheadPositionMs);
        }
    }

    @Override
    public void callPlay(long playheadPositionMs) {
        if (delegate != null) {
            delegate.onPlay(playheadPositionMs);
        }
    }

    @Override
    public void callSeekTo(long fromPositionMs, long toPositionMs) {
        if (delegate != null) {
            delegate.onSeekPending(fromPositionMs, toPositionMs);
        }
    }

    /**
     * A rate change sends nothing: the monitor reads the rate from the player.
     */
    @Override
    public void callSetRate(float playbackRate, long playheadPositionMs) {
    }

    @Override
    public void onAdModeChanged(boolean isAd, int currentIndex, int adGroupIndex) {
        if (delegate != null) {
            delegate.onAdModeChanged(isAd, currentIndex, adGroupIndex);
        }
    }

    @Override
    public void onAdBreakStarted(String type, String name, String id) {
        if (delegate != null)
            delegate.onAdBreakStarted(type, name, id);
    }

    @Override
    public void onAdErrorEvent(String errorType, String message, String assetUri) {
        if (delegate != null)
            delegate.onAdErrorEvent(errorType, message, assetUri);
    }

    @Override
    public void onAdStarted(STRAd ad) {
        if (delegate != null)
            delegate.onAdStarted(ad);
    }

    @Override
    public void onAdStopped(STRAd ad) {
        if (delegate != null)
            delegate.onAdStopped(ad);
    }

    @Override
    public void onBandwidthSample(int elapsedMs, long bytesTransferred, long bitrateEstimate) {
        if (delegate != null)
            delegate.onBandwidthSample(elapsedMs, bytesTransferred, bitrateEstimate);
    }

    @Override
    public void onCurrentMediaSet(STRSource source) {
        if (source == null || delegate == null)
            return;
        String url = source.getVideoUrl();
        // The first source calls changeSource with false. The same URL again is ignored unless a
        // fallback has just set it. A different URL, or a fallback's URL, calls changeSource with
        // true. Example: current "a" and a fallback reports "a", so fallbackUrl equals the URL and
        // the session restarts; "a" with no fallback returns early.
        if (currentUrl == null) {
            delegate.changeSource(source, false);
        } else if ((fallbackUrl == null || !fallbackUrl.equals(url)) && currentUrl.equals(url)) {
            return;
        } else {
            delegate.changeSource(source, true);
        }
        currentUrl = source.getVideoUrl();
        fallbackUrl = null;
        // triggerStart runs only after a source change, never for an ignored duplicate.
        delegate.triggerStart();
    }

    @Override
    public void onFallBackExecuted(String fallbackUrl, String newUrl) {
        // Only the new URL is kept; the URL that failed plays no part in the comparison.
        this.fallbackUrl = newUrl;
    }

    @Override
    public void onPlayerError(StreaksPlaybackException ex) {
        if (delegate != null)
            delegate.onPlayerError(ex);
    }

    @Override
    public void onReceiveLifecycleEvent(LifecycleEvent event) {
        if (delegate != null)
            delegate.onReceiveLifecycleEvent(event);
    }

    public MonitorInfoAdapter getInfoAdapter() {
        return infoAdapter;
    }

    public void resumeMonitoring() {
        if (delegate == null)
            return;
        delegate.enable();
    }

    public void stopMonitoring() {
        if (delegate == null)
            return;
        delegate.disable();
    }

    public void attachPlayer(PlayerWrapper player) {
        // The delegate is created only once, so later calls bind the player to the same monitor. A
        // player of none of these types leaves the delegate null, and nothing is bound. The first
        // matching instanceof check wins, so a more specific type must stay ahead of its
        // supertype.
        if (delegate == null) {
            if (player instanceof SinglePlayer) {
                delegate = new SinglePlayerMonitor(context, infoAdapter, this.monitorId);
            } else if (player instanceof CompositeSSAIPlayer) {
                delegate = new CompositeSSAIMonitor(context, infoAdapter, this.monitorId);
            } else if (player instanceof CompositeVideoPlayer) {
                delegate = new StreaksPlayerMonitor(context, infoAdapter, this.monitorId);
            } else if (player instanceof CompositeVideoPlayer2) {
                delegate = new CompositePlayerMonitor(context, infoAdapter, this.monitorId);
            }
        }
        if (delegate != null) {
            delegate.bindPlayer(player);
            // The pending list is not cleared here, so removeEventListener must still find a
            // listener in it.
            for (MonitorLoader.MonitorEventListener pendingListener : pendingListeners) {
                delegate.addListener(pendingListener);
            }
        }
    }

    public void attachPlayerView(View view) {
        // The view is set only when the adapter is a DefaultInfoAdapter with no view yet, so a
        // later view never replaces the first one.
        if (view != null && infoAdapter instanceof DefaultInfoAdapter
                && !((DefaultInfoAdapter) infoAdapter).hasPlayerView()) {
            ((DefaultInfoAdapter) infoAdapter).setPlayerView(view);
        }
    }

    public void release() {
        if (delegate != null) {
            delegate.release();
            delegate = null;
        }
        pendingListeners.clear();
        // After release, getInfoAdapter returns null.
        infoAdapter = null;
    }

    @Override
    public void removeEventListener(MonitorEventListener listener) {
        if (delegate != null) {
            delegate.removeListener(listener);
        }
        // The listener is removed from the pending list too, so a later attachPlayer does not add
        // it back.
        pendingListeners.remove(listener);
    }
}

package jp.melrovio.streaksplayer.player.inner;

import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;

import jp.melrovio.streaksplayer.STRC;
import jp.melrovio.streaksplayer.monitor.MediaSourceListener;
import jp.melrovio.streaksplayer.player.PlayerWrapper;

/**
 * Checks once a second whether live playback is within the threshold of the live edge. On
 * reaching it, the reach listener gets the offset; a rate above 1.0 is then dropped (at the edge
 * playback cannot run ahead), and the asked rate is given back once playback falls behind again.
 */
public class LiveEdgeChecker implements MediaSourceListener {
    public interface OnReachLiveEdgeListener {
        void onReachLiveEdge(long liveOffsetMs);
    }

    public interface NeedSpeedDownListener {
        void onNeedSpeedDown();
    }

    public interface CanResetRateListener {
        void onCanResetRate(float rate);
    }

    private static final long CHECK_INTERVAL_MS = 1000L;

    private final long thresholdMs;
    private final PlayerWrapper playerWrapper;
    private final Handler handler;
    private OnReachLiveEdgeListener onReachLiveEdgeListener;
    private NeedSpeedDownListener needSpeedDownListener;
    private CanResetRateListener canResetRateListener;
    /** -1 unknown (not live or no threshold), 0 behind the edge, 1 at the edge. */
    private int atLiveEdge = -1;
    private float requestedRate = 1.0F;
    private final Runnable check = this::check;

    public LiveEdgeChecker(long thresholdMs, PlayerWrapper playerWrapper, Handler handler) {
        this.thresholdMs = thresholdMs;
        this.playerWrapper = playerWrapper;
        this.handler = handler;
        handler.postDelayed(check, CHECK_INTERVAL_MS);
    }

    private void check() {
        ExoPlayer player = playerWrapper.getVideoPlayer();
        long offsetMs = player == null ? C.TIME_UNSET : player.getCurrentLiveOffset();
        if (thresholdMs == STRC.TIME_UNSET || offsetMs == C.TIME_UNSET || !playerWrapper.isLive()) {
            atLiveEdge = -1;
        } else if (offsetMs <= thresholdMs) {
            if (atLiveEdge != 1 && onReachLiveEdgeListener != null) {
                onReachLiveEdgeListener.onReachLiveEdge(offsetMs);
            }
            atLiveEdge = 1;
            if (playerWrapper.getRate() > 1.0F && needSpeedDownListener != null) {
                needSpeedDownListener.onNeedSpeedDown();
            }
        } else {
            if (atLiveEdge == 1 && requestedRate != playerWrapper.getRate() && canResetRateListener != null) {
                canResetRateListener.onCanResetRate(requestedRate);
            }
            atLiveEdge = 0;
        }
        handler.postDelayed(check, CHECK_INTERVAL_MS);
    }

    public int atLiveEdge() {
        return atLiveEdge;
    }

    /** The end of the seekable live window, in ms from its start. */
    public long getSeekableEnd() {
        return Math.max(0L, playerWrapper.getDuration());
    }

    public void setOnReachLiveEdgeListener(OnReachLiveEdgeListener listener) {
        this.onReachLiveEdgeListener = listener;
    }

    public void setNeedSpeedDownListener(NeedSpeedDownListener listener) {
        this.needSpeedDownListener = listener;
    }

    public void setCanResetRateListener(CanResetRateListener listener) {
        this.canResetRateListener = listener;
    }

    public void release() {
        handler.removeCallbacks(check);
    }

    @Override
    public void callPause(long playheadPositionMs) {
    }

    @Override
    public void callPlay(long playheadPositionMs) {
    }

    @Override
    public void callSeekTo(long fromPositionMs, long toPositionMs) {
    }

    @Override
    public void callSetRate(float playbackRate, long playheadPositionMs) {
        requestedRate = playbackRate;
    }
}

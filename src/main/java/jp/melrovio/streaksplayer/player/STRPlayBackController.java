/*
 * Public facade that forwards each call to a single STRPlayBackSession. The constructor creates
 * that session on the main looper, with the default user agent and a fresh random UUID string. The
 * Builder chooses only whether monitoring is on (on by default) and its info adapter. Second-based
 * getters are derived from the millisecond ones by integer division, and getMsDuration and the ad
 * getters replace unavailable values with 0.
 */
package jp.melrovio.streaksplayer.player;

import android.content.Context;
import android.os.Looper;

import com.google.android.exoplayer2.C;

import java.util.UUID;

import jp.melrovio.streaksplayer.model.STRMedia;
import jp.melrovio.streaksplayer.util.STRUtil;
import jp.melrovio.streaksplayer.monitor.MonitorLoader;

/**
 * プレイヤーの操作口。createPlayerで作り、setMediaとprepareで再生する。再生はSTRPlayBackSessionが行う。
 * 本編の位置と長さは、Msの付くものがミリ秒、付かないものが秒。
 */
public class STRPlayBackController {

    /**
     * Without setUseMonitor, build passes useMonitor true and a null info adapter.
     */
    public static class Builder {
        private final Context context;
        private boolean useMonitor = true;
        private MonitorLoader.MonitorInfoAdapter infoAdapter;

        public Builder(Context context) {
            this.context = context;
        }

        public STRPlayBackController build() {
            return new STRPlayBackController(context, useMonitor, infoAdapter);
        }

        public Builder setUseMonitor(boolean useMonitor, MonitorLoader.MonitorInfoAdapter infoAdapter) {
            this.useMonitor = useMonitor;
            this.infoAdapter = infoAdapter;
            return this;
        }
    }

    private final STRPlayBackSession session;

    /**
     * Package-private, so outside code goes through Builder. Each controller gets its own session
     * and a new UUID string.
     */
    STRPlayBackController(Context context, boolean useMonitor, MonitorLoader.MonitorInfoAdapter infoAdapter) {
        session = new STRPlayBackSession(context, Looper.getMainLooper(), STRUtil.getDefaultUserAgent(context),
                UUID.randomUUID().toString(), useMonitor, infoAdapter);
    }

    public void createPlayer(PlayerParams params) {
        session.initPlayerWithParams(params);
    }

    public void addPlayerListener(STRPlayerListener listener) {
        session.addListener(listener);
    }

    public void removePlayerListener(STRPlayerListener listener) {
        session.removeListener(listener);
    }

    public PlaybackParams getCurrentPlaybackParams() {
        return session.getPlaybackOptions();
    }

    public void setAdParams(AdParams adParams) {
        session.setAdParams(adParams);
    }

    public void setMedia(STRMedia media) {
        session.setMedia(media);
    }

    /**
     * セットしたメディアの再生ソースを読み込み、再生を始める。
     */
    public void prepare() {
        // Calls the session's reprepare, so calling it again for the same media goes through the
        // same path.
        session.reprepare();
    }

    public void play() {
        session.play();
    }

    public void pause() {
        session.pause();
    }

    public void seekTo(long positionMs) {
        session.seekTo(positionMs);
    }

    public boolean isPlaying() {
        return session.isPlaying();
    }

    public boolean isPlayingAd() {
        return session.isPlayingAd();
    }

    public long getCurrentMsPosition() {
        // The session's content position, so during an ad this does not report the ad's position.
        return session.getContentPosition();
    }

    public long getMsDuration() {
        long duration = session.getDuration();
        // Maps C.TIME_UNSET to 0, so callers never see the sentinel, for example before the
        // duration is known.
        return duration == C.TIME_UNSET ? 0 : duration;
    }

    /**
     * 再生中の広告の位置（ミリ秒）。広告中でなければ0。
     */
    public long getAdCurrentPosition() {
        // Reads the session's player position only while an ad plays; otherwise returns 0.
        return isPlayingAd() ? session.getPlayerPosition() : 0;
    }

    /**
     * 再生中の広告の長さ（ミリ秒）。広告中でなければ0。
     */
    public long getAdDuration() {
        return isPlayingAd() ? session.getDuration() : 0;
    }

    public int getCurrentPosition() {
        // Truncates toward zero: 59999 ms becomes 59 seconds.
        return (int) (getCurrentMsPosition() / 1000);
    }

    public int getDuration() {
        // Built on getMsDuration, so an unknown duration gives 0 here too.
        return (int) (getMsDuration() / 1000);
    }

    public void setRate(float rate) {
        // Forwards to the session's setPlaybackRate.
        session.setPlaybackRate(rate);
    }

    public void setMaxBitrate(int bitrate) {
        session.setMaxVideoBitrate(bitrate);
    }

    public void setMinBitrate(int bitrate) {
        session.setMinVideoBitrate(bitrate);
    }

    public void setViewportSize(int width, int height, boolean orientationMayChange) {
        session.setViewportSize(width, height, orientationMayChange);
    }

    public void release() {
        session.release();
    }

    /** The looper the player runs on. */
    public Looper getMyLooper() {
        return session.getPlaybackLooper();
    }

    /** With true the video track is turned off, so only the audio plays (background play). */
    public void setAllowNoTrack(boolean allowNoTrack) {
        // Maps to the session's setVideoTrackDisabled.
        session.setVideoTrackDisabled(allowNoTrack);
    }

    public void setMaxVideoSize(int width, int height) {
        session.setMaxVideoSize(width, height);
    }

    /** Detaches the player from its surface view. */
    public void surfaceViewClear() {
        session.clearSurfaceView();
    }

    /** Attaches the player to its surface view again. */
    public void setSurfaceView() {
        session.attachSurfaceView();
    }
}

package jp.melrovio.streaksplayer.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.melrovio.streaksplayer.enums.DeliveryMethod;
import jp.melrovio.streaksplayer.enums.DrmType;
import jp.melrovio.streaksplayer.enums.LifecycleEvent;
import jp.melrovio.streaksplayer.model.KeySystems;
import jp.melrovio.streaksplayer.model.STRMedia;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.model.STRTracks;
import jp.melrovio.streaksplayer.monitor.MonitorLoader;

/**
 * プレイヤーの操作口。createPlayerで作り、setMediaとprepareで再生する。
 * 本編の位置と長さは、Msの付くものがミリ秒、付かないものが秒。
 */
public class STRPlayBackController {

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public STRPlayBackController build() {
            return new STRPlayBackController(context);
        }

        /** Playback metrics are sent by the session's monitor; this controller sends none. */
        public Builder setUseMonitor(boolean useMonitor, MonitorLoader.MonitorInfoAdapter infoAdapter) {
            return this;
        }
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<STRPlayerListener> listeners = new CopyOnWriteArrayList<>();
    private final PlaybackParams currentPlaybackParams = new PlaybackParams();
    private PlayerParams playerParams;
    private ExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private AdParams adParams;
    private STRMedia media;
    private int retries;

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            for (STRPlayerListener listener : listeners) {
                listener.onPlayerStateChanged(player.getPlayWhenReady(), playbackState);
            }
            if (playbackState == Player.STATE_READY) retries = 0;
            dispatch(playbackState == Player.STATE_BUFFERING ? LifecycleEvent.BUFFERING
                    : playbackState == Player.STATE_READY ? LifecycleEvent.READY
                    : playbackState == Player.STATE_ENDED ? LifecycleEvent.END : LifecycleEvent.IDLE);
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            dispatch(isPlaying ? LifecycleEvent.PLAY : LifecycleEvent.PAUSE);
        }

        @Override
        public void onCues(CueGroup cueGroup) {
            if (playerParams != null && playerParams.subtitleView != null) {
                playerParams.subtitleView.setCues(cueGroup.cues);
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            if (retries < playerParams.retryCount) {
                retries++;
                handler.postDelayed(() -> {
                    if (player != null) player.prepare();
                }, playerParams.retryIntervalMs);
            } else {
                dispatch(LifecycleEvent.ERROR);
            }
        }
    };

    STRPlayBackController(Context context) {
        this.context = context;
    }

    public void createPlayer(PlayerParams params) {
        release();
        playerParams = params;
        trackSelector = new DefaultTrackSelector(context);
        trackSelector.setParameters(params.trackParams.build());
        player = new ExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
        player.setVideoSurfaceView(params.surfaceView);
        player.addListener(playerListener);
    }

    public void addPlayerListener(STRPlayerListener listener) {
        listeners.add(listener);
    }

    public void removePlayerListener(STRPlayerListener listener) {
        listeners.remove(listener);
    }

    public PlaybackParams getCurrentPlaybackParams() {
        return currentPlaybackParams;
    }

    public void setAdParams(AdParams adParams) {
        this.adParams = adParams;
    }

    public void setMedia(STRMedia media) {
        this.media = media;
    }

    /**
     * セットしたメディアの再生ソースを読み込み、再生を始める。
     */
    public void prepare() {
        STRSource source = media.getCurrentSource();
        MediaItem.Builder item = new MediaItem.Builder()
                .setUri(source.getVideoUrl())
                .setMimeType(source.getDeliveryMethod() == DeliveryMethod.MPEG_DASH
                        ? MimeTypes.APPLICATION_MPD : MimeTypes.APPLICATION_M3U8);
        if (!source.getKeySystem().isEmpty()) {
            KeySystems keySystem = source.getKeySystem().get(0);
            item.setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(
                    keySystem.getDrmType() == DrmType.PLAY_READY ? C.PLAYREADY_UUID : C.WIDEVINE_UUID)
                    .setLicenseUri(keySystem.getLicenseUrl()).build());
        }
        List<MediaItem.SubtitleConfiguration> subtitles = new ArrayList<>();
        if (media.getTracks() != null && media.getTracks().getTracks() != null) {
            for (STRTracks.STRTrack track : media.getTracks().getTracks()) {
                if (!"subtitles".equals(track.getKind()) || track.getSrc() == null) continue;
                subtitles.add(new MediaItem.SubtitleConfiguration.Builder(Uri.parse(track.getSrc()))
                        .setMimeType(MimeTypes.TEXT_VTT)
                        .setLanguage(track.getSrclang())
                        .setLabel(track.getLabel())
                        .build());
            }
        }
        item.setSubtitleConfigurations(subtitles);
        retries = 0;
        player.setMediaItem(item.build(), currentPlaybackParams.startPositionMs);
        player.setPlayWhenReady(true);
        player.prepare();
    }

    public void play() {
        player.play();
    }

    public void pause() {
        player.pause();
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public boolean isPlayingAd() {
        return player != null && player.isPlayingAd();
    }

    public long getCurrentMsPosition() {
        return player == null ? 0 : player.getContentPosition();
    }

    public long getMsDuration() {
        long duration = player == null ? C.TIME_UNSET : player.getContentDuration();
        return duration == C.TIME_UNSET ? 0 : duration;
    }

    /**
     * 再生中の広告の位置（ミリ秒）。広告中でなければ0。
     */
    public long getAdCurrentPosition() {
        return isPlayingAd() ? player.getCurrentPosition() : 0;
    }

    /**
     * 再生中の広告の長さ（ミリ秒）。広告中でなければ0。
     */
    public long getAdDuration() {
        return isPlayingAd() ? player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return (int) (getCurrentMsPosition() / 1000);
    }

    public int getDuration() {
        return (int) (getMsDuration() / 1000);
    }

    public void setRate(float rate) {
        player.setPlaybackSpeed(rate);
    }

    public void setMaxBitrate(int bitrate) {
        trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoBitrate(bitrate));
    }

    public void setMinBitrate(int bitrate) {
        trackSelector.setParameters(trackSelector.buildUponParameters().setMinVideoBitrate(bitrate));
    }

    public void setViewportSize(int width, int height, boolean orientationMayChange) {
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setViewportSize(width, height, orientationMayChange));
    }

    public void release() {
        if (player == null) return;
        handler.removeCallbacksAndMessages(null);
        player.removeListener(playerListener);
        player.release();
        player = null;
        dispatch(LifecycleEvent.TERMINATE);
    }

    private void dispatch(LifecycleEvent event) {
        for (STRPlayerListener listener : listeners) {
            listener.onReceiveLifecycleEvent(event);
        }
    }

    /** The looper the player runs on. */
    public Looper getMyLooper() {
        return handler.getLooper();
    }

    /** With true the video track is turned off, so only the audio plays (background play). */
    public void setAllowNoTrack(boolean allowNoTrack) {
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, allowNoTrack));
    }

    public void setMaxVideoSize(int width, int height) {
        trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoSize(width, height));
    }

    /** Detaches the player from the surface view it was created with. */
    public void surfaceViewClear() {
        player.clearVideoSurfaceView(playerParams.surfaceView);
    }

    /** Attaches the player to the surface view it was created with again. */
    public void setSurfaceView() {
        player.setVideoSurfaceView(playerParams.surfaceView);
    }
}

/*
 * Defines the operations a playback session performs on its player: position and duration queries
 * in milliseconds, conversion between UTC and positions, media-source setup, play state, rate,
 * pitch and volume, track access, and attaching or detaching the video output. In SinglePlayer,
 * completion, UTC conversion, seeking and view handling go through the static helpers in
 * PlaybackPositions.
 */
package jp.melrovio.streaksplayer.player;

import android.view.Surface;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.util.List;

import jp.melrovio.streaksplayer.model.STRTrackGroupArray;

/**
 * The player a session drives: SinglePlayer (one ExoPlayer, ads inside its timeline) or
 * CompositeVideoPlayer2 (content and ads on two ExoPlayers).
 */
public interface PlayerWrapper {
    boolean canResetCompleteFlag(Timeline timeline, Timeline.Period period);

    long convertUtcToPosition(long utcMs, Timeline timeline, Timeline.Window window);

    /**
     * In SinglePlayer this and getCurrentPositionAsUTC return the same value.
     */
    long getCurrentPositionAsUtc();

    List getSupportedContentTypes(int... types);

    boolean isContentComplete(Timeline timeline, Timeline.Period period);

    void seekTo(long positionMs);

    void setVideoView(ExoPlayer exoPlayer, View view, Surface surface);

    long getContentPosition();

    long getCurrentPosition();

    long getCurrentPositionAsUTC();

    STRTrackGroupArray getCurrentTrackGroupArray();

    long getDuration();

    float getPitch();

    boolean getPlayWhenReady();

    float getRate();

    int getRendererType(int index);

    DefaultTrackSelector getTrackSelector();

    ExoPlayer getVideoPlayer();

    /**
     * In SinglePlayer this is 0 to 100, scaled from the player's 0.0 to 1.0 volume.
     */
    int getVolume();

    boolean isLive();

    boolean isPlaying();

    boolean isPlayingAd();

    void prepare();

    void release();

    void seekToDefaultPosition();

    /**
     * Returns whether the seek was carried out; SinglePlayer returns false when the converted
     * position falls outside 0 to the duration.
     */
    boolean seekToUtc(long utcMs);

    /**
     * SinglePlayer treats a null start position as "let the player choose its default start".
     */
    void setMediaSource(MediaSource mediaSource, @Nullable Long startPositionMs);

    void setPitch(float pitch);

    void setPlayWhenReady(boolean playWhenReady);

    void setRate(float rate);

    void setSurfaceView();

    void setSurfaceViewClear();

    void setVolume(float volume);

    void updatePlayerView(View view, Surface surface);
}

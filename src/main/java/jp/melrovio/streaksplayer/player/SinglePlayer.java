/*
 * Implements PlayerWrapper over one ExoPlayer and its track selector. Plain queries and controls
 * go straight to the player, while completion checks, UTC conversion, seeking, MIME lists and
 * surface attachment go through PlaybackPositions with this instance passed in. The last view and
 * surface given are kept so the output can be cleared and attached again, and the constructor
 * attaches them at once.
 */
package jp.melrovio.streaksplayer.player;

import android.view.Surface;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.util.List;

import jp.melrovio.streaksplayer.model.STRTrackGroupArray;
import jp.melrovio.streaksplayer.util.STRUtil;

/**
 * One ExoPlayer for content and ads: ads are played inside its timeline by an ads media source.
 */
public class SinglePlayer implements PlayerWrapper {
    private final ExoPlayer player;
    private final DefaultTrackSelector trackSelector;
    /**
     * Scratch window reused by seekToUtc so that each call does not allocate one.
     */
    private final Timeline.Window window = new Timeline.Window();
    /**
     * The last output given to updatePlayerView; setSurfaceView re-attaches from these fields.
     */
    private View playerView;
    private Surface surface;

    public SinglePlayer(ExoPlayer player, DefaultTrackSelector trackSelector, View playerView, Surface surface) {
        this.player = player;
        this.trackSelector = trackSelector;
        // The output is attached during construction, so the player must already accept video
        // surfaces.
        updatePlayerView(playerView, surface);
    }

    @Override
    public boolean canResetCompleteFlag(Timeline timeline, Timeline.Period period) {
        return PlaybackPositions.canResetCompleteFlag(this, timeline, period);
    }

    @Override
    public long convertUtcToPosition(long utcMs, Timeline timeline, Timeline.Window window) {
        return PlaybackPositions.convertUtcToPosition(this, utcMs, timeline, window);
    }

    @Override
    public long getCurrentPositionAsUtc() {
        return PlaybackPositions.getCurrentPositionAsUtc(this);
    }

    @Override
    public List getSupportedContentTypes(int... types) {
        return PlaybackPositions.getSupportedContentTypes(this, types);
    }

    @Override
    public boolean isContentComplete(Timeline timeline, Timeline.Period period) {
        return PlaybackPositions.isContentComplete(this, timeline, period);
    }

    @Override
    public void seekTo(long positionMs) {
        PlaybackPositions.seekTo(this, positionMs);
    }

    @Override
    public void setVideoView(ExoPlayer exoPlayer, View view, Surface surface) {
        PlaybackPositions.setVideoView(this, exoPlayer, view, surface);
    }

    @Override
    public long getContentPosition() {
        return player.getContentPosition();
    }

    @Override
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public long getCurrentPositionAsUTC() {
        // Same value as getCurrentPositionAsUtc.
        return getCurrentPositionAsUtc();
    }

    @Override
    public STRTrackGroupArray getCurrentTrackGroupArray() {
        // Converts the player's current tracks on every call.
        return STRUtil.convertTracks(player.getCurrentTracks());
    }

    @Override
    public long getDuration() {
        return player.getDuration();
    }

    @Override
    public float getPitch() {
        // Read from the current PlaybackParameters, like getRate.
        return player.getPlaybackParameters().pitch;
    }

    @Override
    public boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    @Override
    public float getRate() {
        return player.getPlaybackParameters().speed;
    }

    @Override
    public int getRendererType(int index) {
        return player.getRendererType(index);
    }

    @Override
    public DefaultTrackSelector getTrackSelector() {
        return trackSelector;
    }

    @Override
    public ExoPlayer getVideoPlayer() {
        return player;
    }

    @Override
    public int getVolume() {
        // The player's 0.0 to 1.0 volume is scaled and truncated, so 0.555 becomes 55.
        if (player.isCommandAvailable(Player.COMMAND_GET_VOLUME)) {
            return (int) (player.getVolume() * 100.0F);
        }
        // Without the volume command, reports 100 if an audio track is selected and 0 otherwise.
        return player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_AUDIO) ? 100 : 0;
    }

    @Override
    public boolean isLive() {
        return player.isCurrentMediaItemLive();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public boolean isPlayingAd() {
        return player.isPlayingAd();
    }

    @Override
    public void prepare() {
        player.prepare();
    }

    @Override
    public void release() {
        player.release();
    }

    @Override
    public void seekToDefaultPosition() {
        player.seekToDefaultPosition();
    }

    @Override
    public boolean seekToUtc(long utcMs) {
        // Example: window start 1000000 and utcMs 1030000 give 30000, which seeks and returns true
        // when the duration is 60000; utcMs 1070000 gives 70000 and returns false. An unknown
        // window start gives -1, and an unknown duration (C.TIME_UNSET) fails the upper bound, so
        // both return false.
        long positionMs = convertUtcToPosition(utcMs, player.getCurrentTimeline(), window);
        if (0L <= positionMs && positionMs <= player.getDuration()) {
            seekTo(positionMs);
            return true;
        }
        return false;
    }

    @Override
    public void setMediaSource(MediaSource mediaSource, @Nullable Long startPositionMs) {
        // A null start position uses the one-argument overload, leaving the start to the player's
        // default.
        if (startPositionMs != null) {
            player.setMediaSource(mediaSource, startPositionMs);
        } else {
            player.setMediaSource(mediaSource);
        }
    }

    @Override
    public void setPitch(float pitch) {
        // Keeps the current speed; setRate likewise keeps the current pitch, so the two can be
        // changed independently.
        player.setPlaybackParameters(new PlaybackParameters(getRate(), pitch));
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    @Override
    public void setRate(float rate) {
        player.setPlaybackParameters(new PlaybackParameters(rate, getPitch()));
    }

    @Override
    public void setSurfaceView() {
        // Re-attaches the stored output, so the view's type decides it, and the surface is used
        // only without a SurfaceView or TextureView.
        setVideoView(player, playerView, surface);
    }

    @Override
    public void setSurfaceViewClear() {
        // ExoPlayer's clearVideoSurface detaches whatever output is set, while the stored view and
        // surface are kept for a later setSurfaceView.
        player.clearVideoSurface();
    }

    @Override
    public void setVolume(float volume) {
        player.setVolume(volume);
    }

    @Override
    public void updatePlayerView(View view, Surface surface) {
        // When the new view and surface are both null, the fields are cleared but nothing is
        // attached, so the player keeps its previous output until setSurfaceViewClear.
        this.playerView = view;
        this.surface = surface;
        setSurfaceView();
    }
}

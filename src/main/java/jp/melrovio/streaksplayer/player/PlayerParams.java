package jp.melrovio.streaksplayer.player;

import android.view.SurfaceView;

import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;

import jp.melrovio.streaksplayer.subtitle.STRSubtitleView;

/**
 * プレイヤー作成時の設定: 映像と字幕を表示するビュー、エラー時の再試行。
 */
public class PlayerParams {
    SurfaceView surfaceView;
    STRSubtitleView subtitleView;
    int retryCount;
    long retryIntervalMs;
    final TrackSelectionParameters.Builder trackParams = new TrackSelectionParameters.Builder();

    public PlayerParams maxVideoSize(int width, int height) {
        trackParams.setMaxVideoSize(width, height);
        return this;
    }

    public PlayerParams minVideoSize(int width, int height) {
        trackParams.setMinVideoSize(width, height);
        return this;
    }

    public PlayerParams maxAudioChannelCount(int count) {
        trackParams.setMaxAudioChannelCount(count);
        return this;
    }

    public PlayerParams viewportSize(int width, int height, boolean orientationMayChange) {
        trackParams.setViewportSize(width, height, orientationMayChange);
        return this;
    }

    public PlayerParams maxAudioBitrate(int bitrate) {
        trackParams.setMaxAudioBitrate(bitrate);
        return this;
    }

    public PlayerParams preferredAudioLanguage(String language) {
        trackParams.setPreferredAudioLanguage(language);
        return this;
    }

    public PlayerParams preferredTextLanguage(String language) {
        trackParams.setPreferredTextLanguage(language);
        return this;
    }

    public PlayerParams surfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        return this;
    }

    public PlayerParams subtitleView(STRSubtitleView subtitleView) {
        this.subtitleView = subtitleView;
        return this;
    }

    /**
     * 再生エラー時にretryCount回まで、retryIntervalMs後に再生し直す。
     */
    public PlayerParams retrySetting(int retryCount, long retryIntervalMs) {
        this.retryCount = retryCount;
        this.retryIntervalMs = retryIntervalMs;
        return this;
    }
}

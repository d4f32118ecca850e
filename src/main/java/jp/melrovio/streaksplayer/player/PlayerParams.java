package jp.melrovio.streaksplayer.player;

import android.view.SurfaceView;

import jp.melrovio.streaksplayer.subtitle.STRSubtitleView;

/**
 * プレイヤー作成時の設定: 映像と字幕を表示するビュー、エラー時の再試行。
 */
public class PlayerParams {
    SurfaceView surfaceView;
    STRSubtitleView subtitleView;
    int retryCount;
    long retryIntervalMs;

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

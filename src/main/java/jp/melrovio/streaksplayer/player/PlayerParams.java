/*
 * Collects the settings used to build a player in package-visible fields, with chainable setters
 * that each store their arguments and return this same instance. Only some fields have setters
 * here; the rest keep their initial values unless code in this package assigns them. Most numbers
 * start at 0 and booleans at false, so they stay unset under the class rule, except for the
 * explicit defaults on playerType, bufferingTimeoutMs and the two audio-handling flags.
 */
package jp.melrovio.streaksplayer.player;

import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.melrovio.streaksplayer.subtitle.STRSubtitleView;

/**
 * プレイヤー作成時の設定: 映像と字幕を表示するビュー、トラック選択の制限、バッファ、エラー時の再試行。
 * 0以下の値は未設定で、プレイヤーの既定値が使われる。
 */
public class PlayerParams {
    /** 1: 広告をタイムラインに含む1台のプレイヤー。それ以外: 本編と広告の2台のプレイヤー。 */
    int playerType = 1;
    /** SurfaceView（あればこちらを使う）。 */
    View primaryView;
    /** TextureView。 */
    View fallbackView;
    /**
     * A raw Surface, kept apart from the two views.
     */
    Surface surface;
    STRSubtitleView subtitleView;
    /**
     * Set together with retryDelayMs by retrySetting.
     */
    int maxRetryCount;
    long retryDelayMs;
    /**
     * The only positive default among the numeric fields: 30000 ms, or 30 seconds.
     */
    long bufferingTimeoutMs = 30000L;
    float rate;
    float pitch;
    int maxVideoBitrate;
    int minVideoBitrate;
    int maxVideoWidth;
    int maxVideoHeight;
    int minVideoWidth;
    int minVideoHeight;
    int maxVideoFrameRate;
    /**
     * A raw List that starts empty rather than null, with no setter here.
     */
    List preferredVideoMimeTypes = new ArrayList<>();
    int maxAudioBitrate;
    int maxAudioChannelCount;
    int viewportWidth;
    int viewportHeight;
    boolean viewportOrientationMayChange;
    boolean tunnelingEnabled;
    boolean preferredDecoding;
    boolean forceLowestBitrate;
    boolean acpaEnabled;
    boolean liveEdgeDisabled;
    String preferredTextLanguage;
    String preferredAudioLanguage;
    boolean textRendererDisabled;
    boolean forceAsyncQueueing;
    int rendererMode;
    boolean rendererModeEnabled;
    int minBufferMs;
    int maxBufferMs;
    int bufferForPlaybackMs;
    int bufferForPlaybackAfterRebufferMs;
    /**
     * These two audio flags start as true, unlike every other boolean in this class.
     */
    boolean handleAudioBecomingNoisy = true;
    boolean handleAudioFocus = true;

    /**
     * Width and height are stored as given, with no check against each other or against the min
     * size.
     */
    public PlayerParams maxVideoSize(int width, int height) {
        this.maxVideoWidth = width;
        this.maxVideoHeight = height;
        return this;
    }

    public PlayerParams minVideoSize(int width, int height) {
        this.minVideoWidth = width;
        this.minVideoHeight = height;
        return this;
    }

    public PlayerParams maxAudioChannelCount(int count) {
        this.maxAudioChannelCount = count;
        return this;
    }

    /**
     * The orientation flag is stored with the size, so one call replaces all three viewport
     * values.
     */
    public PlayerParams viewportSize(int width, int height, boolean orientationMayChange) {
        this.viewportWidth = width;
        this.viewportHeight = height;
        this.viewportOrientationMayChange = orientationMayChange;
        return this;
    }

    public PlayerParams maxAudioBitrate(int bitrate) {
        this.maxAudioBitrate = bitrate;
        return this;
    }

    public PlayerParams preferredAudioLanguage(String language) {
        this.preferredAudioLanguage = language;
        return this;
    }

    public PlayerParams preferredTextLanguage(String language) {
        this.preferredTextLanguage = language;
        return this;
    }

    /**
     * Goes into primaryView, which is typed as View, so this setter is what restricts it to a
     * SurfaceView.
     */
    public PlayerParams surfaceView(SurfaceView surfaceView) {
        this.primaryView = surfaceView;
        return this;
    }

    /**
     * Goes into fallbackView; like surfaceView, it replaces any earlier value.
     */
    public PlayerParams textureView(TextureView textureView) {
        this.fallbackView = textureView;
        return this;
    }

    public PlayerParams surface(Surface surface) {
        this.surface = surface;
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
        this.maxRetryCount = retryCount;
        this.retryDelayMs = retryIntervalMs;
        return this;
    }
}

/*
 * Plays content and IMA client-side ads on two separate ExoPlayer instances, moving the video
 * surface and the play flag between them as playback switches between ad and content. requestAds
 * builds the IMA display container and loader the first time it runs and sends a request tagged
 * with a fresh context object. onAdsManagerLoaded keeps a manager only if its context matches the
 * latest request, then initializes and starts it. IMA then drives the ad player through
 * ComponentListener's loadAd, playAd, pauseAd and stopAd, while listeners on both players report
 * buffering, ends and errors back to the IMA callbacks and to the subclass hooks. A 100 ms
 * main-thread loop feeds ad progress to IMA, and content timeline updates refresh the live flag,
 * the content duration and a UTC offset read from HLS or DASH manifests. initAdComponents must run
 * before ads are requested, because it creates the listener and the ad media source factory that
 * the request and load paths use.
 */
package jp.melrovio.streaksplayer.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.FriendlyObstruction;
import com.google.ads.interactivemedia.v3.api.FriendlyObstructionPurpose;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.UiElement;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.ima.ImaUtil;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ads.StreaksAdsMediaSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.ui.StreaksAdViewProvider;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.melrovio.streaksplayer.imaad.AdStateListener;
import jp.melrovio.streaksplayer.imaad.model.TimeOffset;
import jp.melrovio.streaksplayer.imaad.model.vmap.AdBreak;
import jp.melrovio.streaksplayer.model.STRAd;
import jp.melrovio.streaksplayer.model.STRCSAIAd;
import jp.melrovio.streaksplayer.model.STRTrackGroupArray;
import jp.melrovio.streaksplayer.monitor.AdMonitor;
import jp.melrovio.streaksplayer.util.STRAdUtil;
import jp.melrovio.streaksplayer.util.STRUtil;

/**
 * コンテンツ再生用と広告再生用の２つのプレーヤーを保持し、IMA による CSAI 広告の再生を制御する基底クラスです。
 */
@Deprecated
public abstract class CompositeVideoPlayer implements PlayerWrapper {
  public static final String TAG = "CompositeVideoPlayer";

  /**
   * Unregisters every friendly obstruction and drops the container, so the next requestAds that
   * also finds no loader builds a new container from the current adParams.
   */
  void clearFriendlyObstructions() {
    if (adDisplayContainer == null) {
      return;
    }
    adDisplayContainer.unregisterAllFriendlyObstructions();
    adDisplayContainer = null;
  }

  /**
   * Detaches the shared listener from the loader and drops the reference; requestAds creates a new
   * loader on its next call because it checks this field for null.
   */
  void releaseAdsLoader() {
    if (adsLoader == null) {
      return;
    }
    adsLoader.removeAdsLoadedListener(componentListener);
    adsLoader.removeAdErrorListener(componentListener);
    adsLoader = null;
  }

  /**
   * Removing any pending runnable before posting keeps a single tick in flight, even when this is
   * called several times in a row.
   */
  void startProgressUpdates() {
    progressPaused = false;
    mainHandler.removeCallbacks(progressRunnable);
    mainHandler.postDelayed(progressRunnable, 100);
  }

  /**
   * Setting the paused flag stops a tick that is already running from posting the next one.
   */
  void stopProgressUpdates() {
    progressPaused = true;
    mainHandler.removeCallbacks(progressRunnable);
  }

  /**
   * タイムラインの最初の Period の尺を取得します。
   *
   * @param timeline Timeline情報
   * @return 尺 (ms)。Timeline がなければ -1
   */
  long getContentDurationMs(Timeline timeline) {
    if (timeline == null || timeline.isEmpty()) {
      return -1L;
    }
    // Only period 0 is read, into the shared period object. usToMs passes C.TIME_UNSET through
    // unchanged, so an unknown duration stays unset instead of becoming a meaningless millisecond
    // value.
    long durationUs = timeline.getPeriod(0, period).durationUs;
    return Util.usToMs(durationUs);
  }

  /*
   * コンテンツプレーヤーが再生中、または再生待ちのバッファリング中なら true を返します。
   */
  boolean isActivelyPlaying() {
    // Reads the content player even while an ad plays, so during an ad this reports the content
    // player's paused or waiting state.
    boolean playWhenReady = contentPlayer.getPlayWhenReady();
    int state = contentPlayer.getPlaybackState();
    return playWhenReady && (state == Player.STATE_BUFFERING || state == Player.STATE_READY);
  }

  /**
   * One-shot: the first call clears the stored error and reports it to the listener, and a second
   * call returns null without notifying anyone.
   */
  StreaksAdsMediaSource.AdLoadException consumePendingAdError() {
    StreaksAdsMediaSource.AdLoadException error = pendingAdError;
    if (null == error) {
      return null;
    }
    pendingAdError = null;
    if (adStateListener != null) {
      adStateListener.onAdError(error);
    }
    return error;
  }

  /**
   * Returns without doing anything when adParams is null. Otherwise it reuses the existing loader
   * and container, so only the first request or the first after resetAdState builds them.
   */
  void requestAds(int timeOffset, String adTagUrl) {
    if (adParams == null) {
      return;
    }
    if (adsLoader == null) {
      if (adDisplayContainer == null) {
        StreaksAdViewProvider adViewProvider = adParams.adLayout;
        // A video container is built inside the ad layout's view group when one is given;
        // otherwise an audio-only container is used. In both cases componentListener is the
        // VideoAdPlayer.
        adDisplayContainer = adViewProvider != null
            ? imaFactory.createAdDisplayContainer(adViewProvider.getAdViewGroup(), componentListener)
            : imaFactory.createAudioAdDisplayContainer(context, componentListener);
        adDisplayContainer.setCompanionSlots(
            STRAdUtil.getCompanionAdSlots(adParams.getCompanionAdSlotParams()));
      }
      // The loader is built with the settings from configureImaSdkSettings, which returns early
      // when adParams is null. Its error and loaded events go to componentListener.
      adsLoader = imaFactory.createAdsLoader(context.getApplicationContext(), imaSdkSettings, adDisplayContainer);
      adsLoader.addAdErrorListener(componentListener);
      adsLoader.addAdsLoadedListener(componentListener);
    }
    AdsRequest request = imaFactory.createAdsRequest();
    request.setAdTagUrl(adTagUrl);
    // 0: PreRoll, -1: PostRoll, それ以外: MidRoll
    if (timeOffset == 0) {
      int timeout = adParams.prerollTimeoutMillis;
      // Each roll type has its own timeout. A zero or negative value leaves IMA's default VAST
      // load timeout in place.
      if (timeout > 0) {
        request.setVastLoadTimeout(timeout);
      }
      adRoll = STRAd.STRAdRoll.PRE_ROLL;
    } else if (timeOffset == -1) {
      int timeout = adParams.postrollTimeoutMillis;
      if (timeout > 0) {
        request.setVastLoadTimeout(timeout);
      }
      adRoll = STRAd.STRAdRoll.POST_ROLL;
    } else {
      int timeout = adParams.vastLoadTimeoutMillis;
      if (timeout > 0) {
        request.setVastLoadTimeout(timeout);
      }
      adRoll = STRAd.STRAdRoll.MID_ROLL;
    }
    // A new object is made for each request, so onAdsManagerLoaded can tell the latest request
    // from older ones by identity and destroy stale managers.
    userRequestContext = new Object();
    request.setUserRequestContext(userRequestContext);
    // IMA polls componentListener.getContentProgress for content position, for example to time
    // mid-rolls.
    request.setContentProgressProvider(componentListener);
    adsLoader.requestAds(request);
    // adLoading is set only when a listener exists, so the matching "loading finished" call in
    // onAdError or onAdsManagerLoaded fires once, and only for a listener that got the start.
    if (adStateListener != null) {
      adLoading = true;
      adStateListener.onAdLoadingChanged(true, 1);
    }
  }

  void onTimelineUpdated(Timeline timeline, int reason) {
    // Only source updates are handled; other timeline change reasons leave the live flag, UTC
    // offset and duration as they were.
    if (reason == Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE) {
      updateLiveState(timeline);
      updateUtcOffset(timeline);
      this.timeline = timeline;
      contentDurationMs = getContentDurationMs(timeline);
    }
  }

  /**
   * The surface moves only when the mode actually changes, but the play flags are applied every
   * time. Calling with playingAd true twice therefore keeps the ad surface and just updates the ad
   * player's play flag, while the content player is held paused.
   */
  void switchToAdPlayback(boolean playingAd, boolean playWhenReady) {
    boolean wasPlayingAd = this.playingAd;
    this.playingAd = playingAd;
    if (playingAd) {
      if (wasPlayingAd != playingAd) {
        // The old player's surface is cleared before the other player is attached, so the view and
        // surface are never bound to both players at once.
        contentPlayer.clearVideoSurface();
        setVideoView(adPlayer, view, surface);
      }
      adPlayer.setPlayWhenReady(playWhenReady);
      contentPlayer.setPlayWhenReady(false);
    } else {
      if (wasPlayingAd != playingAd) {
        adPlayer.clearVideoSurface();
        setVideoView(contentPlayer, view, surface);
      }
      adPlayer.setPlayWhenReady(false);
      contentPlayer.setPlayWhenReady(playWhenReady);
    }
  }

  /**
   * Returns false when adParams is null. A null predicate allows every ad; otherwise the predicate
   * decides for this content position and ad.
   */
  boolean canPlayAdAt(long positionMs, STRCSAIAd strAd) {
    if (adParams != null) {
      AdParams.AdParamsBiPredicate predicate = adParams.csaiExecPredicate;
      if (predicate == null || predicate.apply(positionMs, strAd)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Tears down the manager first, then the loader, then the container, and clears the current
   * media info, the playback state and any unconsumed error.
   */
  void resetAdState() {
    releaseAdsManager();
    releaseAdsLoader();
    clearFriendlyObstructions();
    currentAdMediaInfo = null;
    adPlaybackState = 0;
    pendingAdError = null;
  }

  /**
   * Both listeners and the optional app listener are removed before destroy, so the destroyed
   * manager sends nothing more here.
   */
  void releaseAdsManager() {
    if (adsManager == null) {
      return;
    }
    adsManager.removeAdErrorListener(componentListener);
    adsManager.removeAdEventListener(componentListener);
    if (imaAdEventListener != null) {
      adsManager.removeAdEventListener(imaAdEventListener);
    }
    adsManager.destroy();
    adsManager = null;
  }

  /**
   * A non-null result is cached for later managers. A null result, which means adParams was
   * missing, is not cached, so the next call builds again.
   */
  com.google.ads.interactivemedia.v3.api.AdsRenderingSettings getOrCreateAdsRenderingSettings() {
    if (adsRenderingSettings != null) {
      return adsRenderingSettings;
    }

    adsRenderingSettings = buildAdsRenderingSettings();
    return adsRenderingSettings;
  }

  /**
   * Must run after adParams is assigned and before any ad request: it creates componentListener
   * and the ad MediaSource.Factory that loadAd and buildAdsRenderingSettings read.
   */
  void initAdComponents() {
    configureImaSdkSettings(adParams);
    mediaSourceFactory = dataSourceProvider.createAdMediaSourceFactory();
    componentListener = new ComponentListener();
  }

  /**
   * Source-only marker on adPlaybackState for its values 0, 1 and 2.
   */
  @Documented
  @Retention(RetentionPolicy.SOURCE)
  @interface ImaAdState {}

  /**
   * A list with a cursor that starts at -1. Call advance before reading the first item.
   */
  protected static class AdIndexes<T> {
    public static final String TAG = "AdIndexes";
    int index = -1;
    List<T> items = null;

    void clear() {
      this.items = null;
      this.index = -1;
    }

    void setItems(List<T> items) {
      this.items = items;
      this.index = -1;
    }

    List<T> getItems() {
      return items;
    }

    @Nullable
    T getCurrentItem() {
      return getItemAt(index);
    }

    void advance() {
      index++;
    }

    /**
     * With three items, index -1 gives true, indexes 0 to 2 give false after each advance, and
     * index 3 gives true again. A null or empty list is always exhausted.
     */
    boolean isExhausted() {
      if (items == null || items.isEmpty() || (index < 0) || (items.size() <= index)) {
        return true;
      } else {
        return false;
      }
    }

    @Nullable
    T getItemAt(int index) {
      // Returns null instead of throwing for any index outside the list, including -1 before the
      // first advance.
      if (items == null || items.isEmpty() || index < 0 || items.size() <= index) {
        return null;
      } else {
        return items.get(index);
      }
    }
  }

  /**
   * プレーヤーの Surface へ表示するビューです
   */
  View view;

  /**
   * プレーヤーの Surface です
   */
  Surface surface;

  /**
   * 状態の変更を通知するリスナーです
   */
  final AdStateListener adStateListener;

  /**
   * IMA SDK の設定です。コンストラクタで渡されたインスタンス、なければ {@link #imaFactory} で生成したものです。
   */
  private ImaSdkSettings imaSdkSettings;

  /**
   * IMA 機能ファクトリです。{@link DefaultImaFactory} のインスタンスです。
   */
  final ImaUtil.ImaFactory imaFactory;

  /**
   * Receives ad break and ad start and stop reports. Each notify method returns early while this
   * is null, and release sets it to null.
   */
  AdMonitor monitor;
  /**
   * コンテンツ再生プレーヤーのインスタンスです。
   */
  final ExoPlayer contentPlayer;

  /**
   * 広告再生プレーヤーのインスタンスです。
   */
  final ExoPlayer adPlayer;

  /* package */ final Timeline.Period period = new Timeline.Period();
  /* package */ final Timeline.Window window = new Timeline.Window();
  /* package */ final Context context;
  final DefaultTrackSelector adTrackSelector;
  /* package */ final DefaultTrackSelector contentTrackSelector;
  /* package */ final PlayerDataSourceProvider dataSourceProvider;
  /**
   * Ad configuration. When it is null, requestAds, loadAd and canPlayAdAt all do nothing, and the
   * rendering settings cannot be built.
   */
  AdParams adParams;
  /**
   * Created by initAdComponents. updateAdProgress returns early until it exists.
   */
  ComponentListener componentListener;

  /**
   * IMA's VideoAdPlayer callbacks, added and removed through ComponentListener. Both player
   * listeners and the progress loop iterate over it.
   */
  final List<VideoAdPlayer.VideoAdPlayerCallback> callbacks;
  // 広告の進捗通知をメインスレッドで行うためのハンドラです。
  final Handler mainHandler;
  final Handler playerHandler;

  protected @Nullable
  STRAd currentStrAd;

  protected @Nullable
  AdBreak currentAdBreak;
  /**
   * 広告リクエストの Key です。
   */
  private Object userRequestContext;
  /**
   * Posted on mainHandler. Each run posts itself again 100 ms later unless progress is paused.
   */
  private final Runnable progressRunnable = () -> updateAdProgress();
  @Nullable
  MediaSource.Factory mediaSourceFactory;
  /**
   * Set only in onAdsManagerLoaded, for the request that matches userRequestContext, and cleared
   * by releaseAdsManager.
   */
  AdsManager adsManager;
  /**
   * Held until consumePendingAdError hands it out once. resetAdState clears it.
   */
  StreaksAdsMediaSource.AdLoadException pendingAdError;
  @Nullable
  private com.google.ads.interactivemedia.v3.api.AdsRenderingSettings adsRenderingSettings;
  /**
   * 0: なし, 1: 再生中, 2: 一時停止中
   */
  @ImaAdState
  int adPlaybackState;
  /**
   * Set by the first playAd after an idle state. It gates the onBuffering, onEnded, onError and
   * onAdProgress callbacks.
   */
  AdMediaInfo currentAdMediaInfo;
  /**
   * Chooses the player returned by getCurrentPlayer; switchToAdPlayback changes it.
   */
  boolean playingAd;
  private AdDisplayContainer adDisplayContainer;
  private AdsLoader adsLoader;
  /**
   * コンテンツの再生完了を通知済みなら true
   */
  private boolean contentCompleted = false;

  /**
   * コンテンツの尺。
   */
  long contentDurationMs;
  /**
   * 広告プレーヤーが再生可能な状態なら true、そうでなければ false
   */
  boolean adReady;
  /**
   * 進捗状況をUIに通知してよい状態なら false、そうでなければ true
   */
  private boolean progressPaused = false;
  /**
   * 現在リクエスト中の広告の性質。 PreRoll か MidRoll か PostRoll か。
   */
  private STRAd.STRAdRoll adRoll = null;

  /**
   * アプリから指定された再生フラグです。
   */
  /* package */ boolean playWhenReady = false;

  // VOD/Live
  private boolean live = false;

  /**
   * UTC と再生位置を紐づける offset 値です。
   */
  protected long utcOffset = 0;

  /**
   * 前回の HLS メディアプレイリストです。UTC offset の計算に用います。
   */
  private HlsMediaPlaylist previousPlaylist = null;
  /**
   * True between a request-loading start notification and its end notification, so the end is
   * reported only once.
   */
  private boolean adLoading = false;

  /**
   * Added to each new manager in onAdsManagerLoaded and removed in releaseAdsManager. Setting it
   * after a manager is loaded does not attach it to that manager.
   */
  private AdEvent.AdEventListener imaAdEventListener;

  /**
   * Last timeline from a source update. Position and progress reads return early or report "not
   * ready" while it is null.
   */
  Timeline timeline;

  /**
   * Reports the end of the current break and clears it together with the current ad, so the next
   * STARTED or RESUMED event creates a new break.
   */
  private void notifyAdBreakEnded() {
    if (null == this.monitor) {
      return;
    }
    if (this.currentAdBreak == null) {
      return;
    }
    final String breakId = currentAdBreak.breakId;
    // When the break has no offset, the literal "-2" is sent instead.
    final String offset = currentAdBreak.timeOffset == null ? "-2" : String.valueOf(currentAdBreak.timeOffset.getFloatOffset());
    final String type = currentAdBreak.brakeTypeStr;
    this.monitor.onAdBreakEnded(breakId, offset, type);
    currentAdBreak = null;
    currentStrAd = null;
  }

  /**
   * Does nothing while a break is active, so repeated STARTED or RESUMED events within one break
   * report its start once.
   */
  private void notifyAdBreakStarting() {
    if (this.currentAdBreak != null) {
      return;
    }
    createAdBreakFromCurrentAd();
    if (null == this.monitor || this.currentAdBreak == null) {
      return;
    }
    final String breakId = currentAdBreak.breakId;
    final String offset = currentAdBreak.timeOffset == null ? "-2" : String.valueOf(currentAdBreak.timeOffset.getFloatOffset());
    final String type = currentAdBreak.brakeTypeStr;
    this.monitor.onAdBreakStarted(breakId, offset, type);
  }

  /**
   * Builds a break with an empty id and no type. Only the offset comes from IMA's pod info;
   * without pod info it is 0.
   */
  protected void createAdBreakFromCurrentAd() {
    if (this.adsManager == null) {
      return;
    }
    Ad currentAd = this.adsManager.getCurrentAd();
    if (currentAd == null) {
      return;
    }
    AdBreak adBreak = new AdBreak();
    adBreak.breakId = "";
    adBreak.breakType = AdBreak.BreakType.None;
    AdPodInfo adPodInfo = currentAd.getAdPodInfo();
    // The pod offset in seconds is floored to an int. For example, 30.7 becomes 30, and -1.0 stays
    // -1.
    adBreak.timeOffset = new TimeOffset(adPodInfo == null ? 0 : (int) Math.floor(adPodInfo.getTimeOffset()));
    this.currentAdBreak = adBreak;
  }

  /**
   * Rebuilds currentStrAd from the manager's current ad, classed by the break offset, and reports
   * it as started.
   */
  private void notifyAdStarted() {
    if (null == this.monitor
        || this.adsManager == null
        || this.currentAdBreak == null) {
      return;
    }
    float offset = this.currentAdBreak.timeOffset == null ? 0 : this.currentAdBreak.timeOffset.getFloatOffset();
    // An offset of 0 maps to PRE_ROLL, -1 to POST_ROLL, and anything else, such as 30, to
    // MID_ROLL. A break without an offset counts as 0.
    STRAd.STRAdRoll strAdRoll = offset == 0 ? STRAd.STRAdRoll.PRE_ROLL : (
        offset == -1 ? STRAd.STRAdRoll.POST_ROLL : STRAd.STRAdRoll.MID_ROLL
    );
    this.currentStrAd = STRAdUtil.createSTRAdFromImaAd(
        this.adsManager.getCurrentAd(), strAdRoll
    );
    if (this.currentStrAd != null) {
      this.monitor.onAdStarted(currentStrAd);
    }
  }

  /**
   * Uses the same roll mapping as notifyAdStarted, but reports a stop. It runs for PAUSED as well
   * as COMPLETED.
   */
  private void notifyAdEnded() {
    if (null == this.monitor
        || this.adsManager == null
        || this.currentAdBreak == null) {
      return;
    }
    float offset = this.currentAdBreak.timeOffset == null ? 0 : this.currentAdBreak.timeOffset.getFloatOffset();
    STRAd.STRAdRoll strAdRoll = offset == 0 ? STRAd.STRAdRoll.PRE_ROLL : (
        offset == -1 ? STRAd.STRAdRoll.POST_ROLL : STRAd.STRAdRoll.MID_ROLL
    );
    this.currentStrAd = STRAdUtil.createSTRAdFromImaAd(
        this.adsManager.getCurrentAd(), strAdRoll
    );
    if (this.currentStrAd != null) {
      this.monitor.onAdStopped(currentStrAd);
    }
  }

  /**
   * Copies the app's rendering options into a new IMA settings object. It returns null when
   * adParams is null, and getOrCreateAdsRenderingSettings does not cache that null.
   */
  private com.google.ads.interactivemedia.v3.api.AdsRenderingSettings buildAdsRenderingSettings() {
    if (adParams == null) {
      return null;
    }
    AdsRenderingSettings angelAdsRenderingSettings = adParams.adsRenderingSettings;
    com.google.ads.interactivemedia.v3.api.AdsRenderingSettings streaksAdsRenderingSettings =
        imaFactory.createAdsRenderingSettings();

    // mimeTypes が未設定の場合は、広告用 MediaSource.Factory が対応している全ての mimeTypes を
    // 利用して広告リクエストを行います。
    List<String> mimeTypes = angelAdsRenderingSettings.mimeTypes.isEmpty() ?
            getSupportedContentTypes(mediaSourceFactory.getSupportedTypes())
            : angelAdsRenderingSettings.mimeTypes;
    // An empty app list is replaced by the types that the ad media source factory reports, which
    // requires initAdComponents to have run.
    streaksAdsRenderingSettings.setMimeTypes(mimeTypes);

    // 動画の読み込みタイムアウト
    int loadVideoTimeoutMillis = angelAdsRenderingSettings.loadVideoTimeoutMillis;
    if (loadVideoTimeoutMillis > 0) {
      streaksAdsRenderingSettings.setLoadVideoTimeout(loadVideoTimeoutMillis);
    }

    // ビットレート
    int bitrateKbps = angelAdsRenderingSettings.bitrateKbps;
    // -1 leaves IMA's bitrate selection untouched. Any other value is passed through as given.
    if (bitrateKbps != -1) {
      streaksAdsRenderingSettings.setBitrateKbps(bitrateKbps);
    }

    // スキップボタンへのフォーカス設定
    boolean focusSkipButtonWhenAvailable = angelAdsRenderingSettings.focusSkipButtonWhenAvailable;
    streaksAdsRenderingSettings.setFocusSkipButtonWhenAvailable(focusSkipButtonWhenAvailable);

    // AdUIElements の設定
    if (angelAdsRenderingSettings.adUiElements != null) {
      // Only AD_ATTRIBUTION and COUNTDOWN are mapped; other app elements are dropped. When the app
      // gives no set at all, IMA's default UI elements stay.
      Set<UiElement> streaksUiElements = new HashSet<>();
      for (AdsRenderingSettings.UiElement adUiElement : (Set<AdsRenderingSettings.UiElement>) angelAdsRenderingSettings.adUiElements) {
        if (adUiElement == AdsRenderingSettings.UiElement.AD_ATTRIBUTION) {
          streaksUiElements.add(UiElement.AD_ATTRIBUTION);
        } else if (adUiElement == AdsRenderingSettings.UiElement.COUNTDOWN) {
          streaksUiElements.add(UiElement.COUNTDOWN);
        }
      }
      streaksAdsRenderingSettings.setUiElements(streaksUiElements);
    }
    return streaksAdsRenderingSettings;
  }

  /**
   * Listens on the content player. It stores timeline updates, reports content completion to IMA
   * once, and hands playback back to the ad player when an ad is active.
   */
  private final Player.Listener contentPlayerListener = new Player.Listener() {

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
      onTimelineUpdated(timeline, reason);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
      handlePlaybackStateChange(playWhenReady, contentPlayer.getPlaybackState());
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
      handlePlaybackStateChange(contentPlayer.getPlayWhenReady(), playbackState);
    }

    // Receives the current play flag and state from both callbacks, so a change to either one is
    // judged against the other.
    private void handlePlaybackStateChange(boolean playWhenReady, int playbackState) {
      if (playbackState == Player.STATE_ENDED) {
        if (timeline != null && !contentCompleted) {
          long windowPosition = PlaybackPositions.getContentPositionMs(contentPlayer, timeline,
                  period);
          // Example: with a duration of 60000 and a position of 58000, 59000 < 60000, so the early
          // STATE_ENDED is ignored. At a position of 59500, or when either value is 0 or unknown,
          // content completion is reported.
          if (0 < contentDurationMs && 0 < windowPosition
                  && windowPosition + 1000 < contentDurationMs) {
            // 再生位置が尺にけっこう余裕のあるところで STATE_ENDED となった場合は無視
          } else {
            for (int i = 0; i < callbacks.size(); i++) {
              callbacks.get(i).onContentComplete();
            }
            // contentCompleted is set after the callbacks and the subclass hook, so a repeated
            // STATE_ENDED does not report completion again.
            onContentCompleted();
            contentCompleted = true;
          }
        }
        // State 1 means an ad is playing, for example a post-roll that IMA started after
        // onContentComplete, so playback switches over with the ad player set to play.
        if (adPlaybackState == 1) {
          // 広告再生中なら広告再生用のプレーヤーに切り替える
          switchToAdPlayback(true, true);
        }
      } else if (playbackState == Player.STATE_READY) {
        // Tells the subclass that content playback is starting. The ad player's listener makes the
        // same call with true.
        if (!isPlayingAd() && playWhenReady) {
          onPlayingChanged(false);
        }
      }
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
      if (timeline == null) {
        return;
      }
      long positionMs = PlaybackPositions.getContentPositionMs(contentPlayer, timeline,
              period);
      // A seek back re-arms completion. For example, with a duration of 60000, a position of 50000
      // gives 55000 < 60000, so onContentComplete can fire again at the next end.
      if (contentCompleted && positionMs + 5000 < contentDurationMs) {
        contentCompleted = false;
      }
    }
  };

  /**
   * Listens on the ad player. It forwards readiness, buffering, end and error to IMA's callbacks
   * and reports ad buffering to adStateListener.
   */
  private final Player.Listener adPlayerListener =
      new Player.Listener() {
        // True between the start of a buffering period and the first state after it that is not
        // buffering.
        private boolean bufferingNotified = false;

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
          handlePlaybackStateChange(playWhenReady, adPlayer.getPlaybackState());
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
          handlePlaybackStateChange(adPlayer.getPlayWhenReady(), playbackState);
        }

        private void handlePlaybackStateChange(boolean playWhenReady, int playbackState) {
          if (playbackState == Player.STATE_READY) {
            // adReady lets updateAdProgress send progress. It is cleared when the player goes idle
            // or ends.
            adReady = true;
            if (playWhenReady) {
              onPlayingChanged(true);
            }
          } else if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
            adReady = false;
          }
          // Buffering and end are reported to IMA only once playAd has given a current media info.
          if (currentAdMediaInfo != null) {
            if (playbackState == Player.STATE_BUFFERING) {
              if (0 < callbacks.size())
                for (int i = 0; i < callbacks.size(); i++) {
                  callbacks.get(i).onBuffering(currentAdMediaInfo);
                }
            } else if (playbackState == Player.STATE_ENDED) {
              for (int i = 0; i < callbacks.size(); i++) {
                callbacks.get(i).onEnded(currentAdMediaInfo);
              }
            }
          }
          // Example: BUFFERING, BUFFERING, READY gives one loading(true) followed by one
          // loading(false). The repeated BUFFERING does not notify again.
          if (bufferingNotified) {
            // バッファリングが終わったらロード終了を通知する
            if (playbackState != Player.STATE_BUFFERING) {
              bufferingNotified = false;
              if (null != adStateListener) {
                adStateListener.onAdLoadingChanged(false, 2);
              }
            }
          } else {
            if (playbackState == Player.STATE_BUFFERING) {
              bufferingNotified = true;
              if (null != adStateListener) {
                adStateListener.onAdLoadingChanged(true, 2);
              }
            }
          }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
          // Errors are forwarded to IMA only when a current ad is known. Without one, the error is
          // not passed on.
          if (currentAdMediaInfo != null) {
            for (int i = 0; i < callbacks.size(); i++) {
              callbacks.get(i).onError(currentAdMediaInfo);
            }
          }
        }
      };

  /**
   * One tick of the progress loop. Ad progress goes to IMA only while the ad player is ready and
   * an ad is current.
   */
  private void updateAdProgress() {
    if (componentListener == null) {
      return;
    }
    if (adReady) {
      VideoProgressUpdate progressUpdate = componentListener.getAdProgress();
      if (currentAdMediaInfo != null) {
        AdMediaInfo info = Assertions.checkNotNull(currentAdMediaInfo);
        for (int i = 0; i < callbacks.size(); i++) {
          callbacks.get(i).onAdProgress(info, progressUpdate);
        }
      }
    }

    // The subclass hook runs on every tick, whether or not an ad is ready.
    onProgressUpdate();
    // Removing before posting keeps a single pending tick. stopProgressUpdates sets
    // progressPaused, which ends the loop here.
    mainHandler.removeCallbacks(progressRunnable);
    if (!progressPaused) {
      mainHandler.postDelayed(progressRunnable, 100);
    }
  }

  abstract void onProgressUpdate();
  abstract void onContentCompleted();

  /**
   * Creates the settings lazily when none were passed in; the default language then comes from the
   * system. An explicit adParams.language overrides the language in both cases.
   */
  private void configureImaSdkSettings(AdParams adParams) {
    if (adParams == null) {
      return;
    }
    if (imaSdkSettings == null) {
      imaSdkSettings = imaFactory.createImaSdkSettings();
    }
    String language = adParams.language;
    if (language != null) {
      imaSdkSettings.setLanguage(language);
    }
    // The player type and version are set on every call, overwriting any values in settings
    // supplied by the app.
    imaSdkSettings.setPlayerType("google/exo.ext.ima");
    imaSdkSettings.setPlayerVersion("2.18.6");
  }

  /**
   * 現在再生中のコンテンツがライブかどうかを返します。
   */
  @Override
  public boolean isLive() {
    return live;
  }

  /**
   * An empty or null timeline resets the flag to false. A window without a manifest keeps the
   * previous value.
   */
  private void updateLiveState(Timeline timeline) {
    if (timeline == null || timeline.isEmpty()) {
      live = false;
      return;
    }
    timeline.getWindow(contentPlayer.getCurrentMediaItemIndex(), window);
    Object manifest = window.manifest;
    if (manifest == null) {
      return;
    }
    if (manifest instanceof HlsManifest) {
      HlsManifest hlsManifest = (HlsManifest) manifest;
      // An HLS stream counts as live while its media playlist has no end tag. A missing media
      // playlist counts as not live.
      live = hlsManifest.mediaPlaylist == null ? false : !hlsManifest.mediaPlaylist.hasEndTag;
    } else if (manifest instanceof DashManifest) {
      DashManifest dashManifest = (DashManifest) manifest;
      // A DASH stream counts as live only when it is dynamic and has a minimum update period set.
      live = dashManifest.dynamic && dashManifest.minUpdatePeriodMs != C.TIME_UNSET;
    } else {
      // Other manifest types use ExoPlayer's own live flag for the current item.
      live = contentPlayer.isCurrentMediaItemLive();
    }
  }

  /**
   * Recomputes utcOffset from the current window's manifest. The offset stays 0 for an empty
   * timeline, for unknown manifest types, and for HLS playlists that give no usable start time.
   */
  private void updateUtcOffset(Timeline timeline) {
    long newUtcOffset = 0;
    StringBuilder strBuilder = new StringBuilder();
    if (!(timeline == null || timeline.isEmpty())) {
      timeline.getWindow(contentPlayer.getCurrentMediaItemIndex(), window);
      Object manifest = window.manifest;
      if (manifest instanceof HlsManifest) {
        HlsManifest hlsManifest = (HlsManifest) manifest;
        long hlsNewPlaylistStartTimeMs = 0;
        long calcStartTimeMs = 0;
        // With no previous playlist and no program date time in the new one, nothing can be
        // computed, and the offset becomes 0.
        if (previousPlaylist == null && hlsManifest.mediaPlaylist != null && !hlsManifest.mediaPlaylist.hasProgramDateTime) {
          // 旧 Playlist が無く、新 Playlist が日付タグを持たない場合は差し替え不可
          strBuilder.append("新Playlistが日付タグを持たないため差し替え不可");
        } else {
          if (hlsManifest.mediaPlaylist != null) {
            strBuilder.append("【新playlist】日付タグを持つか:")
                    .append(hlsManifest.mediaPlaylist.hasProgramDateTime).append(", 連番:")
                    .append(hlsManifest.mediaPlaylist.mediaSequence).append(", 開始時刻:")
                    .append(hlsManifest.mediaPlaylist.startTimeUs);
            if (previousPlaylist != null) {
              strBuilder.append("【古playlist】日付タグを持つか:")
                      .append(hlsManifest.mediaPlaylist.hasProgramDateTime).append(", 連番:")
                      .append(previousPlaylist.mediaSequence).append(", 開始時刻:")
                      .append(previousPlaylist.startTimeUs);
            }
            hlsNewPlaylistStartTimeMs = hlsManifest.mediaPlaylist.startTimeUs;
          }
          // The computed start time becomes the new offset. Later it passes through usToMs, so it
          // is read as microseconds.
          calcStartTimeMs = PlaybackPositions.calcPlaylistStartTime(previousPlaylist, hlsManifest.mediaPlaylist);
          if (strBuilder.length() != 0) {
            strBuilder.append(", ");
          }
          strBuilder.append("計算された時刻:").append(calcStartTimeMs);
          if (0 < hlsNewPlaylistStartTimeMs) {
            strBuilder.append(" 差分:").append(hlsNewPlaylistStartTimeMs - calcStartTimeMs);
          }
          newUtcOffset = calcStartTimeMs;
          // A positive result is saved as a playlist copy whose start time is that value, and the
          // next update computes from it.
          if (0 < newUtcOffset) {
            previousPlaylist = hlsManifest.mediaPlaylist.copyWith(newUtcOffset, hlsManifest.mediaPlaylist.discontinuitySequence);
          }
        }
      } else if (manifest instanceof DashManifest) {
        long manifestSuppliedUtcOffset;
        DashManifest dashManifest = (DashManifest) manifest;
        // availabilityStartTimeMs is in milliseconds. A negative value, such as C.TIME_UNSET,
        // means the manifest gives none.
        manifestSuppliedUtcOffset = dashManifest.availabilityStartTimeMs;
        strBuilder.append("SupplementalProperty")
                .append("の値セット:").append(manifestSuppliedUtcOffset);
        if (manifestSuppliedUtcOffset < 0) {
          // SupplementalProperty の値がない場合は window の開始時刻を使う
          manifestSuppliedUtcOffset = window.windowStartTimeMs;
          if (0 < strBuilder.length()) {
            strBuilder.append(", ");
          }
          strBuilder.append("window.windowStartTimeMs")
                  .append("セット:").append(manifestSuppliedUtcOffset);
        }
        // Scaling by 1000 turns milliseconds into microseconds, so the shared usToMs at the end
        // gives the same value back. For example, 5000 becomes 5000000 and then 5000 again.
        // Negative values are left unscaled.
        if (0 <= manifestSuppliedUtcOffset) {
          newUtcOffset = manifestSuppliedUtcOffset * 1000;
        } else {
          newUtcOffset = manifestSuppliedUtcOffset;
        }
      } else {
        strBuilder.append("想定外のManifest型 ").append(window.manifest);
      }
    }
    utcOffset = Util.usToMs(newUtcOffset);
  }

  @Override
  public boolean isPlaying() {
    // Reports the state of whichever player is current, so this is the ad player while an ad
    // plays.
    return getCurrentPlayer().isPlaying();
  }

  @Override
  public boolean isPlayingAd() {
    return playingAd;
  }

  @Override
  public boolean getPlayWhenReady() {
    return getCurrentPlayer().getPlayWhenReady();
  }

  @Override
  public boolean seekToUtc(long utcMillis) {
    // Refuses negative positions and positions past the content duration. If the duration is
    // C.TIME_UNSET, which is negative, every position exceeds it and the seek is refused.
    long position = convertUtcToPosition(utcMillis, timeline, window);
    if (position < 0 || getVideoPlayer().getDuration() < position) {
      return false;
    }
    seekTo(position);
    return true;
  }

  /**
   * コンテンツの再生位置に UTC offset を加えた時刻を返します。
   *
   * @return 現在時刻（UTC基準）。offset が求まっていない場合は 0
   */
  @Override
  public long getCurrentPositionAsUTC() {
    // Example: a content position of 12000 with an offset of 5000 gives 17000. A zero or negative
    // offset means no offset could be computed yet.
    if (utcOffset <= 0) {
      return 0;
    }
    return getContentPosition() + utcOffset;
  }

  @Override
  public void setRate(float speed) {
    // Only the content player's speed changes; the current pitch is kept. setPitch works the same
    // way the other way round.
    contentPlayer.setPlaybackParameters(new PlaybackParameters(speed, contentPlayer.getPlaybackParameters().pitch));
  }

  @Override
  public float getRate() {
    return contentPlayer.getPlaybackParameters().speed;
  }

  @Override
  public void setPitch(float pitch) {
    contentPlayer.setPlaybackParameters(new PlaybackParameters(contentPlayer.getPlaybackParameters().speed, pitch));
  }

  @Override
  public float getPitch() {
    return contentPlayer.getPlaybackParameters().pitch;
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    // Applies only to the player that is current now. The stored flag records the app's request.
    getCurrentPlayer().setPlayWhenReady(playWhenReady);
    this.playWhenReady = playWhenReady;
  }

  /**
   * コンストラクタです。
   *
   * @param context コンテキスト
   * @param contentPlayer コンテンツ再生用プレーヤー
   * @param contentTrackSelector コンテンツ用のトラックセレクター
   * @param adPlayer 広告再生用プレーヤー
   * @param adTrackSelector 広告用のトラックセレクター
   * @param dataSourceProvider データソース{@link PlayerDataSourceProvider}
   * @param view 表示領域の{@link View}
   * @param surface 表示領域の{@link Surface}
   * @param adStateListener 広告状態の変化を通知するリスナー
   * @param monitor {@link AdMonitor}
   * @param imaSdkSettings {@link ImaSdkSettings}
   */
  public CompositeVideoPlayer(
      // コンテンツ系
      @NonNull Context context,
      @NonNull ExoPlayer contentPlayer,
      @NonNull DefaultTrackSelector contentTrackSelector,
      // 広告系
      ExoPlayer adPlayer,
      @NonNull DefaultTrackSelector adTrackSelector,
      @NonNull PlayerDataSourceProvider dataSourceProvider,
      View view,
      Surface surface,
      AdStateListener adStateListener,
      AdMonitor monitor,
      ImaSdkSettings imaSdkSettings
      ) {
    // The ad player and its track selector are required here, even though the ad player parameter
    // has no @NonNull annotation.
    Assertions.checkNotNull(context);
    Assertions.checkNotNull(contentPlayer);
    Assertions.checkNotNull(contentTrackSelector);
    Assertions.checkNotNull(dataSourceProvider);
    Assertions.checkNotNull(adPlayer);
    Assertions.checkNotNull(adTrackSelector);

    this.context = context;

    // コンテンツ関連
    this.contentPlayer = contentPlayer;
    this.contentTrackSelector = contentTrackSelector;
    // 広告関連
    this.adPlayer = adPlayer;
    this.adTrackSelector = adTrackSelector;
    this.dataSourceProvider = dataSourceProvider;

    this.view = view;
    this.surface = surface;
    this.adStateListener = adStateListener;
    this.imaSdkSettings = imaSdkSettings;
    this.monitor = monitor;
    // The IMA factory is fixed to the nested default implementation; callers cannot supply their
    // own.
    this.imaFactory = new DefaultImaFactory();

    callbacks = new ArrayList<>(1);
    // The duration starts unset, so getContentProgress reports -1 as the duration until a timeline
    // arrives.
    contentDurationMs = C.TIME_UNSET;

    // Both listeners stay attached until release removes them.
    contentPlayer.addListener(contentPlayerListener);
    adPlayer.addListener(adPlayerListener);

    // The progress loop runs on the main thread. playerHandler is bound to the content player's
    // application looper.
    mainHandler = new Handler(Looper.getMainLooper());
    playerHandler = new Handler(contentPlayer.getApplicationLooper());
  }

  /**
   * IMA の VideoAdPlayer、進捗取得、広告読み込み・イベントのコールバックをまとめて受けるリスナーです。
   */
  final class ComponentListener
      implements VideoAdPlayer,
                 ContentProgressProvider,
                 AdErrorEvent.AdErrorListener,
                 AdsLoader.AdsLoadedListener,
                 AdEvent.AdEventListener {

    // VideoAdPlayer implementation.

    @Override
    public void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo) {
      // Loads nothing without an active manager or adParams. Otherwise the ad URL is prepared on
      // the ad player through the factory from initAdComponents.
      if (adsManager == null) {
        return;
      }
      if (adParams == null) {
        return;
      }
      Uri adUri = Uri.parse(adMediaInfo.getUrl());
      adPlayer.setMediaSource(
              mediaSourceFactory.createMediaSource(MediaItem.fromUri(adUri)));
      adPlayer.prepare();
    }

    @Override
    public void playAd(AdMediaInfo mediaInfo) {
      onAdPlayRequested(mediaInfo);

      // The state before the change decides the callback. From 0 (idle) the ad becomes current and
      // IMA gets onPlay. From 1 or 2, for example resuming after pauseAd, IMA gets onResume.
      int oldAdPlaybackState = adPlaybackState;
      adPlaybackState = 1;

      if (oldAdPlaybackState == 0) {
        currentAdMediaInfo = mediaInfo;
        for (int i = 0; i < callbacks.size(); i++) {
          callbacks.get(i).onPlay(mediaInfo);
        }
      } else {
        for (int i = 0; i < callbacks.size(); i++) {
          callbacks.get(i).onResume(mediaInfo);
        }
      }
    }

    @Override
    public void pauseAd(AdMediaInfo mediaInfo) {
      // A pause while idle is ignored. Otherwise the state becomes 2 and IMA is told.
      if (adPlaybackState == 0) {
        return;
      }
      adPlaybackState = 2;
      for (int i = 0; i < callbacks.size(); i++) {
        callbacks.get(i).onPause(mediaInfo);
      }
    }

    @Override
    public void stopAd(AdMediaInfo mediaInfo) {
      // Only resets the state to idle. The ad player and the current media info are left as they
      // are.
      adPlaybackState = 0;
    }

    @Override
    public void release() {
      // Do nothing.
    }

    @Override
    public void addCallback(VideoAdPlayer.VideoAdPlayerCallback callback) {
      callbacks.add(callback);
    }

    @Override
    public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback callback) {
      callbacks.remove(callback);
    }

    @Override
    public VideoProgressUpdate getAdProgress() {
      // Reports "not ready" until the ad player knows its duration. After that it reports the ad
      // player's position against that duration.
      long adDuration = adPlayer.getDuration();
      return adDuration == C.TIME_UNSET
          ? VideoProgressUpdate.VIDEO_TIME_NOT_READY
          : new VideoProgressUpdate(adPlayer.getCurrentPosition(), adDuration);
    }

    // 音量を 0〜100 で返します。
    @Override
    public int getVolume() {
      // Reads the content player's volume, not the ad player's.
      Player player = contentPlayer;
      if (player == null) {
        return 0;
      }
      if (player.isCommandAvailable(Player.COMMAND_GET_VOLUME)) {
        // The 0 to 1 volume is scaled and truncated. For example, 0.5 gives 50 and 0.999 gives 99.
        return (int) (player.getVolume() * 100.0F);
      }
      // When volume cannot be read, a selected audio track counts as full volume and no audio
      // counts as 0.
      if (player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_AUDIO)) {
        return 100;
      }
      return 0;
    }

    // ContentProgressProvider implementation.
    @Override
    public VideoProgressUpdate getContentProgress() {
      if (timeline == null) {
        return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
      }
      // The position comes from the stored timeline and the shared period.
      long windowPosition = PlaybackPositions.getContentPositionMs(contentPlayer, timeline,
              period);
      long duration = contentDurationMs;
      // An unknown duration is sent as -1.
      return duration == C.TIME_UNSET
          ? new VideoProgressUpdate(windowPosition, -1)
          : new VideoProgressUpdate(windowPosition, duration);
    }

    // AdErrorListener implementation.

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
      // Ends the request-loading notification before the subclass sees the error, so a failed
      // request does not leave loading shown.
      if (null != adStateListener && adLoading) {
        adLoading = false;
        adStateListener.onAdLoadingChanged(false, 1);
      }

      onAdErrorEvent(adErrorEvent);
    }

    /**
     * IMA の広告イベントを受け取り、モニターとアプリのリスナーに通知します。
     *
     * @param adEvent 広告イベント
     */
    @Override
    public void onAdEvent(AdEvent adEvent) {
      // Events from a manager that is no longer kept are dropped here.
      if (adsManager == null) {
        return;
      }
      // STARTED and RESUMED open a break if none is active and report the ad as started. PAUSED
      // and COMPLETED report it as stopped. CONTENT_RESUME_REQUESTED closes the break.
      switch (adEvent.getType()) {
        case STARTED: {
          notifyAdBreakStarting();
          notifyAdStarted();
          break;
        }
        case RESUMED: {
          notifyAdBreakStarting();
          notifyAdStarted();
          break;
        }
        case PAUSED: {
          notifyAdEnded();
          break;
        }
        case COMPLETED: {
          notifyAdEnded();
          break;
        }
        case CONTENT_RESUME_REQUESTED: {
          notifyAdBreakEnded();
          break;
        }
        default:
          break;
      }
      // The subclass sees every event, after the monitor reports above.
      onAdEventReceived(adEvent);

      if (adStateListener != null) {
        // App events need needAdEventCallback and are tagged with the roll of the most recent
        // requestAds call.
        if (adParams != null && adParams.needAdEventCallback) {
          adStateListener.onAdEvent(STRAdUtil.convertImaAd(adEvent, adRoll));
        }
      }
    }

    // AdsLoader.AdsLoadedListener implementation.

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
      // 古いリクエストのものはこの段階で捨てる。
      AdsManager adsManager = adsManagerLoadedEvent.getAdsManager();
      // The contexts are compared by identity through Object.equals, so only the manager for the
      // latest request survives. Earlier ones are destroyed right away.
      if (!Util.areEqual(userRequestContext,
          adsManagerLoadedEvent.getUserRequestContext())) {
        adsManager.destroy();
        return;
      }
      // Loading ends before the settings check below, so the listener sees it end even if the
      // manager is not kept.
      if (null != adStateListener && adLoading) {
        adLoading = false;
        adStateListener.onAdLoadingChanged(false, 1);
      }

      com.google.ads.interactivemedia.v3.api.AdsRenderingSettings adsRenderingSettings =
          getOrCreateAdsRenderingSettings();
      // Without rendering settings, which happens when adParams is null, the method returns
      // without keeping or starting the manager.
      if (adsRenderingSettings == null) {
        return;
      }
      // Storing the manager before attaching listeners lets onAdEvent, which checks adsManager,
      // handle events once start begins.
      CompositeVideoPlayer.this.adsManager = adsManager;

      adsManager.addAdErrorListener(this);
      adsManager.addAdEventListener(this);
      if (imaAdEventListener != null) {
        adsManager.addAdEventListener(imaAdEventListener);
      }
      // init must come before start. From here on, IMA drives the ad player through loadAd and
      // playAd.
      adsManager.init(adsRenderingSettings);
      adsManager.start();

    }
  }

  /**
   * 表示先のビューと Surface を更新します。
   */
  @Override
  public void updatePlayerView(View ownerView, Surface surface) {
    // Rebinds the new view and surface to whichever player is current.
    this.view = ownerView;
    this.surface = surface;
    setSurfaceView();
  }

  @Override
  public void setMediaSource(MediaSource mediaSource, Long seekTimeMs) {
    // seekTimeMs must not be null because it is unboxed. A negative value starts at the media's
    // default position.
    if (0 <= seekTimeMs) {
      contentPlayer.setMediaSource(mediaSource, seekTimeMs.longValue());
    } else {
      contentPlayer.setMediaSource(mediaSource);
    }
  }

  @Override
  public void prepare() {
    contentPlayer.prepare();
  }

  @Override
  public void setSurfaceView() {
    setVideoView(getCurrentPlayer(), view, surface);
  }

  @Override
  public void setSurfaceViewClear() {
    // Clears both players, because either one may hold the surface.
    contentPlayer.clearVideoSurface();
    adPlayer.clearVideoSurface();
  }

  @Override
  public void seekToDefaultPosition() {
    contentPlayer.seekToDefaultPosition();
  }

  @Override
  public STRTrackGroupArray getCurrentTrackGroupArray() {
    return STRUtil.convertTracks(
        contentPlayer.getCurrentTracks());
  }

  @Override
  public void setVolume(float volume) {
    // Both players get the same volume, so content and ads sound alike.
    contentPlayer.setVolume(volume);
    adPlayer.setVolume(volume);
  }

  @Override
  public void release() {
    // Releases both players and detaches their listeners, then stops the progress loop and tears
    // down IMA state and the manifest-derived state.
    contentPlayer.release();
    contentPlayer.removeListener(contentPlayerListener);
    adPlayer.release();
    adPlayer.removeListener(adPlayerListener);

    adPlaybackState = 0;
    stopProgressUpdates();
    resetAdState();
    view = null;
    utcOffset = 0;
    previousPlaylist = null;
    monitor = null;
    live = false;
  }

  @Override
  public long getDuration() {
    return contentPlayer.getDuration();
  }

  @Override
  public long getContentPosition() {
    return contentPlayer.getContentPosition();
  }

  @Override
  public long getCurrentPosition() {
    return contentPlayer.getCurrentPosition();
  }

  @Override
  public int getRendererType(int index) {
    return contentPlayer.getRendererType(index);
  }

  /**
   * 広告の再生が要求された時にコールされます。
   *
   * @param mediaInfo 再生する広告
   */
  abstract void onAdPlayRequested(AdMediaInfo mediaInfo);

  /**
   * IMA の広告イベントを受け取った時にコールされます。
   *
   * @param adEvent 広告イベント
   */
  abstract void onAdEventReceived(AdEvent adEvent);

  /**
   * 広告エラーイベントを通知します。
   *
   * @param adErrorEvent 広告エラーイベント
   */
  abstract void onAdErrorEvent(AdErrorEvent adErrorEvent);

  /**
   * 再生準備ができて再生が始まる時にコールされます。
   *
   * @param playingAd true: 広告プレーヤー、false: コンテンツプレーヤー
   */
  abstract void onPlayingChanged(boolean playingAd);

  @Override
  @NonNull
  public ExoPlayer getVideoPlayer() {
    return contentPlayer;
  }

  @Override
  public DefaultTrackSelector getTrackSelector() {
    return contentTrackSelector;
  }

  public DefaultTrackSelector getAdTrackSelector() {
    return adTrackSelector;
  }

  public ExoPlayer getAdPlayer() {
    return adPlayer;
  }

  @NonNull
  public ExoPlayer getCurrentPlayer() {
    // The playingAd flag, set by switchToAdPlayback, chooses the player for playback calls and
    // surface binding.
    if (playingAd) {
      return adPlayer;
    } else {
      return contentPlayer;
    }
  }

  public void skipAd() {
    // Does nothing without an active manager.
    if (adsManager != null) {
      adsManager.skip();
    }
  }

  public void finishAd() {
    if (adsManager != null) {
      // Seeks the ad player to the ad's reported end, but only while in ad mode with a current ad.
      Ad ad = adsManager.getCurrentAd();
      if (ad != null) {
        if (isPlayingAd()) {
          ExoPlayer adPlayer = getAdPlayer();
          double durationSec = ad.getDuration();
          // IMA gives the duration in seconds. For example, 15.5 s becomes 15500 ms, and the
          // fractional milliseconds are truncated.
          long durationMillis = (long) (durationSec * 1000);
          adPlayer.seekTo(durationMillis);
        }
      }
    }
  }

  public long getAdCurrentPosition(){
    return adPlayer.getCurrentPosition();
  }

  public long getAdDuration(){
    return adPlayer.getDuration();
  }

  public abstract Pair<long[], boolean[]> getAdPlayingStatus();

  public abstract long[][] getAdPositions();

  public abstract int isPreRollFinished();

  public abstract int isPostRollFinished();

  /**
   * Takes effect on managers loaded after this call. A manager that is already running keeps its
   * listeners.
   */
  public void setImaAdEventListener(AdEvent.AdEventListener eventListener) {
    imaAdEventListener = eventListener;
  }

  /**
   * Passes each creation call through to ImaSdkFactory, whether through its singleton instance or
   * its static methods.
   */
  private static final class DefaultImaFactory implements ImaUtil.ImaFactory {

    @Override
    public com.google.ads.interactivemedia.v3.api.AdsRenderingSettings createAdsRenderingSettings() {
      return ImaSdkFactory.getInstance().createAdsRenderingSettings();
    }

    @Override
    public ImaSdkSettings createImaSdkSettings() {
      ImaSdkSettings settings = ImaSdkFactory.getInstance().createImaSdkSettings();
      // Defaults the IMA language to the first system language code. configureImaSdkSettings may
      // override it.
      settings.setLanguage(Util.getSystemLanguageCodes()[0]);
      return settings;
    }

    public FriendlyObstruction createFriendlyObstruction(
        View friendlyObstructionView,
        FriendlyObstructionPurpose
        friendlyObstructionPurpose,
        @Nullable
        String reasonDetail
    ) {
      return ImaSdkFactory.getInstance().createFriendlyObstruction(friendlyObstructionView, friendlyObstructionPurpose, reasonDetail);
    }

    @Override
    public AdDisplayContainer createAdDisplayContainer(ViewGroup container, VideoAdPlayer player) {
      return ImaSdkFactory.createAdDisplayContainer(container, player);
    }

    @Override
    public AdDisplayContainer createAudioAdDisplayContainer(Context context, VideoAdPlayer player) {
      return ImaSdkFactory.createAudioAdDisplayContainer(context, player);
    }

    @Override
    public AdsLoader createAdsLoader(Context context, ImaSdkSettings imaSdkSettings, AdDisplayContainer adDisplayContainer) {
      return ImaSdkFactory.getInstance().createAdsLoader(context, imaSdkSettings, adDisplayContainer);
    }

    @Override
    public AdsRequest createAdsRequest() {
      return ImaSdkFactory.getInstance().createAdsRequest();
    }
  }
}

/*
 * Loads client-side ads through the IMA SDK and plays them on the supplied ExoPlayer, acting as
 * the video ad player that IMA drives. The constructor prepares SDK settings and, when nonce
 * parameters exist, fetches a nonce up front. requestAd then appends that nonce to the tag URL and
 * hands off to loadAds, which builds the display container and loader and starts a wall-clock
 * timeout. The response's AdsManager is kept only if it matches the latest request context. IMA
 * then calls loadAd and playAd on the inner listener, while the player listener reports buffering,
 * play, pause and end back to IMA's callbacks. A main-thread loop running every 100 ms pushes ad
 * progress and checks the timeout until content resumes or release tears everything down.
 */
package jp.melrovio.streaksplayer.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.ext.ima.ImaUtil;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.StreaksAdViewProvider;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import jp.melrovio.streaksplayer.imaad.AdStateListener;
import jp.melrovio.streaksplayer.imaad.AdsLoader2;
import jp.melrovio.streaksplayer.model.STRAd;
import jp.melrovio.streaksplayer.model.STRAdPodInfo;
import jp.melrovio.streaksplayer.util.STRAdUtil;
import jp.melrovio.streaksplayer.widget.STRAdLayout;

/**
 * 責務：CSAIに関連する処理
 */
public class CSAIAdsLoaderImpl implements AdsLoader2 {

	public static final String TAG = "CSAIAdsLoaderImpl";

	/** 広告のロード時間最大 ミリ秒 */
	private static final long MAXIMUM_AD_LOAD_TIME_MS = 10000L;

	/** 広告の状態の種類 */
	@Documented
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({
			IMA_AD_STATE_NONE,
			IMA_AD_STATE_PLAYING,
			IMA_AD_STATE_PAUSED
	})
	@interface ImaAdState {
	}

	/**
	 * NONE means no onPlay has been sent for the current ad. The player listener uses it to choose
	 * between onPlay and onResume, and playAd only records a new adMediaInfo while the state is
	 * NONE.
	 */
	private final static int IMA_AD_STATE_NONE = 0;
	private final static int IMA_AD_STATE_PLAYING = 1;
	private final static int IMA_AD_STATE_PAUSED = 2;

	private final Context context;
	private final ExoPlayer player;
	/**
	 * Bound to the main looper, so the progress loop, the timeout check and onTimeout all run on
	 * the main thread.
	 */
	private final Handler handler;
	private final Runnable progressUpdater;

	/**
	 * Receives loading flags tagged with source 1 for the IMA request and source 2 for player
	 * buffering.
	 */
	AdStateListener adStateListener;
	/**
	 * Assigned only in onAdsManagerLoaded for the current request; loadAd and onAdEvent do nothing
	 * while it is null.
	 */
	AdsManager adsManager;

	/** 現在プレイヤーが再生可能な状態になっているかどうか */
	boolean playerReady;

	/** 広告コンテナ広告再生時に必要 */
	private AdDisplayContainer adDisplayContainer;
	private ImaSdkSettings imaSdkSettings;
	/**
	 * One object serves as the ad player, the loader and manager listener, and the layout
	 * callback, so the same instance must be passed when removing listeners.
	 */
	ComponentListener componentListener;
	private AdsLoader2.AdLoaderCallback callback;

	private AdsLoader adsLoader;
	private com.google.ads.interactivemedia.v3.api.AdsRenderingSettings adsRenderingSettings;
	private final ImaUtil.ImaFactory imaFactory;


	/**
	 * The ad IMA last asked to play; player state changes and errors are forwarded to IMA
	 * callbacks only while this is non-null.
	 */
	AdMediaInfo adMediaInfo;
	/**
	 * adRoll and podInfo are overwritten by each loadAds call and tag every STRAd converted in
	 * onAdEvent.
	 */
	private STRAd.STRAdRoll adRoll = null;
	private STRAdPodInfo podInfo = null;
	/**
	 * Filled by IMA through addCallback; every player transition is sent to each entry in list
	 * order.
	 */
	final List<VideoAdPlayer.VideoAdPlayerCallback> callbacks = new ArrayList<>(1);

	/**
	 * 進捗通知を停止したかどうか
	 */
	private boolean progressStopped = false;
	@ImaAdState
	int adPlayState;
	AdParams adParams;

	/**
	 * 広告をロード中の場合はtrue,そうでない場合falseが入る
	 */
	private boolean adLoading = false;

	/** nonceの取得中の場合はtrue、そうでない場合falseが入る */
	private boolean nonceLoading = false;

	/** nonceを生成するクラス NonceパラメータをIMAにわたすためにこのクラスを用いる */
	@Nullable
	private NonceLoader nonceLoader = null;

	/**
	 * A fresh object is created per request. Any loaded response whose context is not this exact
	 * object is destroyed, and a timeout sets it to null so a late response is discarded too.
	 */
	private Object userRequestContext;

	/** タイムアウトする時刻 負の値の場合は未設定 */
	private long timeoutTime = -2147483648L;
	/**
	 * Kept only so the timeout exception message can report the limit that was applied.
	 */
	private long timeoutMs = -2147483648L;


	MediaSource.Factory mediaSourceFactory;

	/**
	 * @param context コンテキスト
	 * @param player 広告を再生するプレイヤー
	 * @param dataSourceProvider 広告用MediaSource.Factoryの提供元
	 * @param adParams 広告パラメーター
	 * @param adListener 広告状態の通知先
	 * @param callback CSAI系で必要なcallback
	 */
	public CSAIAdsLoaderImpl(@NonNull Context context,
							 @Nullable ExoPlayer player,
							 @NonNull PlayerDataSourceProvider dataSourceProvider,
							 AdParams adParams,
							 AdStateListener adListener,
							 AdsLoader2.AdLoaderCallback callback) {

		Assertions.checkNotNull(context);
		Assertions.checkNotNull(dataSourceProvider);
		this.context = context;
		this.player = player;
		this.adParams = adParams;
		this.adStateListener = adListener;
		this.callback = callback;
		if (player != null) {
			// Paired with removeListener in release; player events reach playerListener for the
			// lifetime of this loader.
			player.addListener(playerListener);
		}
		imaFactory = new DefaultImaFactory();
		handler = new Handler(Looper.getMainLooper());
		progressUpdater =
				() -> {
					updateAdProgress();
				};

		// Must run before loadAds, because the AdsLoader is created with imaSdkSettings; with null
		// adParams the settings stay null.
		configureImaSettings(adParams);

		mediaSourceFactory = dataSourceProvider.createAdMediaSourceFactory();
		// Created before setCallback2, which hands this instance to the ad layout; reversing the
		// order would register a null callback.
		componentListener = new ComponentListener();

		setCallback2(adParams);

		// nonce取得処理
		// adParamsがある場合には予め非同期でNonceを設定する
		if (adParams != null && adParams.nonceParams != null) {
			// Stays true until either nonce callback fires, so isSetupFinished reports false while
			// the nonce is pending.
			this.nonceLoading = true;
			NonceLoader loader = getOrCreateNonceLoader(
					context,
					handler.getLooper(),
					adParams.palConsentSettings,
					adParams.nonceParams);
			// The success and error paths both end setup and report playback start, so a failed
			// nonce fetch still lets setup finish.
			loader.getNonce(new NonceLoader.Callback() {
				@Override
				public void onGetNonce(@Nullable String nonce) {
					nonceLoading = false;
					if (callback != null) {
						callback.onSetupFinished();
					}
					// 準備完了したタイミングで再生開始を通知する
					if (nonceLoader != null) {
						nonceLoader.sendPlaybackStart();
					}
				}

				@Override
				public void onError(@NonNull Exception e) {
					nonceLoading = false;
					if (callback != null) {
						callback.onSetupFinished();
					}
					// 準備完了したタイミングで再生開始を通知する
					if (nonceLoader != null) {
						nonceLoader.sendPlaybackStart();
					}
				}
			});
		}
	}

	/**
	 * {@link AdsManager}を解放する
	 */
	@Override
	public void destroyAdsManager() {
		// Listeners are removed before destroy so no further events reach componentListener, and
		// the field is cleared so loadAd and onAdEvent stop acting.
		if (adsManager == null) {
			return;
		}
		adsManager.removeAdErrorListener(componentListener);
		adsManager.removeAdEventListener(componentListener);
		adsManager.destroy();
		adsManager = null;
	}

	@Override
	@Nullable
	public AdDisplayContainer getAdDisplayContainer() {
		return adDisplayContainer;
	}

	/**
	 * nonceの取得が完了しているかどうか
	 */
	@Override
	public boolean isSetupFinished() {
		// Also true when no nonce was ever requested, because nonceLoading is only set when
		// nonceParams exist.
		return !nonceLoading;
	}

	/**
	 * リソースの解放処理
	 */
	@Override
	public void release() {
		// 再生終了をnonceLoaderに通知する
		if (nonceLoader != null) {
			// The order matters: playback end is reported, the layout callback and host callback
			// are detached so late IMA events go nowhere, and the progress loop is stopped, which
			// also ends timeout checks. IMA objects and the nonce loader are released last.
			nonceLoader.sendPlaybackEnd();
		}
		clearCallback(adParams);
		callback = null;

		if (player != null) {
			player.removeListener(playerListener);
		}
		stopProgressUpdates();
		destroyAdsManager();
		releaseAdsLoader();
		releaseAdDisplayContainer();
		releaseNonceLoader();
		adMediaInfo = null;
		adPlayState = IMA_AD_STATE_NONE;
	}

	@Override
	public void releaseAdDisplayContainer() {
		if (adDisplayContainer == null) {
			return;
		}
		// Friendly obstructions are unregistered before the container is dropped; the next loadAds
		// then builds a new container.
		adDisplayContainer.unregisterAllFriendlyObstructions();
		adDisplayContainer = null;
	}

	/**
	 * {@link AdsLoader}を解放する
	 */
	@Override
	public void releaseAdsLoader() {
		if (adsLoader == null) {
			return;
		}
		adsLoader.removeAdsLoadedListener(componentListener);
		adsLoader.removeAdErrorListener(componentListener);
		adsLoader.release();
		adsLoader = null;
	}

	/**
	 * 広告をリクエストする。
	 * nonceLoaderがある場合はnonceを付加したURLでリクエストする。
	 */
	@Override
	public void requestAd(final @NonNull STRAdPodInfo podInfo, final @NonNull String adTagUrl) {
		Objects.toString(adParams);
		// adParamsがない場合には処理を無視する
		if (adParams == null) {
			return;
		}
		// nonce生成済みの場合
		if (nonceLoader != null) {
			// nonceを付加した状態のURLを作成
			nonceLoader.getNonce(new NonceLoader.Callback() {
				@Override
				public void onGetNonce(@Nullable String nonce) {
					String newTagUrl = adTagUrl;
					// An empty or null nonce leaves the URL unchanged; otherwise the nonce is
					// added as the givn query parameter, joined with & when the tag already has a
					// query.
					if (!TextUtils.isEmpty(nonce) && adTagUrl != null) {
						Uri uri = Uri.parse(adTagUrl);
						Uri newUri = uri.buildUpon()
								.appendQueryParameter("givn", nonce)
								.build();
						newTagUrl = newUri.toString();
					}
					loadAds(podInfo, newTagUrl);
				}

				@Override
				public void onError(@NonNull Exception e) {
					// A nonce failure still sends the request, just without the nonce parameter.
					loadAds(podInfo, adTagUrl);
				}
			});
			return;
		}
		// Nonceなしの場合
		loadAds(podInfo, adTagUrl);
	}

	/**
	 * 広告のスキップ
	 */
	@Override
	public void skipAd() {
		if (adsManager != null) {
			adsManager.skip();
		}
	}

	/**
	 * 広告の進捗通知を開始する
	 */
	private void startProgressUpdates() {
		progressStopped = false;
		// Removing first keeps a single pending tick, so repeated calls never stack parallel
		// loops.
		handler.removeCallbacks(progressUpdater);
		handler.postDelayed(progressUpdater, 100);
	}

	/**
	 * 広告の進捗通知を停止する
	 */
	private void stopProgressUpdates() {
		// The flag stops the self-reposting loop even if a tick is already running.
		progressStopped = true;
		handler.removeCallbacks(progressUpdater);
	}

	/**
	 * 広告の進捗情報をコールバックする
	 */
	private void updateAdProgress() {
		if (componentListener == null) {
			return;
		}
		// プレイヤーの準備ができてなければ進捗は通知しない
		if (playerReady) {
			// 広告の進捗更新
			VideoProgressUpdate videoProgress = componentListener.getAdProgress();
			if (adMediaInfo != null) {
				AdMediaInfo info = Assertions.checkNotNull(adMediaInfo);
				for (int i = 0; i < callbacks.size(); i++) {
					callbacks.get(i).onAdProgress(info, videoProgress);
				}
			}
		}
		// 常に進捗があるかないかに関係なくタイムアウトのチェックを行う
		checkTimeout();
		// 自分自身をどんどん呼んでループさせる
		handler.removeCallbacks(progressUpdater);
		if (!progressStopped) {
			handler.postDelayed(progressUpdater, 100);
		}
	}

	/**
	 * ima-sdkで設定できるMIMEタイプを取得する
	 * @param contentType コンテンツタイプのリスト (0:DASH, 2:HLS, 4:その他)
	 * @return ima-sdkのAdRenderingSettingsに設定できるMIMEタイプ
	 */
	private List<String> mimeTypesFor(int... contentType) {
		// Example: supported types {0, 2, 4} produce seven MIME types in that order. Unknown
		// values are skipped, and empty input yields an empty list.
		List<String> list = new ArrayList<>();
		for (int type : contentType) {
			if (type == 0) {
				list.add("application/dash+xml");
			} else if (type == 2) {
				list.add("application/x-mpegURL");
			} else if (type == 4) {
				list.add("video/mp4");
				list.add("video/webm");
				list.add("video/3gpp");
				list.add("audio/mp4");
				list.add("audio/mpeg");
			}
		}
		list = Collections.unmodifiableList(list);
		return list;
	}


	/**
	 * Returns the cached loader if one exists, ignoring the new arguments in that case.
	 */
	private NonceLoader getOrCreateNonceLoader(final @NonNull Context context,
											   final @NonNull Looper mainLooper,
											   final @Nullable STRPalConsentSettings palSettings,
											   final @Nullable STRPalNonceParams nonceParams) {
		if (nonceLoader != null) {
			return nonceLoader;
		}
		nonceLoader = new NonceLoader(context, mainLooper, palSettings, nonceParams);
		return nonceLoader;
	}


	private void releaseNonceLoader() {
		if (nonceLoader == null) {
			return;
		}
		nonceLoader.release();
		nonceLoader = null;
	}

	/**
	 * STRAdLayoutのCallbacksの登録値を削除する
	 * @param params AdParams
	 */
	private void clearCallback(AdParams params) {
		// Only STRAdLayout instances are touched; other view providers never receive a callback.
		if (params == null) {
			return;
		}
		@Nullable StreaksAdViewProvider adLayout = params.adLayout;
		if (adLayout instanceof STRAdLayout) {
			((STRAdLayout) adLayout).setCallback(null);
		}
	}

	/**
	 * STRAdLayoutにCallbacksを設定する
	 * @param params AdParams
	 */
	private void setCallback2(AdParams params) {
		// Connects layout touch events to onAdViewTouchEvent, which forwards them to the nonce
		// loader during ad playback.
		if (params == null) {
			return;
		}
		@Nullable StreaksAdViewProvider adLayout = params.adLayout;
		if (adLayout instanceof STRAdLayout) {
			((STRAdLayout) adLayout).setCallback(componentListener);
		}
	}

	private com.google.ads.interactivemedia.v3.api.AdsRenderingSettings getAdsRenderingSettings() {
		// A non-null build is cached for later managers; a null result (no adParams) is not
		// cached, so it is rebuilt on each call.
		if (adsRenderingSettings != null) {
			return adsRenderingSettings;
		}

		adsRenderingSettings = buildRenderingSettings();
		return adsRenderingSettings;
	}

	@Nullable
	private com.google.ads.interactivemedia.v3.api.AdsRenderingSettings buildRenderingSettings() {
		if (adParams == null) {
			return null;
		}
		AdsRenderingSettings settings = adParams.adsRenderingSettings;
		com.google.ads.interactivemedia.v3.api.AdsRenderingSettings rendering = imaFactory.createAdsRenderingSettings();
		// 指定がない場合はプレイヤーが対応しているMIMEタイプを設定する
		rendering.setMimeTypes(settings.mimeTypes.isEmpty()
				? mimeTypesFor(mediaSourceFactory.getSupportedTypes())
				: settings.mimeTypes);
		// A non-positive value leaves IMA's default media load timeout in place; a bitrate of -1
		// likewise leaves the bitrate unset.
		if (settings.loadVideoTimeoutMillis > 0) {
			rendering.setLoadVideoTimeout(settings.loadVideoTimeoutMillis);
		}
		if (settings.bitrateKbps != -1) {
			rendering.setBitrateKbps(settings.bitrateKbps);
		}
		rendering.setFocusSkipButtonWhenAvailable(settings.focusSkipButtonWhenAvailable);
		// Only COUNTDOWN and AD_ATTRIBUTION are mapped, so other elements are dropped. A set with
		// no mappable elements yields an empty UI element set.
		if (settings.adUiElements != null) {
			Set<UiElement> set = new HashSet<>();
			for (AdsRenderingSettings.UiElement element : (Set<AdsRenderingSettings.UiElement>) settings.adUiElements) {
				if (element == AdsRenderingSettings.UiElement.COUNTDOWN) {
					set.add(UiElement.COUNTDOWN);
				} else if (element == AdsRenderingSettings.UiElement.AD_ATTRIBUTION) {
					set.add(UiElement.AD_ATTRIBUTION);
				}
			}
			rendering.setUiElements(set);
		}
		rendering.setEnableCustomTabs(settings.enableCustomTabs);
		return rendering;
	}

	private void configureImaSettings(AdParams adParams) {
		if (adParams == null) {
			return;
		}

		// The factory seeds the language from the system's first language code, and a non-null
		// adParams.language then overrides it.
		if (imaSdkSettings == null) {
			imaSdkSettings = imaFactory.createImaSdkSettings();
		}

		if (adParams.language != null) {
			imaSdkSettings.setLanguage(adParams.language);
		}

		// Identifies the player to IMA on every request made with these settings.
		imaSdkSettings.setPlayerType("StreaksPlayer-Android");
		imaSdkSettings.setPlayerVersion("4.1.1");
	}

	/**
	 * 広告をima-sdkにリクエストする
	 * @param podInfo 広告情報
	 * @param adTagUrl VASTタグ
	 */
	private void loadAds(@NonNull STRAdPodInfo podInfo, @NonNull String adTagUrl) {
		// Starts the 100 ms loop, which also drives the timeout check for this request.
		startProgressUpdates();

		// AdsLoaderが未生成の場合は生成する
		if (adsLoader == null) {
			// The container and loader are reused across requests until a timeout or release nulls
			// them.
			if (adDisplayContainer == null) {
				// A null layout or a null view group falls back to an audio-only container.
				ViewGroup adViewGroup = adParams.adLayout == null
						? null : adParams.adLayout.getAdViewGroup();

				// 表示先のViewGroupがない場合は音声広告用のコンテナを使う
				adDisplayContainer = adViewGroup != null
						? imaFactory.createAdDisplayContainer(
						adViewGroup,
						componentListener)
						: imaFactory.createAudioAdDisplayContainer(
						context,
						componentListener);

				adDisplayContainer.setCompanionSlots(
						STRAdUtil.getCompanionAdSlots(adParams.getCompanionAdSlotParams()));
			}
			// The loader is built with the settings from configureImaSettings and the container
			// above, and listens for both loaded managers and errors.
			adsLoader = imaFactory.createAdsLoader(context, imaSdkSettings, adDisplayContainer);
			adsLoader.addAdErrorListener(componentListener);
			adsLoader.addAdsLoadedListener(componentListener);

		}

		AdsRequest adsRequest = imaFactory.createAdsRequest();
		adsRequest.setAdTagUrl(adTagUrl);


		// 広告の位置に応じてVAST読み込みのタイムアウトを決める
		long timeoutMs;
		// Pod index 0 is pre-roll, -1 is post-roll, and any other index is mid-roll. A positive
		// configured timeout is passed to IMA; otherwise IMA keeps its default and only the local
		// fallback of 4000 or 8000 ms applies.
		if (podInfo.getPodIndex() == 0) {
			adRoll = STRAd.STRAdRoll.PRE_ROLL;
			if (adParams.prerollTimeoutMillis > 0) {
				adsRequest.setVastLoadTimeout(adParams.prerollTimeoutMillis);
				timeoutMs = adParams.prerollTimeoutMillis;
			} else {
				timeoutMs = 4000L;
			}
		} else if (podInfo.getPodIndex() == -1) {
			adRoll = STRAd.STRAdRoll.POST_ROLL;
			if (adParams.postrollTimeoutMillis > 0) {
				adsRequest.setVastLoadTimeout(adParams.postrollTimeoutMillis);
				timeoutMs = adParams.postrollTimeoutMillis;
			} else {
				timeoutMs = 8000L;
			}
		} else {
			adRoll = STRAd.STRAdRoll.MID_ROLL;
			if (adParams.vastLoadTimeoutMillis > 0) {
				adsRequest.setVastLoadTimeout(adParams.vastLoadTimeoutMillis);
				timeoutMs = adParams.vastLoadTimeoutMillis;
			} else {
				timeoutMs = 8000L;
			}
		}
		// Stored before requesting, so events from the resulting manager are tagged with this pod.
		this.podInfo = podInfo;

		// 応答が今回のリクエストに対するものか判定するために使う
		userRequestContext = new Object();
		adsRequest.setUserRequestContext(userRequestContext);

		// タイムアウトを設定する
		startTimeout(Math.min(timeoutMs + adParams.adsRenderingSettings.prefetchMillis, MAXIMUM_AD_LOAD_TIME_MS));

		adsLoader.requestAds(adsRequest);

		// 広告のローディングを行っていることをコールバックする (1: IMA)
		if (adStateListener != null) {
			// adLoading is only set when a listener exists, so the matching false is sent at most
			// once by timeout, load or error.
			this.adLoading = true;
			adStateListener.onAdLoadingChanged(true, 1);
		}
	}

	private void startTimeout(long timeoutMs) {
		// The deadline is an absolute wall-clock time, compared against System.currentTimeMillis
		// on each loop tick.
		this.timeoutTime = System.currentTimeMillis() + timeoutMs;
		this.timeoutMs = timeoutMs;
	}

	private void clearTimeout() {
		// Any negative value disables checkTimeout.
		this.timeoutTime = -2147483648L;
	}

	private void checkTimeout() {
		if (timeoutTime < 0 || handler == null) {
			return;
		}
		// The deadline is cleared first so the timeout fires only once. The context is nulled so
		// any manager that loads later is destroyed. onTimeout is posted to run after the current
		// tick.
		if (System.currentTimeMillis() >= timeoutTime) {
			clearTimeout();
			userRequestContext = null;
			handler.post(this::onTimeout);
		}
	}

	/**
	 * タイムアウトを通知し、AdsLoaderと広告コンテナを解放する
	 */
	private void onTimeout() {
		// Ends the loading indicator only if loading was reported as started.
		if (adStateListener != null) {
			if (adLoading) {
				adLoading = false;
				adStateListener.onAdLoadingChanged(false, 1);
			}
		}
		if (callback != null) {
			TimeoutException e = new TimeoutException("ima-sdkから応答がありません。timeoutMs:" + timeoutMs);
			callback.onAdFail(e);
		}
		// Drops the loader and container so the next loadAds builds fresh ones; any existing
		// adsManager is left as is.
		releaseAdsLoader();
		releaseAdDisplayContainer();
	}


	/**
	 * Bridges IMA and the player: it is the VideoAdPlayer given to the display container, the
	 * listener on loader and manager, and the layout's touch callback.
	 */
	private final class ComponentListener implements
			VideoAdPlayer,
			ContentProgressProvider,
			AdErrorEvent.AdErrorListener,
			AdsLoader.AdsLoadedListener,
			AdEvent.AdEventListener,
			STRAdLayout.Callback {

		/**
		 * ima-sdkからのコールバックを登録する
		 * @param callback 登録するコールバック
		 */
		@Override
		public void addCallback(@NonNull VideoAdPlayerCallback callback) {
			callbacks.add(callback);
		}

		/**
		 * 広告の読み込みを行う
		 * ima-sdkから指定されるタイミングで呼び出されます
		 * @param mediaInfo 広告のメディア情報
		 */
		@Override
		public void loadAd(@NonNull AdMediaInfo mediaInfo, @NonNull AdPodInfo podInfo) {
			// AdsManagerやAdParamsの実体がない場合処理を止める
			if (adsManager == null || adParams == null) {
				// Ad media URLs are ignored unless a manager from the current request exists.
				return;
			}
			// Replaces the player's current media source with the ad URL. prepare starts loading,
			// and readiness comes back through playerListener.
			Uri uri = Uri.parse(mediaInfo.getUrl());
			if (player != null) {
				player.setMediaSource(mediaSourceFactory.createMediaSource(MediaItem.fromUri(uri)));
				player.prepare();
			}
		}

		/**
		 * 広告の再生処理を停止する
		 * ima-sdkから指定されるタイミングで呼び出されます
		 * @param mediaInfo 広告のメディア情報
		 */
		@Override
		public void stopAd(@NonNull AdMediaInfo mediaInfo) {
			// Resetting to NONE makes the next ready-and-playing transition send onPlay rather
			// than onResume.
			adPlayState = IMA_AD_STATE_NONE;
		}

		/**
		 * 一時停止処理を行う
		 * ima-sdkから指定されるタイミングで呼び出されます
		 * @param mediaInfo 広告のメディア情報
		 */
		@Override
		public void pauseAd(@NonNull AdMediaInfo mediaInfo) {

		}

		/**
		 * 再生処理を行う
		 * ima-sdkから指定されるタイミングで呼び出されます
		 * @param mediaInfo 広告のメディア情報
		 */
		@Override
		public void playAd(@NonNull AdMediaInfo mediaInfo) {
			// The ad URL is reported to the host on every playAd call, even when this ad is not
			// recorded.
			if (callback != null) {
				callback.onAdLoaded(mediaInfo.getUrl());
			}
			// 広告が未再生の場合のみ再生中の広告として設定する
			if (adPlayState == IMA_AD_STATE_NONE) {
				adMediaInfo = mediaInfo;
			}
		}

		/**
		 * 解放処理 (何もしない)
		 */
		@Override
		public void release() {

		}

		/**
		 * 登録したコールバックを解除する
		 * @param callback 解除するコールバック
		 */
		@Override
		public void removeCallback(@NonNull VideoAdPlayerCallback callback) {
			callbacks.remove(callback);
		}

		/**
		 * 現在の再生状況からコンテンツの進捗状況を取得する
		 */
		@NonNull
		@Override
		public VideoProgressUpdate getContentProgress() {
			// Falls back to VIDEO_TIME_NOT_READY when the host callback or its progress is
			// missing.
			if (callback != null) {
				AdsLoader2.ContentProgress contentProgress = callback.getContentProgress();
				if (contentProgress != null) {
					return new VideoProgressUpdate(
							contentProgress.positionMs,
							contentProgress.durationMs);
				}
			}
			return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
		}

		/**
		 * 広告の進捗を返す。
		 * @return 広告の進捗
		 */
		@NonNull
		@Override
		public VideoProgressUpdate getAdProgress() {
			// 再生準備ができていない場合などは長さが未定になる
			long duration = player == null ? C.TIME_UNSET : player.getDuration();
			return duration == C.TIME_UNSET ? VideoProgressUpdate.VIDEO_TIME_NOT_READY
					: new VideoProgressUpdate(player.getCurrentPosition(), duration);
		}

		/**
		 * コンテンツの音量を取得する
		 * @return 内部のコンテンツの音量
		 */
		@Override
		public int getVolume() {
			// Reports 0 when no host callback is attached, for example after release.
			return callback != null ? callback.getVolume() : 0;
		}

		/**
		 * {@link AdsManager}読み込み完了時の処理
		 * @param event 読み込まれたAdsManagerを含むイベント
		 */
		@Override
		public void onAdsManagerLoaded(@NonNull AdsManagerLoadedEvent event) {
			final AdsManager adsManager = event.getAdsManager();

			// AdsRequest#setUserRequestContextで登録したデータと比較し、
			// 今回のリクエストに対する応答でなければ破棄する
			if (!Util.areEqual(userRequestContext, event.getUserRequestContext())) {
				adsManager.destroy();
				return;
			}

			// タイムアウトをクリア
			clearTimeout();

			// 広告読込が完了したことを通知する (1: IMA)
			if (adStateListener != null) {
				if (adLoading) {
					adLoading = false;
					adStateListener.onAdLoadingChanged(false, 1);
				}
			}

			com.google.ads.interactivemedia.v3.api.AdsRenderingSettings adsRenderingSettings = getAdsRenderingSettings();
			// Without adParams there are no rendering settings, so the manager is neither stored
			// nor started.
			if (adsRenderingSettings == null) {
				return;
			}

			// Stored before listeners are added; init must precede start for the manager to use
			// these rendering settings.
			CSAIAdsLoaderImpl.this.adsManager = adsManager;
			adsManager.addAdErrorListener(this);
			adsManager.addAdEventListener(this);


			// AdsManagerを初期化
			adsManager.init(adsRenderingSettings);

			adsManager.start();
		}

		/**
		 * 広告のエラーが発生した場合
		 * @param adErrorEvent エラー情報
		 */
		@Override
		public void onAdError(AdErrorEvent adErrorEvent) {
			Objects.toString(adErrorEvent.getError().getErrorCode());
			// Clearing the deadline prevents a second failure report from the timeout path after
			// this error.
			clearTimeout();
			if (adStateListener != null) {
				if (adLoading) {
					adLoading = false;
					adStateListener.onAdLoadingChanged(false, 1);
				}
			}
			// エラーをコールバックに渡す
			if (callback != null) {
				callback.onAdFail(adErrorEvent.getError());
			}
		}

		@Override
		public void onAdViewTouchEvent(MotionEvent motionEvent) {
			// Touches are forwarded only while an ad has started playing.
			if (adPlayState == IMA_AD_STATE_NONE) {
				return;
			}
			// 広告再生中のタッチをnonceLoaderに通知する
			if (nonceLoader != null) {
				nonceLoader.sendAdTouch(motionEvent);
			}
		}

		/**
		 * 広告のイベント情報を受け取る
		 * @param event 広告情報
		 */
		@Override
		public void onAdEvent(AdEvent event) {
			// 進捗のイベントは除外する
			if (!event.getType().equals(AdEvent.AdEventType.AD_PROGRESS)) {
				Objects.toString(event.getType());
			}


			// Events arriving after destroyAdsManager are ignored entirely, including callback
			// forwarding.
			if (adsManager == null) {
				return;
			}
			switch (event.getType()) {
				case CONTENT_PAUSE_REQUESTED:
					// 広告ステータスを未再生に設定する
					adPlayState = IMA_AD_STATE_NONE;
					break;
				case CONTENT_RESUME_REQUESTED:
					// 進捗通知の停止処理を行う
					stopProgressUpdates();
					break;
				case CLICKED:
					// 広告再生中のクリックをnonceLoaderに通知する
					if (adPlayState != IMA_AD_STATE_NONE) {
						if (nonceLoader != null) {
							nonceLoader.sendAdClick();
						}
					}
					break;
				default:
					break;
			}

			// コールバックへイベント通知
			STRAd ad = STRAdUtil.convertImaAd(event, adRoll, podInfo);
			if (callback != null) {
				callback.onAdEvent(ad);
			}
			// 必要な場合はリスナーにも通知する
			if (adStateListener != null && adParams != null && adParams.needAdEventCallback) {
				adStateListener.onAdEvent(ad);
			}
		}

	}

	private final Player.Listener playerListener = new Player.Listener() {
		// Tracks the previous buffering state so loading changes are reported on edges only.
		private boolean buffering = false;

		@Override
		public void onPlayerError(PlaybackException error) {
			// Errors are reported to IMA only while an ad is active; content errors are ignored
			// here.
			if (adMediaInfo == null) {
				return;
			}
			for (int i = 0; i < callbacks.size(); i++) {
				callbacks.get(i).onError(adMediaInfo);
			}
		}

		@Override
		public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
			if (player == null) {
				return;
			}
			// Both player events feed one handler with the combined play-when-ready and playback
			// state.
			handleOnPlayerStateChanged(playWhenReady, player.getPlaybackState());

		}

		@Override
		public void onPlaybackStateChanged(int playbackState) {
			if (player == null) {
				return;
			}
			handleOnPlayerStateChanged(player.getPlayWhenReady(), playbackState);
		}

		public void handleOnPlayerStateChanged(boolean playWhenReady, int playbackState) {
			// BUFFERING leaves playerReady unchanged, so progress keeps flowing during a rebuffer
			// after READY.
			if (playbackState == Player.STATE_READY) {
				playerReady = true;
			} else if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
				playerReady = false;
			}

			if (adMediaInfo != null) {
				// 再生状態をima-sdkへ通知する
				if (playbackState == Player.STATE_BUFFERING) {
					for (int i = 0; i < callbacks.size(); i++) {
						callbacks.get(i).onBuffering(adMediaInfo);
					}
				} else if (playbackState == Player.STATE_ENDED) {
					for (int i = 0; i < callbacks.size(); i++) {
						callbacks.get(i).onEnded(adMediaInfo);
					}
				} else if (playbackState == Player.STATE_READY) {
					if (playWhenReady) {
						// Example: from NONE, READY with playWhenReady sends onPlay and sets
						// PLAYING. READY without playWhenReady then sets PAUSED and sends onPause.
						// READY with playWhenReady again sends onResume.
						int adPlayState = CSAIAdsLoaderImpl.this.adPlayState;
						CSAIAdsLoaderImpl.this.adPlayState = IMA_AD_STATE_PLAYING;
						if (adPlayState == IMA_AD_STATE_NONE) {
							for (int i = 0; i < callbacks.size(); i++) {
								callbacks.get(i).onPlay(adMediaInfo);
							}
						} else {
							for (int i = 0; i < callbacks.size(); i++) {
								callbacks.get(i).onResume(adMediaInfo);
							}
						}
					} else {
						// Pausing before the ad has ever started sends nothing to IMA.
						if (adPlayState != IMA_AD_STATE_NONE) {
							adPlayState = IMA_AD_STATE_PAUSED;
							for (int i = 0; i < callbacks.size(); i++) {
								callbacks.get(i).onPause(adMediaInfo);
							}
						}
					}
				}
			}
			// バッファリング状態の変化を通知する (2: プレイヤー)
			boolean buffering = playbackState == Player.STATE_BUFFERING;
			if (buffering) {
				if (!this.buffering) {
					this.buffering = true;
					if (adStateListener != null) {
						adStateListener.onAdLoadingChanged(true, 2);
					}
				}
			} else {
				if (this.buffering) {
					if (adStateListener != null) {
						adStateListener.onAdLoadingChanged(false, 2);
					}
				}
				this.buffering = false;
			}
		}
	};

	/**
	 * Creates every IMA object through ImaSdkFactory; the loader uses this through the ImaFactory
	 * interface.
	 */
	private static final class DefaultImaFactory implements ImaUtil.ImaFactory {
		@Override
		public ImaSdkSettings createImaSdkSettings() {
			ImaSdkSettings settings = ImaSdkFactory.getInstance().createImaSdkSettings();
			// Only a default; configureImaSettings replaces it when adParams supplies a language.
			settings.setLanguage(Util.getSystemLanguageCodes()[0]);
			return settings;
		}

		@Override
		public com.google.ads.interactivemedia.v3.api.AdsRenderingSettings createAdsRenderingSettings() {
			return ImaSdkFactory.getInstance().createAdsRenderingSettings();
		}

		@Override
		public AdsRequest createAdsRequest() {
			return ImaSdkFactory.getInstance().createAdsRequest();
		}

		@Override
		public AdsLoader createAdsLoader(Context context, ImaSdkSettings imaSdkSettings,
										 AdDisplayContainer adDisplayContainer) {
			return ImaSdkFactory.getInstance()
					.createAdsLoader(context, imaSdkSettings, adDisplayContainer);
		}

		@Override
		public AdDisplayContainer createAdDisplayContainer(ViewGroup container, VideoAdPlayer player) {
			return ImaSdkFactory.createAdDisplayContainer(container, player);
		}

		@Override
		public AdDisplayContainer createAudioAdDisplayContainer(Context context, VideoAdPlayer player) {
			return ImaSdkFactory.createAudioAdDisplayContainer(context, player);
		}

		/**
		 * Builds a friendly obstruction for a view, passing the purpose and optional reason
		 * through to the SDK.
		 */
		public FriendlyObstruction createFriendlyObstruction(
				View view,
				FriendlyObstructionPurpose purpose,
				@Nullable String detailedReason) {
			return ImaSdkFactory.getInstance()
					.createFriendlyObstruction(view, purpose, detailedReason);
		}
	}
}

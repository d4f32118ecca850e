/*
 * Holds the advertising settings for a player as a mutable builder: each setter stores its
 * argument as given and returns this so calls can be chained, and the getters hand the stored
 * values back, lists included, without copying. The VAST, preroll and postroll timeouts default to
 * DEFAULT_VAST_LOAD_TIMEOUT_MILLIS (5000), while the preload timeout defaults to
 * DEFAULT_PRELOAD_TIMEOUT_MILLIS (10000). Companion-ad slots are kept as a list of
 * CompanionAdSlotParams; the deprecated single-slot setters wrap one entry in a new list and the
 * deprecated single-slot getters read only its first element. toString prints every field for
 * logging.
 */
package jp.melrovio.streaksplayer.player;

import android.view.ViewGroup;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ui.StreaksAdViewProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.melrovio.streaksplayer.model.STRCSAIAd;

public class AdParams {

  /**
   * Limits reuseMode arguments to the three REUSE_* values for Android lint; the compiler still
   * accepts any int, and reuseMode stores whatever it gets.
   */
  @IntDef({REUSE_NEVER, REUSE_ONCE_IF_REWIND_START_POS, REUSE_EVERY_TIME})
  public  @interface REUSE_MODE {}
  /** 広告を毎回再利用する。 */
  public static final int REUSE_EVERY_TIME = 2;

  /** 再生ポジションがスタート位置に戻った場合、1回のみ広告を再利用する。 */
  public static final int REUSE_ONCE_IF_REWIND_START_POS = 1;

  /** 広告を再利用しない。 */
  public static final int REUSE_NEVER = 0;

  /** 広告のデバグログ */
  public static final boolean DEBUG = false;

  public static final String TAG = "AdParams";

  /**
   * Ad request URI returned unchanged by getAdUri; nothing here validates it and it stays null
   * until adUri is called.
   */
  String adUri;
  /**
   * Raw List written by both csaiAds and the deprecated dvrAds, so whichever runs later wins;
   * getCsaiAds returns it as List<STRCSAIAd> through an unchecked conversion, and it is null until
   * set.
   */
  List csaiAds;

  /** VASTのロードのタイムアウト時間(ミリ秒) */
  int vastLoadTimeoutMillis = DEFAULT_VAST_LOAD_TIMEOUT_MILLIS;

  /** 広告のプリロードのタイムアウト間隔(ミリ秒) */
  int adChangeTimeoutMillis = DEFAULT_PRELOAD_TIMEOUT_MILLIS;

  /** プリロールのタイムアウト間隔(ミリ秒) */
  int prerollTimeoutMillis = DEFAULT_VAST_LOAD_TIMEOUT_MILLIS;

  /** ポストロールのタイムアウト間隔(ミリ秒) */
  int postrollTimeoutMillis = DEFAULT_VAST_LOAD_TIMEOUT_MILLIS;

  /**
   * Stays null until adLayout is called; getAdLayout returns the provider as given.
   */
  StreaksAdViewProvider adLayout;

  /** コンパニオン広告を表示するViewGroup */
  List companionAdSlots = Collections.emptyList();

  /** 開始位置より前の広告を再生するか否か */
  boolean playAdBeforeStartPosition = true;

  /** 広告の再利用モード */
  int reuseMode = REUSE_EVERY_TIME;

  /** プリロールをスキップする。 */
  boolean skipPreRoll = false;

  /** ポストロール後に広告のロードのリセットを行う。 */
  boolean resetAfterPostroll = false;

  /** ライブストリームにおいて LIVE_EDGE Cueポイントを無視する */
  boolean ignoreLiveEdgeCue = false;

  /** Imaイベントの通知を利用する */
  boolean needAdEventCallback = true;

  /** Imaのにて利用される言語コード */
  String language = null;

  /** SSAIの広告取得リクエストに利用するベースURL */
  String ssaiAdBaseUrl;

  /** IMAのレンダリング設定 */
  @NonNull AdsRenderingSettings adsRenderingSettings = new AdsRenderingSettings();

  /** PAL Nonceのオプションパラメータ */
  @Nullable STRPalNonceParams nonceParams;

  /** IMAがcsaiをロードするタイミングをユーザにより決定させる */
  AdParamsBiPredicate<Long, STRCSAIAd> csaiExecPredicate;

  /** GDPRコンセントの情報を設定 */
  @Nullable STRPalConsentSettings palConsentSettings;

  /**
   * Size the one-argument companionAdSlot gives the slot it builds, 300 by 250.
   */
  public static final int DEFAULT_COMPANION_AD_WIDTH = 300;
  public static final int DEFAULT_COMPANION_AD_HEIGHT = 250;

  /** VASTのロードのデフォルトタイムアウト時間(ミリ秒) */
  public static final int DEFAULT_VAST_LOAD_TIMEOUT_MILLIS = 5000;

  /** 広告のプリロードのデフォルトタイムアウト時間(ミリ秒) */
  public static final int DEFAULT_PRELOAD_TIMEOUT_MILLIS = 10000;

  /**
   * VASTのロードのタイムアウト時間(ミリ秒)
   *
   * @param vastLoadTimeoutMillis VASTのロードのタイムアウト時間(ミリ秒)
   * @return 広告パラメータ
   */
  public AdParams vastLoadTimeoutMillis(final int vastLoadTimeoutMillis) {
    // The value is stored unchecked, so zero or negative timeouts are accepted here.
    this.vastLoadTimeoutMillis = vastLoadTimeoutMillis;
    return this;
  }

  /**
   * 広告のプリロードのタイムアウト間隔(ミリ秒)
   *
   * @param adChangeTimeoutMillis 広告のプリロードのタイムアウト間隔(ミリ秒)
   * @return 広告パラメータ
   */
  public AdParams preloadTimeoutMillis(final int adChangeTimeoutMillis) {
    // Writes adChangeTimeoutMillis, which getAdChangeTimeoutMillis reads back; the setter and
    // getter names differ.
    this.adChangeTimeoutMillis = adChangeTimeoutMillis;
    return this;
  }

  /**
   * プリロールのタイムアウト時間
   *
   * @param prerollTimeoutMillis プリロールのタイムアウト時間
   * @return 広告パラメータ
   */
  public AdParams prerollTimeoutMillis(final int prerollTimeoutMillis) {
    // Until this is called the preroll timeout is the VAST load default of 5000 ms, not a separate
    // preroll constant.
    this.prerollTimeoutMillis = prerollTimeoutMillis;
    return this;
  }

  /**
   * ポストロールのタイムアウト時間
   *
   * @param postrollTimeoutMillis ポストロールのタイムアウト時間
   * @return 広告パラメータ
   */
  public AdParams postrollTimeoutMillis(final int postrollTimeoutMillis) {
    // Like the preroll timeout, this starts at 5000 ms from DEFAULT_VAST_LOAD_TIMEOUT_MILLIS.
    this.postrollTimeoutMillis = postrollTimeoutMillis;
    return this;
  }

  /**
   * 広告のURI
   * @param adUri 広告のURI
   * @return 広告パラメータ
   */
  public AdParams adUri(final String adUri) {
    this.adUri = adUri;
    return this;
  }

  /**
   * CSAIA動画広告
   *
   * @param csaiAd CSAIA動画広告
   * @return 広告パラメータ
   */
  public AdParams csaiAds(final List<STRCSAIAd> csaiAd) {
    // The caller's list is kept by reference, so later changes to it show through getCsaiAds;
    // passing null leaves getCsaiAds returning null.
    this.csaiAds = csaiAd;
    return this;
  }

  /**
   * CSAIA動画広告
   *
   * @param csaiAd CSAIA動画広告
   * @return 広告パラメータ
   */
  @Deprecated
  public AdParams dvrAds(final List<STRCSAIAd> csaiAd) {
    // Same effect as csaiAds; whichever of the two runs last decides the stored list.
    this.csaiAds = csaiAd;
    return this;
  }

  /**
   * コンパニオン広告を 表示するViewGroup ※コンパニオン広告の大きさは300x250
   *
   * @param adCompanionView コンパニオン広告を表示するViewGroup
   * @return 広告パラメータ
   */
  @Deprecated
  public AdParams companionAdSlot(final ViewGroup adCompanionView) {
    // A fresh list replaces any slots set before rather than adding to them; calling this twice
    // leaves only the second ViewGroup.
    final List companionAdSlots = new ArrayList();
    companionAdSlots.add(
        new CompanionAdSlotParams(adCompanionView, DEFAULT_COMPANION_AD_WIDTH, DEFAULT_COMPANION_AD_HEIGHT));
    return companionAdSlots(companionAdSlots);
  }

  /**
   * コンパニオン広告を 表示するViewGroup
   *
   * @param adCompanionView コンパニオン広告を表示するViewGroup
   * @param width           幅
   * @param height          高さ
   * @return 広告パラメータ
   */
  @Deprecated
  public AdParams companionAdSlot(final ViewGroup adCompanionView, final int width, final int height) {
    // Like the one-argument form but with the caller's size; it also discards previously set
    // slots.
    final List companionAdSlots = new ArrayList();
    companionAdSlots.add(new CompanionAdSlotParams(adCompanionView, width, height));
    return companionAdSlots(companionAdSlots);
  }

  /**
   * 広告のUI表示用のレイアウト
   *
   * @param adLayout 広告のUI表示用のレイアウト
   * @return 広告パラメータ
   */
  public AdParams adLayout(final StreaksAdViewProvider adLayout) {
    this.adLayout = adLayout;
    return this;
  }

  /**
   * 開始位置より前の広告を再生するか否か
   *
   * @param playAdBeforeStartPosition 開始位置より前の広告を再生するか否か
   * @return 広告パラメータ
   */
  public AdParams playAdBeforeStartPosition(final boolean playAdBeforeStartPosition) {
    this.playAdBeforeStartPosition = playAdBeforeStartPosition;
    return this;
  }

  /**
   * 広告を再利用するモードの変更
   *
   * @param reuseMode 広告の再利用モード
   * @return 広告パラメータ
   */
  public AdParams reuseMode(@REUSE_MODE final int reuseMode) {
    // No range check: values other than 0, 1 and 2 are stored as given.
    this.reuseMode = reuseMode;
    return this;
  }

  /**
   * プリロールをスキップする
   *
   * @param skipPreRoll スキップするか
   * @return 広告パラメータ
   */
  public AdParams skipPreRoll(final boolean skipPreRoll) {
    this.skipPreRoll = skipPreRoll;
    return this;
  }

  /**
   * ポストロール後に広告のロードのリセットをするか
   *
   * @param resetAfterPostroll ポストロール後に広告のロードのリセットをするか
   * @return 広告パラメータ
   */
  public AdParams resetAfterPostroll(final boolean resetAfterPostroll) {
    this.resetAfterPostroll = resetAfterPostroll;
    return this;
  }

  /**
   * ライブストリームにおいて LIVE_EDGE Cueポイントを無視する
   *
   * @param ignoreLiveEdgeCue LIVE_EDGE Cueポイントを無視する場合
   * @return 広告パラメータ
   */
  public AdParams ignoreLiveEdgeCue(final boolean ignoreLiveEdgeCue) {
    this.ignoreLiveEdgeCue = ignoreLiveEdgeCue;
    return this;
  }

  /**
   * Imaイベントの通知を利用する
   *
   * @param needAdEventCallback Imaイベントの通知を利用する
   * @return 広告パラメータ
   */
  public AdParams needAdEventCallback(final boolean needAdEventCallback) {
    this.needAdEventCallback = needAdEventCallback;
    return this;
  }

  /**
   * Imaにて利用される言語コード
   *
   * @param language 言語コードを指定 例："en", "fr"
   * @return 広告パラメータ
   */
  public AdParams language(final String language) {
    this.language = language;
    return this;
  }

  /**
   * SSAIの広告取得リクエストに利用するベースURL.
   *
   * @param baseUrl SSAIの広告取得リクエストに利用するベースURL
   * @return 広告パラメータ
   */
  public AdParams ssaiAdBaseUrl(final String baseUrl) {
    this.ssaiAdBaseUrl = baseUrl;
    return this;
  }

  /**
   * IMAのレンダリング設定を適用します。
   *
   * @param adsRenderingSettings IMAのレンダリング設定
   * @return 広告パラメータ
   */
  public AdParams adsRenderingSettings(@NonNull final AdsRenderingSettings adsRenderingSettings) {
    // Replaces the instance created at field initialization; the @NonNull parameter and getter
    // annotations state that null is not expected here.
    this.adsRenderingSettings = adsRenderingSettings;
    return this;
  }

  /**
   * PAL Nonceのオプションパラメータを設定
   * @param nonceParams IMAに設定するPAL Nonceのオプションパラメータ
   * @return 広告パラメータ
   */
  public AdParams nonceParams(STRPalNonceParams nonceParams) {
    // Both PAL settings stay null until set and their getters are @Nullable, so readers must
    // handle null.
    this.nonceParams = nonceParams;
    return this;
  }

  /**
   * GDPRコンセントの情報
   * @param palConsentSettings GDPRコンセントの情報
   * @return 広告パラメータ
   */
  public AdParams palConsentSettings(STRPalConsentSettings palConsentSettings) {
    this.palConsentSettings = palConsentSettings;
    return this;
  }

  /**
   * IMAがcsaiをロードするタイミングをユーザにより決定させる
   *
   * @param execPredicate 再生時間とCSAI広告を受け取り、ロードするか否かを判定する
   * @return AdParams 広告パラメータ
   */
  public AdParams isExecLoadCsai(final AdParamsBiPredicate<Long, STRCSAIAd> execPredicate) {
    // Writes csaiExecPredicate, whose name differs from this setter; null is stored as given.
    this.csaiExecPredicate = execPredicate;
    return this;
  }

  /**
   * Minimal two-argument test that isExecLoadCsai takes as <Long, STRCSAIAd>; since apply is its
   * only method, a lambda can implement it.
   */
  public interface AdParamsBiPredicate<T, U> {
    boolean apply(T t, U u);
  }

  public int getVastLoadTimeoutMillis() {
    return vastLoadTimeoutMillis;
  }

  public int getAdChangeTimeoutMillis() {
    return adChangeTimeoutMillis;
  }

  public int getPrerollTimeoutMillis() {
    return prerollTimeoutMillis;
  }

  public int getPostrollTimeoutMillis() {
    return postrollTimeoutMillis;
  }

  public String getAdUri() {
    return adUri;
  }

  /**
   * Returns null when neither csaiAds nor dvrAds has been called.
   */
  public List<STRCSAIAd> getCsaiAds() {
    return csaiAds;
  }

  /**
   * コンパニオン広告を表示するViewGroup
   *
   * @return 単一のコンパニオン広告を表示するViewGroup
   */
  @Deprecated
  public ViewGroup getCompanionAdSlot() {
    // An empty slot list yields null; otherwise only the first CompanionAdSlotParams is read, so
    // extra slots set through companionAdSlots are ignored here.
    if(companionAdSlots.isEmpty()) {
      return null;
    }
    return ((CompanionAdSlotParams) companionAdSlots.get(0)).getCompanionAdSlot();
  }

  /**
   * コンパニオン広告を表示する全てのCompanionAdSlotParamsを返す。
   *
   * @return コンパニオン広告を表示する全てのCompanionAdSlotParams
   */
  @NonNull
  public List<CompanionAdSlotParams> getCompanionAdSlotParams() {
    // Returns the stored list itself; the default is the immutable Collections.emptyList(), so
    // adding to the result before companionAdSlots is called throws UnsupportedOperationException.
    return companionAdSlots;
  }

  public StreaksAdViewProvider getAdLayout() {
    return adLayout;
  }

  public boolean isPlayAdBeforeStartPosition() {
    return playAdBeforeStartPosition;
  }

  public int getReuseMode() {
    return reuseMode;
  }

  public boolean isSkipPreRoll() {
    return skipPreRoll;
  }

  public boolean isResetAfterPostroll() {
    return resetAfterPostroll;
  }

  public boolean isIgnoreLiveEdgeCue() {
    return ignoreLiveEdgeCue;
  }

  public boolean isNeedAdEventCallback() {
    return needAdEventCallback;
  }

  public String getLanguage() {
    return language;
  }

  public String getSsaiAdBaseUrl() {
    return ssaiAdBaseUrl;
  }

  @NonNull
  public AdsRenderingSettings getAdsRenderingSettings() {
    return adsRenderingSettings;
  }

  @Nullable
  public STRPalNonceParams getNonceParams() {
    return nonceParams;
  }

  @Nullable
  public STRPalConsentSettings getPalConsentSettings() {
    return palConsentSettings;
  }

  /**
   * コンパニオン広告の幅
   *
   * @return コンパニオン広告の幅
   */
  @Deprecated
  public int getCompanionAdWidth() {
    // 0 stands for no slot configured; with a slot set it is the first slot's width, for example
    // 300 after the one-argument companionAdSlot.
    if(companionAdSlots.isEmpty()) {
      return 0;
    }
    return ((CompanionAdSlotParams) companionAdSlots.get(0)).getWidth();
  }

  /**
   * コンパニオン広告の高さ
   *
   * @return コンパニオン広告の高さ
   */
  @Deprecated
  public int getCompanionAdHeight() {
    // Mirrors getCompanionAdWidth: 0 when empty, else the first slot's height, 250 for a slot
    // built by the one-argument setter.
    if(companionAdSlots.isEmpty()) {
      return 0;
    }
    return ((CompanionAdSlotParams) companionAdSlots.get(0)).getHeight();
  }

  /**
   * コンパニオン広告を表示するViewGroupを設定する。
   *
   * @param companionAdSlots コンパニオン広告の表示先となるCompanionAdSlotParamsのリスト
   * @return 広告パラメータ
   */
  public AdParams companionAdSlots(@NonNull List<CompanionAdSlotParams> companionAdSlots) {
    // The list reference is stored as is; it must not be null, because toString and the deprecated
    // getters call methods on it.
    this.companionAdSlots = companionAdSlots;
    return this;
  }

  @Override
  public String toString() {
    // Companion slots are printed through toArray so each CompanionAdSlotParams shows via its own
    // toString.
    return "AdParams{" +
            "adUri='" + adUri + '\'' +
            ", csaiAds=" + csaiAds +
            ", vastLoadTimeoutMillis=" + vastLoadTimeoutMillis +
            ", adChangeTimeoutMillis=" + adChangeTimeoutMillis +
            ", prerollTimeoutMillis=" + prerollTimeoutMillis +
            ", postrollTimeoutMillis=" + postrollTimeoutMillis +
            ", adLayout=" + adLayout +
            ", companionAdSlots=" + Arrays.toString(companionAdSlots.toArray()) +
            ", playAdBeforeStartPosition=" + playAdBeforeStartPosition +
            ", reuseMode=" + reuseMode +
            ", skipPreRoll=" + skipPreRoll +
            ", resetAfterPostroll=" + resetAfterPostroll +
            ", ignoreLiveEdgeCue=" + ignoreLiveEdgeCue +
            ", needAdEventCallback=" + needAdEventCallback +
            ", language='" + language + '\'' +
            ", ssaiAdBaseUrl='" + ssaiAdBaseUrl + '\'' +
            ", adsRenderingSettings=" + adsRenderingSettings + "'" +
            ", nonceParams=" + nonceParams + "'" +
            ", palConsentSettings=" + palConsentSettings +
            '}';
  }
}

package jp.co.cylaro.interactive.logic;

import jp.co.cylaro.interactive.TrackingEvent;
import jp.co.cylaro.interactive.VrInteractiveTracker.FinishListener;
import jp.co.cylaro.interactive.VrInteractiveTracker.LoadConfigListener;
import jp.co.cylaro.interactive.VrInteractiveTracker.TaskFinishListener;
import jp.co.cylaro.interactive.domain.config.ConfigException;
import jp.co.cylaro.interactive.domain.config.VrConfig;
import jp.co.cylaro.interactive.domain.model.ParamList;
import jp.co.cylaro.interactive.domain.model.QueryParam;
import jp.co.cylaro.interactive.domain.model.VrOptions;

/**
 * Contract of ActiveLogic, DisabledLogic and DelegatingLogic. Identity strings key configs, and
 * "default" names the base config.
 */
interface InteractiveLogic {

    void setDefaultConfig(VrConfig config);

    VrConfig getConfigFor(String identity);

    void setConfigFor(String identity, VrConfig config);

    /**
     * オプトアウトの通知
     *
     * VR SDKの現在の動作状態を取得します
     *
     * @return VR SDKの動作状態 (true: オプトアウト, false: オプトインもしくは作動中)
     */
    boolean isEnabled();

    /**
     * @return セッションID
     */
    String getSessionId();

    /**
     * イベント情報のクリア(未送信のデータ)
     *
     * イベントの送信リクエストより前に呼び出すとイベント情報をクリアします。
     */
    void flush();


    /**
     * オプトイン完了時の処理
     *
     * @param listener コールバックリスナ
     */
    void optIn(TaskFinishListener listener);

    /**
     * The config stored under the "default" identity.
     */
    VrConfig getConfig();

    /**
     * イベント情報を設定内容に従い整形し、ビーコンを送信します。
     */
    void sendBeacon(TrackingEvent event);

    /**
     * オプトアウトの通知
     *
     * @return オプトアウト状態 (true: オプトアウト, false: オプトインもしくは作動中)
     */
    boolean isOptedOut();

    /**
     * オプトイン時の動作定義
     *
     * オプトアウトを解除します。
     */
    void verifyOptIn();

    /**
     * ユーザIDの設定
     *
     * ユーザIDを設定します。
     *
     * @param id ユーザID(VR側で管理するユーザを識別するID)
     */
    void setUserId(String id);

    /**
     * イベントの追加
     *
     * @param opts VrOptions
     */
    void addEvent(VrOptions opts);

    /**
     * イベント情報の読み込み
     *
     * 設定されたイベント情報を読み込みます。
     *
     * @param key 変数名
     * @return key に対応する値
     */
    String readValue(String key);

    /**
     * 設定ファイルの読み込み
     *
     * @param identity 設定ファイルを識別ができる文字列。
     * @throws ConfigException
     */

    void loadConfig(String url, String identity) throws ConfigException;

    /**
     * @param listener コールバックリスナ
     */
    void reset(FinishListener listener);

    /**
     * @param identity 設定ファイルを識別ができる文字列。
     * @param listener コールバックリスナ
     * @throws ConfigException
     */

    void loadConfigAsync(String url, String identity, LoadConfigListener listener) throws ConfigException;

    /**
     * ユーザIDの取得
     *
     * 現在設定されているユーザIDを取得します。
     *
     * @return ユーザID
     */
    String getUserId();

    /**
     * データ削除
     */
    void clearData();

    /**
     * In ActiveLogic this list goes to scheduling with the next beacon and is cleared after that
     * send.
     */
    void setCurrentRequest(ParamList paramList);

    /**
     * True until the config load for the identity has finished. An identity never loaded counts as
     * in progress.
     */
    boolean isInProgress(String overrider);

    /**
     * Returns false instead of throwing when the param cannot be added.
     */
    boolean addParam(QueryParam param);

}

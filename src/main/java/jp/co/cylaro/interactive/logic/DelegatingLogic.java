/*
 * Public entry point for the tracking logic: it picks an implementation once, at construction,
 * through LogicFactory and forwards every call to it unchanged. With the opt flag set the delegate
 * is ActiveLogic, otherwise DisabledLogic. Return values, callbacks and exceptions all come from
 * the delegate.
 */
package jp.co.cylaro.interactive.logic;

import jp.co.cylaro.interactive.InteractiveConfig;
import jp.co.cylaro.interactive.TrackingEvent;
import jp.co.cylaro.interactive.VrInteractiveTracker.FinishListener;
import jp.co.cylaro.interactive.VrInteractiveTracker.LoadConfigListener;
import jp.co.cylaro.interactive.VrInteractiveTracker.TaskFinishListener;
import jp.co.cylaro.interactive.domain.config.ConfigException;
import jp.co.cylaro.interactive.domain.config.VrConfig;
import jp.co.cylaro.interactive.domain.model.ParamList;
import jp.co.cylaro.interactive.domain.model.QueryParam;
import jp.co.cylaro.interactive.domain.model.VrOptions;

public class DelegatingLogic implements InteractiveLogic {

    /**
     * Assigned only in the constructor, so later changes to the config's opt flag have no effect
     * on this instance.
     */
    private InteractiveLogic delegate;
    private InteractiveConfig context;

    /**
     * A null context is rejected here; creating an ActiveLogic can also throw
     * IllegalStateException when its initialization fails, so construction can fail in either
     * place.
     */
    public DelegatingLogic(final InteractiveConfig context) {
        if (context == null) {
            throw new IllegalArgumentException("invalid construct error! is " + context);
        }
        this.context = context;

        delegate = LogicFactory.create(context);
    }

    @Override
    public void setDefaultConfig(VrConfig config) {
        delegate.setDefaultConfig(config);
    }

    @Override
    public VrConfig getConfigFor(String identity) {
        return delegate.getConfigFor(identity);
    }

    @Override
    public void setConfigFor(String identity, VrConfig config) {
        delegate.setConfigFor(identity, config);
    }

    @Override
    public boolean isEnabled() {
        // DisabledLogic always answers true here; ActiveLogic answers from OptOutManager's stored
        // opt-out state.
        return delegate.isEnabled();
    }

    @Override
    public String getSessionId() {
        return delegate.getSessionId();
    }

    /**
     * イベント情報のクリア(未送信のデータ)
     */
    @Override
    public void flush() {
        delegate.flush();
    }

    /**
     * オプトイン完了時の処理
     */
    @Override
    public void optIn(TaskFinishListener l) {
        delegate.optIn(l);
    }

    @Override
    public VrConfig getConfig() {
        return delegate.getConfig();
    }

    /**
     * イベント情報を設定内容に従い整形し、ビーコンを送信します。
     */
    @Override
    public void sendBeacon(TrackingEvent event) {
        // Exceptions from ActiveLogic, such as IllegalArgumentException for a bad DfUrl or a
        // RuntimeException wrapping a later failure, reach the caller unchanged.
        delegate.sendBeacon(event);
    }

    /**
     * オプトアウトの通知
     */
    @Override
    public boolean isOptedOut() {
        return delegate.isOptedOut();
    }

    /**
     * オプトイン時の動作定義
     */
    @Override
    public void verifyOptIn() {
        delegate.verifyOptIn();
    }

    /**
     * ユーザIDの設定
     */
    @Override
    public void setUserId(String id) {
        delegate.setUserId(id);
    }

    /**
     * イベントの追加
     */
    @Override
    public void addEvent(VrOptions vo) {
        delegate.addEvent(vo);
    }

    /**
     * イベント情報の読み込み
     */
    @Override
    public String readValue(String key) {
        return delegate.readValue(key);
    }

    /**
     * 設定ファイルの読み込み
     */

    @Override
    public void loadConfig(String url, String identity) throws ConfigException {
        delegate.loadConfig(url, identity);
    }

    @Override
    public void reset(FinishListener l) {
        delegate.reset(l);
    }

    @Override
    public void loadConfigAsync(String url, String identity, LoadConfigListener listener) throws ConfigException {
        // With DisabledLogic the listener gets onError; with ActiveLogic it gets onLoaded once the
        // identity is ready.
        delegate.loadConfigAsync(url, identity, listener);
    }

    /**
     * ユーザIDの取得
     */
    @Override
    public String getUserId() {
        return delegate.getUserId();
    }

    @Override
    public void clearData() {
        delegate.clearData();
    }

    @Override
    public void setCurrentRequest(ParamList paramList) {
        delegate.setCurrentRequest(paramList);
    }

    @Override
    public boolean isInProgress(String identity) {
        // Always false for DisabledLogic; for ActiveLogic, true until the identity's load has
        // completed.
        return delegate.isInProgress(identity);
    }

    @Override
    public boolean addParam(QueryParam param) {
        // False means the parameter was not staged, either because tracking is disabled or because
        // ActiveLogic hit an exception.
        return delegate.addParam(param);
    }

}

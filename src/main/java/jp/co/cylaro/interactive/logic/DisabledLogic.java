/*
 * Tracking logic used when the opt flag is off: nothing is stored, loaded or sent, and getters
 * return null or fixed values. Listeners passed to optIn, reset, sendBeacon and loadConfigAsync
 * are still called, so callers waiting on them get an answer.
 */
package jp.co.cylaro.interactive.logic;

import jp.co.cylaro.interactive.InteractiveConfig;
import jp.co.cylaro.interactive.TrackingEvent;
import jp.co.cylaro.interactive.VrInteractiveTracker.FinishListener;
import jp.co.cylaro.interactive.VrInteractiveTracker.LoadConfigListener;
import jp.co.cylaro.interactive.VrInteractiveTracker.TaskFinishListener;
import jp.co.cylaro.interactive.domain.config.VrConfig;
import jp.co.cylaro.interactive.domain.model.ParamList;
import jp.co.cylaro.interactive.domain.model.QueryParam;
import jp.co.cylaro.interactive.domain.model.VrOptions;

class DisabledLogic implements InteractiveLogic {
    /**
     * Announces the disabled state through the config listener's onDisabled as soon as it is
     * built; config must not be null, because its listener is read.
     */
    public DisabledLogic(InteractiveConfig config) {
        if (config.getListener() != null) {
            config.getListener().onDisabled();
        }
    }

    @Override
    public void setDefaultConfig(VrConfig config) {
    }

    @Override
    public VrConfig getConfigFor(String identity) {
        return null;
    }

    @Override
    public void setConfigFor(String identity, VrConfig config) {
    }

    /**
     * Returns true regardless of any stored opt-out state.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getSessionId() {
        return null;
    }

    @Override
    public void flush() {
    }

    @Override
    public void optIn(TaskFinishListener listener) {
        if (listener != null) {
            listener.onFinish();
        }
    }

    /**
     * Every event is reported as skipped; the event must be non-null, because its listener is
     * read.
     */
    @Override
    public void sendBeacon(TrackingEvent event) {
        if (event.getListener() != null) {
            event.getListener().onSkipped();
        }
    }

    @Override
    public boolean isOptedOut() {
        return false;
    }

    @Override
    public void verifyOptIn() {
    }

    @Override
    public void setUserId(String userId) {
    }

    @Override
    public void addEvent(VrOptions vrOptions) {
    }

    @Override
    public String readValue(String key) {
        return null;
    }

    @Override
    public void loadConfig(String url, String identity) {
    }

    @Override
    public void reset(FinishListener listener) {
        if (listener != null) {
            listener.onFinish();
        }
    }

    /**
     * Reports onError rather than onLoaded, while loadConfig without a listener does nothing at
     * all.
     */
    @Override
    public void loadConfigAsync(String url, String identity, LoadConfigListener listener) {
        if (listener != null) {
            listener.onError();
        }
    }

    @Override
    public String getUserId() {
        return null;
    }

    @Override
    public void clearData() {
    }

    @Override
    public void setCurrentRequest(ParamList params) {
    }

    @Override
    public boolean isInProgress(String identity) {
        // No identity is ever in progress, because nothing is loaded.
        return false;
    }

    @Override
    public boolean addParam(QueryParam param) {
        // Always false, because no parameter is staged.
        return false;
    }

    @Override
    public VrConfig getConfig() {
        return null;
    }
}

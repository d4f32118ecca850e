/*
 * Public tracking API that turns each call into a request to a DelegatingLogic engine created once
 * from an InteractiveConfig in the constructor. Beacon methods build a TrackingEvent from their
 * arguments and pass it to engine.sendBeacon; most other non-deprecated methods forward straight
 * to one engine method. Many forwarding calls catch any exception, log it and return a neutral
 * value or call the caller's failure callback, while several others let engine exceptions reach
 * the caller. Option slots are range-checked with RangeCheckedModel before the key "vr_opt" plus
 * the slot number is used.
 */
package jp.co.cylaro.interactive;

import android.app.Activity;

import java.util.Date;

import jp.co.cylaro.interactive.commons.Logger;
import jp.co.cylaro.interactive.commons.StringUtils;
import jp.co.cylaro.interactive.domain.ValidationErrors;
import jp.co.cylaro.interactive.domain.config.VrConfig;
import jp.co.cylaro.interactive.domain.model.ParamList;
import jp.co.cylaro.interactive.domain.model.QueryParam;
import jp.co.cylaro.interactive.domain.model.Validator;
import jp.co.cylaro.interactive.domain.model.VrOptions;
import jp.co.cylaro.interactive.logic.DelegatingLogic;
import jp.co.cylaro.interactive.logic.RangeCheckedModel;

public class VrInteractiveTracker {
    /**
     * In this class a BeaconCallback only ever receives onFailure, either for an empty direct URL
     * or when engine.sendBeacon throws.
     */
    public interface BeaconCallback {
        void onSuccess();

        void onFailure();

        /** A beacon that is not sent (no network, or tracking disabled) ends as a failure. */
        default void onSkipped() {
            onFailure();
        }
    }

    /**
     * InitCallback reaches the engine only through the InteractiveConfig made in the first
     * constructor; this class never calls it.
     */
    public interface InitCallback {
        void onSuccess();

        void onFailure();

        /** A tracker with tracking disabled did not initialize. */
        default void onDisabled() {
            onFailure();
        }
    }

    /**
     * Used only by the three-argument loadConfig, which calls onError itself if the engine call
     * throws.
     */
    public interface LoadConfigListener {

        void onLoaded();

        void onError();
    }

    @Deprecated
    public interface LegacyCallback {
        @Deprecated
        void onLegacySuccess();

        @Deprecated
        void onLegacyFailure();
    }

    @Deprecated
    public interface TextListener {
        @Deprecated
        void onMessage(String text);
    }

    public interface ValueListener {
        @Deprecated
        void onResult(int value);
    }

    @Deprecated
    public interface ErrorListener {
        @Deprecated
        void onErrorCode(int errorCode, String errorMessage);
    }

    /**
     * TaskFinishListener is handed to engine.optIn and FinishListener to engine.reset; neither is
     * called here.
     */
    public interface TaskFinishListener {
        void onFinish();
    }

    public interface FinishListener {
        void onFinish();
    }
    /**
     * Set once by whichever constructor runs and never reassigned afterwards.
     */
    private DelegatingLogic engine;
    
    /**
     * The second argument is stored as the event's monitor id, not its dfUrl, so isDfUrlValid() is
     * false and identity stays "default"; failures are only logged.
     */
    public void sendBeacon(String eventName, String dfUrl) {
        TrackingEvent trackingEvent = new TrackingEvent.TrackingEventBuilder().setEventName(eventName).setMonitorId(dfUrl).build();
        try {
            engine.sendBeacon(trackingEvent);
        } catch (Exception e) {
            Logger.error("sendBeacon is Error", e);
        }
    }

    /**
     * Here dfUrl becomes the monitor id and directUrl is stored in the event's dfUrl field; the
     * event's own directUrl stays null.
     */
    public void sendBeaconWithUrl(String eventName, String dfUrl, String directUrl) {
        TrackingEvent trackingEvent = new TrackingEvent.TrackingEventBuilder().setEventName(eventName).setMonitorId(dfUrl).setDfUrl(directUrl).build();
        try {
            engine.sendBeacon(trackingEvent);
        } catch (Exception e) {
            Logger.error("sendBeacon is Error", e);
        }
    }

    /**
     * orderId overwrites the default identity; passing null leaves the event with a null identity
     * rather than "default".
     */
    public void sendBeaconWithUrlAndIdentity(String eventName, String dfUrl, String directUrl,
                                 String orderId) {
        TrackingEvent trackingEvent = new TrackingEvent.TrackingEventBuilder().setEventName(eventName).setMonitorId(dfUrl).setDfUrl(directUrl).setIdentity(orderId).build();
        try {
            engine.sendBeacon(trackingEvent);
        } catch (Exception e) {
            Logger.error("sendBeacon is Error", e);
        }
    }

    /**
     * The callback travels with the event; this method calls its onFailure only when
     * engine.sendBeacon throws, after logging the error.
     */
    public void sendBeaconWithListener(String eventName, String dfUrl, String directUrl, BeaconCallback callback) {
        TrackingEvent trackingEvent = new TrackingEvent.TrackingEventBuilder().setEventName(eventName).setMonitorId(dfUrl).setDfUrl(directUrl).setListener(callback).build();
        try {
            engine.sendBeacon(trackingEvent);
        } catch (Exception e) {
            Logger.error("sendBeacon is Error", e);
            if (callback != null) {
                System.out.println("VrInteractiveTracking sendBeacon onFailured");
                callback.onFailure();
            }
        }
    }

    /**
     * Same as sendBeaconWithListener with orderId also set as the event's identity.
     */
    public void sendBeaconWithListenerAndIdentity(String eventName, String dfUrl, String directUrl,
                                BeaconCallback callback, String orderId) {
        TrackingEvent trackingEvent = new TrackingEvent.TrackingEventBuilder().setEventName(eventName).setMonitorId(dfUrl).setDfUrl(directUrl).setListener(callback).setIdentity(orderId).build();
        try {
            engine.sendBeacon(trackingEvent);
        } catch (Exception e) {
            Logger.error("sendBeacon is Error", e);
            if (callback != null) callback.onFailure();
        }
    }

    /**
     * The callback is attached to the event. If sendBeacon throws, the error is logged and the
     * callback gets onFailure here.
     */
    public void sendBeaconWithCallback(String eventName, String dfUrl, BeaconCallback callback) {
        TrackingEvent trackingEvent = new TrackingEvent.TrackingEventBuilder().setEventName(eventName).setMonitorId(dfUrl).setListener(callback).build();
        try {
            engine.sendBeacon(trackingEvent);
        } catch (Exception e) {
            Logger.error("sendBeacon is Error", e);
            if (callback != null) callback.onFailure();
        }
    }

    /**
     * An empty direct URL is logged and dropped before any event is built, so the engine is never
     * called for it.
     */
    public void sendBeaconDirect(String directUrl) {
        if (StringUtils.isEmpty(directUrl)) {
            Logger.error("invalid directUrl:" + directUrl);
            return;
        }

        // Only the direct URL is set; event name, monitor id and dfUrl stay null and identity
        // keeps "default".
        TrackingEvent trackingEvent = new TrackingEvent.TrackingEventBuilder().setDirectUrl(directUrl).build();
        try {
            engine.sendBeacon(trackingEvent);
        } catch (Exception e) {
            Logger.error("sendBeaconDirect is Error", e);
        }
    }

    public void sendBeaconDirectWithIdentity(String directUrl, String orderId) {
        if (StringUtils.isEmpty(directUrl)) {
            Logger.error("invalid directUrl:" + directUrl);
            return;
        }

        TrackingEvent trackingEvent = new TrackingEvent.TrackingEventBuilder().setDirectUrl(directUrl).setIdentity(orderId).build();
        try {
            engine.sendBeacon(trackingEvent);
        } catch (Exception e) {
            Logger.error("sendBeaconDirect is Error", e);
        }
    }

    /**
     * Unlike sendBeaconDirect, a rejected empty URL is also reported to the callback as onFailure,
     * so the caller hears back on both early-exit paths.
     */
    public void sendBeaconDirectWithListener(String directUrl, BeaconCallback callback) {
        if (StringUtils.isEmpty(directUrl)) {
            Logger.error("invalid directUrl:" + directUrl);
            if (callback != null) callback.onFailure();
            return;
        }

        TrackingEvent trackingEvent = new TrackingEvent.TrackingEventBuilder().setDirectUrl(directUrl).setListener(callback).build();
        try {
            engine.sendBeacon(trackingEvent);
        } catch (Exception e) {
            Logger.error("sendBeaconDirect is Error", e);
            if (callback != null) callback.onFailure();
        }
    }

    /**
     * Combines the listener checks of sendBeaconDirectWithListener with orderId as the identity.
     */
    public void sendBeaconDirectWithListenerAndIdentity(String directUrl, BeaconCallback callback,
                                          String orderId) {
        if (StringUtils.isEmpty(directUrl)) {
            Logger.error("invalid directUrl:" + directUrl);
            if (callback != null) callback.onFailure();
            return;
        }

        TrackingEvent trackingEvent = new TrackingEvent.TrackingEventBuilder().setDirectUrl(directUrl).setListener(callback)
                .setIdentity(orderId).build();
        try {
            engine.sendBeacon(trackingEvent);
        } catch (Exception e) {
            Logger.error("sendBeaconDirect is Error", e);
            if (callback != null) callback.onFailure();
        }
    }

    @Deprecated
    public String getLegacyValue(String value) {
        return null;
    }

    /**
     * Config setters log and swallow engine errors, so the caller cannot tell a failed update from
     * a successful one.
     */
    public void setConfigForKey(String key, VrConfig config) {
        try {
            engine.setConfigFor(key, config);
        } catch (Exception e) {
            Logger.error("setConfig is Error", e);
        }
    }

    public void setConfigParams(VrConfig config) {
        try {
            engine.setDefaultConfig(config);
        } catch (Exception e) {
            Logger.error("setConfig is Error", e);
        }
    }

    /**
     * Unlike the config setters, this and the other uncaught forwarding methods below let engine
     * exceptions reach the caller.
     */
    public void applyConfigUpdate(ParamList paramList) {
        engine.setCurrentRequest(paramList);
    }

    public void startSession() {
        engine.verifyOptIn();
    }

    public void setTaskFinishListener(TaskFinishListener listener) {
        engine.optIn(listener);
    }

    public void stopSession() {
        engine.isEnabled();
    }

    public void reset(final FinishListener listener) {
        engine.reset(listener);
    }

    @Deprecated
	public void resetLegacyState() {
	}


    @Deprecated
    public void clearLegacyState() {
    }

    public void recordEvent(VrOptions params) {
        engine.addEvent(params);
    }

    /**
     * Returns false when the slot number fails RangeCheckedModel's validation or anything throws;
     * otherwise returns the result of engine.addParam.
     */
    public boolean setOptValue(int number, String string) {
        try {
            Validator validator = new RangeCheckedModel(number, new ValidationErrors());
            validator.validate();
            if (validator.getReport().hasError()) return false;

            // String.valueOf(number) gives the decimal form, so slot 12 becomes key "vr_opt12";
            // getOptValue builds the same key to read it back.
            String key = "vr_opt" + String.valueOf(number);
            QueryParam input = new QueryParam(key, string);
            return engine.addParam(input);
        } catch (Exception e) {
            Logger.error("setOptValue is Error", e);
            return false;
        }
    }

    @Deprecated
    public void setLegacyFlag(int flag) {
    }

    @Deprecated
    public void clearLegacyFlags() {
    }

    @Deprecated
    public void setLegacyPair(String key, String value) {
    }

    public void setUserId(String userId) {
        engine.setUserId(userId);
    }

    public void flushEvents(String context) {
        engine.flush();
    }

    @Deprecated
    public void clearLegacyListener(String a, String b, ErrorListener listener) {
    }

    @Deprecated
    public int getLegacyCount() {
        return 0;
    }

    @Deprecated
    public void setLegacyValueListener(ValueListener valueListener) {
    }

    @Deprecated
    public Date getLegacyDate() {
        return null;
    }

    /**
     * No catch here, unlike getConfigParams, which returns null when the engine throws.
     */
    public VrConfig getConfig() {
        return engine.getConfig();
    }

    /**
     * A null result can mean either an engine value of null or a logged exception.
     */
    public VrConfig getConfigParams(String key) {
        try {
            return engine.getConfigFor(key);
        } catch (Exception e) {
            Logger.error("getConfigParams is Error", e);
            return null;
        }
    }

    @Deprecated
    public long getLegacyTimestamp() {
        return 0;
    }

    /**
     * Reads what setOptValue stored under the same "vr_opt" plus number key; an out-of-range
     * number returns null before the engine is read, and an exception also gives null.
     */
    public String getOptValue(int number) {
        try {
            Validator validator = new RangeCheckedModel(number, new ValidationErrors());
            validator.validate();
            if (validator.getReport().hasError()) return null;
            String key = "vr_opt" + String.valueOf(number);
            return engine.readValue(key);
        } catch (Exception e) {
            Logger.error("getOptValue is Error", e);
            return null;
        }
    }

	@Deprecated
	public String[] getLegacyList() {
		return null;
	}

	@Deprecated
	public boolean isLegacyEnabled() {
		return false;
	}

    public String getSessionId() {
        return engine.getSessionId();
    }

    public String getTrackingId() {
        return engine.getUserId();
    }

    /**
     * A caught exception yields false, indistinguishable from a load that is not in progress.
     */
    public boolean isCheckedLoadConfigRunning(String key) {
        try {
            return engine.isInProgress(key);
        } catch (Exception e) {
            Logger.error("isCheckedLoadConfigRunning is Error", e);
            return false;
        }
    }

	@Deprecated
	public boolean isLegacyReady() {
		return false;
	}

    public boolean isInitialized() {
        return engine.isOptedOut();
    }

	@Deprecated
	public boolean isLegacyPaused() {
		return false;
	}

	@Deprecated
	public boolean isLegacyStopped() {
		return false;
	}

	@Deprecated
	public boolean isLegacyBusy() {
		return false;
	}

    /**
     * Runs engine.loadConfig and only logs failures; the three-argument form is needed to be told
     * about errors.
     */
    public void loadConfig(String keyword, String context) {
        try {
            engine.loadConfig(keyword, context);
        } catch (Exception e) {
            Logger.error("loadConfig is Error", e);
        }
    }

    /**
     * onError is called here only when the call to loadConfigAsync throws; any later result is up
     * to the engine.
     */
    public void loadConfig(String keyword, String context, LoadConfigListener listener) {
        try {
            engine.loadConfigAsync(keyword, context, listener);
        } catch (Exception e) {
            Logger.error("loadConfig is Error", e);
            if (listener != null) listener.onError();
        }
    }

	@Deprecated
	public void releaseLegacy() {
	}

	@Deprecated
	public void resetLegacyKey(String key) {
	}

    @Deprecated
    public void registerLegacyCallback(String key, LegacyCallback callback) {
    }

    @Deprecated
    public void unregisterLegacyCallback(LegacyCallback callback) {
    }

	/**
	 * Clears the engine's data with no catch, so its exceptions reach the caller.
	 */
	public void release() {
		engine.clearData();
	}	
	
	/**
	 * Builds the config then the engine; build() throws IllegalStateException for a null activity,
	 * so no engine is created in that case. isIdentity is stored as the config's opt flag and
	 * outsideConfigURL may be null.
	 */
	public VrInteractiveTracker(Activity activity, String appName, String eventName, String monitorId, InitCallback listener,
                         boolean isIdentity, String outsideConfigURL) {
			InteractiveConfig config = new InteractiveConfig.InteractiveConfigBuilder().
			            setActivity(activity).
			            setAppName(appName).
			            setEventName(eventName).
						        setMonitorId(monitorId).
                    setOptFlag(isIdentity).
            		    setOutsideConfigUrl(outsideConfigURL).
			            setListener(listener).
			            build();
			engine = new DelegatingLogic(config);
	}

    /**
     * Same as the callback constructor but without setListener, so the config's hasListener() is
     * false.
     */
    public VrInteractiveTracker(Activity activity, String appName, String eventName, String monitorId, boolean isIdentity, String outsideConfigURL) {
        InteractiveConfig config = new InteractiveConfig.InteractiveConfigBuilder().
                setActivity(activity).
                setAppName(appName).
                setEventName(eventName).
                setMonitorId(monitorId).
                setOptFlag(isIdentity).
                setOutsideConfigUrl(outsideConfigURL).
                build();
        engine = new DelegatingLogic(config);
    }
}

/*
 * Implements the tracking logic used when tracking is switched on: it holds the event parameters
 * waiting to be sent, loads configurations per identity, and hands beacons to a PublishScheduler.
 * A configuration load marks its identity IN_PROGRESS in the shared StateHolder and STAND_BY once
 * loaded. While an identity is not STAND_BY, setConfigFor queues configs in pendingConfigs, and
 * applyConfig drains them when the load completes. addEvent, addParam and setCurrentRequest stage
 * data that the next sendBeacon consumes and clears. Opt-out state and the user ID are read
 * through new OptOutManager and IdManager instances on each call.
 */
package jp.co.cylaro.interactive.logic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.cylaro.interactive.InteractiveConfig;
import jp.co.cylaro.interactive.TrackingEvent;
import jp.co.cylaro.interactive.VrInteractiveTracker.FinishListener;
import jp.co.cylaro.interactive.VrInteractiveTracker.LoadConfigListener;
import jp.co.cylaro.interactive.VrInteractiveTracker.TaskFinishListener;
import jp.co.cylaro.interactive.commons.Logger;
import jp.co.cylaro.interactive.commons.StringUtils;
import jp.co.cylaro.interactive.commons.UrlValidator;
import jp.co.cylaro.interactive.domain.IdManager;
import jp.co.cylaro.interactive.domain.Network;
import jp.co.cylaro.interactive.domain.OptOutManager;
import jp.co.cylaro.interactive.domain.UniqueId;
import jp.co.cylaro.interactive.domain.config.ConfigException;
import jp.co.cylaro.interactive.domain.config.ConfigManager;
import jp.co.cylaro.interactive.domain.config.VrConfig;
import jp.co.cylaro.interactive.domain.model.InteractiveRequest;
import jp.co.cylaro.interactive.domain.model.ParamList;
import jp.co.cylaro.interactive.domain.model.QueryParam;
import jp.co.cylaro.interactive.domain.model.VrOptions;
import jp.co.cylaro.interactive.domain.publish.PublishScheduler;
import jp.co.cylaro.interactive.housekeeper.DatabaseHousekeeper;

class ActiveLogic implements InteractiveLogic {
    /**
     * Parameters staged by addEvent and addParam; sendBeacon merges its own parameters into this
     * list, and both flush and sendBeacon's finally block empty it.
     */
    private InteractiveRequest eventModel;
    private PublishScheduler publisher;
    private InteractiveConfig context;
    private ConfigManager configManager;
    /**
     * Extra parameter list set by setCurrentRequest; it is passed to the next scheduled beacon and
     * cleared in place when that sendBeacon call ends.
     */
    private ParamList pendingRequest;
    private BeaconParamBuilder paramBuilder;
    /**
     * Configs given to setConfigFor for an identity that is not yet STAND_BY; applyConfig moves
     * them into the ConfigManager when that identity's load finishes.
     */
    private Set<ConfigManager.ConfigEntry> pendingConfigs;
    private UniqueId deviceInfo;

    /**
     * Fails fast on a null config, builds the collaborators, runs the database cleanup only when
     * it has not already happened, creates the ID, then starts initialization. Any exception from
     * initialize is reported to the listener's onFailure and rethrown as IllegalStateException, so
     * construction fails as a whole.
     */
    public ActiveLogic(final InteractiveConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("invalid construct error! is " + config);
        }
        this.context = config;
        this.publisher = new PublishScheduler();
        this.eventModel = new InteractiveRequest();
        this.configManager = new ConfigManager(
                config.getApplicationContext()
        );
        this.paramBuilder = new BeaconParamBuilder();
        this.pendingConfigs = new HashSet<ConfigManager.ConfigEntry>();
        this.deviceInfo = new UniqueId();

        DatabaseHousekeeper housekeeper = new DatabaseHousekeeper(
                config.getApplicationContext()
        );
        if (!housekeeper.isCleanedUp()) {
            housekeeper.cleanup();
        }

        // The ID is generated before initialize, so the tag parameters built in applyConfig can
        // read it.
        new IdManager(config.getApplicationContext()).generate();

        try {
            // The success listener is not called here directly; it runs from the config-load
            // callback or from the thread started in initialize's offline branch.
            initialize(new InitCallback() {
                @Override
                public void onSuccess() {
                    if (config.getListener() != null) {
                        config.getListener().onSuccess();
                    }
                }
            });
        } catch (Exception e) {
            Logger.error("invalid init error", e);
            if (config.getListener() != null) {
                config.getListener().onFailure();
            }
            throw new IllegalStateException("invalid init error", e);
        }

    }

    /**
     * Runs once an identity's load has finished: it pushes any queued config for that identity
     * into the ConfigManager, rebuilds the vr_tagid1, vr_tagid2 and id1 parameters from the
     * identity's current config, and has the publisher republish with them.
     */
    private void applyConfig(String identity) {
        ConfigManager.ConfigEntry applied = null;
        for (ConfigManager.ConfigEntry configEntry : pendingConfigs) {
            if (configEntry.getIdentity().equals(identity)) {
                configManager.updateConfig(
                        configEntry.getIdentity(),
                        configEntry.getConfig2()
                );
                applied = configEntry;
            }
        }
        // Removal happens after the loop because removing from a HashSet while iterating it with
        // for-each throws ConcurrentModificationException.
        if (applied != null) {
            pendingConfigs.remove(applied);
        }

        ParamList tagParams = paramBuilder.buildTagParams(
                configManager.getConfigByIdentity(identity),
                new IdManager(context.getApplicationContext())
        );

        publisher.republish(
                configManager.getConfigByIdentity(identity),
                tagParams
        );
    }

    private void initialize(final InitCallback callback) throws ConfigException {
        // The default identity is marked IN_PROGRESS before loading, so setConfigFor calls made
        // during the load are queued rather than applied directly.
        StateHolder.INSTANCE.setState("default", State.IN_PROGRESS);
        configManager.loadDefaultConfig();

        String configUrl = configManager.getConfig().getConfigUrl();

        // When InteractiveConfig reports an outside config as valid, its URL replaces the default
        // one and is registered with the ConfigManager as an override; the local configUrl only
        // decides, below, whether a remote load is attempted.
        if (context.isOutsideConfigValid()) {
            configUrl = context.getOutsideConfigUrl();
            configManager.setOverrideUrl(context.getOutsideConfigUrl());
        }

        // A remote load needs both a connection and a non-empty URL; otherwise the default config
        // loaded above stays in effect and the identity goes straight to STAND_BY.
        if (Network.isConnected(context.getApplicationContext()) && !StringUtils.isEmpty(configUrl)) {
            configManager.loadConfigWithCallback(
                    configManager.getConfig().getConfigUrl(),
                    configManager.getConfig().getConfigTimeout(),
                    configManager.getConfig().getIdentity(),
                    new ConfigManager.ConfigCallback() {
                        @Override
                        public void onConfigLoaded(String identity) {
                            // STAND_BY is set before applyConfig, so from here on setConfigFor for
                            // this identity updates the ConfigManager directly instead of queuing.
                            StateHolder.INSTANCE.setState(identity, State.STAND_BY);
                            applyConfig(identity);
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }
                    }
            );
        } else {
            StateHolder.INSTANCE.setState("default", State.STAND_BY);
            if (callback != null) {
                // In the offline branch the success callback runs on a new thread, so it is never
                // invoked synchronously from inside the constructor.
                new Thread() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                }.start();
            }
        }

    }

    @Override
    public void setDefaultConfig(VrConfig config) {
        setConfigFor("default", config);
    }

    @Override
    public VrConfig getConfigFor(String identity) {
        return configManager.getConfigByIdentity(identity);
    }

    /**
     * Rejects an empty identity or a null config with IllegalArgumentException. If the identity is
     * STAND_BY the config takes effect now; otherwise it waits in pendingConfigs until applyConfig
     * runs for that identity.
     */
    @Override
    public void setConfigFor(String identity, VrConfig config) {

        if (StringUtils.isEmpty(identity) || config == null) {
            throw new IllegalArgumentException("invalid argument value");
        }

        if (StateHolder.INSTANCE.isStandBy(identity)) {
            configManager.updateConfig(identity, config);
        } else {
            ConfigManager.ConfigEntry target = new ConfigManager.ConfigEntry(identity, config);
            // HashSet.add keeps an existing equal element, so removing first lets a newer entry
            // replace one that ConfigEntry.equals considers the same.
            pendingConfigs.remove(target);
            pendingConfigs.add(target);
        }
    }

    @Override
    public boolean isEnabled() {
        return new OptOutManager(context.getApplicationContext()).isOptOutStored();
    }

    @Override
    public String getSessionId() {
        return deviceInfo.generateNew().getValue();
    }

    /**
     * イベント情報のクリア(未送信のデータ)
     *
     */
    @Override
    public void flush() {
        eventModel.getParams().clear();
    }

    /**
     * オプトイン完了時の処理
     *
     */
    @Override
    public void optIn(TaskFinishListener listener) {
        verifyOptIn();
        if (listener != null) {
            listener.onFinish();
        }
    }

    @Override
    public VrConfig getConfig() {
        return configManager.getConfigByIdentity("default");
    }


    /**
     * An invalid non-empty DfUrl throws IllegalArgumentException before anything is sent or
     * cleared. Every later exception, including one for an invalid DirectUrl, is logged and
     * rethrown wrapped in a RuntimeException.
     */
    @Override
    public void sendBeacon(TrackingEvent event) {
        UrlValidator validator = new UrlValidator();

        if (StringUtils.isNotEmpty(event.getDfUrl())
                && !validator.isValid(event.getDfUrl())) {
            throw new IllegalArgumentException(
                    "Invalid argument DfUrl"
            );
        }

        try {
            // Without a connection the event is reported as skipped and dropped; the finally block
            // still clears the staged parameters, so they are not kept for a later send.
            if (!Network.isConnected(context.getApplicationContext())) {
                if (event.hasListener()) {
                    event.getListener().onSkipped();
                }
                return;
            }

            // A direct URL bypasses the staged parameters and is published immediately with
            // configManager's current config.
            if (event.isDirectUrlValid()) {
                if (!validator.isValid(event.getDirectUrl())) {
                    throw new IllegalArgumentException(
                            "Invalid argument DirectUrl"
                    );
                } else {
                    publisher.publishNow(
                            configManager.getConfig(),
                            event.getDirectUrl(),
                            event.getListener()
                    );
                }
            } else {
                // Collects the keys staged before this call that are not vr_opt10, vr_opt11 or
                // vr_opt12; keys added by buildParams below never appear here because the list is
                // filled first. For example, staged keys foo and vr_opt10 give [foo].
                List<String> excluded = new ArrayList<String>();
                for (QueryParam param : eventModel.getParams().getParams()) {
                    if (!BeaconParamBuilder.reservedKeys.contains(param.getKey())) {
                        excluded.add(param.getKey());
                    }
                }

                // Appends the url, counter, time, OS, app and tid parameters, then calls
                // urlEncodeKeys with UTF-8 and the key list collected above.
                eventModel.setParams(
                        eventModel.getParams().concat(paramBuilder.buildParams(
                                context,
                                event
                        )).urlEncodeKeys("UTF-8", excluded)
                );

                // Tag parameters are appended only when the event's identity is STAND_BY, and the
                // same flag is passed to schedule below.
                if (StateHolder.INSTANCE.isStandBy(event.getIdentity())) {
                    eventModel.setParams(
                            eventModel.getParams().concat(
                                    paramBuilder.buildTagParams(
                                            configManager.getConfig(),
                                            new IdManager(context.getApplicationContext())
                                    )
                            )
                    );
                }

                // schedule receives eventModel and pendingRequest by reference, and both are
                // emptied in the finally block right after it returns.
                publisher.schedule(
                        configManager.getConfigByIdentity(event.getIdentity()),
                        eventModel,
                        event.getDfUrl(),
                        event.getListener(),
                        pendingRequest,
                        StateHolder.INSTANCE.isStandBy(event.getIdentity())
                );
            }
        } catch (Exception e) {
            Logger.error("sendBeacon is error", e);
            throw new RuntimeException(e);
        } finally {
            // Clearing here limits staged parameters and the current request to a single
            // sendBeacon call on every path through the try; pendingRequest is the caller's own
            // list, so that list is emptied too.
            eventModel.getParams().clear();
            if (pendingRequest != null) {
                pendingRequest.clear();
            }
        }
    }

    /**
     * オプトアウトの通知
     *
     */
    @Override
    public boolean isOptedOut() {
        return new OptOutManager(context.getApplicationContext()).isOptedOut();
    }

    /**
     * オプトイン時の動作定義
     *
     */
    @Override
    public void verifyOptIn() {
        // A false result from resetIdentifier is only logged, and optIn still reports completion
        // to its listener.
        if (!new OptOutManager(context.getApplicationContext()).resetIdentifier()) {
            Logger.error("Failed OptIn");
        }
    }

    /**
     * ユーザIDの設定
     *
     *
     * @param id
     *            ユーザーID(VR側で管理するユーザを識別するID)
     */

    @Override
    public void setUserId(String id) {
        // While the user is opted out, the ID is not stored.
        if (!new OptOutManager(context.getApplicationContext()).isOptedOut()) {
            new IdManager(context.getApplicationContext()).save(id);
        }
    }

    /**
     * イベントの追加
     *
     *
     * @param opts
     */
    @Override
    public void addEvent(VrOptions opts) {
        // The options are converted to parameters and appended; they stay staged until sendBeacon
        // or flush.
        eventModel.setParams(
                eventModel.getParams().concat(
                        new ParamList(opts.toParams())
                )
        );
    }

    /**
     * イベント情報の読み込み
     *
     *
     * @param key
     * @return イベント情報
     */
    @Override
    public String readValue(String key) {
        return eventModel.getParams().getParam(key).getValue();
    }

    /**
     * 設定ファイルの読み込み
     *
     *
     * @param url
     * @param identity
     * @throws ConfigException
     */

    @Override
    public void loadConfig(String url, String identity) throws ConfigException {
        // Same as loadConfigAsync with no listener, so completion can only be observed through
        // isInProgress.
        loadConfigAsync(url, identity, null);
    }

    /**
     * @param listener
     */
    @Override
    public void reset(FinishListener listener) {
        isEnabled();
        if (listener != null) {
            listener.onFinish();
        }

    }

    /**
     * @param url
     * @param identity
     * @param listener
     * @throws ConfigException
     */

    @Override
    public void loadConfigAsync(String url, String identity, final LoadConfigListener listener) throws ConfigException {
        // Requires a non-empty URL and identity. The identity stays IN_PROGRESS from here until
        // the load callback or the offline branch sets STAND_BY, and configs passed to
        // setConfigFor in between are queued.
        if (StringUtils.isEmpty(url) || StringUtils.isEmpty(identity)) {
            throw new IllegalArgumentException("Invalid argument value");
        }

        StateHolder.INSTANCE.setState(identity, State.IN_PROGRESS);
        configManager.loadConfigLocal(url, identity);

        if (Network.isConnected(context.getApplicationContext()) && !StringUtils.isEmpty(configManager.getConfig().getConfigUrl())) {
            try {
                // The URL and timeout are read from getConfigByIdentity(identity) after
                // loadConfigLocal has run for that identity.
                configManager.loadConfigWithCallback(
                        configManager.getConfigByIdentity(identity).getConfigUrl(),
                        configManager.getConfigByIdentity(identity).getConfigTimeout(),
                        identity,
                        new ConfigManager.ConfigCallback() {
                            @Override
                            public void onConfigLoaded(String identity) {
                                StateHolder.INSTANCE.setState(identity, State.STAND_BY);
                                applyConfig(identity);
                                if (listener != null) {
                                    listener.onLoaded();

                                }
                            }
                        }
                );

            } catch (Exception e) {
                // A failure while starting the remote load is logged and rethrown as
                // ConfigException, and the identity keeps its IN_PROGRESS state.
                Logger.error("invalid load config error", e);
                throw new ConfigException("invalid load config error", e);
            }
        } else {
            // When offline, the identity is marked ready at once and the listener is called on the
            // caller's thread.
            StateHolder.INSTANCE.setState(identity, State.STAND_BY);
            if (listener != null) {
                listener.onLoaded();
            }
        }
    }

    /**
     * ユーザIDの取得
     *
     */
    @Override
    public String getUserId() {
        return new IdManager(context.getApplicationContext()).getId();
    }

    /**
     * データ削除
     */
    @Override
    public void clearData() {
        if (!new OptOutManager(context.getApplicationContext()).isOptedOut()) {
            new IdManager(context.getApplicationContext()).reset();
        }
    }

    @Override
    public void setCurrentRequest(ParamList params) {
        // Stored until the next sendBeacon, which passes it to schedule and then clears this same
        // list.
        pendingRequest = params;
    }

    @Override
    public boolean isInProgress(String identity) {
        if (StringUtils.isEmpty(identity)) {
            throw new IllegalArgumentException("invalid argument value");
        }
        // Any identity not marked STAND_BY counts as in progress, including one that was never
        // loaded, because the registry answers false for unknown identities.
        return !StateHolder.INSTANCE.isStandBy(identity);
    }

    @Override
    public boolean addParam(QueryParam param) {
        try {
            eventModel.setParams(
                    eventModel.getParams()
                            .without(param)
                            .with(param)
            );
            return true;
        } catch (Exception e) {
            // Any exception from building or setting the new list is swallowed and reported as
            // false.
            return false;
        }
    }

    /**
     * Success hook for initialize; the constructor passes one that forwards to the config
     * listener's onSuccess.
     */
    public interface InitCallback {
        void onSuccess();
    }

}

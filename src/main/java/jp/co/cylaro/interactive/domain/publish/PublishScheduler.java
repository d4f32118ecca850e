/*
 * Turns tracker calls into PublishRequests and hands them to PublishDispatcher. schedule either
 * dispatches at once or parks the request in pending. republish later dispatches the parked
 * requests whose config identity matches, after merging extra parameters in. dispatch picks
 * STAND_BY for a disabled config and RUNNING otherwise. It goes through
 * PublishDispatcher.current(), which empties the shared queue before each enqueue. schedule, clear
 * and republish are synchronized on this instance; publishNow and dispatch are not.
 */
package jp.co.cylaro.interactive.domain.publish;

import java.util.ArrayList;
import java.util.List;

import jp.co.cylaro.interactive.VrInteractiveTracker;
import jp.co.cylaro.interactive.domain.config.VrConfig;
import jp.co.cylaro.interactive.domain.model.InteractiveRequest;
import jp.co.cylaro.interactive.domain.model.ParamList;

public class PublishScheduler {
    private List<PublishRequest> pending = new ArrayList<PublishRequest>();

    public synchronized void schedule(VrConfig config, InteractiveRequest event, String url,
                         VrInteractiveTracker.BeaconCallback callback, ParamList
                                 overrides, boolean enabled) {
        PublishRequest uri = new PublishRequest(config, event, url, callback);
        uri.setOverrides(overrides);
        // When not enabled, the request waits in pending until republish is called with a config
        // of the same identity, or until clear is called.
        if (enabled) {
            dispatch(uri);
        } else {
            pending.add(uri);
        }
    }

    /**
     * Sends a ready-made URL at once. It skips pending and ignores overrides.
     */
    public void publishNow(VrConfig config, String url, VrInteractiveTracker
            .BeaconCallback callback) {
        PublishRequest uri = new PublishRequest(config, url, callback);
        dispatch(uri);
    }

    public synchronized void clear() {
        pending.clear();
        // Empties both the local pending list and the dispatcher's shared queue.
        PublishDispatcher.current().clear();
    }

    public void dispatch(PublishRequest uri) {
        SendType type = SendType.RUNNING;
        //disable feature generate standby
        if(uri.getConfig().getDisabled()) {
            // A disabled config still queues the event, but it goes to the no-op channel, which
            // never calls back.
            type = SendType.STAND_BY;
        }
        PublishDispatcher.current().enqueue(uri, type.name());
    }

    public synchronized void republish(VrConfig basicSetting, ParamList basicData) {
        List<PublishRequest> retainers = new ArrayList<PublishRequest>();
        for (PublishRequest uri : pending) {
            // Matching compares getIdentity() strings, so requests built from other configs stay
            // pending.
            if (uri.getConfigKey().equals(basicSetting.getIdentity())) {
                InteractiveRequest event = new InteractiveRequest();
                // The merged params replace the payload; the new request uses basicSetting as its
                // config and keeps the original path and callback.
                event.setParams(new ParamList(uri.getPayload().getParams()
                        .mergeWith(basicData)));
                PublishRequest republish = new PublishRequest(basicSetting, event,
                        uri.getPath(), uri.getCallback());
                if (uri.hasOverrides()) {
                    republish.setOverrides(uri.getOverrides());
                }
                dispatch(republish);
                retainers.add(uri);
            }
        }
        // Only the requests just dispatched are removed. Calling removeAll after the loop avoids
        // changing pending while iterating it.
        pending.removeAll(retainers);
    }

}

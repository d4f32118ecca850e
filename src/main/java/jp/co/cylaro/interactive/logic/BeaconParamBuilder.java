/*
 * Builds the query parameters attached to each beacon: buildParams produces the per-event set, and
 * buildTagParams produces the tag and ID set added once a configuration is ready. ActiveLogic
 * calls both, and it reads reservedKeys to decide which staged keys go into the list it hands to
 * urlEncodeKeys.
 */
package jp.co.cylaro.interactive.logic;

import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cylaro.interactive.InteractiveConfig;
import jp.co.cylaro.interactive.TrackingEvent;
import jp.co.cylaro.interactive.commons.StringUtils;
import jp.co.cylaro.interactive.domain.Counter;
import jp.co.cylaro.interactive.domain.IdManager;
import jp.co.cylaro.interactive.domain.config.VrConfig;
import jp.co.cylaro.interactive.domain.model.ParamList;
import jp.co.cylaro.interactive.domain.model.QueryParam;

class BeaconParamBuilder {
    private static final String sdkTag = "VrTrackingSDK5.1";
    /**
     * Keys that buildParams always fills from the counter, the clock and the OS; ActiveLogic
     * leaves them out of the key list it collects.
     */
    protected static final List<String> reservedKeys = Arrays.asList("vr_opt10", "vr_opt11", "vr_opt12");

    /**
     * One counter per builder, so every buildParams call on this builder draws from the same
     * counter.
     */
    private Counter counter;

    public ParamList buildParams(InteractiveConfig config, TrackingEvent event) {

        List<QueryParam> params = new ArrayList<QueryParam>();

        // An event-level value wins over the InteractiveConfig default when it is non-empty; the
        // same rule applies to vr_tid below.
        params.add(new QueryParam(
                "url",
                StringUtils.isNotEmpty(event.getEventName()) ?
                        event.getEventName() :
                        config.getEventName()
        ));

        params.add(new QueryParam(
                "vr_opt10",
                String.valueOf(counter.increment())
        ));

        // Seconds since the Unix epoch, truncated by integer division; for example, 12345 ms
        // becomes 12.
        params.add(new QueryParam(
                "vr_opt11",
                String.valueOf(System.currentTimeMillis() / 1000L)
        ));

        // The Android release string with a fixed prefix; for example, release 14 gives
        // AndroidOS14.
        params.add(new QueryParam(
                "vr_opt12",
                "AndroidOS" + Build.VERSION.RELEASE
        ));

        // The app name and sdkTag, joined by a comma.
        params.add(new QueryParam(
                "vr_opt13",
                config.getAppName() + "," + sdkTag
        ));

        params.add(new QueryParam(
                "vr_tid",
                StringUtils.isNotEmpty(event.getMonitorId()) ?
                        event.getMonitorId() :
                        config.getMonitorId()
        ));

        return new ParamList(params);
    }

    /**
     * The tag IDs come from whichever config the caller passes, and id1 comes from the ID
     * currently held by the IdManager.
     */
    public ParamList buildTagParams(VrConfig config, IdManager idManager) {
        List<QueryParam> params = new ArrayList<QueryParam>();

        params.add(new QueryParam(
                "vr_tagid1",
                config.getVrTagId1()
        ));

        params.add(new QueryParam(
                "vr_tagid2",
                config.getVrTagId2()
        ));

        params.add(new QueryParam(
                "id1",
                idManager.getId()
        ));

        return new ParamList(params);
    }

    public BeaconParamBuilder() {
        this.counter = new Counter();
    }
}

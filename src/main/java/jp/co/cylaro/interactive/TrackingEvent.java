/*
 * Carries the data for one beacon: event name, monitor id, dfUrl, direct URL, identity and an
 * optional result callback. VrInteractiveTracker fills one of two shapes through the builder,
 * either a name and monitor id with optional dfUrl, identity and callback, or a direct URL with
 * optional identity and callback, and passes the built event to its engine. The validity and
 * listener checks let the sending code tell which pieces are present.
 */
package jp.co.cylaro.interactive;

import jp.co.cylaro.interactive.commons.StringUtils;

public class TrackingEvent {
    public static class TrackingEventBuilder {
        private String eventName;
        private String monitorId;
        private String dfUrl;
        /**
         * Identity is "default" unless setIdentity is called; setIdentity(null) replaces it with
         * null, as happens when a tracker method is given a null orderId.
         */
        private String identity = "default";
        private VrInteractiveTracker.BeaconCallback listener;
        private String directUrl;

        /**
         * No field is checked, so any of them, identity included, may be null in the built event.
         */
        public TrackingEvent build() {
            return new TrackingEvent(this);
        }

        public TrackingEventBuilder setDfUrl(String dfUrl) {
            this.dfUrl = dfUrl;
            return this;
        }

        public TrackingEventBuilder setDirectUrl(String directUrl) {
            this.directUrl = directUrl;
            return this;
        }

        public TrackingEventBuilder setEventName(String eventName) {
            this.eventName = eventName;
            return this;
        }

        public TrackingEventBuilder setIdentity(String identity) {
            this.identity = identity;
            return this;
        }

        public TrackingEventBuilder setMonitorId(String monitorId) {
            this.monitorId = monitorId;
            return this;
        }

        public TrackingEventBuilder setListener(VrInteractiveTracker.BeaconCallback listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public String toString() {
            return "[eventName]" + eventName + "" + ",[monitorId]" + monitorId + "]" + ",[dfUrl]" + dfUrl
                    + ",[identity]" + identity + "]"
                    + ",[directUrl]" + directUrl;
        }
    }

    private String eventName;
    private String monitorId;
    private String dfUrl;
    private String identity;
    private final VrInteractiveTracker.BeaconCallback listener;
    private String directUrl;

    /**
     * Copies each builder field; the callback reference is the same object the caller passed in.
     */
    private TrackingEvent(TrackingEventBuilder builder) {
        this.eventName = builder.eventName;
        this.monitorId = builder.monitorId;
        this.dfUrl = builder.dfUrl;
        this.listener = builder.listener;
        this.identity = builder.identity;
        this.directUrl = builder.directUrl;
    }

    public String getDfUrl() {
        return dfUrl;
    }

    public String getDirectUrl() {
        return directUrl;
    }

    public String getEventName() {
        return eventName;
    }

    public String getIdentity() {
        return identity;
    }

    public VrInteractiveTracker.BeaconCallback getListener() {
        return listener;
    }

    public String getMonitorId() {
        return monitorId;
    }

    /**
     * isDfUrlValid and isDirectUrlValid return true only when StringUtils.isNotEmpty accepts the
     * respective URL.
     */
    public boolean isDfUrlValid() {
        return StringUtils.isNotEmpty(dfUrl);
    }

    public boolean isDirectUrlValid() {
        return StringUtils.isNotEmpty(directUrl);
    }

    public boolean hasListener() {
        return listener != null;
    }

}

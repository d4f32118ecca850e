/*
 * Defines how a playback monitor, the provider of the values it reports and the listeners it
 * notifies fit together. MonitorLoader registers MonitorEventListener instances.
 * MonitorInfoAdapter supplies device, session and media values and takes a source through
 * setParamBySource. Each listener callback receives one event's data as a map.
 */
package jp.melrovio.streaksplayer.monitor;

import java.util.Map;

import jp.melrovio.streaksplayer.model.STRSource;

public interface MonitorLoader {
    /**
     * Listeners are added and removed through this pair of methods.
     */
    void addEventListener(MonitorEventListener eventListener);
    void removeEventListener(MonitorEventListener eventListener);

    /**
     * Only the IP, country, numbered param and debug getters have defaults; an implementer must
     * supply every other method.
     */
    interface MonitorInfoAdapter {
        /**
         * Defaults to false, so an adapter must override it to turn this IP setting on.
         */
        default boolean isObfuscateIp() {
            return false;
        }
        String getAppName();
        String getAppVersion();
        String getContentType();
        String getContentId();
        String getDeviceUUID();
        String getMediaId();
        String getMediaRefId();
        String getSession();
        String getHost();
        String getReferer();
        String getOS();
        String getOsVersion();
        String getDeviceVendor();
        String getDeviceBrand();
        String getDeviceModel();
        String getDeviceType();
        String getPlayerName();
        String getPlayerVersion();
        String getPlayerSize();
        String getTitle();
        String getMediaType();
        String getEpgId();
        String getProject();
        String getUserId();
        String getUserType();
        String getPage();
        String getDeviceCode();
        String getCatalog();
        /**
         * Null by default, like getParam1 through getParam20 below.
         */
        default String getCountry() {
            return null;
        }
        String[] getTags();
        String getUserAgent();
        /**
         * These are twenty optional string slots, each returning null unless an implementation
         * overrides it.
         */
        default String getParam1() {
            return null;
        }
        default String getParam2() {
            return null;
        }
        default String getParam3() {
            return null;
        }
        default String getParam4() {
            return null;
        }
        default String getParam5() {
            return null;
        }
        default String getParam6() {
            return null;
        }
        default String getParam7() {
            return null;
        }
        default String getParam8() {
            return null;
        }
        default String getParam9() {
            return null;
        }
        default String getParam10() {
            return null;
        }
        default String getParam11() {
            return null;
        }
        default String getParam12() {
            return null;
        }
        default String getParam13() {
            return null;
        }
        default String getParam14() {
            return null;
        }
        default String getParam15() {
            return null;
        }
        default String getParam16() {
            return null;
        }
        default String getParam17() {
            return null;
        }
        default String getParam18() {
            return null;
        }
        default String getParam19() {
            return null;
        }
        default String getParam20() {
            return null;
        }
        int getPingTime();
        int getSessionMaxAge();
        long getSessionExpired();
        /**
         * Boxed Boolean return types allow null as a third state besides true and false, unlike
         * isFullScreen and isPip.
         */
        Boolean isHosting();
        Boolean isTOR();
        Boolean isVPN();
        Boolean isPublicProxy();
        default boolean isDebug() {
            return false;
        }
        boolean isFullScreen();
        boolean isPip();
        /**
         * Requests a new session id; an implementation may keep the current one, as
         * DefaultInfoAdapter does once a source has set it.
         */
        void changeSession();
        /**
         * Takes a source whose metrics and media fields the adapter may copy into the values it
         * reports.
         */
        void setParamBySource(STRSource source);
    }

    /**
     * There is one callback per monitored event, covering playback, seeking, buffering, errors,
     * pings, ad breaks and individual ads; each receives that event's data as a String-keyed map.
     */
    interface MonitorEventListener {
        void onInit(Map<String, Object> data);
        void onStart(Map<String, Object> data);
        void onStop(Map<String, Object> data);
        void onJoin(Map<String, Object> data);
        void onView(Map<String, Object> data);
        void onSeekEnd(Map<String, Object> data);
        void onBufferEnd(Map<String, Object> data);
        void onPause(Map<String, Object> data);
        void onResume(Map<String, Object> data);
        void onError(Map<String, Object> data);
        void onPing(Map<String, Object> data);
        void onAdBreakStart(Map<String, Object> data);
        void onAdBreakEnd(Map<String, Object> data);
        void onAdStart(Map<String, Object> data);
        void onAdEnd(Map<String, Object> data);
        void onAdView(Map<String, Object> data);
        void onAdError(Map<String, Object> data);
    }
}

package jp.melrovio.streaksplayer.monitor;

import java.util.Map;

import jp.melrovio.streaksplayer.model.STRSource;

/**
 * Delivers monitoring events to registered listeners.
 */
public interface MonitorLoader {
    void addEventListener(MonitorEventListener eventListener);
    void removeEventListener(MonitorEventListener eventListener);

    /**
     * Supplies the values reported with each event. The Boolean getters use the object type, so
     * null can stand for unknown, as DefaultInfoAdapter returns until these are set.
     */
    interface MonitorInfoAdapter {
        boolean isObfuscateIp();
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
        String getCountry();
        String[] getTags();
        String getUserAgent();
        String getParam1();
        String getParam2();
        String getParam3();
        String getParam4();
        String getParam5();
        String getParam6();
        String getParam7();
        String getParam8();
        String getParam9();
        String getParam10();
        String getParam11();
        String getParam12();
        String getParam13();
        String getParam14();
        String getParam15();
        String getParam16();
        String getParam17();
        String getParam18();
        String getParam19();
        String getParam20();
        int getPingTime();
        int getSessionMaxAge();
        /**
         * DefaultInfoAdapter returns -1 here until a source supplies a positive expiry.
         */
        long getSessionExpired();
        Boolean isHosting();
        Boolean isTOR();
        Boolean isVPN();
        Boolean isPublicProxy();
        boolean isDebug();
        boolean isFullScreen();
        boolean isPip();
        /**
         * Asks for a new session id. An implementation may keep its current one, as
         * DefaultInfoAdapter does once the source has supplied it.
         */
        void changeSession();
        /**
         * Copies values from the source. DefaultInfoAdapter ignores a null source and a source
         * without metrics.
         */
        void setParamBySource(STRSource source);
    }

    /**
     * One callback per playback or ad event, each given a map with that event's data.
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

/*
 * Gathers the device, app, session and media values a monitor reads through the MonitorInfoAdapter
 * getters. Values flow in three stages: the constructor sets device values and defaults,
 * setParamBySource overlays values from a source, and getPlayerSize measures the view given to
 * setPlayerView. The session id is state shared by changeSession and setParamBySource; once a
 * source supplies a session, changeSession stops replacing it. Fields without a default stay null,
 * or zero or false, until something sets them.
 */
package jp.melrovio.streaksplayer.monitor;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import java.util.UUID;

import jp.melrovio.streaksplayer.R;
import jp.melrovio.streaksplayer.model.STRMetrics;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.util.DeviceIdStore;

/**
 * Holds the values reported for monitoring. Device values are read once in the constructor, and
 * content values come from setParamBySource. The param, country, debug and IP settings are the
 * defaults of MonitorInfoAdapter, not fields here.
 */
public class DefaultInfoAdapter implements MonitorLoader.MonitorInfoAdapter {
    /**
     * Metrics host used until a source's metrics supply a non-empty host.
     */
    private static final String DEFAULT_HOST = "metrics.streaks.jp/v1";
    /*
     * Initialize param with a Context.
     * Set View from setPlayerView.
     */
    private String appName;
    private String appVersion;
    private String catalog;
    private String contentId;
    private String contentType;
    private String deviceBrand;
    private String deviceCode;
    private String deviceModel;
    private String deviceType;
    private String deviceUUID;
    private String deviceVendor;
    private String epgId;
    private String host;
    private String mediaId;
    private String mediaRefId;
    private String mediaType;
    /**
     * OS name and version are fixed for the process; Build.VERSION.RELEASE is the Android release
     * string.
     */
    private String os = "Android";
    private String osVersion = Build.VERSION.RELEASE;
    private String page;
    /**
     * Ping interval reported to the monitor; it starts at 10, and only a positive value from
     * source metrics replaces it.
     */
    private int pingTime;
    private String playerName = "streaksplayer-android";
    // Version of the Player.
    private String playerVersion = "4.1.1";
    private String project;
    private String referer;
    private String session;
    /**
     * Session expiry taken from source metrics; -1 means none was given, since only positive
     * values overwrite it.
     */
    private long sessionExpire;
    /**
     * Stays zero until source metrics give a positive max age.
     */
    private int sessionMaxAge;
    /**
     * Set once a source supplies a session; nothing in this class clears it, so afterwards
     * changeSession does nothing.
     */
    private boolean sessionFromSource;
    private String[] tags;
    private String title;
    private String userAgent;
    private String userId;
    private String userType;
    private String country;
    /**
     * View measured by getPlayerSize; null until setPlayerView is called.
     */
    private View playerView;
    /**
     * These are boxed, so they can be null, unlike the primitive isFullScreen and pip flags.
     */
    private Boolean isHosting;
    private Boolean isTor;
    private Boolean isVpn;
    private Boolean isPublicProxy;
    private boolean isFullScreen;
    private boolean pip;

    /**
     * With a null context, device type, device id, app name and app version all stay null.
     * Session, the Build-derived device values, ping time, host and expiry are still set.
     */
    public DefaultInfoAdapter(Context context) {
        if (context != null) {
            // Get device type.
            // "mobile", "tablet" or "smarttv" only.
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            // Television mode is checked first, so a TV that also reports the tablet resource is
            // still "smarttv".
            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                deviceType = "smarttv";
            } else if (context.getResources().getBoolean(R.bool.is_tablet)) {
                deviceType = "tablet";
            } else {
                deviceType = "mobile";
            }

            // Get device UUID.
            // Reuses the stored UUID, or creates and stores a new one.
            String strUUID = DeviceIdStore.getDeviceId(context);
            // TextUtils.isEmpty covers both null and "". A random UUID has 36 characters; dropping
            // its four hyphens leaves 32 hex digits, which are saved so later instances reuse
            // them.
            if (TextUtils.isEmpty(strUUID)) {
                strUUID = UUID.randomUUID().toString();
                strUUID = strUUID.replace("-", "");
                DeviceIdStore.saveDeviceId(context, strUUID);
            }
            deviceUUID = strUUID;

            // Get app info.
            try {
                // Any failure in these lookups is swallowed. If the label lookup fails, both
                // values stay null; if only the version lookup fails, appName keeps its value.
                PackageManager pm = context.getPackageManager();
                appName = pm.getApplicationLabel(pm.getApplicationInfo(context.getPackageName(), 0)).toString();

                // Get the name of this app's version
                appVersion = pm.getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception ignored) {
            }
        }

        // Make Session param
        session = makeSession();

        // Get device info
        deviceVendor = Build.MANUFACTURER;
        deviceBrand = Build.BRAND;             // e.g. "google"
        deviceModel = Build.MODEL;            // e.g. "Nexus5"

        // Initial ping info
        pingTime = 10;

        // Initial host info
        host = DEFAULT_HOST;
        sessionExpire = -1;
    }

    /**
     * Same form as the device id, a random UUID with its hyphens removed giving 32 hex characters,
     * but it is not stored.
     */
    private String makeSession() {
        String strUUID = UUID.randomUUID().toString();
        strUUID = strUUID.replace("-", "");
        return strUUID;
    }

    @Override
    public void changeSession() {
        // A session taken from source metrics is kept, so only locally made sessions are replaced.
        if (sessionFromSource) return;
        session = makeSession();
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public String getAppVersion() {
        return appVersion;
    }

    @Override
    public String getCatalog() {
        return catalog;
    }

    @Override
    public String getContentId() {
        return contentId;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public final String getDeviceBrand() {
        return deviceBrand;
    }

    @Override
    public String getDeviceCode() {
        return deviceCode;
    }

    @Override
    public final String getDeviceModel() {
        return deviceModel;
    }

    @Override
    public final String getDeviceType() {
        return deviceType;
    }

    @Override
    public final String getDeviceUUID() {
        return deviceUUID;
    }

    @Override
    public final String getDeviceVendor() {
        return deviceVendor;
    }

    @Override
    public String getEpgId() {
        return epgId;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getMediaId() {
        return mediaId;
    }

    @Override
    public String getMediaRefId() {
        return mediaRefId;
    }

    @Override
    public String getMediaType() {
        return mediaType;
    }

    @Override
    public final String getOS() {
        return os;
    }

    @Override
    public final String getOsVersion() {
        return osVersion;
    }

    @Override
    public String getPage() {
        return page;
    }

    @Override
    public int getPingTime() {
        return pingTime;
    }

    @Override
    public final String getPlayerName() {
        return playerName;
    }

    @Override
    public String getPlayerSize() {
        // Returns a value such as "1920x1080". It returns null when no view is set or when either
        // side is 0 or less, as a view is before it has been laid out.
        if (playerView == null) return null;
        int width = playerView.getWidth();
        int height = playerView.getHeight();
        if (width > 0 && height > 0) {
            return width + "x" + height;
        }
        return null;
    }

    @Override
    public final String getPlayerVersion() {
        return playerVersion;
    }

    @Override
    public String getProject() {
        return project;
    }

    @Override
    public String getReferer() {
        return referer;
    }

    @Override
    public String getSession() {
        return session;
    }

    @Override
    public long getSessionExpired() {
        return sessionExpire;
    }

    @Override
    public int getSessionMaxAge() {
        return sessionMaxAge;
    }

    @Override
    public String[] getTags() {
        return tags;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getUserType() {
        return userType;
    }

    @Override
    public String getCountry() {
        return MonitorLoader.MonitorInfoAdapter.super.getCountry();
    }

    @Override
    public String getParam1() {
        // This and the other numbered param getters return the interface default, so a subclass
        // overrides them to report its own values.
        return MonitorLoader.MonitorInfoAdapter.super.getParam1();
    }

    @Override
    public String getParam2() {
        return MonitorLoader.MonitorInfoAdapter.super.getParam2();
    }

    @Override
    public String getParam3() {
        return MonitorLoader.MonitorInfoAdapter.super.getParam3();
    }

    @Override
    public String getParam4() {
        return MonitorLoader.MonitorInfoAdapter.super.getParam4();
    }

    @Override
    public String getParam5() {
        return MonitorLoader.MonitorInfoAdapter.super.getParam5();
    }

    @Override
    public String getParam6() {
        return MonitorLoader.MonitorInfoAdapter.super.getParam6();
    }

    @Override
    public String getParam7() {
        return MonitorLoader.MonitorInfoAdapter.super.getParam7();
    }

    @Override
    public String getParam8() {
        return MonitorLoader.MonitorInfoAdapter.super.getParam8();
    }

    @Override
    public String getParam9() {
        return MonitorLoader.MonitorInfoAdapter.super.getParam9();
    }

    @Override
    public String getParam10() {
        return MonitorLoader.MonitorInfoAdapter.super.getParam10();
    }

    @Override
    public String getParam11() {
        return MonitorLoader.MonitorInfoAdapter.super.getParam11();
    }

    @Override
    public String getParam12() {
        return MonitorLoader.MonitorInfoAdapter.super.getParam12();
    }

    @Override
    public String getParam13() {
        return MonitorLoader.MonitorInfoAdapter.super.getParam13();
    }

    @Override
    public String getParam14() {
        return MonitorLoader.MonitorInfoAdapter.super.getParam14();
    }

    @Override
    public String getParam15() {
        return MonitorLoader.MonitorInfoAdapter.super.getParam15();
    }

    @Override
    public String getParam16() {
        return MonitorLoader.MonitorInfoAdapter.super.getParam16();
    }

    @Override
    public String getParam17() {
        return MonitorLoader.MonitorInfoAdapter.super.getParam17();
    }

    @Override
    public String getParam18() {
        return MonitorLoader.MonitorInfoAdapter.super.getParam18();
    }

    @Override
    public String getParam19() {
        return MonitorLoader.MonitorInfoAdapter.super.getParam19();
    }

    @Override
    public String getParam20() {
        return MonitorLoader.MonitorInfoAdapter.super.getParam20();
    }

    @Override
    public Boolean isHosting() {
        return isHosting;
    }

    @Override
    public Boolean isTOR() {
        return isTor;
    }

    @Override
    public Boolean isVPN() {
        return isVpn;
    }

    @Override
    public Boolean isPublicProxy() {
        return isPublicProxy;
    }

    @Override
    public boolean isDebug() {
        return MonitorLoader.MonitorInfoAdapter.super.isDebug();
    }

    @Override
    public boolean isObfuscateIp() {
        return MonitorLoader.MonitorInfoAdapter.super.isObfuscateIp();
    }

    @Override
    public boolean isFullScreen() {
        return isFullScreen;
    }

    @Override
    public boolean isPip() {
        return pip;
    }

    @Override
    public void setParamBySource(STRSource source) {
        // Returns early when the source or its metrics are missing, so the media fields below are
        // not applied either when metrics are missing.
        if (source == null || source.getMetrics() == null) return;
        STRMetrics metrics = source.getMetrics();
        String strHost = metrics.getHost();
        // Each value below overwrites only when non-empty or positive, so a later source that
        // lacks a value keeps the earlier one; after a source with media id "a", a source with an
        // empty media id leaves "a" in place.
        if (!TextUtils.isEmpty(strHost))
            host = strHost;
        String strSession = metrics.getSession();
        if (!TextUtils.isEmpty(strSession)) {
            session = strSession;
            // Marks the session as coming from the source, so changeSession will not replace it.
            sessionFromSource = true;
        }

        long expire = metrics.getSessionExpire();
        // A zero or negative expiry leaves the previous value, which is -1 on a fresh instance.
        if (0 < expire)
            sessionExpire = expire;
        int ping = metrics.getPingTime();

        if (ping > 0)
            pingTime = ping;
        int maxAge = metrics.getSessionMaxAge();

        if (maxAge > 0)
            sessionMaxAge = maxAge;

        String strEpogId = source.getEpg();
        if (!TextUtils.isEmpty(strEpogId))
            epgId = strEpogId;

        String strMediaId = source.getMediaId();
        if (!TextUtils.isEmpty(strMediaId))
            mediaId = strMediaId;

        String strProject = source.getMediaProjectId();
        if (!TextUtils.isEmpty(strProject))
            project = strProject;

        String strRefId = source.getMediaRefId();
        if (!TextUtils.isEmpty(strRefId))
            mediaRefId = strRefId;

        String strType = source.getMediaType();
        if (!TextUtils.isEmpty(strType))
            mediaType = strType;

        String strTitle = source.getMediaName();
        if (!TextUtils.isEmpty(strTitle))
            title = strTitle;
    }

    /**
     * Only keeps the reference; the size is read on each getPlayerSize call.
     */
    public void setPlayerView(View view) {
        playerView = view;
    }

    /**
     * Package-private check for whether setPlayerView has supplied a non-null view.
     */
    boolean hasPlayerView() {
        return playerView != null;
    }
}

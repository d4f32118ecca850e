/*
 * Keeps process-wide static state that is shared between screens, and wraps a few device queries.
 * Connectivity checks are passed on to NetworkUtil. initNetworkState sets the network-checking
 * flag, and isBlocked then reports true until setNetworkChecking(false) clears it.
 * shouldStopPreview combines the home, hidden-UI and multi-window flags, and setHomeActive(true)
 * also clears the hidden flag. The other helpers test the SDK level, look up installed packages,
 * store a preference and pick a local IP address.
 */
package jp.telrolix.vplayer.free.Control;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 接続状態と、画面をまたいで共有する状態を保持します
 */
public class NetworkUtils {

    private static boolean networkChecking;
    private static boolean launchPending;
    private static boolean inMultiWindowMode;
    private static boolean uiHidden;
    private static boolean homeActive;
    private static boolean needsCatalogUpdate;
    private static int selectedTabIndex;
    private static int currentPage;
    private static boolean sharing;
    private static String shareText;
    private static String shareMessage;

    public static boolean isNetworkAvailable(Context context) {
        // A null context returns false without calling NetworkUtil.
        return context != null && NetworkUtil.isConnected(context);
    }

    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    /** 起動時に接続確認を始める */
    public static void initNetworkState(Context context) {
        networkChecking = true;
    }

    public static void setNetworkChecking(boolean checking) {
        networkChecking = checking;
    }

    /** 接続確認の間はブラウザを開かない */
    public static boolean isBlocked() {
        return networkChecking;
    }

    public static void setLaunchPending(boolean pending) {
        launchPending = pending;
    }

    public static void setInMultiWindowMode(boolean multiWindow) {
        inMultiWindowMode = multiWindow;
    }

    public static void setUiHidden(boolean hidden) {
        uiHidden = hidden;
    }

    public static void setHomeActive(boolean active) {
        homeActive = active;
        // Showing home also clears the hidden flag, so a later shouldStopPreview depends only on
        // multi-window mode.
        if (active) uiHidden = false;
    }

    /** ホームが表示されていない間はプレビューを止める */
    public static boolean shouldStopPreview() {
        // Example: home active, UI shown and a single window give false; any one of the three
        // conditions turns it true.
        return !homeActive || uiHidden || inMultiWindowMode;
    }

    public static boolean needsCatalogUpdate() {
        return needsCatalogUpdate;
    }

    public static void setNeedsCatalogUpdate(boolean needs) {
        needsCatalogUpdate = needs;
    }

    public static void setCurrentGenreIndex(int index) {
        // Stored as the selected tab, which getSelectedTabIndex reads back.
        selectedTabIndex = index;
    }

    public static int getSelectedTabIndex() {
        return selectedTabIndex;
    }

    public static void setCurrentPage(int page) {
        currentPage = page;
    }

    public static void setShareText(String text) {
        shareText = text;
    }

    public static void setShareMessage(String message) {
        shareMessage = message;
    }

    public static void setSharing(boolean isSharing) {
        sharing = isSharing;
    }

    /** Android 13 以降は通知の許可を求められる */
    public static boolean canRequestNotification(Context context) {
        // A null context gives false even on Android 13 or later.
        return context != null && Build.VERSION.SDK_INT >= 33;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags of 0 ask for no extra package details; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** レビューしたバージョンを保存 */
    public static void saveReviewVersion(Context context, String version) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes asynchronously, so the value may not be on disk yet when this returns.
        prefs.edit().putString("review_version", version).apply();
    }

    /** 端末のIPアドレス（見つからなければ空文字） */
    public static String getIpAddress(boolean useIPv4) {
        try {
            // Interfaces and addresses are scanned in enumeration order, and the first
            // non-loopback address of the requested family is returned.
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) continue;
                    String host = addr.getHostAddress();
                    // Only IPv6 text contains a colon, so its absence marks IPv4.
                    boolean isIPv4 = host.indexOf(':') < 0;
                    if (useIPv4 == isIPv4) {
                        if (isIPv4) return host;
                        int zone = host.indexOf('%');
                        // The IPv6 scope suffix after % is cut and the rest uppercased, so
                        // fe80::1%wlan0 becomes FE80::1.
                        return (zone < 0 ? host : host.substring(0, zone)).toUpperCase();
                    }
                }
            }
        } catch (Exception e) {
            // no address
        }
        // Reached when no address matches or the enumeration throws.
        return "";
    }
}

/*
 * Answers connectivity questions from the active NetworkInfo returned by ConnectivityManager. Each
 * check reads the active network again, treats null or not-connected as false, and then tests the
 * type. isConnectedFastMobile passes type and subtype to isHighSpeedNetwork, which counts Wi-Fi
 * and the listed mobile subtypes as fast.
 */
package jp.telrolix.vplayer.free.Control;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * インターネット接続状態の判定に利用します
 */
public class NetworkUtil {
    public static NetworkInfo getActiveNetwork(Context con) {
        // con must be non-null; the result is null when no network is active, which is why every
        // caller below null-checks it.
        ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo;
    }

    /**
     * インターネットに接続可能かどうかを返します
     */
    public static boolean isConnected(Context con) {
        NetworkInfo activeNetwork = getActiveNetwork(con);
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * 高速な回線（wifi、または高速なモバイル回線）に接続しているかを返します
     *
     * @return true: high speed
     */
    public static boolean isConnectedFastMobile(Context con) {
        boolean isConnected = false;
        NetworkInfo activeNetwork = getActiveNetwork(con);
        // Without an active connected network the result stays false and the type and subtype are
        // never read.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            int networkType = activeNetwork.getType();
            int networkSubType = activeNetwork.getSubtype();
            isConnected = isHighSpeedNetwork(networkType,networkSubType);
        }
        return isConnected;
    }

    /**
     * 接続しているのがモバイルかを返す
     *  */
    public static boolean isConnectedMobile(Context con) {
        NetworkInfo activeNetwork = getActiveNetwork(con);
        return (activeNetwork != null
                && activeNetwork.isConnected()
                && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
    }


    /**
     * 接続しているのがwifiかを返す
     * */
    public static boolean isConnectedWifi(Context con) {
        NetworkInfo activeNetwork = getActiveNetwork(con);
        return (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
    }


    public static boolean isHighSpeedNetwork(int networkType, int networkSubType) {
        // Wi-Fi counts as fast regardless of subtype, and any type other than Wi-Fi or mobile,
        // such as Ethernet, counts as slow.
        if (networkType == ConnectivityManager.TYPE_WIFI) return true;
        if(networkType != ConnectivityManager.TYPE_MOBILE) return false;

        // For example, TYPE_MOBILE with NETWORK_TYPE_LTE returns true and with NETWORK_TYPE_EDGE
        // returns false; any subtype not listed also reaches false through default.
        switch (networkSubType) {
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return true;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return false;
            default:
                return false;
        }
    }
}

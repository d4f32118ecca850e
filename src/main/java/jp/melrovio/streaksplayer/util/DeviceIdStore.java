/*
 * Keeps one device id string under a fixed key in an app-private preferences file; reading returns
 * null until an id has been saved.
 */
package jp.melrovio.streaksplayer.util;

import android.content.Context;

/**
 * 端末IDを端末内（SharedPreferences）に保存する。
 */
public final class DeviceIdStore {
    private static final String PREFS = "streaks_player";
    private static final String KEY_DEVICE_ID = "device_id";

    private DeviceIdStore() {}

    public static String getDeviceId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_DEVICE_ID, null);
    }

    public static void saveDeviceId(Context context, String deviceId) {
        // apply updates the in-memory value at once and writes to disk in the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }
}

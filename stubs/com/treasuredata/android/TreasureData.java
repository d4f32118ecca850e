// Stand-in for the Treasure Data Android SDK's TreasureData (td-android-sdk, not served by any
// registry): keeps the session id the app reads and uploads nothing.
package com.treasuredata.android;

import android.content.Context;

import java.util.UUID;

public class TreasureData {
    private static final TreasureData instance = new TreasureData();
    private static String sessionId;

    public static TreasureData sharedInstance() {
        return instance;
    }

    public static synchronized void startSession(Context context) {
        if (sessionId == null) sessionId = UUID.randomUUID().toString();
    }

    public static synchronized String getSessionId(Context context) {
        return sessionId;
    }

    public void uploadEvents() {
    }
}

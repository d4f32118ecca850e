// Stand-in for Google Analytics v4's Tracker (not served by any registry): sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}

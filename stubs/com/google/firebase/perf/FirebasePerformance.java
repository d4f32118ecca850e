// Stand-in for Firebase Performance Monitoring (not served by any registry): collects nothing.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {
    private static final FirebasePerformance instance = new FirebasePerformance();

    public static FirebasePerformance getInstance() {
        return instance;
    }

    public Trace newTrace(String name) {
        return new Trace();
    }

    public void setPerformanceCollectionEnabled(boolean enabled) {
    }
}

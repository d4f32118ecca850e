// Stand-in for Firebase Performance Monitoring's Trace (not served by any registry): does nothing.
package com.google.firebase.perf.metrics;

public class Trace {
    public void start() {
    }

    public void stop() {
    }
}

// Stands in for Firebase Performance Monitoring's FirebasePerfUrlConnection (not served on Maven
// Central): hands the connection back unchanged, no network traces are recorded.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}

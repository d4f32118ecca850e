// Stand-in for Cloud Firestore's ListenerRegistration (not served by any registry).
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}

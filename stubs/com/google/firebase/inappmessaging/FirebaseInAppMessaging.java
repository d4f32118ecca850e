// Stand-in for Firebase In-App Messaging (not served by any registry): shows no messages.
package com.google.firebase.inappmessaging;

public class FirebaseInAppMessaging {
    private static final FirebaseInAppMessaging instance = new FirebaseInAppMessaging();

    public static FirebaseInAppMessaging getInstance() {
        return instance;
    }

    public void setMessagesSuppressed(Boolean suppressed) {
    }
}

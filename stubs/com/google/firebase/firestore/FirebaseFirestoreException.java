// Stand-in for Cloud Firestore's FirebaseFirestoreException (not served by any registry).
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    public enum Code { INVALID_ARGUMENT, NOT_FOUND }

    public FirebaseFirestoreException(String message, Code code) {
        super(message + " (" + code + ")");
    }
}

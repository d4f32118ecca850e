// Stand-in for Cloud Firestore's FieldValue (not served by any registry): the increment sentinel,
// applied by the in-process store when it writes.
package com.google.firebase.firestore;

public abstract class FieldValue {
    abstract Object applyTo(Object current);

    public static FieldValue increment(final long l) {
        return new FieldValue() {
            @Override
            Object applyTo(Object current) {
                if (current instanceof Double) return (Double) current + l;
                return (current instanceof Number ? ((Number) current).longValue() : 0L) + l;
            }
        };
    }
}

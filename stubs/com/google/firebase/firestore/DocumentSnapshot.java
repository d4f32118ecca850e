// Stand-in for Cloud Firestore's DocumentSnapshot (not served by any registry): a copy of one
// document of the in-process store, or of its absence.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Date;
import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference ref;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference ref, Map<String, Object> data) {
        this.ref = ref;
        this.data = data;
    }

    public String getId() {
        return ref.getId();
    }

    public boolean exists() {
        return data != null;
    }

    public Map<String, Object> getData() {
        return data;
    }

    @SuppressWarnings("unchecked")
    public Object get(String field) {
        Object value = data;
        for (String key : field.split("\\.")) {
            if (!(value instanceof Map)) return null;
            value = ((Map<String, Object>) value).get(key);
        }
        return value;
    }

    public Long getLong(String field) {
        Object value = get(field);
        // A field that holds anything other than a number gives null in this stub, whereas
        // Firestore throws for it.
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    public Date getDate(String field) {
        Object value = get(field);
        return value instanceof Timestamp ? ((Timestamp) value).toDate() : (Date) value;
    }

    boolean sameAs(DocumentSnapshot other) {
        return data == null ? other.data == null : data.equals(other.data);
    }
}

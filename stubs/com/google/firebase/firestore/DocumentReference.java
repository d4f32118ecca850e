// Stand-in for Cloud Firestore's DocumentReference (not served by any registry): one document of
// the in-process store in FirebaseFirestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(db.snapshot(this));
    }

    public Task<Void> set(Object data) {
        // Data that is not a Map throws ClassCastException here, unlike Firestore, which also maps
        // a POJO.
        db.write(path, FirebaseFirestore.merge(null, (Map<?, ?>) data, false));
        return Tasks.forResult(null);
    }

    public Task<Void> update(Map<String, Object> data) {
        synchronized (db) {
            Map<String, Object> current = db.docs.get(path);
            if (current == null) {
                return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path, FirebaseFirestoreException.Code.NOT_FOUND));
            }
            db.write(path, FirebaseFirestore.merge(current, data, true));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new HashMap<>();
        data.put(field, value);
        // An unpaired trailing argument is silently dropped here, unlike Firestore, which throws
        // IllegalArgumentException when the field and value arguments do not pair up.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            data.put(String.valueOf(moreFieldsAndValues[i]), moreFieldsAndValues[i + 1]);
        }
        return update(data);
    }

    public ListenerRegistration addSnapshotListener(final EventListener<DocumentSnapshot> listener) {
        final DocumentSnapshot[] last = {null};
        return db.listen(() -> {
            DocumentSnapshot now = db.snapshot(this);
            if (last[0] == null || !now.sameAs(last[0])) {
                last[0] = now;
                listener.onEvent(now, null);
            }
        });
    }
}

// Stand-in for Cloud Firestore's Transaction (not served by any registry): reads go to the
// in-process store, writes are staged and applied together when the function returns.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Transaction {
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore db;
    private final Map<String, Map<String, Object>> staged = new LinkedHashMap<>();
    private static final Map<String, Object> DELETED = new HashMap<>();
    FirebaseFirestoreException failure;

    Transaction(FirebaseFirestore db) {
        this.db = db;
    }

    public DocumentSnapshot get(DocumentReference ref) throws FirebaseFirestoreException {
        if (!staged.isEmpty()) {
            throw new FirebaseFirestoreException("Every read must come before any write", FirebaseFirestoreException.Code.INVALID_ARGUMENT);
        }
        return db.snapshot(ref);
    }

    private Map<String, Object> current(DocumentReference ref) {
        if (staged.containsKey(ref.getPath())) {
            Map<String, Object> data = staged.get(ref.getPath());
            return data == DELETED ? null : data;
        }
        return db.docs.get(ref.getPath());
    }

    public Transaction set(DocumentReference ref, Object data) {
        // Only a Map is accepted and anything else fails the cast, whereas Firestore also takes a
        // plain Java object and stores its properties.
        staged.put(ref.getPath(), FirebaseFirestore.merge(null, (Map<?, ?>) data, false));
        return this;
    }

    public Transaction update(DocumentReference ref, String field, Object value) {
        Map<String, Object> data = new HashMap<>();
        data.put(field, value);
        Map<String, Object> base = current(ref);
        // As in Firestore, updating a missing document makes the whole transaction fail.
        if (base == null) {
            failure = new FirebaseFirestoreException("No document to update: " + ref.getPath(), FirebaseFirestoreException.Code.NOT_FOUND);
            return this;
        }
        staged.put(ref.getPath(), FirebaseFirestore.merge(base, data, true));
        return this;
    }

    public Transaction delete(DocumentReference ref) {
        staged.put(ref.getPath(), DELETED);
        return this;
    }

    void commit() {
        for (Map.Entry<String, Map<String, Object>> e : staged.entrySet()) {
            db.write(e.getKey(), e.getValue() == DELETED ? null : e.getValue());
        }
    }
}

// Stand-in for Cloud Firestore's Query (not served by any registry): the direct documents of one
// collection of the in-process store, optionally ordered by one field.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String path;
    private final String orderField;
    private final Direction direction;

    Query(FirebaseFirestore db, String path, String orderField, Direction direction) {
        this.db = db;
        this.path = path;
        this.orderField = orderField;
        this.direction = direction;
    }

    public Query orderBy(String field, Direction direction) {
        return new Query(db, path, field, direction);
    }

    QuerySnapshot snapshot() {
        List<DocumentSnapshot> result = new ArrayList<>();
        synchronized (db) {
            for (String doc : db.docs.keySet()) {
                if (doc.startsWith(path + "/") && doc.indexOf('/', path.length() + 1) < 0) {
                    result.add(db.snapshot(new DocumentReference(db, doc)));
                }
            }
        }
        if (orderField != null) {
            // Like the real client, documents without the ordering field are left out.
            List<DocumentSnapshot> ordered = new ArrayList<>();
            for (DocumentSnapshot d : result) if (d.get(orderField) != null) ordered.add(d);
            // Ties keep the order in which the documents were first written, reversed when
            // descending, whereas Firestore breaks ties by document id.
            Collections.sort(ordered, (a, b) -> compare(a.get(orderField), b.get(orderField)));
            if (direction == Direction.DESCENDING) Collections.reverse(ordered);
            result = ordered;
        }
        return new QuerySnapshot(result);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b);
        // Values of different kinds compare as text here, while Firestore orders them by type
        // first, for example every number before any string.
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    public ListenerRegistration addSnapshotListener(final EventListener<QuerySnapshot> listener) {
        final List<Map<String, Object>>[] last = new List[]{null};
        return db.listen(() -> {
            QuerySnapshot now = snapshot();
            List<Map<String, Object>> state = now.state();
            if (last[0] == null || !state.equals(last[0])) {
                last[0] = state;
                listener.onEvent(now, null);
            }
        });
    }
}

// Stand-in for Cloud Firestore's QuerySnapshot (not served by any registry): the documents a Query
// matched at one moment.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuerySnapshot {
    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) {
        this.documents = documents;
    }

    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }

    List<Map<String, Object>> state() {
        List<Map<String, Object>> state = new ArrayList<>();
        for (DocumentSnapshot d : documents) {
            Map<String, Object> m = new java.util.HashMap<>(d.getData());
            m.put("__id", d.getId());
            state.add(m);
        }
        return state;
    }
}

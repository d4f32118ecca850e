// Stand-in for Cloud Firestore's CollectionReference (not served by any registry): a collection of
// the in-process store in FirebaseFirestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Map;

public class CollectionReference extends Query {
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path, null, null);
    }

    public DocumentReference document(String id) {
        return db.document(path + "/" + id);
    }

    public Task<DocumentReference> add(Object data) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        DocumentReference ref = document(id.toString());
        // Data that is not a Map throws ClassCastException here, unlike Firestore, which also
        // accepts a POJO.
        ref.set((Map<?, ?>) data);
        return Tasks.forResult(ref);
    }
}

// Stand-in for Cloud Firestore's FirebaseFirestore (not served by any registry): an in-process
// document store. Documents live in memory per FirebaseApp name; writes notify snapshot listeners
// on the main thread, as the real client does.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static final Map<String, FirebaseFirestore> instances = new HashMap<>();

    final Map<String, Map<String, Object>> docs = new LinkedHashMap<>();
    final List<Runnable> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static FirebaseFirestore getInstance() {
        return instance("[DEFAULT]");
    }

    public static FirebaseFirestore getInstance(FirebaseApp app) {
        return instance(app.getName());
    }

    private static synchronized FirebaseFirestore instance(String name) {
        FirebaseFirestore db = instances.get(name);
        if (db == null) {
            db = new FirebaseFirestore();
            instances.put(name, db);
        }
        return db;
    }

    public CollectionReference collection(String path) {
        if (segments(path) % 2 != 1) throw new IllegalArgumentException("Invalid collection path: " + path);
        return new CollectionReference(this, trim(path));
    }

    public DocumentReference document(String path) {
        if (segments(path) % 2 != 0) throw new IllegalArgumentException("Invalid document path: " + path);
        return new DocumentReference(this, trim(path));
    }

    /**
     * Runs the function at once on the calling thread while holding the store's lock, and returns
     * a Task that is already complete; Firestore runs the function on a background thread and may
     * retry it when documents it read change before the commit.
     */
    public <T> Task<T> runTransaction(Transaction.Function<T> function) {
        synchronized (this) {
            Transaction transaction = new Transaction(this);
            try {
                T result = function.apply(transaction);
                if (transaction.failure != null) throw transaction.failure;
                transaction.commit();
                return Tasks.forResult(result);
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }
    }

    private static String trim(String path) {
        return path.replaceAll("^/+|/+$", "");
    }

    private static int segments(String path) {
        String p = trim(path);
        if (p.isEmpty() || p.contains("//")) return 0;
        return p.split("/").length;
    }

    synchronized DocumentSnapshot snapshot(DocumentReference ref) {
        Map<String, Object> data = docs.get(ref.getPath());
        return new DocumentSnapshot(ref, data == null ? null : copy(data));
    }

    /** Writes (or with null deletes) one document, then tells every listener. */
    synchronized void write(String path, Map<String, Object> data) {
        if (data == null) docs.remove(path); else docs.put(path, data);
        // Every registered listener runs on every write, whichever document changed, so each query
        // listener has to compare snapshots itself; Firestore calls only the listeners whose
        // results are affected.
        final List<Runnable> all = new ArrayList<>(listeners);
        main.post(() -> { for (Runnable r : all) r.run(); });
    }

    synchronized ListenerRegistration listen(final Runnable notify) {
        listeners.add(notify);
        main.post(notify);
        return () -> { synchronized (FirebaseFirestore.this) { listeners.remove(notify); } };
    }

    /** Applies set/update values: dotted keys reach into nested maps, FieldValue.increment adds. */
    static Map<String, Object> merge(Map<String, Object> base, Map<?, ?> updates, boolean dotted) {
        Map<String, Object> out = base == null ? new LinkedHashMap<>() : copy(base);
        for (Map.Entry<?, ?> e : updates.entrySet()) {
            String[] keys = dotted ? String.valueOf(e.getKey()).split("\\.") : new String[]{String.valueOf(e.getKey())};
            Map<String, Object> target = out;
            for (int i = 0; i < keys.length - 1; i++) {
                Object child = target.get(keys[i]);
                if (!(child instanceof Map)) {
                    child = new LinkedHashMap<String, Object>();
                    target.put(keys[i], child);
                }
                target = cast(child);
            }
            String last = keys[keys.length - 1];
            Object value = e.getValue();
            if (value instanceof FieldValue) {
                value = ((FieldValue) value).applyTo(target.get(last));
            }
            target.put(last, normalize(value));
        }
        return out;
    }

    /** Stores values as the real client returns them: whole numbers as Long, dates as Timestamp. */
    static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Date) return new Timestamp((Date) value);
        if (value instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) m.put(String.valueOf(e.getKey()), normalize(e.getValue()));
            return m;
        }
        if (value instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<?>) value) l.add(normalize(o));
            return l;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copy(Map<String, Object> data) {
        return (Map<String, Object>) normalize(data);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }
}

/*
 * Manages one identifier kept in a PrefsTrackingIdStore. generate stores a random UUID string, and
 * reset removes the current value and then generates a new one. save replaces the value with a
 * given non-null string, and matches asks the store whether a value is the stored one. Boolean
 * results come from the store's save or isStored.
 */
package jp.co.cylaro.interactive.domain;

import android.content.Context;

import java.util.UUID;

import jp.co.cylaro.interactive.infra.PrefsTrackingIdStore;

public class IdManager {
    private IdStorage store;

    public IdManager(Context context) {
        store = new PrefsTrackingIdStore(context);
    }

    public String getId() {
        return store.load();
    }

    public boolean reset() {
        store.remove();
        return generate();
    }

    public boolean generate() {
        String uuid = UUID.randomUUID().toString();
        return store.save(uuid);
    }

    /**
     * Rejects null, then stores uuid in place of the current identifier.
     */
    public boolean save(String uuid) {
        if (uuid == null) {
            throw new IllegalArgumentException("invalid uuid is " + uuid);
        }
        store.remove();
        return store.save(uuid);
    }

    public boolean matches(String uuid) {
        if (uuid == null) {
            throw new IllegalArgumentException("invalid uuid is " + uuid);
        }
        return store.isStored(uuid);
    }
}

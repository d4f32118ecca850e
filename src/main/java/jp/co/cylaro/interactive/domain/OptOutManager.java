/*
 * A user counts as opted out when the stored identifier equals "optout". resetIdentifier returns
 * false when nothing is stored; otherwise it replaces the identifier with a new UUID, which also
 * drops an opt-out value. isOptedOut compares the loaded value, while isOptOutStored asks the
 * store.
 */
package jp.co.cylaro.interactive.domain;

import android.content.Context;

public class OptOutManager {

    private static final String OPT_OUT_VALUE = "optout";
    private IdManager store;

    public boolean resetIdentifier() {
        if (store.getId() == null) {
            return false;
        }
        return store.reset();
    }

    public boolean isOptedOut() {
        return OPT_OUT_VALUE.equals(store.getId());
    }

    public boolean isOptOutStored() {
        if(store.getId() == null) {
            return false;
        }
        return store.matches(OPT_OUT_VALUE);
    }

    public OptOutManager(Context context) {
        this.store = new IdManager(context);
    }
}

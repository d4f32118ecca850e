/*
 * Stores a single tracking ID string in its own private SharedPreferences file, which is named
 * after the same key. The first save wins: later saves are refused while a value exists. remove
 * clears the key so a new ID can be saved.
 */
package jp.co.cylaro.interactive.infra;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.cylaro.interactive.domain.IdStorage;

public class PrefsTrackingIdStore implements IdStorage {
    private final static String UUID_KEY = "vr_interactive_tracking_uuid";
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Context context;

    @Override
    public boolean isStored(String trackingId) {
        // Returns false when nothing is stored; otherwise compares the stored ID with trackingId
        // exactly.
        if(load() != null){
            return load().equals(trackingId);
        }
        return false;
    }

    @Override
    public boolean save(String trackingId) {
        // A write happens only when no ID is stored, so a second save with a different ID returns
        // false and keeps the first.
        if(load() == null){
            return editor.putString(UUID_KEY, trackingId).commit();
        }
        return false;
    }

    public PrefsTrackingIdStore(Context context){
        this.context = context;
        this.prefs = context.getSharedPreferences(UUID_KEY, Context.MODE_PRIVATE);
        // One Editor is created here and reused for every save and remove; each write is committed
        // synchronously.
        this.editor = prefs.edit();
    }

    @Override
    public String load() {
        return prefs.getString(UUID_KEY, null);
    }

    @Override
    public boolean remove(){
        return editor.remove(UUID_KEY).commit();
    }
 }

/*
 * Facade that always backs the Housekeeper with a LegacyDataCleaner for the given Context and
 * forwards cleanup and status checks to it.
 */
package jp.co.cylaro.interactive.housekeeper;

import android.content.Context;

import jp.co.cylaro.interactive.infra.LegacyDataCleaner;

/**
 * database cleanup
 * delete legacy database files
 */
public class DatabaseHousekeeper {
    private Housekeeper housekeeper;

    public void cleanup() {
        // The boolean result of the deletion is discarded, so callers must query isCleanedUp to
        // learn the outcome.
        housekeeper.deleteLegacyData();
    }

    public boolean isCleanedUp() {
        return housekeeper.isCleanedUp();
    }

    public DatabaseHousekeeper(Context context) {
        this.housekeeper = new LegacyDataCleaner(context);
    }
}

/*
 * Runs a one-time deletion of old SQLite database files and their journals under the app's
 * database directory. Completion is recorded as a boolean flag in the app's private
 * SharedPreferences. isCleanedUp reads that flag, which defaults to false. deleteLegacyData checks
 * the flag, deletes the files, and sets the flag.
 */
package jp.co.cylaro.interactive.infra;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import jp.co.cylaro.interactive.commons.Logger;
import jp.co.cylaro.interactive.domain.IdManager;
import jp.co.cylaro.interactive.domain.Sha512Hasher;
import jp.co.cylaro.interactive.domain.TrackingContent;
import jp.co.cylaro.interactive.housekeeper.Housekeeper;

public class LegacyDataCleaner implements Housekeeper {
    private Context context;

    private void deleteFile(File file) {
        // A missing file is skipped, and the result of delete() is ignored, so a file that fails
        // to delete does not stop the cleanup.
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public boolean isCleanedUp() {
        SharedPreferences pref = context.getSharedPreferences(TrackingContent.VR_PREF.toString(), Context.MODE_PRIVATE);
        boolean delflg = pref.getBoolean(TrackingContent.DELETE_FLG_NAME.toString(), false);
        return delflg;
    }

    @Override
    public boolean deleteLegacyData() {
        // The preferences are loaded here for the final write; isCleanedUp reopens the same file
        // by name.
        SharedPreferences pref = context.getSharedPreferences(TrackingContent.VR_PREF.toString(), Context.MODE_PRIVATE);
        try {
            if (!isCleanedUp()) {
                IdManager manager = new IdManager(context);
                // One file name is the SHA-512 of the IdManager id plus ".db"; the other is the
                // fixed DB_NAME. Each also has a "-journal" companion, so four paths are deleted
                // in all.
                File beforeFile = new File(context.getDatabasePath(new Sha512Hasher().sha512(manager.getId()) + ".db").getPath());
                File afterFile = new File(context.getDatabasePath(TrackingContent.DB_NAME.toString()).getPath());
                File beforeJournalFile = new File(context.getDatabasePath(new Sha512Hasher().sha512(manager.getId()) + ".db").getPath() + "-journal");
                File afterJournalFile = new File(context.getDatabasePath(TrackingContent.DB_NAME.toString()).getPath() + "-journal");
                deleteFile(beforeFile);
                deleteFile(afterFile);
                deleteFile(beforeJournalFile);
                deleteFile(afterJournalFile);

                Logger.debug("delete success");
                // The flag is set after the delete attempts whatever their result. The return
                // value is the commit() outcome, so a failed write returns false.
                return pref.edit().putBoolean(TrackingContent.DELETE_FLG_NAME.toString(), true).commit();
            }
        } catch (Exception e) {
            Logger.error("OldTableRepositoryImpl drop error", e);
        }
        // Reached when the flag was already set or when any step threw. Both cases return false,
        // and an exception is only logged.
        return false;
    }

    public LegacyDataCleaner(Context context) {
        this.context = context;
    }
}

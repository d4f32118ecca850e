/*
 * Stores and reads per-asset download records in the encrypted SQLCipher table str_media_data,
 * keyed by download_asset_id. Each record holds serialized STRMedia and STRDownloadStatus blobs, a
 * raw license byte blob, a capacity, an expiry time, a download timestamp and a download path.
 * Every public entry point first calls openSqLiteDatabase to refresh the single static database
 * handle they all share, then mostly wraps its work in a transaction that endTransaction always
 * closes in finally. Only the normal path calls setTransactionSuccessful, so an exception rolls
 * back any write. Blobs written by update through Java serialization are read back through
 * ObjectInputStream and filtered by type.
 */
package jp.melrovio.streaksplayer.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.core.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import jp.melrovio.streaksplayer.model.STRDownloadStatus;
import jp.melrovio.streaksplayer.model.STRMedia;

import lombok.SneakyThrows;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public final class STRMediaData {
    private static final String COMMA = ",";
    private static final String DOUBLE_QUOTES = "\"";
    /**
     * Shared by every method and every instance; each call overwrites it with the helper's
     * writable database, so closeSqLiteDatabase followed by any other call simply reopens it.
     */
    private static SQLiteDatabase sqLiteDatabase;

    public static void closeSqLiteDatabase() {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.close();
            sqLiteDatabase = null;
        }
    }

    /**
     * Lists every row with no ordering, so callers that build lists get them in whatever order the
     * query yields.
     */
    private synchronized Cursor getAllCursor(SQLiteDatabase sqLiteDatabase) {
        return sqLiteDatabase.rawQuery("SELECT * FROM str_media_data", null);
    }

    // Serializes the given object into a byte array for storage as a blob.
    @SneakyThrows
    private static byte[] getBinaryObject(Object object) {
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(object);

            byte[] binary = baos.toByteArray();
            return binary;
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (baos != null) baos.close();
            if (oos != null) oos.close();
        }
    }

    /**
     * Static synchronized locks on the class, while the instance methods that call it lock on
     * their own object.
     */
    private static synchronized Cursor getCursor(SQLiteDatabase sqLiteDatabase, String downloadAssetId) {
        return sqLiteDatabase.rawQuery("SELECT * FROM str_media_data WHERE download_asset_id=?",
                new String[]{String.valueOf(downloadAssetId)});
    }

    /**
     * Returns a new object on each call, so the instance-level synchronized methods serialize
     * calls only when they share that same object.
     */
    public static STRMediaData getInstance() {
        return new STRMediaData();
    }

    /**
     * Returns the deserialized value of targetColumnName from the first row matching
     * downloadAssetId. It returns null when no row matches or when that column's blob is null.
     * getDownloadStatus and getMedia pass "status" and "source" here and check the type
     * themselves.
     */
    @SneakyThrows
    private synchronized Object getMediaDataObject(Context context, String downloadAssetId, String targetColumnName) {
        Cursor cursor = null;
        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;
        try {
            openSqLiteDatabase(context);
            sqLiteDatabase.beginTransaction();

            cursor = getCursor(sqLiteDatabase, downloadAssetId);

            while (cursor.moveToNext()) {
                // An early return still runs the finally block, which ends the transaction without
                // marking it successful; since nothing was written, no data is lost.
                if (cursor.getBlob(cursor.getColumnIndex(targetColumnName)) == null) return null;
                bais = new ByteArrayInputStream(cursor.getBlob(cursor.getColumnIndex(targetColumnName)));
                ois = new ObjectInputStream(bais);
                Object object = ois.readObject();
                sqLiteDatabase.setTransactionSuccessful();
                return object;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (bais != null) bais.close();
            if (ois != null) ois.close();
            if (cursor != null) cursor.close();
            if (sqLiteDatabase != null) sqLiteDatabase.endTransaction();
        }
        return null;
    }

    /**
     * Fetches the writable database from the helper on every call; all operations rely on this
     * before touching sqLiteDatabase.
     */
    public static void openSqLiteDatabase(Context context) {
        sqLiteDatabase = STRDataDbHelper
                .getInstance(context)
                .getWritableDatabase();
    }

    /*========================================
        Update
    ========================================*/
    public static synchronized void update(Context context, String downloadAssetId, byte[] file, Object source,
                                           Object status, long capacity, long expiredAt, String downloadPath) {
        Cursor cursor = null;
        try {
            openSqLiteDatabase(context);
            sqLiteDatabase.beginTransaction();

            ContentValues updateValues = new ContentValues();
            updateValues.put("download_asset_id", downloadAssetId);
            if (source != null) {
                updateValues.put("source", getBinaryObject(source));
            }
            if (status != null) {
                // A status that is not an STRDownloadStatus is silently skipped, which keeps
                // getDownloadStatus and getAllDownloadStatus able to cast what they read.
                if (status instanceof STRDownloadStatus) {
                    updateValues.put("status", getBinaryObject(status));
                }
            }
            if (expiredAt != -1) {
                updateValues.put("expired_at", expiredAt);
            }
            if (file != null) {
                // The license bytes are stored as given, not serialized, so getOfflineLicenseKey
                // returns them without an ObjectInputStream.
                updateValues.put("file", file);
            }
            if (capacity != -1) {
                updateValues.put("capacity", capacity);
            }
            updateValues.put("downloaded_at", System.currentTimeMillis());
            if (!TextUtils.isEmpty(downloadPath)) {
                updateValues.put("download_path", downloadPath);
            }
            cursor = getCursor(sqLiteDatabase, downloadAssetId);
            // The existence check runs inside the same transaction as the write, so the choice
            // between insert and update matches what the write sees.
            if (cursor.getCount() == 0) {
                // insert
                sqLiteDatabase.insert(
                        "str_media_data",
                        null,
                        updateValues);
            } else {
                // update
                sqLiteDatabase.update(
                        "str_media_data",
                        updateValues,
                        "download_asset_id = ?",
                        new String[]{String.valueOf(downloadAssetId)}
                );
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (cursor != null) cursor.close();
            if (sqLiteDatabase != null) sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Tells whether the asset's movie directory exists. The base is the stored download_path when
     * it is non-empty, otherwise the app's files directory. For example, path "/sdcard/x" and id
     * "a1" test "/sdcard/x/STRMovieFileDir/a1". A missing row falls through to the files-directory
     * case.
     */
    public boolean checkDownloadFile(Context context, String downloadAssetId) {
        Cursor cursor = null;
        try {
            openSqLiteDatabase(context);
            sqLiteDatabase.beginTransaction();
            cursor = getCursor(sqLiteDatabase, downloadAssetId);

            String downloadPath = null;
            if (cursor.moveToNext()) {
                downloadPath = cursor.getString(cursor.getColumnIndex("download_path"));
            }
            if (!TextUtils.isEmpty(downloadPath)) {
                File file = new File(downloadPath + "/STRMovieFileDir/" + downloadAssetId);
                return file.isDirectory();
            }
            File file = new File(context.getFilesDir() + "/STRMovieFileDir/" + downloadAssetId);
            return file.isDirectory();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (cursor != null) cursor.close();
            if (sqLiteDatabase != null) sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Returns false when no row matches or when expired_at is non-zero and not later than now. For
     * instance, expired_at 1000 with a current time of 2000 gives false. An expired_at of 0 is
     * treated as never expiring and gives true.
     */
    public boolean checkExpirationOfflineLicenseKey(Context context, String downloadAssetId) {
        Cursor cursor = null;
        try {
            openSqLiteDatabase(context);
            sqLiteDatabase.beginTransaction();
            cursor = getCursor(sqLiteDatabase, downloadAssetId);

            if (!cursor.moveToNext()) return false;
            long expiredTime = cursor.getLong(cursor.getColumnIndex("expired_at"));
            // The transaction here only reads, so returning before setTransactionSuccessful rolls
            // back nothing of value.
            if (expiredTime <= System.currentTimeMillis() && expiredTime != 0) return false;
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (cursor != null) cursor.close();
            if (sqLiteDatabase != null) sqLiteDatabase.endTransaction();
        }

        return true;
    }

    // Delete
    public synchronized int delete(Context context, String downloadAssetId) {
        Cursor cursor = null;
        try {
            openSqLiteDatabase(context);
            sqLiteDatabase.beginTransaction();

            int deletedNumber = 0;
            cursor = sqLiteDatabase.rawQuery("SELECT * FROM str_media_data WHERE download_asset_id=?",
                    new String[]{String.valueOf(downloadAssetId)});
            // The first delete removes every row matching the id, so later passes of this loop add
            // 0. With two matching rows the sum is 2 + 0 = 2.
            while(cursor.moveToNext()){
                deletedNumber += sqLiteDatabase.delete("str_media_data",
                        "download_asset_id = ?",
                        new String[]{String.valueOf(downloadAssetId)});
            }
            sqLiteDatabase.setTransactionSuccessful();
            return deletedNumber;

        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (cursor != null) cursor.close();
            if (sqLiteDatabase != null) sqLiteDatabase.endTransaction();
        }

    }

    /**
     * Deletes all rows whose id appears in the list in one statement and returns the number
     * removed. Duplicate ids in the list just repeat a placeholder value.
     */
    public synchronized int deleteAssetIds(Context context, ArrayList<String> deleteAssetIdList) {
        try {
            openSqLiteDatabase(context);
            sqLiteDatabase.beginTransaction();

            StringBuilder stringBuilder = new StringBuilder();
            String[] whereArgs = new String[deleteAssetIdList.size()];
            // Builds one "?" per id joined by commas, so three ids give "download_asset_id IN
            // (?,?,?)" with the ids bound as arguments rather than pasted into the SQL.
            for (int i = 0; i < deleteAssetIdList.size(); i++) {
                stringBuilder.append("?");
                whereArgs[i] = String.valueOf(deleteAssetIdList.get(i));
                if (i != deleteAssetIdList.size() - 1) {
                    stringBuilder.append(",");
                }
            }
            final String whereClause = String.format("download_asset_id IN (%s)",
                    stringBuilder.toString());
            int deletedNumber = sqLiteDatabase.delete("str_media_data", whereClause, whereArgs);

            sqLiteDatabase.setTransactionSuccessful();
            return deletedNumber;

        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (sqLiteDatabase != null) sqLiteDatabase.endTransaction();
        }

    }

    /**
     * Collects every stored status that deserializes to STRDownloadStatus, skipping rows with a
     * null status blob. A row that fails to deserialize aborts the whole call through the outer
     * catch, unlike getAllMedia.
     */
    @SneakyThrows
    public synchronized ArrayList<STRDownloadStatus> getAllDownloadStatus(Context context) {
        Cursor cursor = null;
        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;
        try {
            openSqLiteDatabase(context);
            sqLiteDatabase.beginTransaction();

            cursor = getAllCursor(sqLiteDatabase);

            ArrayList<STRDownloadStatus> downloadStatusList = new ArrayList<>();

            while (cursor.moveToNext()) {
                if (cursor.getBlob(cursor.getColumnIndex("status")) == null) continue;
                bais = new ByteArrayInputStream(cursor.getBlob(cursor.getColumnIndex("status")));
                ois = new ObjectInputStream(bais);

                Object object = ois.readObject();

                if (object instanceof STRDownloadStatus) {
                    downloadStatusList.add((STRDownloadStatus) object);
                }
            }
            sqLiteDatabase.setTransactionSuccessful();
            return downloadStatusList;

        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            // Only the streams from the last row read are closed here, because each loop pass
            // replaces bais and ois.
            if (bais != null) bais.close();
            if (ois != null) ois.close();
            if (cursor != null) cursor.close();
            if (sqLiteDatabase != null) sqLiteDatabase.endTransaction();
        }
    }

    // Getter
    @SneakyThrows
    public synchronized ArrayList<STRMedia> getAllMedia(Context context) {
        Cursor cursor = null;
        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;
        try {
            openSqLiteDatabase(context);
            sqLiteDatabase.beginTransaction();

            cursor = getAllCursor(sqLiteDatabase);
            ArrayList<STRMedia> downloadedMediaList = new ArrayList<>();

            while (cursor.moveToNext()) {
                // The per-row catch logs an unreadable or unknown-class row and moves on, so one
                // bad record does not hide the others.
                try {

                    if (cursor.getBlob(cursor.getColumnIndex("source")) == null) continue;
                    bais = new ByteArrayInputStream(cursor.getBlob(cursor.getColumnIndex("source")));
                    ois = new ObjectInputStream(bais);
                    Object object = ois.readObject();

                    if (object instanceof STRMedia) {
                        downloadedMediaList.add((STRMedia) object);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
            sqLiteDatabase.setTransactionSuccessful();
            return downloadedMediaList;

        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (bais != null) bais.close();
            if (ois != null) ois.close();
            if (cursor != null) cursor.close();
            if (sqLiteDatabase != null) sqLiteDatabase.endTransaction();
        }
    }

    @SneakyThrows
    public synchronized String getDownloadPath(Context context, String downloadAssetId) {
        Cursor cursor = null;
        try {
            openSqLiteDatabase(context);
            sqLiteDatabase.beginTransaction();
            cursor = getCursor(sqLiteDatabase, downloadAssetId);

            while (cursor.moveToNext()) {
                String downloadPath = cursor.getString(cursor.getColumnIndex("download_path"));
                sqLiteDatabase.setTransactionSuccessful();
                return downloadPath;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (cursor != null) cursor.close();
            if (sqLiteDatabase != null) sqLiteDatabase.endTransaction();
        }
        return null;
    }

    /**
     * Reads the "status" column through getMediaDataObject and returns null for a missing row, a
     * null blob or a non-STRDownloadStatus object.
     */
    public synchronized STRDownloadStatus getDownloadStatus(Context context, String targetAssetId) {
        Object object = getMediaDataObject(context, targetAssetId, "status");
        if (object instanceof STRDownloadStatus) {
            return (STRDownloadStatus) object;
        }
        return null;
    }

    /**
     * Returns the capacity stored for the asset, or 0 when no row matches. Unlike the other
     * readers, it opens no transaction.
     */
    public long getEstimateDownloadSize(Context context, String targetAssetId){
        Cursor cursor = null;
        try {
            openSqLiteDatabase(context);
            cursor = getCursor(sqLiteDatabase, targetAssetId);

            while (cursor.moveToNext()) {
                long capacity = cursor.getLong(cursor.getColumnIndex("capacity"));
                return capacity;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (cursor != null) cursor.close();
        }
        return 0L;
    }

    /**
     * Reads the "source" column through getMediaDataObject and returns null unless it deserializes
     * to STRMedia.
     */
    public synchronized STRMedia getMedia(Context context, String targetAssetId) {
        Object object = getMediaDataObject(context, targetAssetId, "source");
        if (object instanceof STRMedia) {
            return (STRMedia) object;
        }
        return null;
    }

    /**
     * Each element comes from its own read and transaction, and either may be null independently
     * of the other.
     */
    public synchronized Pair<STRMedia, STRDownloadStatus> getMediaAndDownloadStatusPair(Context context, String targetAssetId) {
        return new Pair<>(
                getMedia(context, targetAssetId),
                getDownloadStatus(context, targetAssetId)
        );
    }

    @SneakyThrows
    public synchronized byte[] getOfflineLicenseKey(Context context, String downloadAssetId) {
        Cursor cursor = null;
        try {
            openSqLiteDatabase(context);
            sqLiteDatabase.beginTransaction();
            cursor = getCursor(sqLiteDatabase, downloadAssetId);

            while (cursor.moveToNext()) {
                byte[] offlineLicenseKey = cursor.getBlob(cursor.getColumnIndex("file"));
                if (offlineLicenseKey == null) return null;
                sqLiteDatabase.setTransactionSuccessful();
                return offlineLicenseKey;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (cursor != null) cursor.close();
            if (sqLiteDatabase != null) sqLiteDatabase.endTransaction();
        }

        return null;
    }

    /**
     * Walks every row's download_asset_id inside a read transaction. Unlike the other methods, it
     * logs exceptions instead of rethrowing them.
     */
    public synchronized void showAssetIds(Context context) {
        Cursor cursor = null;
        try {
            openSqLiteDatabase(context);
            sqLiteDatabase.beginTransaction();
            cursor = sqLiteDatabase.rawQuery("SELECT * FROM str_media_data", null);
            while (cursor.moveToNext()) {
                String downloadAssetId = cursor.getString(cursor.getColumnIndex("download_asset_id"));
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (final Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (sqLiteDatabase != null) sqLiteDatabase.endTransaction();
        }

    }
}

/*
 * getInstance creates the single helper under a lock on its first call, after loading the native
 * SQLCipher library, and returns that same helper afterwards. onCreate builds one table that holds
 * one row per download asset id.
 */
package jp.melrovio.streaksplayer.download.db;

import android.content.Context;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

/**
 * ダウンロードしたメディアのデータベース（SQLCipherで暗号化）。アプリで1つのインスタンスを使う。
 */
public class STRDataDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "str_data.db";
    private static final String DATABASE_PASSWORD = "str_data";
    private static final int DATABASE_VERSION = 1;
    private static STRDataDbHelper instance;

    private STRDataDbHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_PASSWORD, null, DATABASE_VERSION, 0, null, null, false);
    }

    public static synchronized STRDataDbHelper getInstance(Context context) {
        if (instance == null) {
            // Loaded only before the first construction, since SQLCipher's native code must be
            // present before a database opens.
            System.loadLibrary("sqlcipher");
            // The application context keeps the long-lived singleton from holding an Activity.
            instance = new STRDataDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE str_media_data (download_asset_id TEXT PRIMARY KEY, source BLOB, status BLOB,"
                + " expired_at INTEGER, file BLOB, capacity INTEGER, downloaded_at INTEGER, download_path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

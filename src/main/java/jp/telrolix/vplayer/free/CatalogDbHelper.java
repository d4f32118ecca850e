/*
 * Owns the local SQLite catalog database. getInstance hands out one shared helper, and getDatabase
 * opens that helper for writing. On that open, SQLiteOpenHelper calls onConfigure, then calls
 * onCreate for a new file or onUpgrade when the stored version is below DATABASE_VERSION. onCreate
 * builds the whole current schema in one pass, while onUpgrade walks cumulative steps that must
 * end at the same table shapes. Both methods also write first-launch flags to the default
 * SharedPreferences, so those flags tell whether the database was created or upgraded.
 */
package jp.telrolix.vplayer.free;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

public class CatalogDbHelper extends SQLiteOpenHelper {
  /**
   * Stored in the database file, and raising it makes the next open run onUpgrade with the old
   * number. It is also the newVersion passed there, so every "newVersion >= N" check below holds
   * while N is 48 or less.
   */
  private static final int DATABASE_VERSION = 48;
  /**
   * Application context, kept so the shared helper can reach preferences in onCreate and onUpgrade
   * without holding on to an Activity.
   */
  private Context appContext;

  private static final String DATABASE_NAME = "catalog";
  /**
   * Set lazily by getInstance and kept for the life of the process.
   */
  private static CatalogDbHelper instance;

  /**
   * Synchronized so two threads calling at once cannot build two helpers. The context passed on
   * later calls is ignored once the instance exists.
   */
  public static synchronized CatalogDbHelper getInstance(Context context) {
    if (null == instance) {
      instance = new CatalogDbHelper(context);
    }
    return instance;
  }

  /**
   * The first call opens the file and may run onCreate or onUpgrade, which is disk work done on
   * the calling thread. Later calls return the same open database while it stays open.
   */
  public SQLiteDatabase getDatabase() {
    return getWritableDatabase();
  }

  /**
   * Both the superclass and the field get the application context, so any Context may be passed
   * without tying the helper to its lifetime.
   */
  public CatalogDbHelper(Context context) {
    super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    appContext = context.getApplicationContext();
  }

  @Override
  public void onConfigure(SQLiteDatabase db) {
    // SQLite leaves foreign keys off per connection. Turning them on here, before onCreate or
    // onUpgrade, makes program_genres rows cascade away when their programs row is deleted.
    db.setForeignKeyConstraintsEnabled(true);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Reached only when the database file is new, so these three flags mark a fresh install. apply
    // updates the preferences in memory at once and on disk later, and none of these writes is
    // undone if a CREATE below throws.
    PreferenceManager.getDefaultSharedPreferences(appContext).edit().putBoolean("the_first_launching", true).apply();
    PreferenceManager.getDefaultSharedPreferences(appContext).edit().putBoolean("is_new_user", true).apply();
    PreferenceManager.getDefaultSharedPreferences(appContext).edit().putBoolean("is_new_user_to_skip_pre_roll", true).apply();
    // SQLite accepts the untyped columns, which store whatever type is inserted. ON CONFLICT
    // REPLACE on program_id means inserting an existing id removes the old row and keeps the new
    // one.
    db.execSQL("CREATE TABLE programs (updated_at INTEGER NOT NULL, program_id TEXT NOT NULL, " +
        "title, thumbnail, site, oa_info, overview, type, copyright, priority, share_url, bc_playlist_id, tvchannel, " +
        "keywords, logo, PRIMARY KEY (program_id) ON CONFLICT REPLACE)");
    // The UNIQUE pair with ON CONFLICT IGNORE makes a repeated insert a silent no-op. For example,
    // inserting (p1, drama) twice leaves one row.
    db.execSQL("CREATE TABLE program_genres (program_id TEXT NOT NULL, genre TEXT NOT NULL, " +
        "FOREIGN KEY (program_id) REFERENCES programs ON DELETE CASCADE, UNIQUE (program_id, genre) ON CONFLICT IGNORE)");
    // Unlike most content tables, this one has no primary key and episode_id may be null, which
    // matches the version 48 step in onUpgrade. Inserting the same episode twice therefore yields
    // two rows.
    db.execSQL("CREATE TABLE episodes (updated_at INTEGER NOT NULL, program_id TEXT NOT NULL, " +
        "episode_id, title, thumbnail, description, cast, oa_start_date, next_oa_start_date, streaming_start_date, streaming_end_date, streaming_start_ts, streaming_end_ts, " +
        "autoplay, dauc, duration, view_count, seq, share_url, recommend, mdas_id, episode_number, vr_beacon_flag, display_streaming_end_date, " +
        "episode_type, ikkyo_type, ikkyoflag, streaks_ref_id)");
    // Holds one row per episode_id, so saving a newer position for an episode replaces the older
    // one.
    db.execSQL("CREATE TABLE play_history (updated_at INTEGER NOT NULL, program_id TEXT NOT NULL, episode_id TEXT NOT NULL, " +
        "position, detected_length, PRIMARY KEY (episode_id) ON CONFLICT REPLACE)");
    db.execSQL("CREATE TABLE genres (genre_id INTEGER PRIMARY KEY, name TEXT NOT NULL)");
    // Keyed by (genre_id, seq), so writing a program into an occupied slot of a genre overwrites
    // whatever was stored there.
    db.execSQL("CREATE TABLE genre_programs (genre_id INTEGER NOT NULL, seq INTEGER NOT NULL, program_id TEXT NOT NULL, " +
        "title, logo, tvchannel, title_kana, last_episode_onair_start_date, last_episode_streaming_start_date, PRIMARY KEY (genre_id, seq) ON CONFLICT REPLACE)");
    db.execSQL("CREATE TABLE notification (notification_date, notification_title, notification_id INTEGER NOT NULL, " +
        "thumbnail, title, content, PRIMARY KEY (notification_id) ON CONFLICT REPLACE)");
    db.execSQL("CREATE TABLE sponsor (name, logo, tab_name TEXT NOT NULL, background_color, " +
        "site, PRIMARY KEY (tab_name) ON CONFLICT REPLACE)");
    db.execSQL("CREATE TABLE lives (id, title, onair_info, genre TEXT NOT NULL, thumbnail, " +
        "site, overview, type, copyright, priority, share_url, bc_playlist_id, tvchannel, testing, PRIMARY KEY (id) ON CONFLICT REPLACE)");
    // The composite key (program_id, episode_id) lets the same episode id exist once under each
    // program.
    db.execSQL("CREATE TABLE episodes_live (updated_at INTEGER NOT NULL, program_id TEXT NOT NULL, " +
        "episode_id TEXT NOT NULL, title, thumbnail, description, cast, " +
        "streaming_end_date, share_url, seq, streaming_end_ts, m3u8_url, site, streaming_start_date, streaming_start_ts, ssai_ad_flag, " +
        "live_key_id, PRIMARY KEY (program_id, episode_id) ON CONFLICT REPLACE)");
    db.execSQL("CREATE TABLE paravi_bod_ad (id, name, service_url, logo, " +
        "thumbnail_placeholder, annotation, description, install_title, install_subtitle, programs, t_programs)");
    // This table and several that follow (editor_choice, rankings, genres_order, ratings) have no
    // key. Identical rows accumulate unless they are deleted before reinserting.
    db.execSQL("CREATE TABLE episode_rating (episode_id, episode_type, total_count, rating_type)");
    db.execSQL("CREATE TABLE editor_choice (program_id, tag, seq INTEGER NOT NULL)");
    db.execSQL("CREATE TABLE rankings (episode_id, playcount)");
    db.execSQL("CREATE TABLE genres_order (seq, genre_name, key_genre, genre_icon)");
    // Keyed by (key, comment_id), so reinserting a comment replaces the stored one.
    db.execSQL("CREATE TABLE reaction_live (key, comment_id, created_at, type," +
        "PRIMARY KEY (key, comment_id) ON CONFLICT REPLACE)");
    db.execSQL("CREATE TABLE ratings (program_id, rating_value)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Any upgrade marks the app as past its first launch, and the is_new_user flags are left
    // untouched. SQLiteOpenHelper runs onUpgrade in a transaction, so a failing statement rolls
    // back every step and the old version is kept. This preference write is not rolled back with
    // it.
    PreferenceManager.getDefaultSharedPreferences(appContext).edit().putBoolean("the_first_launching", false).apply();
    // Steps are cumulative and run in order: each block runs for every older version. A database
    // at version 20 skips the blocks for 2 through 19 and runs every block from 20 onward. Later
    // blocks rely on tables made by earlier ones; for example, the sponsor ALTER at 17 needs the
    // table created at 16.
    if (oldVersion <= 2) {
      db.execSQL("DROP TABLE episodes");
      db.execSQL("DROP TABLE playlists");
      db.execSQL("DROP TABLE programs");

      // Recreated with an older, narrower column set. The blocks below add the remaining columns,
      // so the shape matches onCreate only after every later step has run.
      db.execSQL("CREATE TABLE programs (updated_at INTEGER NOT NULL, program_id TEXT NOT NULL, " +
          "title, thumbnail, site, oa_info, overview, type, copyright, PRIMARY KEY (program_id) ON CONFLICT REPLACE)");
      db.execSQL("CREATE TABLE episodes (updated_at INTEGER NOT NULL, program_id TEXT NOT NULL, " +
          "episode_id TEXT NOT NULL, title, thumbnail, description, cast, oa_start_date, next_oa_start_date, streaming_start_date, streaming_end_date, streaming_start_ts, streaming_end_ts, " +
          "autoplay, dauc, duration, view_count, PRIMARY KEY (episode_id) ON CONFLICT REPLACE)");
    }

    if (oldVersion <= 3) {
      db.execSQL(
          "CREATE TABLE play_history (updated_at INTEGER NOT NULL, program_id TEXT NOT NULL, episode_id TEXT NOT NULL, " +
              "position, PRIMARY KEY (episode_id) ON CONFLICT REPLACE)");
    }

    if (oldVersion <= 4) {
      // ADD COLUMN keeps existing rows, unlike the drop-and-create steps further down. programs is
      // rebuilt at 38 and 43 without position, so this column does not survive a full upgrade.
      db.execSQL("ALTER TABLE programs ADD COLUMN position");
      db.execSQL("ALTER TABLE episodes ADD COLUMN seq");
      db.execSQL("CREATE TABLE program_genres (program_id TEXT NOT NULL, genre TEXT NOT NULL, " +
          "FOREIGN KEY (program_id) REFERENCES programs ON DELETE CASCADE, UNIQUE (program_id, genre) ON CONFLICT IGNORE)");
    }

    if (oldVersion <= 5) {
      db.execSQL("CREATE TABLE genres (genre_id INTEGER PRIMARY KEY, name TEXT NOT NULL)");
      db.execSQL("CREATE TABLE genre_programs (genre_id INTEGER NOT NULL, seq INTEGER NOT NULL, program_id TEXT NOT NULL, " +
          "title, logo, PRIMARY KEY (genre_id, seq) ON CONFLICT REPLACE)");
    }

    if (oldVersion <= 6) {
      db.execSQL("ALTER TABLE programs ADD COLUMN priority");
    }

    if (oldVersion <= 7) {
      db.execSQL("ALTER TABLE play_history ADD COLUMN detected_length");
    }

    if (oldVersion <= 8) {
      db.execSQL("CREATE TABLE notification (notification_date, notification_title, notification_id INTEGER NOT NULL, " +
          "thumbnail, title, content, PRIMARY KEY (notification_id) ON CONFLICT REPLACE)");
    }

    if (oldVersion <= 9) {
      db.execSQL("ALTER TABLE programs ADD COLUMN share_url");
      db.execSQL("ALTER TABLE episodes ADD COLUMN share_url");
    }

    if (oldVersion <= 11) {
      db.execSQL("ALTER TABLE episodes ADD COLUMN recommend");
    }

    if (oldVersion <= 12) {
      db.execSQL("ALTER TABLE episodes ADD COLUMN mdas_id");
    }

    if (oldVersion <= 13) {
      db.execSQL("ALTER TABLE episodes ADD COLUMN episode_number");
    }

    if (oldVersion <= 14) {
      db.execSQL("ALTER TABLE programs ADD COLUMN bc_playlist_id");
    }

    if (oldVersion <= 15) {
      db.execSQL("ALTER TABLE episodes ADD COLUMN vr_beacon_flag");
    }

    if (oldVersion <= 16) {
      db.execSQL("CREATE TABLE sponsor (name, logo, tab_name TEXT NOT NULL, background_color, " +
          "PRIMARY KEY (tab_name) ON CONFLICT REPLACE)");
    }

    if (oldVersion <= 17) {
      // Depends on the sponsor table created at 16 for any database that started at 16 or below.
      db.execSQL("ALTER TABLE sponsor ADD COLUMN site");
    }

    if (oldVersion <= 18) {
      db.execSQL("CREATE TABLE lives (id, title, logo TEXT NOT NULL, thumbnail, " +
          "site, onair_info, overview, type, priority, share_url, genre TEXT NOT NULL, copyright, PRIMARY KEY (id) ON CONFLICT REPLACE)");
      db.execSQL("CREATE TABLE episodes_live (updated_at INTEGER NOT NULL, program_id TEXT NOT NULL, " +
          "episode_id TEXT NOT NULL, title, thumbnail, description, cast, oa_start_date, next_oa_start_date, streaming_start_date, streaming_end_date, streaming_start_ts, streaming_end_ts, " +
          "autoplay, dauc, duration, view_count, seq, share_url, recommend, mdas_id, episode_number, vr_beacon_flag, " +
          "PRIMARY KEY (program_id, episode_id) ON CONFLICT REPLACE)");
    }

    if (oldVersion <= 19) {
      // Drops the tables built at 18 and rebuilds them narrower, and IF EXISTS keeps the drop from
      // failing when a table is absent. Columns return in the rebuilds of lives at 29 and 37 and
      // of episodes_live at 32, 33 and 39.
      db.execSQL("DROP TABLE IF EXISTS 'lives'");
      db.execSQL("DROP TABLE IF EXISTS 'episodes_live'");

      db.execSQL("CREATE TABLE lives (id, title, onair_info, genre TEXT NOT NULL, PRIMARY KEY (id) ON CONFLICT REPLACE)");
      db.execSQL("CREATE TABLE episodes_live (updated_at INTEGER NOT NULL, program_id TEXT NOT NULL, " +
          "episode_id TEXT NOT NULL, title, thumbnail, description, cast, " +
          "streaming_end_date, share_url, seq, streaming_end_ts, PRIMARY KEY (program_id, episode_id) ON CONFLICT REPLACE)");
    }


    if (oldVersion <= 20) {
      db.execSQL("ALTER TABLE programs ADD COLUMN tvchannel");
    }
    if (oldVersion <= 21) {
      db.execSQL("ALTER TABLE genre_programs ADD COLUMN tvchannel");
    }

    if (oldVersion <= 22) {
      db.execSQL("ALTER TABLE episodes ADD COLUMN display_streaming_end_date");
    }

    // Uses a strict "<", so a database at 26 skips this step. episodes_live is rebuilt with
    // m3u8_url at 32, 33 and 39 anyway, so the final table has the column either way.
    if (oldVersion < 26 && newVersion >= 26){
      db.execSQL("ALTER TABLE episodes_live ADD COLUMN m3u8_url");
    }

    // With newVersion fixed at 48, the second condition always holds here and in the blocks below,
    // so only oldVersion decides.
    if (oldVersion <= 27 && newVersion >= 27) {
      db.execSQL("DROP TABLE IF EXISTS 'paravi_bod_ad'");

      db.execSQL("CREATE TABLE paravi_bod_ad (id, name, service_url, logo, " +
          "thumbnail_placeholder, annotation, description, install_title, install_subtitle, programs, t_programs)");
    }

    if (oldVersion <= 28) {
      // Dropping discards every cached episode row. A database at 28 or below then rebuilds
      // episodes again at 36, 42, 47 and 48, and only the last shape remains.
      db.execSQL("DROP TABLE IF EXISTS 'episodes'");
      db.execSQL("CREATE TABLE episodes (updated_at INTEGER NOT NULL, program_id TEXT NOT NULL, " +
          "episode_id TEXT NOT NULL, title, thumbnail, description, cast, oa_start_date, next_oa_start_date, streaming_start_date, streaming_end_date, streaming_start_ts, streaming_end_ts, " +
          "autoplay, dauc, duration, view_count, seq, share_url, recommend, mdas_id, episode_number, vr_beacon_flag, display_streaming_end_date, " +
          "episode_type, PRIMARY KEY (episode_id) ON CONFLICT REPLACE)");
      db.execSQL("DROP TABLE IF EXISTS 'episode_rating'");
      db.execSQL("CREATE TABLE episode_rating (episode_id, episode_type, total_count, rating_type)");
    }


    if (oldVersion <= 29 && newVersion >= 29) {
      db.execSQL("DROP TABLE IF EXISTS 'lives'");

      db.execSQL("CREATE TABLE lives (id, title, onair_info, genre TEXT NOT NULL, thumbnail, " +
          "site, overview, type, copyright, priority, share_url, bc_playlist_id, tvchannel, PRIMARY KEY (id) ON CONFLICT REPLACE)");
    }

    if (oldVersion <= 30 && newVersion >= 30) {
      db.execSQL("DROP TABLE IF EXISTS 'editor_choice'");
      db.execSQL("CREATE TABLE editor_choice (program_id, tag, seq INTEGER NOT NULL)");
    }

    if (oldVersion <= 31 && newVersion >= 31) {
      db.execSQL("DROP TABLE IF EXISTS 'rankings'");
      // Single-column version, replaced at 46 by a table that adds playcount.
      db.execSQL("CREATE TABLE rankings (episode_id)");
    }

    if (oldVersion <= 32 && newVersion >= 32) {
      db.execSQL("DROP TABLE IF EXISTS 'episodes_live'");

      db.execSQL("CREATE TABLE episodes_live (updated_at INTEGER NOT NULL, program_id TEXT NOT NULL, " +
          "episode_id TEXT NOT NULL, title, thumbnail, description, cast, " +
          "streaming_end_date, share_url, seq, streaming_end_ts, m3u8_url, site, " +
          "PRIMARY KEY (program_id, episode_id) ON CONFLICT REPLACE)");
    }

    if (oldVersion <= 33 && newVersion >= 33) {
      db.execSQL("DROP TABLE IF EXISTS 'episodes_live'");

      db.execSQL("CREATE TABLE episodes_live (updated_at INTEGER NOT NULL, program_id TEXT NOT NULL, " +
          "episode_id TEXT NOT NULL, title, thumbnail, description, cast, " +
          "streaming_end_date, share_url, seq, streaming_end_ts, m3u8_url, site, streaming_start_date, streaming_start_ts, " +
          "PRIMARY KEY (program_id, episode_id) ON CONFLICT REPLACE)");
    }

    if (oldVersion <= 34 && newVersion >= 34) {
      db.execSQL("DROP TABLE IF EXISTS 'genres_order'");
      db.execSQL("CREATE TABLE genres_order (seq, genre_name, key_genre, genre_icon)");
    }

    if (oldVersion <= 36 && newVersion >= 36) {
      db.execSQL("DROP TABLE IF EXISTS 'episodes'");

      db.execSQL("CREATE TABLE episodes (updated_at INTEGER NOT NULL, program_id TEXT NOT NULL, " +
          "episode_id TEXT NOT NULL, title, thumbnail, description, cast, oa_start_date, next_oa_start_date, streaming_start_date, streaming_end_date, streaming_start_ts, streaming_end_ts, " +
          "autoplay, dauc, duration, view_count, seq, share_url, recommend, mdas_id, episode_number, vr_beacon_flag, display_streaming_end_date, " +
          "episode_type, ikkyo_type, PRIMARY KEY (episode_id) ON CONFLICT REPLACE)");
    }

    if (oldVersion <= 37 && newVersion >= 37) {
      db.execSQL("DROP TABLE IF EXISTS 'lives'");

      db.execSQL("CREATE TABLE lives (id, title, onair_info, genre TEXT NOT NULL, thumbnail, " +
          "site, overview, type, copyright, priority, share_url, bc_playlist_id, tvchannel, testing, PRIMARY KEY (id) ON CONFLICT REPLACE)");
    }

    if (oldVersion <= 38 && newVersion >= 38) {
      // With foreign keys on, dropping programs first deletes its rows implicitly, and that delete
      // cascades to empty program_genres as well.
      db.execSQL("DROP TABLE IF EXISTS 'programs'");

      db.execSQL("CREATE TABLE programs (updated_at INTEGER NOT NULL, program_id TEXT NOT NULL, " +
          "title, thumbnail, site, oa_info, overview, type, copyright, priority, share_url, bc_playlist_id, tvchannel, " +
          "keywords, PRIMARY KEY (program_id) ON CONFLICT REPLACE)");
    }

    if (oldVersion <= 39 && newVersion >= 39) {
      db.execSQL("DROP TABLE IF EXISTS 'episodes_live'");

      db.execSQL("CREATE TABLE episodes_live (updated_at INTEGER NOT NULL, program_id TEXT NOT NULL, " +
          "episode_id TEXT NOT NULL, title, thumbnail, description, cast, " +
          "streaming_end_date, share_url, seq, streaming_end_ts, m3u8_url, site, streaming_start_date, streaming_start_ts, ssai_ad_flag, " +
          "live_key_id, PRIMARY KEY (program_id, episode_id) ON CONFLICT REPLACE)");
    }

    if (oldVersion <= 40 && newVersion >= 40) {
      db.execSQL("DROP TABLE IF EXISTS 'reaction_live'");
      db.execSQL("CREATE TABLE reaction_live (key, comment_id, created_at, type," +
          "PRIMARY KEY (key, comment_id) ON CONFLICT REPLACE)");
    }

    if (oldVersion <= 41 && newVersion >= 41) {
      // The rebuild adds title_kana, and the rebuild at 44 adds the two last-episode date columns.
      // Each drop loses all genre slots stored so far.
      db.execSQL("DROP TABLE IF EXISTS 'genre_programs'");
      db.execSQL("CREATE TABLE genre_programs (genre_id INTEGER NOT NULL, seq INTEGER NOT NULL, program_id TEXT NOT NULL, " +
          "title, logo, tvchannel, title_kana, PRIMARY KEY (genre_id, seq) ON CONFLICT REPLACE)");
    }

    if (oldVersion <= 42 && newVersion >= 42) {
      db.execSQL("DROP TABLE IF EXISTS 'episodes'");

      db.execSQL("CREATE TABLE episodes (updated_at INTEGER NOT NULL, program_id TEXT NOT NULL, " +
          "episode_id TEXT NOT NULL, title, thumbnail, description, cast, oa_start_date, next_oa_start_date, streaming_start_date, streaming_end_date, streaming_start_ts, streaming_end_ts, " +
          "autoplay, dauc, duration, view_count, seq, share_url, recommend, mdas_id, episode_number, vr_beacon_flag, display_streaming_end_date, " +
          "episode_type, ikkyo_type, ikkyoflag, PRIMARY KEY (episode_id) ON CONFLICT REPLACE)");
    }

    if (oldVersion <= 43 && newVersion >= 43) {
      db.execSQL("DROP TABLE IF EXISTS 'programs'");

      db.execSQL("CREATE TABLE programs (updated_at INTEGER NOT NULL, program_id TEXT NOT NULL, " +
          "title, thumbnail, site, oa_info, overview, type, copyright, priority, share_url, bc_playlist_id, tvchannel, " +
          "keywords, logo, PRIMARY KEY (program_id) ON CONFLICT REPLACE)");
    }

    if (oldVersion <= 44 && newVersion >= 44) {
      db.execSQL("DROP TABLE IF EXISTS 'genre_programs'");
      db.execSQL("CREATE TABLE genre_programs (genre_id INTEGER NOT NULL, seq INTEGER NOT NULL, program_id TEXT NOT NULL, " +
          "title, logo, tvchannel, title_kana, last_episode_onair_start_date, last_episode_streaming_start_date, PRIMARY KEY (genre_id, seq) ON CONFLICT REPLACE)");
    }

    if (oldVersion <= 45 && newVersion >= 45) {
      db.execSQL("DROP TABLE IF EXISTS 'ratings'");
      db.execSQL("CREATE TABLE ratings (program_id, rating_value)");
    }

    if (oldVersion <= 46 && newVersion >= 46) {
      db.execSQL("DROP TABLE IF EXISTS 'rankings'");
      db.execSQL("CREATE TABLE rankings (episode_id, playcount)");
    }

    if (oldVersion <= 47 && newVersion >= 47) {
      db.execSQL("DROP TABLE IF EXISTS 'episodes'");
      db.execSQL("CREATE TABLE episodes (updated_at INTEGER NOT NULL, program_id TEXT NOT NULL, " +
          "episode_id TEXT NOT NULL, title, thumbnail, description, cast, oa_start_date, next_oa_start_date, streaming_start_date, streaming_end_date, streaming_start_ts, streaming_end_ts, " +
          "autoplay, dauc, duration, view_count, seq, share_url, recommend, mdas_id, episode_number, vr_beacon_flag, display_streaming_end_date, " +
          "episode_type, ikkyo_type, ikkyoflag, streaks_ref_id, PRIMARY KEY (episode_id) ON CONFLICT REPLACE)");
    }

    if (oldVersion <= 48 && newVersion >= 48) {
      // onUpgrade only runs when oldVersion is below 48, so this block runs on every upgrade. It
      // leaves episodes exactly as onCreate builds it: no primary key and a nullable episode_id. A
      // database at 47 creates the table twice in a row, once here and once in the block above.
      db.execSQL("DROP TABLE IF EXISTS 'episodes'");
      db.execSQL("CREATE TABLE episodes (updated_at INTEGER NOT NULL, program_id TEXT NOT NULL, " +
          "episode_id, title, thumbnail, description, cast, oa_start_date, next_oa_start_date, streaming_start_date, streaming_end_date, streaming_start_ts, streaming_end_ts, " +
          "autoplay, dauc, duration, view_count, seq, share_url, recommend, mdas_id, episode_number, vr_beacon_flag, display_streaming_end_date, " +
          "episode_type, ikkyo_type, ikkyoflag, streaks_ref_id)");
    }
  }
}

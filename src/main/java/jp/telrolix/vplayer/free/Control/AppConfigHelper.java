/*
 * Gathers app-wide static helpers for a video player. Remote configuration comes either as a list
 * of named entries passed to applyRemoteConfig or from a Firebase Remote Config fetch in
 * fetchRemoteConfig; both are turned into default SharedPreferences keys that other code reads
 * back, then a version check runs and a Callback is notified. The version check reads the same
 * stored keys and opens an external page once per install or version change. Cursor helpers judge
 * stream windows by parsing column 5 with the shared dateFormat, and getReactionHomeEpisodes fills
 * EpisodeItem objects from a SQLite join. The rest builds notification-permission dialogs that
 * lead into the system settings screen and analytics logging, plus date, density, immersive-mode
 * and screen-size conversions.
 */
package jp.telrolix.vplayer.free.Control;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.zenneno.videoplayerlib.model.QualityType;
import jp.telrolix.vplayer.free.CatalogDbHelper;
import jp.telrolix.vplayer.free.Model.Postcode;
import jp.telrolix.vplayer.free.R;
import jp.telrolix.vplayer.free.RemoteConfig;
import jp.telrolix.vplayer.free.AppConfig2;
import jp.telrolix.vplayer.free.StringRegistry;

/**
 * 共通クラス
 */
public class AppConfigHelper {

    /**
     * デバッグ用TAG
     */
    private static final String TAG = "Common";

    /**
     * アプリ設定ファイルのリモート取得先のベースURL
     * S3のバケットURLの末尾に環境名を記述
     */
    public static String environmentName;
    /**
     * Built once at class initialization, while environmentName has not been assigned yet;
     * setEnvironmentName rebuilds it from the same prefix, so code reading baseUrl should run
     * after that call.
     */
    public static String baseUrl =
            "https://s3.ap-northeast-1.amazonaws.com/dev-video.example/json/apps-test/" + environmentName + "/";

    /**
     * Single parser for the 'yyyy-MM-dd HH:mm:ss' strings in cursor column 5; parseDate and,
     * through it, the stream-window checks all use this one instance.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static int timeoutMillis = 3000;

    public static boolean featureEnabled = true;

    public static String statusText = "";

    public static Boolean defaultFlag = true;

    /**
     * Filled by fetchRemoteConfig after a successful fetch, from the forced map or Remote Config,
     * together with experimentVariant; both stay empty until then and are not stored in
     * preferences.
     */
    public static String experimentName = "";

    public static String experimentVariant = "";

    /**
     * Listener that notifyCallback fires when useStoredCallback is true; it is set through
     * setCallback and kept until replaced, so setCallback(null) silences those notifications.
     */
    public static Callback callback = null;

    /**
     * Signals that a configuration pass has finished; applyRemoteConfig always ends with one, and
     * fetchRemoteConfig fires one on success, cancellation or failure.
     */
    public interface Callback {
        void onDone();
    }

    /**
     * Receives the live flag from fetchLiveFlag: the remote value on success, and false on
     * cancellation or failure.
     */
    public interface ResultListener {
        void onResult(boolean value);
    }

    static {
        // Pins the formatter to the zone the device has when the class loads; a later zone change
        // on the device does not update it.
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Mutable holder for one episode card. getReactionHomeEpisodes takes instances from a map
     * keyed by episode id and overwrites most fields from a database row through the setters;
     * seriesTitle, rank, subtitle and label are never set there and keep whatever the map's
     * builder put in them.
     */
    public static class EpisodeItem {
        private String rowId;
        private String seriesTitle;
        private String thumbnailUrl;
        private String episodeTitle;
        private String programTitle;
        private String broadcastDate;
        private long durationMs;
        private long playPosition;
        private int viewCount;
        private long streamingStart;
        private long streamingEnd;
        private String programId;
        private String programType;
        private int rank;
        private String tvChannel;
        private String subtitle;
        private int episodeNumber;
        private String label;


        public void setProgramId(String programId) {
            this.programId = programId;
        }

        public void setProgramTitle(String programTitle) {
            this.programTitle = programTitle;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setStreamingEnd(long streamingEnd) {
            this.streamingEnd = streamingEnd;
        }

        public void setStreamingStart(long streamingStart) {
            this.streamingStart = streamingStart;
        }

        public void setThumbnailUrl(String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
        }

        public void setEpisodeNumber(int episodeNumber) {
            this.episodeNumber = episodeNumber;
        }

        public void setTvChannel(String tvChannel) {
            this.tvChannel = tvChannel;
        }

        public void setProgramType(String programType) {
            this.programType = programType;
        }

        public void setViewCount(int viewCount) {
            this.viewCount = viewCount;
        }

        public long getDurationMs() {
            return durationMs;
        }

        public String getSeriesTitle() {
            return seriesTitle;
        }

        public int getRank() {
            return rank;
        }

        public String getEpisodeTitle() {
            return episodeTitle;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getRowId() {
            return rowId;
        }

        public String getBroadcastDate() {
            return broadcastDate;
        }

        public long getPlayPosition() {
            return playPosition;
        }

        public String getProgramId() {
            return programId;
        }

        public String getProgramTitle() {
            return programTitle;
        }

        public String getLabel() {
            return label;
        }

        public long getStreamingEnd() {
            return streamingEnd;
        }

        public long getStreamingStart() {
            return streamingStart;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        public int getEpisodeNumber() {
            return episodeNumber;
        }

        public String getTvChannel() {
            return tvChannel;
        }

        public String getProgramType() {
            return programType;
        }

        public int getViewCount() {
            return viewCount;
        }

        public void setDurationMs(long durationMs) {
            this.durationMs = durationMs;
        }

        public void setSeriesTitle(String seriesTitle) {
            this.seriesTitle = seriesTitle;
        }

        public void setRank(int rank) {
            this.rank = rank;
        }

        public void setEpisodeTitle(String episodeTitle) {
            this.episodeTitle = episodeTitle;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public void setRowId(String rowId) {
            this.rowId = rowId;
        }

        public void setBroadcastDate(String broadcastDate) {
            this.broadcastDate = broadcastDate;
        }

        public void setPlayPosition(long playPosition) {
            this.playPosition = playPosition;
        }

        /**
         * Assigns all eighteen fields in parameter order with no checks, so null strings and zero
         * or negative numbers are stored as given.
         */
        public EpisodeItem(String rowId, String seriesTitle, String thumbnailUrl, String episodeTitle, String programTitle, String broadcastDate, long durationMs,
                           long playPosition, int viewCount, long streamingStart, long streamingEnd, String programId, String programType, int rank, String tvChannel,
                           String subtitle, int episodeNumber, String label) {
            this.rowId = rowId;
            this.seriesTitle = seriesTitle;
            this.thumbnailUrl = thumbnailUrl;
            this.episodeTitle = episodeTitle;
            this.programTitle = programTitle;
            this.broadcastDate = broadcastDate;
            this.durationMs = durationMs;
            this.playPosition = playPosition;
            this.viewCount = viewCount;
            this.streamingStart = streamingStart;
            this.streamingEnd = streamingEnd;
            this.programId = programId;
            this.programType = programType;
            this.rank = rank;
            this.tvChannel = tvChannel;
            this.subtitle = subtitle;
            this.episodeNumber = episodeNumber;
            this.label = label;
        }
    }

    /**
     * Cursorで現在エピソードが配信時間内か判定
     */
    public static boolean isInStreamWindow(Cursor cursor) {
        // A null cursor counts as outside the window; a non-null cursor must already sit on a row,
        // because the reads below do not move it.
        if (cursor == null) return false;

        // Column 8 is read as the start time as a raw number, while the end comes from column 5 as
        // a date string run through parseDate.
        long start = cursor.getLong(8);
        // A null column 5, or text parseDate cannot read, yields 0, and with an end of 0 the check
        // below can never pass.
        long end = cursor.isNull(5) ? 0 : parseDate(cursor.getString(5));
        long now = System.currentTimeMillis();

        // Both bounds are exclusive: with start 1000 and end 5000, now 3000 gives true, while now
        // equal to 1000 or 5000 gives false.
        return now > start && now < end;
    }

    /**
     * 通知が有効かどうかを返す
     */
    public static Boolean isNotificationEnabled(Context context) {
        // Reports whether notifications are enabled for the whole app, as
        // NotificationManagerCompat sees it; the Boolean is boxed from the library's boolean, so
        // it is never null.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * DBからテスト配信中のライブが存在するか判定
     */
    public static boolean isTestingLive(Context context) {
        // Reads through the shared CatalogDbHelper instance; only the cursor is closed here, not
        // the database.
        SQLiteDatabase db = CatalogDbHelper.getInstance(context).getReadableDatabase();
        // The query has no WHERE or ORDER BY, so only the first row SQLite returns from lives
        // decides the result.
        Cursor cursor = db.rawQuery("SELECT testing FROM lives", null);

        boolean result = false;
        // An empty lives table leaves the result false; any non-zero testing value in the first
        // row, such as 1 or 2, counts as true.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = cursor.getInt(0) != 0;
        }
        cursor.close();
        return result;
    }

    /**
     * タブレットかどうかの判定を返す
     */
    public static boolean isTablet(SharedPreferences prefs) {
        // Reads a flag stored elsewhere under isTablet; until it is written, the answer is false.
        return prefs.getBoolean("isTablet", false);
    }

    /**
     * リアクションホーム用に最近配信されたエピソードを最大10件取得
     */
    public static ArrayList<EpisodeItem> getReactionHomeEpisodes(Context context) {
        // Uses the default preferences that applyRemoteConfig and fetchRemoteConfig write, so the
        // ff_reaction_home_enable value checked here is whatever the latest config pass stored.
        final SharedPreferences sp = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<EpisodeItem> result = new ArrayList<>();

        // フラグOFF
        if (!sp.getBoolean("ff_reaction_home_enable", false)) return result;

        // マップ作成
        Map<String, EpisodeItem> episodeMap = createItemMap(context);

        // Results come only from this map: rows whose episode_id has no entry are dropped later,
        // so an empty map means there is nothing to fill and the query is skipped.
        if (episodeMap.isEmpty()) return result;

        try {
            // The cutoff is current millis minus seven times the R.integer.new_interval resource;
            // for example, a resource value of 1000 gives now minus 7000, and only episodes whose
            // streaming_start_ts is at or after that point are kept. The multiplication is done on
            // the int resource value before it is subtracted from the long time.
            final long until = System.currentTimeMillis() - context.getResources().getInteger(R.integer.new_interval) * 7;
            // DB接続
            SQLiteDatabase db = CatalogDbHelper.getInstance(context).getReadableDatabase();

            // StringRegistry.items supplies the program ids to leave out; a null or empty list
            // adds no ids.
            final List<String> excludedProgramIds = StringRegistry.items;
            StringBuffer programIds = new StringBuffer();
            if (excludedProgramIds != null && !excludedProgramIds.isEmpty()) {

                // Each id becomes a quoted SQL literal with embedded single quotes doubled, so
                // O'Neil becomes 'O''Neil', followed by a comma; a null entry becomes the text
                // null in quotes through String.valueOf.
                for (String id : StringRegistry.items) {
                    // SQLリテラル用にシングルクォートをエスケープ
                    programIds.append("'" + String.valueOf(id).replace("'", "''") + "',");
                }
            }
            if (programIds.length() > 0) {
                // Removes the trailing comma after the last literal, so ids a and b give 'a','b'
                // inside the NOT IN list.
                programIds.deleteCharAt(programIds.length() - 1);
            }
            // 最近配信されたエピソードを取得：除外対象の番組を除く
            Cursor cursor = db.query("episodes JOIN programs ON episodes.program_id = programs.program_id" +
                            " LEFT JOIN play_history ON play_history.program_id = episodes.program_id AND play_history.episode_id = episodes.episode_id",
                    new String[]{"episodes.rowid AS _id",
                            "episodes.episode_id",
                            "episodes.thumbnail",
                            "episodes.title AS episode_title",
                            "programs.title AS program_title",
                            "episodes.oa_start_date",
                            "coalesce(play_history.detected_length, episodes.duration) AS duration",
                            "play_history.position",
                            "episodes.view_count",
                            "episodes.streaming_start_ts",
                            "episodes.streaming_end_ts",
                            "episodes.program_id",
                            "programs.type",
                            "episodes.episode_number",
                            "programs.tvchannel"},
                    "episodes.streaming_start_ts >= CAST(? AS INTEGER)" +
                            " AND episodes.program_id NOT IN (" + programIds + ")"
                    , new String[]{String.valueOf(until)},
                    null, null,
                    null, null);

            // 各アイテムの更新
            try {
            // Column positions read below follow the projection order: 0 rowid, 1 episode_id, 2
            // thumbnail, 3 episode title, 4 program title, 5 oa_start_date, 6 duration, 7
            // position, 8 view_count, 9 and 10 streaming start and end, 11 program_id, 12 type, 13
            // episode_number, 14 tvchannel. Duration prefers play_history.detected_length over
            // episodes.duration, and position comes from the LEFT JOIN, so it has no history value
            // for episodes never played.
            if (cursor.getCount() > 0) {
                // The cursor starts before the first row, so moveToNext visits each row once,
                // beginning with the first.
                while (cursor.moveToNext()) {
                    // The lookup key is the episode_id string, not the rowid; a row whose id
                    // matches no map entry is skipped.
                    EpisodeItem item = episodeMap.get(cursor.getString(1));
                    int episodeNumber = cursor.getInt(13);
                    // Rows whose episode_number is 0 or negative are skipped, as are rows with no
                    // map entry.
                    if (item != null && episodeNumber > 0) {
                        // The map's own object is changed in place and added to the list; if
                        // several rows share one episode_id, each row overwrites the fields and
                        // adds the item again, so the result can hold the same object more than
                        // once.
                        item.setRowId(cursor.getString(0));
                        item.setThumbnailUrl(cursor.getString(2));
                        item.setEpisodeTitle(cursor.getString(3));
                        item.setProgramTitle(cursor.getString(4));
                        item.setBroadcastDate(cursor.getString(5));
                        item.setDurationMs(cursor.getLong(6));
                        item.setPlayPosition(cursor.getLong(7));
                        item.setViewCount(cursor.getInt(8));
                        item.setStreamingStart(cursor.getLong(9));
                        item.setStreamingEnd(cursor.getLong(10));
                        item.setProgramId(cursor.getString(11));
                        item.setProgramType(cursor.getString(12));
                        item.setEpisodeNumber(episodeNumber);
                        item.setTvChannel(cursor.getString(14));
                        result.add(item);
                    }
                }
            }
            } finally {
                // Closed in finally so the cursor is released even when a column read throws; the
                // outer catch then returns whatever was added so far.
                cursor.close();
            }
            // ソート：episode_numberが大きいもの
            Collections.sort(result, new Comparator<EpisodeItem>() {
                @Override
                public int compare(EpisodeItem o1, EpisodeItem o2) {
                    // Subtracting in this order sorts by episode_number in descending order. Both
                    // values are positive after the filter above, so the difference cannot
                    // overflow. For example, numbers 5, 12 and 9 sort to 12, 9, 5.
                    return o2.getEpisodeNumber() - o1.getEpisodeNumber();
                }
            });

            // Caps the list at ten. subList is only a view, so copying it into a new ArrayList
            // detaches the returned list from the full one.
            if (result.size() > 10) {
                // コレクション先頭から10個のリストを返す
                return new ArrayList<>(result.subList(0, 10));
            } else {
                return result;
            }
        } catch (Exception e) {
            // Any exception, including one from the query, returns the items collected before it,
            // which may be unsorted and more than ten.
            e.printStackTrace();
            return result;
        }
    }

    // マップ作成
    public static Map<String, EpisodeItem> createItemMap(Context context) {
        // アイテムマップ作成
        Map<String, EpisodeItem> map = createEmptyMap();

        // Returns the map from createEmptyMap without adding entries, so every call gets its own
        // new mutable HashMap.
        return map;
    }

    // 空のマップを作成
    private static Map<String, EpisodeItem> createEmptyMap()    {
        return new HashMap<>();
    }

    /**
     * コールバック実行
     */
    private static void notifyCallback(boolean useStoredCallback, Callback cb) {
        // useStoredCallback true picks the static callback registered through setCallback and
        // ignores cb; false uses cb and ignores the static one. A null choice is skipped without
        // error.
        if (useStoredCallback) {
            if (AppConfigHelper.callback != null) AppConfigHelper.callback.onDone();
        } else {
            if (cb != null) cb.onDone();
        }
    }

    /**
     * 初回起動時またはバージョン名が変わった時にフラグを立て、AudienceOneのページを開く
     */
    private static void checkAppVersionUpdate(SharedPreferences sp, Context context) {
        // Any failure, such as the package lookup throwing, is caught and printed; if it happens
        // before the write below, the stored version stays as it was.
        try {
            // Manifestからバージョン名を取得
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

            // Because && binds tighter than ||, this reads as "no stored version, or a stored
            // version that differs from the manifest's". For example, stored 1.2.0 with manifest
            // 1.3.0 passes, while stored 1.3.0 with manifest 1.3.0 skips everything below.
            if (!sp.contains("app_version_name") || (sp.contains("app_version_name")) && (!sp.getString("app_version_name", "").equals(versionName))) {
                // Only a real version change sets rating_upgrade_app; a first install stores the
                // version and the open flag but no upgrade flag.
                if (sp.contains("app_version_name") && (!sp.getString("app_version_name", "").equals(versionName))) {
                    // バージョン変更時

                    // アップグレードフラグを立てる
                    sp.edit().putBoolean("rating_upgrade_app", true).commit();
                }
                // The new version is stored before any browser launch, so a failed launch does not
                // make later calls for the same version enter this block again.
                sp.edit().putString("app_version_name", versionName).commit();

                // AudienceOneのブラウザ起動フラグ
                sp.edit().putBoolean("open_audience_one_browser", true).commit();


                // remote configの値をもって開く

                if (!NetworkUtils.isBlocked()) {
                    // The open flag set just above is reset to false only after startActivity
                    // returns normally; a failed launch is caught here and leaves it true.
                    try {
                        // Requires the open flag, audience_one_enable and a non-null
                        // audience_one_url. The last two are the values most recently stored by
                        // applyRemoteConfig or fetchRemoteConfig, and when called from those
                        // methods they are the values just written.
                        if (sp.getBoolean("open_audience_one_browser", false)
                                && sp.getBoolean("audience_one_enable", false)
                                && sp.getString("audience_one_url", null) != null) {

                            String url = sp.getString("audience_one_url", null);

                            // Adds the query parameter v with the stored AdvertId and t with the
                            // current millis. For example, a page with ?x=1 gains
                            // &v=<id>&t=<millis>.
                            Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
                            uriBuilder.appendQueryParameter("v", sp.getString("AdvertId", null));
                            uriBuilder.appendQueryParameter("t", String.valueOf(System.currentTimeMillis()));

                            Intent intent = new Intent(Intent.ACTION_VIEW, uriBuilder.build());

                            // Only when the stored URL contains the substring tested here is a
                            // target app pinned: the loop walks the activities that can open the
                            // intent, in the order returned, and targets the first whose package
                            // name does not contain this app's package, so the page opens outside
                            // this app.
                            if (sp.getString("audience_one_url", null).contains("video.example")) {
                                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                for (int i = 0; i < resInfoList.size(); i++) {
                                    if (resInfoList.get(i).activityInfo.packageName.contains("jp.telrolix.vplayer.free")) {

                                    } else {
                                        intent.setPackage(resInfoList.get(i).activityInfo.packageName);
                                        break;
                                    }
                                }
                            }

                            // No new-task flag is added, so the context is expected to be an
                            // Activity; any exception here is caught below with the open flag
                            // still true.
                            context.startActivity(intent);

                            // フラグ戻す
                            sp.edit().putBoolean("open_audience_one_browser", false).commit();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // アプリの通知設定画面を開く
    private static void openNotificationSettings(Context context) {
        // Builds the app notification settings intent from its action string. API 26 and later
        // identify the app with Settings.EXTRA_APP_PACKAGE, older releases with the app_package
        // and app_uid extras. The launch casts context to Activity, so it must be one, and any
        // result comes back with request code 1.
        final int SDK_INT = Build.VERSION.SDK_INT;
        Intent i = new Intent();
        i.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        if (SDK_INT >= Build.VERSION_CODES.O) {
            i.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            i.putExtra("app_package", context.getPackageName());
            i.putExtra("app_uid", context.getApplicationInfo().uid);
        }
        ((Activity) context).startActivityForResult(i, 1);
    }

    /**
     * 日付文字列をUNIXタイム(ミリ秒)に変換
     */
    public static Long parseDate(String date) {
        // Parses with a ParsePosition, so bad input never throws: unreadable text such as 2x gives
        // a null Date, and the method returns 0. Text after a valid 'yyyy-MM-dd HH:mm:ss' prefix
        // is ignored, and the time is read in dateFormat's zone.
        ParsePosition pos = new ParsePosition(0);
        Date d = dateFormat.parse(date, pos);
        return d != null ? d.getTime() : 0;
    }

    /**
     * 環境名が設定されていれば、設定ファイルはベースURLの下から取得する
     */
    public static boolean isDisabledStub() {
        // Is false when the class loads and becomes true once setEnvironmentName has been called
        // with any non-null value, including an empty string.
        return environmentName != null;
    }

    /**
     * Fire タブレットかどうか
     */
    public static boolean isDisabledStubTwo() {
        // Compares the device manufacturer string with the literal here, ignoring case.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * 環境名を設定し、ベースURLを更新
     */
    public static void setEnvironmentName(String name) {
        // Updates both shared fields together; baseUrl becomes the fixed prefix, then the name as
        // one path segment, then a slash, so a name of qa ends the URL with qa/.
        environmentName = name;
        baseUrl = "https://s3.ap-northeast-1.amazonaws.com/dev-video.example/json/apps-test/" + name + "/";
    }

    // ページャーを一度隣のページに動かしてから元のページに戻す
    public static void autoScrollPager(ViewPager pager, boolean enabled) {
        // Does nothing when disabled; otherwise the current index is captured now, not when the
        // delayed task runs.
        if (!enabled) return;
        final int currentItem = pager.getCurrentItem();
        // A Handler built with no arguments binds to the calling thread's Looper, so this must be
        // called from a thread that has one; the task runs 200 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Picks a neighbouring page: index 0 goes to 1, and any other index goes one back,
                // so 3 goes to 2.
                int n = currentItem == 0 ? currentItem + 1 : currentItem - 1;

                // Jumps to the neighbour and then asks for an animated scroll back, so the pager
                // ends on the page that was captured.
                pager.setCurrentItem(n);
                pager.setCurrentItem(currentItem, true);
            }
        }, 200);
    }

    // 通知の権限をリクエスト
    public static void requestNotificationPermission(Context context, String screenType) {
        // Acts only on API 33 and above while the permission is not yet granted; older releases
        // and already granted states return with no UI. The context is cast to Activity, so it
        // must be one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, the app's own dialog from
            // showPermissionRationale is shown instead of the system prompt; otherwise the system
            // prompt is requested with request code 234.
            if (((Activity) context).shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                showPermissionRationale(context, screenType);
            } else {
                ((Activity) context).requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 234);
            }
        }
    }


    /**
     * 横向きの時のみ左右にパディングを設定
     */
    public static void applyOrientationPadding(Context context, Configuration newConfig, View target, int paddingStart, int paddingEnd) {
        // Landscape puts paddingStart on the left and paddingEnd on the right; any other
        // orientation clears all four sides. Top and bottom padding are set to 0 in both cases.
        int currentOrientation = newConfig.orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            target.setPadding(paddingStart, 0, paddingEnd, 0);
        } else {
            target.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * アンケートの回答と回答日時を保存
     */
    public static void saveQuestionnaireResponse(Context context, Postcode response) {
        // Serializes the Postcode object with Gson into the questionaire_response key and stores
        // the current millis as a decimal string under completed_questionnaire_at; both writes are
        // separate asynchronous apply calls.
        SharedPreferences sp = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = gson.toJson(response);
        sp.edit().putString("questionaire_response", json).apply();
        sp.edit().putString("completed_questionnaire_at", String.valueOf(System.currentTimeMillis())).apply();
    }

    /**
     * 通知設定ポップアップでの選択をログ送信
     */
    private static void showNotificationSettingsPopup(Context context, Boolean isSkip) {
        // A null context skips logging. isSkip picks the event name: true logs the skip event and
        // false the open-settings event, both with the location and screen_type set to the popup
        // name.
        if (context != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("screen_type", "notification_settings_popup");
            AnalyticsEvents.logEventWithLocation(context, isSkip ? "select_skip_notification_settings" : "select_open_notification_setting"
                    , "notification_settings_popup", params, true);
        }
    }

    private static void logNotificationSettingsView(Context context, String screenType) {
        // Logs the popup view with the caller's screenType and an empty location string.
        Map<String, Object> params = new HashMap<>();
        params.put("screen_type", screenType);
        AnalyticsEvents.logEventWithLocation(context, "view_notification_settings_popup", "", params, true);
    }

    /**
     * コールバックをセット
     */
    public static void setCallback(Callback cb) {
        // Replaces the stored listener that notifyCallback uses when useStoredCallback is true.
        AppConfigHelper.callback = cb;
    }

    /**
     * アプリ設定の値をSharedPreferencesに保存
     */
    public static void applyRemoteConfig(Context context, RemoteConfig app, boolean useStoredCallback, Callback cb) {
        // Each config key below starts from a resource string or a literal default, is overridden
        // only by a usable matching entry in app, and is then written back. A key missing from app
        // therefore resets its stored value to the default here instead of keeping the previous
        // one.
        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        String DefaultDevTimelineUrl = context.getString(R.string.default_dev_timeline_url);
        String DefaultTimelineUrl = context.getString(R.string.default_timeline_url);
        String DefaultLiveStreamUrl = context.getString(R.string.default_live_stream_url);
        String DefaultDevLiveStreamUrl = context.getString(R.string.default_dev_live_stream_url);
        String DefaultAudienceOneUrl = context.getString(R.string.default_audience_one_url);
        String DefaultTokyoProgramGuideUrl = context.getString(R.string.tokyo_guide_url_default);
        String DefaultBsProgramGuideUrl = context.getString(R.string.bs_guide_url_default);
        String DefaultBs4kProgramGuideUrl = context.getString(R.string.bs4k_guide_url_default);
        String DefaultOptOutPageTitle = context.getString(R.string.opt_out_page_title_txt);
        String DefaultOptOutPageDescription = context.getString(R.string.opt_out_page_description_txt);
        String DefaultOptOutPageName = context.getString(R.string.opt_out_page_name_txt);
        String DefaultOptOutPageLink = context.getString(R.string.opt_out_page_link_txt);
        String DefaultAlertPopupOSVersion = "7.0";

        // 86400 seconds, stored as a long under rating_period_seconds unless a valid entry
        // replaces it.
        long DefaultRatingPeriod = 24 * 60 * 60; // 24時間の秒数
        long DefaultVideoMaxBitrate = 2000;
        long DefaultBottomBitrate = 600;
        long episodeThumbnailIndex = 0;
        String DefaultForceUpdateVersion = "1.0.1";
        String defaultQuestionnaireScreenTitle = "アンケート";
        String defaultQuestionnaireScreenSubTitle = "簡単なアンケートにご協力お願いします。\n「サンプル動画」が提供するサービスや広告のパーソナライズに利用されます。";
        long pushTimingRate = 20;
        long videoTimingRate = 50;
        boolean DefaultPlayerRecommendationEnabled = false;
        boolean DefaultAudienceOneEnabled = false;
        boolean DefaultContinuousPlayingEnabled = true;
        boolean DefaultFullSsaiEnabled = false;
        boolean DefaultGooglecastEnable = false;
        boolean DefaultReactionEnabled = false;
        boolean DefaultReactionPortraitEnabled = false;
        boolean ReactionHomeEnable = false;
        boolean DefaultCompanionBannerEnabled = false;
        boolean DefaultVideoPreviewEnabled = false;
        boolean DefaultStickyExternalService = false;
        boolean DefaultVodChatEnabled = false;
        boolean DefaultQuestionnaireMandatoryEnabled = false;
        boolean DefaultAlternativeIndicator = false;
        String alternateIconStartDate = "";
        String alternateIconEndDate = "";
        boolean DefaultFirstPreroll = true;
        boolean DefaultOptOutPageEnabled = true;
        boolean DefaultAdProgressBar = true;
        int newDateConfig = 1;
        int DefaultNumberOfVideoPreviewThumbnail = 10;
        int watchedEpisodeValue = 5;
        int reviewCountValue = 5;
        String AdExpressionTitle = "PR";

        // A null app or an empty list skips parsing entirely, and every default is written.
        if (app != null && !app.getRemoteConfig().isEmpty()) {
            for (int i = 0; i < app.getRemoteConfig().size(); i++) {
                // Entries are matched by exact name; names not listed fall through the switch with
                // no effect, and if a name repeats, the last usable entry wins.
                AppConfig2 param = app.getRemoteConfig().get(i);
                String key = param.getName();
                String val = "";

                switch (key) {
                    case "max_low_bitrate":
                        // Numeric keys share one pattern: blank text keeps the default, and text
                        // that Long.parseLong rejects, such as 600kbps, is caught and also keeps
                        // it, while 800 stores 800.
                        val = getConfigValue(param, false, false).trim();

                        if (!val.trim().equals("")) {
                            try {
                                DefaultBottomBitrate = Long.parseLong(val);
                            } catch (Exception ignored) {
                                // 不正な値の場合は既定値のまま
                            }
                        }
                        break;

                    case "general_max_bitrate":
                        val = getConfigValue(param, false, false).trim();

                        if (!val.trim().equals("")) {
                            try {
                                DefaultVideoMaxBitrate = Long.parseLong(val);
                            } catch (Exception ignored) {
                                // 不正な値の場合は既定値のまま
                            }
                        }
                        break;

                    case "push_timing_rate":
                        val = getConfigValue(param, false, false).trim();

                        if (!val.trim().equals("")) {
                            try {
                                pushTimingRate = Long.parseLong(val);
                            } catch (Exception ignored) {
                                // 不正な値の場合は既定値のまま
                            }
                        }
                        break;

                    case "video_timing_rate":
                        val = getConfigValue(param, false, false).trim();

                        if (!val.trim().equals("")) {
                            try {
                                videoTimingRate = Long.parseLong(val);
                            } catch (Exception ignored) {
                                // 不正な値の場合は既定値のまま
                            }
                        }
                        break;

                    case "episode_thumbnail_index":
                        val = getConfigValue(param, false, false).trim();

                        if (!val.trim().equals("")) {
                            try {
                                episodeThumbnailIndex = Long.parseLong(val);
                            } catch (Exception ignored) {
                                // 不正な値の場合は既定値のまま
                            }
                        }
                        break;

                    case "ad_expression_title":
                        val = getConfigValue(param, false, false).trim();

                        if (!val.trim().equals("")) {
                            AdExpressionTitle = val;
                        }
                        break;

                    case "forced_update_version":
                        // Not trimmed before storing, so surrounding spaces become part of the
                        // stored version string; text that is blank after trimming keeps 1.0.1.
                        val = getConfigValue(param, false, false);

                        if (!val.trim().equals("")) {
                            DefaultForceUpdateVersion = val;
                        }
                        break;

                    case "rating_period_seconds":
                        val = getConfigValue(param, false, false).trim();

                        if (!val.trim().equals("")) {
                            try {
                                // Parsed as an int and then widened, so values beyond int range
                                // fail parsing and 86400 is kept.
                                DefaultRatingPeriod = Integer.parseInt(val);
                            } catch (Exception ignored) {
                                // 不正な値の場合は既定値のまま
                            }
                        }
                        break;

                    case "dev_live_stream_url":
                        val = getConfigValue(param, false, false).trim();

                        if (!val.trim().equals("")) {
                            DefaultDevLiveStreamUrl = val;
                        }
                        break;

                    case "live_stream_url":
                        val = getConfigValue(param, false, false).trim();

                        if (!val.trim().equals("")) {
                            DefaultLiveStreamUrl = val;
                        }
                        break;



                    case "dev_timeline_url":
                        val = getConfigValue(param, false, false).trim();

                        if (!val.trim().equals("")) {
                            DefaultDevTimelineUrl = val;
                        }
                        break;

                    case "timeline_url":
                        val = getConfigValue(param, false, false).trim();

                        if (!val.trim().equals("")) {
                            DefaultTimelineUrl = val;
                        }
                        break;


                    case "audience_one_url":
                        // Stored without trimming, unlike most URL keys here;
                        // checkAppVersionUpdate later parses this value as the page to open.
                        val = getConfigValue(param, false, false);

                        if (!val.trim().equals("")) {
                            DefaultAudienceOneUrl = val;
                        }
                        break;
                    case "player_recommendation_enable":
                        val = getConfigValue(param, false, false);

                        // Boolean keys accept only true or false, in any letter case; anything
                        // else, such as yes or 1, keeps the default. Where the value is not
                        // trimmed first, as here, a value with a leading space is also rejected.
                        if (isBooleanString(val)) {
                            DefaultPlayerRecommendationEnabled = Boolean.parseBoolean(val);
                        }
                        break;

                    case "audience_one_enable":
                        val = getConfigValue(param, false, false);

                        if (isBooleanString(val)) {
                            DefaultAudienceOneEnabled = Boolean.parseBoolean(val);
                        }
                        break;

                    case "enable_continuous_playing":
                        val = getConfigValue(param, false, false).trim();

                        if (isBooleanString(val)) {
                            DefaultContinuousPlayingEnabled = Boolean.parseBoolean(val);
                        }
                        break;

                    case "alternative_indicator_enable":
                        val = getConfigValue(param, false, false);

                        if (isBooleanString(val)) {
                            DefaultAlternativeIndicator = Boolean.parseBoolean(val);
                        }
                        break;

                    case "ad_progress_bar_enable":
                        val = getConfigValue(param, false, false);

                        if (isBooleanString(val)) {
                            DefaultAdProgressBar = Boolean.parseBoolean(val);
                        }
                        break;

                    case "ff_ssai_enable":
                        val = getConfigValue(param, false, false).trim();

                        if (isBooleanString(val)) {
                            DefaultFullSsaiEnabled = Boolean.parseBoolean(val);
                        }
                        break;

                    case "ff_googlecast_enable":
                        val = getConfigValue(param, false, false).trim();

                        if (isBooleanString(val)) {
                            DefaultGooglecastEnable = Boolean.parseBoolean(val);
                        }
                        break;

                    case "ff_reaction_landscape_enable":
                        val = getConfigValue(param, false, false).trim();

                        if (isBooleanString(val)) {
                            DefaultReactionEnabled = Boolean.parseBoolean(val);
                        }
                        break;

                    case "ff_reaction_portrait_enable":
                        val = getConfigValue(param, false, false).trim();

                        if (isBooleanString(val)) {
                            DefaultReactionPortraitEnabled = Boolean.parseBoolean(val);
                        }
                        break;

                    case "ff_reaction_home_enable":
                        val = getConfigValue(param, false, false).trim();

                        if (isBooleanString(val)) {
                            ReactionHomeEnable = Boolean.parseBoolean(val);
                        }
                        break;

                    case "program_guide_tokyo_url":
                        val = getConfigValue(param, false, false).trim();

                        if (!val.trim().equals("")) {
                            DefaultTokyoProgramGuideUrl = val;
                        }
                        break;

                    case "program_guide_bs_url":
                        val = getConfigValue(param, false, false).trim();

                        if (!val.trim().equals("")) {
                            DefaultBsProgramGuideUrl = val;
                        }
                        break;

                    case "program_guide_bs_4k_url":
                        val = getConfigValue(param, false, false).trim();

                        if (!val.trim().equals("")) {
                            DefaultBs4kProgramGuideUrl = val;
                        }
                        break;

                    case "article_new_date_config":
                        val = getConfigValue(param, false, false);

                        if (!val.trim().equals("")) {
                            try {
                                // This value is not trimmed before parsing, so a leading space
                                // makes Integer.parseInt fail and the default 1 is kept, while 3
                                // stores 3.
                                newDateConfig = Integer.parseInt(val);
                            } catch (Exception ignored) {
                                // 不正な値の場合は既定値のまま
                            }
                        }
                        break;

                    case "ff_companion_banner_enable":
                        val = getConfigValue(param, false, false);

                        if (isBooleanString(val)) {
                            DefaultCompanionBannerEnabled = Boolean.parseBoolean(val);
                        }
                        break;

                    case "ff_video_preview_enable":
                        val = getConfigValue(param, false, false);

                        if (isBooleanString(val)) {
                            DefaultVideoPreviewEnabled = Boolean.parseBoolean(val);
                        }
                        break;

                    case "enable_sticky_external_service":
                        val = getConfigValue(param, false, false);

                        if (isBooleanString(val)) {
                            DefaultStickyExternalService = Boolean.parseBoolean(val);
                        }
                        break;

                    case "enable_vod_chat":
                        val = getConfigValue(param, false, false);

                        if (isBooleanString(val)) {
                            DefaultVodChatEnabled = Boolean.parseBoolean(val);
                        }
                        break;

                    case "video_preview_thumbnail_number":
                        val = getConfigValue(param, false, false);

                        if (!val.trim().equals("")) {
                            try {
                                // The same untrimmed parse applies here: blank or non-numeric text
                                // keeps 10 thumbnails.
                                DefaultNumberOfVideoPreviewThumbnail = Integer.parseInt(val);
                            } catch (Exception ignored) {
                                // 不正な値の場合は既定値のまま
                            }
                        }
                        break;

                    case "questionnaire_mandatory_enable":
                        val = getConfigValue(param, false, false);

                        if (isBooleanString(val)) {
                            DefaultQuestionnaireMandatoryEnabled = Boolean.parseBoolean(val);
                        }
                        break;

                    // demographics_count is stored under watched_episode_value with a default of
                    // 5, so the entry name and the preference key differ.
                    case "demographics_count":
                        val = getConfigValue(param, false, false);

                        if (!val.trim().equals("")) {
                            try {
                                watchedEpisodeValue = Integer.parseInt(val);
                            } catch (Exception ignored) {
                                // 不正な値の場合は既定値のまま
                            }
                        }
                        break;

                    // review_count is stored under review_count_value with a default of 5.
                    case "review_count":
                        val = getConfigValue(param, false, false);

                        if (!val.trim().equals("")) {
                            try {
                                reviewCountValue = Integer.parseInt(val);
                            } catch (Exception ignored) {
                                // 不正な値の場合は既定値のまま
                            }
                        }
                        break;

                    case "questionnaire_screen_title":
                        val = getConfigValue(param, false, false).trim();

                        if (!val.trim().equals("")) {
                            defaultQuestionnaireScreenTitle = val;
                        }
                        break;

                    case "questionnaire_screen_subtitle":
                        val = getConfigValue(param, false, false).trim();

                        if (!val.trim().equals("")) {
                            defaultQuestionnaireScreenSubTitle = val;
                        }
                        break;

                    case "ff_first_preroll_enable":
                        val = getConfigValue(param, false, false);

                        if (isBooleanString(val)) {
                            DefaultFirstPreroll = Boolean.parseBoolean(val);
                        }
                        break;

                    // Both icon dates are kept as raw text with no date parsing; with no entry
                    // they are stored as empty strings.
                    case "alternate_icon_start_date":
                        val = getConfigValue(param, false, false).trim();

                        if (!val.trim().equals("")) {
                            alternateIconStartDate = val;
                        }
                        break;
                    case "alternate_icon_end_date":
                        val = getConfigValue(param, false, false).trim();

                        if (!val.trim().equals("")) {
                            alternateIconEndDate = val;
                        }
                        break;

                    case "opt_out_page_enable":
                        val = getConfigValue(param, false, false);

                        if (isBooleanString(val)) {
                            DefaultOptOutPageEnabled = Boolean.parseBoolean(val);
                        }
                        break;

                    case "opt_out_page_title":
                        val = getConfigValue(param, false, false).trim();

                        if (!val.trim().equals("")) {
                            DefaultOptOutPageTitle = val;
                        }
                        break;

                    case "opt_out_page_description":
                        val = getConfigValue(param, false, false).trim();

                        if (!val.trim().equals("")) {
                            DefaultOptOutPageDescription = val;
                        }
                        break;

                    case "opt_out_page_name":
                        val = getConfigValue(param, false, false).trim();

                        if (!val.trim().equals("")) {
                            DefaultOptOutPageName = val;
                        }
                        break;

                    case "opt_out_page_link":
                        val = getConfigValue(param, false, false).trim();

                        if (!val.trim().equals("")) {
                            DefaultOptOutPageLink = val;
                        }
                        break;

                    // Kept as text with a default of 7.0; nothing checks that it looks like a
                    // version number.
                    case "alert_popup_OS_version":
                        val = getConfigValue(param, false, false).trim();

                        if (!val.trim().equals("")) {
                            DefaultAlertPopupOSVersion = val;
                        }
                        break;

                }
            }
        }

        // remote configの内容で上書き (空白配信でも値が上がっている場合は上書き)
        if (defaultPrefs != null) {

            // Each line commits its own editor synchronously, so each key reaches storage before
            // the next write starts; the version check afterwards reads audience_one_enable and
            // audience_one_url as written here.
            defaultPrefs.edit().putInt("watched_episode_value", watchedEpisodeValue).commit();
            defaultPrefs.edit().putInt("review_count_value", reviewCountValue).commit();
            defaultPrefs.edit().putString("forced_update_version", DefaultForceUpdateVersion).commit();
            defaultPrefs.edit().putBoolean("player_recommendation_enable", DefaultPlayerRecommendationEnabled).commit();
            defaultPrefs.edit().putBoolean("audience_one_enable", DefaultAudienceOneEnabled).commit();
            defaultPrefs.edit().putString("audience_one_url", DefaultAudienceOneUrl).commit();
            defaultPrefs.edit().putLong("rating_period_seconds", DefaultRatingPeriod).commit();
            defaultPrefs.edit().putBoolean("enable_continuous_playing", DefaultContinuousPlayingEnabled).commit();
            defaultPrefs.edit().putString("dev_live_stream_url", DefaultDevLiveStreamUrl).commit();
            defaultPrefs.edit().putString("live_stream_url", DefaultLiveStreamUrl).commit();
            defaultPrefs.edit().putString("dev_timeline_url", DefaultDevTimelineUrl).commit();
            defaultPrefs.edit().putString("timeline_url", DefaultTimelineUrl).commit();
            defaultPrefs.edit().putLong("max_low_bitrate", DefaultBottomBitrate).commit();
            defaultPrefs.edit().putLong("general_max_bitrate", DefaultVideoMaxBitrate).commit();
            defaultPrefs.edit().putBoolean("ff_ssai_enable", DefaultFullSsaiEnabled).commit();
            defaultPrefs.edit().putBoolean("ff_googlecast_enable", DefaultGooglecastEnable).commit();
            defaultPrefs.edit().putBoolean("ff_reaction_landscape_enable", DefaultReactionEnabled).commit();
            defaultPrefs.edit().putBoolean("ff_reaction_portrait_enable", DefaultReactionPortraitEnabled).commit();
            defaultPrefs.edit().putBoolean("ff_reaction_home_enable", ReactionHomeEnable).commit();
            defaultPrefs.edit().putString("program_guide_tokyo_url", DefaultTokyoProgramGuideUrl).commit();
            defaultPrefs.edit().putString("program_guide_bs_url", DefaultBsProgramGuideUrl).commit();
            defaultPrefs.edit().putString("program_guide_bs_4k_url", DefaultBs4kProgramGuideUrl).commit();
            defaultPrefs.edit().putInt("article_new_date_config", newDateConfig).commit();
            defaultPrefs.edit().putBoolean("ff_companion_banner_enable", DefaultCompanionBannerEnabled).commit();
            defaultPrefs.edit().putBoolean("ff_video_preview_enable", DefaultVideoPreviewEnabled).commit();
            defaultPrefs.edit().putInt("video_preview_thumbnail_number", DefaultNumberOfVideoPreviewThumbnail).commit();
            defaultPrefs.edit().putBoolean("enable_sticky_external_service" ,DefaultStickyExternalService).commit();
            defaultPrefs.edit().putBoolean("enable_vod_chat",DefaultVodChatEnabled).commit();
            defaultPrefs.edit().putLong("push_timing_rate",pushTimingRate).commit();
            defaultPrefs.edit().putLong("video_timing_rate",videoTimingRate).commit();
            defaultPrefs.edit().putBoolean("questionnaire_mandatory_enable", DefaultQuestionnaireMandatoryEnabled).commit();
            defaultPrefs.edit().putString("questionnaire_screen_title", defaultQuestionnaireScreenTitle).commit();
            defaultPrefs.edit().putString("questionnaire_screen_subtitle", defaultQuestionnaireScreenSubTitle).commit();
            defaultPrefs.edit().putBoolean("ff_first_preroll_enable", DefaultFirstPreroll).commit();
            defaultPrefs.edit().putString("alternate_icon_start_date",alternateIconStartDate).commit();
            defaultPrefs.edit().putString("alternate_icon_end_date",alternateIconEndDate).commit();
            defaultPrefs.edit().putLong("episode_thumbnail_index",episodeThumbnailIndex).commit();
            defaultPrefs.edit().putBoolean("opt_out_page_enable", DefaultOptOutPageEnabled).commit();
            defaultPrefs.edit().putString("opt_out_page_title", DefaultOptOutPageTitle).commit();
            defaultPrefs.edit().putString("opt_out_page_description", DefaultOptOutPageDescription).commit();
            defaultPrefs.edit().putString("opt_out_page_name", DefaultOptOutPageName).commit();
            defaultPrefs.edit().putString("opt_out_page_link", DefaultOptOutPageLink).commit();
            defaultPrefs.edit().putString("alert_popup_OS_version", DefaultAlertPopupOSVersion).commit();
            // These last three writes use apply, which updates the in-memory values at once and
            // writes to disk in the background.
            defaultPrefs.edit().putString("ad_expression_title", AdExpressionTitle).apply();
            // ALTERNATIVE INDICATOR のFLAG
            defaultPrefs.edit().putBoolean("alternative_indicator_enable", DefaultAlternativeIndicator).apply();
            defaultPrefs.edit().putBoolean("ad_progress_bar_enable", DefaultAdProgressBar).apply();
        }

        // バージョンチェックとコールバック通知
        checkAppVersionUpdate(defaultPrefs, context);
        // Runs after all writes and after the version check, so the callback sees the new values.
        notifyCallback(useStoredCallback, cb);

    }

    // リモート設定の値を取得
    private static String getConfigValue(AppConfig2 config, boolean isProduction, boolean isDev) {
        // Only the first platform entry is consulted. Every call in this class passes false for
        // both flags, so getFireTabletProd is returned when it is non-null and getDefaultPlatform
        // otherwise. The other two branches try getFireTabletDev or getFireTabletBeta first in the
        // same way.
        AppConfig2.PlatformUrls platform = config.getPlatforms().get(0);
        String result;
        if (platform != null) {
            if (isProduction) {
                if (platform.getFireTabletDev() != null) {
                    return platform.getFireTabletDev();
                }
            } else if (isDev) {
                if (platform.getFireTabletBeta() != null) {
                    return platform.getFireTabletBeta();
                }
            } else if (platform.getFireTabletProd() != null) {
                return platform.getFireTabletProd();
            }
            result = platform.getDefaultPlatform();
        } else {
            // With no platform entry the result is an empty string, which every caller treats as
            // blank, so the default is kept.
            result = "";
        }
        return result;
    }

    // Boolean型の値が取得された場合のチェック
    private static boolean isBooleanString(String val) {
        // Matches exactly true or false, ignoring case; TRUE passes and then parses as true. An
        // empty string is rejected before lowercasing.
        return !val.equals("") && (val.toLowerCase().equals("false") || val.toLowerCase().equals("true"));
    }

    public static boolean isCurrentYear(int currentYear) {
        // Compares against the current year in the device's default zone; the argument is the year
        // being tested, so passing this year's number gives true.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int targetYear = calendar.get(Calendar.YEAR);

        return targetYear == currentYear;
    }

    /**
     * 設定がクリック済みかどうかを返す
     */
    public static boolean isSettingClicked(SharedPreferences sp) {
        // Returns false until some code stores already_click_setting.
        return sp.getBoolean("already_click_setting", false);
    }

    // 常にfalseを返す
    public static boolean isFlagEnabled() {
        return false;
    }

    // 常にfalseを返す
    public static boolean isOptionEnabled() {
        return false;
    }

    /**
     * 配信開始前、または配信期間中であるか判定する
     */
    public static boolean isUpcomingOrStreaming(Cursor cursor) {
        // Same columns as isInStreamWindow, but there is no null check, so the cursor must be
        // non-null and positioned on a row.
        long start = cursor.getLong(8);
        Long end = cursor.isNull(5) ? 0 : parseDate(cursor.getString(5));
        long now = System.currentTimeMillis();
        // Because && binds tighter than ||, this reads as "start is set AND (now is before start
        // OR now is strictly between start and end)". With start 1000 and end 5000: now 500 gives
        // true, now 3000 gives true, and now 1000 or 6000 gives false. A start of 0 gives false
        // whatever now is.
        return start != 0 && (now < start || now > start && now < end);
    }

    /**
     * 権限設定のダイアログ
     */
    public static void showPermissionDialog(Context context, Dialog dialog, String screenType, Boolean isFirst, CancellableTask task) {
        LayoutInflater factory = LayoutInflater.from(context);
        // The inflated layout is wrapped in a new RelativeLayout and given full-size, horizontally
        // centred layout parameters before it becomes the dialog's content.
        ViewGroup layout = new RelativeLayout(context);
        View contents = factory.inflate(R.layout.layout_permission_model, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        AppCompatTextView btnOk = (AppCompatTextView) contents.findViewById(R.id.btn_ok);
        AppCompatTextView btnCancel = (AppCompatTextView) contents.findViewById(R.id.btn_cancel);
        TextView des = (TextView) contents.findViewById(R.id.description);

        TextView title = (TextView) contents.findViewById(R.id.title);
        // isFirst chooses the title and its highlighted phrase as a pair; each keyword is a
        // substring of its own title, so indexOf always finds it.
        String notify = isFirst ? "通知を「許可」して\n配信終了前に通知を受ける" :
                "通知を「許可」して\n最新話を逃さず視聴";
        SpannableString titleText = new SpannableString(notify);
        BackgroundColorSpan backgroundColorSpan =
                new BackgroundColorSpan(context.getResources().getColor(R.color.permision_text_bg));
        String keyword = isFirst ? "通知を受ける" : "逃さず視聴";
        // Worked offsets, counting the line break as one character: in the second title the
        // keyword starts at index 14, giving a span of 14 to 19; in the first title it starts at
        // 16, giving 16 to 22.
        int start = titleText.toString().indexOf(keyword);
        int end = start + keyword.length();
        titleText.setSpan(backgroundColorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        title.setText(titleText);
        String description = isFirst ? "通知を「許可」すると、「後で見る」リストに追加した番組の配信終了前に通知を受け取れます！" : "通知を「許可」すると、お気に入り番組の最新話配信時に通知を受け取れます！";
        des.setText(description);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View co) {
                // OK dismisses first, runs the optional task, then asks for the notification
                // permission; on older releases, or once the permission is granted, that request
                // shows nothing.
                dialog.dismiss();
                if(task!=null){
                    task.execute();
                }
                requestNotificationPermission(context, screenType);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View co) {
                // Cancel only dismisses and cancels the task, with no permission request and no
                // log.
                dialog.dismiss();
                if(task!=null){
                    task.cancel();
                }
            }
        });

        contents.setLayoutParams(params);
        layout.addView(contents);
        dialog.setContentView(layout);

        // Window setup after setContentView: a transparent background, no dimming, a full-size
        // layout, and outside touches cancel the dialog.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The view event is logged only for the non-first wording.
        if (!isFirst) {
            logNotificationSettingsView(context, screenType);
        }
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * OSの通知の設定を開くダイアログ
     */
    private static void showNotifyPermissionDialog(Context context, Dialog dialog, String screenType) {
        LayoutInflater factory = LayoutInflater.from(context);
        ViewGroup layout = new RelativeLayout(context);
        View contents = factory.inflate(R.layout.layout_notify_permission, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Views are found by id and cast to AppCompatTextView, so the layout must declare those
        // ids with that type.
        View settingBtn = (AppCompatTextView) contents.findViewById(R.id.tv_open_setting);
        View cancelBtn = (AppCompatTextView) contents.findViewById(R.id.tv_cancel);
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View co) {
                // Open settings dismisses the dialog, launches the app's notification settings
                // screen (which casts context to Activity), then logs the open choice with isSkip
                // false.
                dialog.dismiss();
                launchNotificationSettings(context);
                showNotificationPopup(context, false);
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View co) {
                // Cancel dismisses the dialog and logs the skip choice with isSkip true.
                dialog.dismiss();
                showNotificationPopup(context, true);
            }
        });

        contents.setLayoutParams(params);
        layout.addView(contents);
        dialog.setContentView(layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Unlike showPermissionDialog, this dialog logs the view event every time it is shown.
        logNotificationSettingsView(context, screenType);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * 通知の設定を開くダイアログを表示
     */
    public static void showPermissionRationale(Context context, String screenType) {
        // Creates a new Dialog on every call and passes it straight to the builder, which shows
        // it.
        Dialog dialog = new Dialog(context);
        showNotifyPermissionDialog(context, dialog, screenType);
    }

    // 100文字を超える場合は先頭99文字に切り詰める
    public static String truncateText(String str) {
        int maxLength = 100;
        if (str != null) {
            // Strings of up to 100 characters pass through unchanged; anything longer is cut to
            // 99. A 101-character string returns 99 characters, while a 100-character one returns
            // all 100.
            return str.length() <= maxLength ? str : str.substring(0, maxLength - 1);
        }
        return "";
    }

    // notifyCallback の呼び出し用
    static void runCallback(boolean useStoredCallback, Callback cb) {
        // Package-visible route to the private notifyCallback; the fetchRemoteConfig listeners
        // call this one.
        notifyCallback(useStoredCallback, cb);
    }

    // checkAppVersionUpdate の呼び出し用
    static void runVersionCheck(SharedPreferences sp, Context context) {
        // Package-visible route to the private version check; fetchRemoteConfig calls it after a
        // successful fetch.
        checkAppVersionUpdate(sp, context);
    }

    // openNotificationSettings の呼び出し用
    static void launchNotificationSettings(Context context) {
        // Package-visible route to the private settings launcher; the open-settings button in
        // showNotifyPermissionDialog uses it, so context must be an Activity.
        openNotificationSettings(context);
    }

    // showNotificationSettingsPopup の呼び出し用
    static void showNotificationPopup(Context context, Boolean isSkip) {
        // Package-visible route to the private popup logger used by both buttons of
        // showNotifyPermissionDialog.
        showNotificationSettingsPopup(context, isSkip);
    }


    /**
     * カラム5の日時が未設定か、現在時刻以降であるか判定する
     */
    public static boolean isNotExpired(Cursor cursor) {
        // A null or unreadable column 5 gives 0, which counts as not expired; otherwise the end is
        // inclusive, so an end equal to now still returns true.
        long end = cursor.isNull(5) ? 0 : parseDate(cursor.getString(5)), now = System.currentTimeMillis();
        return (end == 0 || end >= now);
    }

    /** クオリティタイプを変換 */
    public static QualityType toQualityType(int qualityCode) {
        // Codes 1, 2 and 3 map to HIGH, MIDDLE and LOW; every other code, 0 included, gives AUTO.
        QualityType qualityType = QualityType.AUTO;
        switch (qualityCode) {
            case 3:
                qualityType = QualityType.LOW;
                break;
            case 2:
                qualityType = QualityType.MIDDLE;
                break;
            case 1:
                qualityType = QualityType.HIGH;
                break;
        }
        return qualityType;
    }

    /** クオリティコードを取得 */
    public static int toQualityCode(QualityType qualityType) {
        // Reverses toQualityType: AUTO and any constant not listed give 0. Each of AUTO, HIGH,
        // MIDDLE and LOW survives a round trip through both methods unchanged.
        int qualityCode = 0;
        switch (qualityType) {
            case HIGH:
                qualityCode = 1;
                break;
            case MIDDLE:
                qualityCode = 2;
                break;
            case LOW:
                qualityCode = 3;
                break;
        }
        return qualityCode;
    }

    public static String formatDateJa(Date date) {
        // Builds a new formatter per call in the Japanese locale and default zone; it zero-pads
        // month and day and adds the short weekday name in parentheses.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日 (E)", Locale.JAPANESE);
        return dateFormat.format(date);
    }

    public static String formatDateLongJa(Date date) {
        // Same as formatDateJa with the four-digit year in front; formatDateSmart chooses between
        // the two.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 (E)", Locale.JAPANESE);
        return dateFormat.format(date);
    }

    public static float dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Scales by the logical density without rounding, so 16 dp at density 2.0 gives 32.0.
        return dp * displayMetrics.density;
    }

    public static int dpToPxRounded(int dpValue, Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        // Rounds to the nearest pixel, so 10 dp at density 2.625 is 26.25 and becomes 26.
        return Math.round((float) dpValue * density);
    }

    public static int dpToPxXdpi(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float xdpi = metrics.xdpi;
        // Uses the physical horizontal dpi over the baseline 160 instead of the logical density,
        // so xdpi 320 turns 10 dp into 20 px. When a device's reported xdpi differs from its
        // density bucket, this gives different results from the other two converters.
        return Math.round(dp * (xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public static void clearImmersiveMode(Activity activity) {
        int newUiOptions = 0;
        // Zero clears every system UI visibility flag, bringing back the bars that
        // setImmersiveMode hides.
        activity.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    public static void setImmersiveMode(Activity activity) {
        // ステータスバーとナビゲーションバーを隠す
        int flag = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        // The sticky immersive flag lets a swipe show the bars for a moment without clearing the
        // hide flags.
        activity.getWindow().getDecorView().setSystemUiVisibility(flag);
    }

    public static void attachSwipeHelper(RecyclerView rv, ItemTouchHelper.Callback cb) {
        // A new ItemTouchHelper is created on each call and not returned, so this helper gives no
        // way to detach it later.
        new ItemTouchHelper(cb).attachToRecyclerView(rv);
    }

    // Firebase Remote Configを取得してSharedPreferencesに保存
    public static void fetchRemoteConfig(Context context, boolean useStoredCallback, final Callback cb) {
        // Writes the same default preferences as the other config paths; every write in the
        // listener uses apply.
        final SharedPreferences sp = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);

        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        // Sets a 10-second minimum fetch interval. fetchLiveFlag sets 0 on the same singleton, and
        // whichever call ran last decides the interval for later fetches.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(10).build();

        remoteConfig.setConfigSettingsAsync(configSettings);

        // Defaults from the XML resource answer any key the fetched config does not contain.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // Taken now and used inside the listener to suppress or allow in-app messages once the new
        // flag is stored.
        FirebaseInAppMessaging firebaseInAppMessaging = FirebaseInAppMessaging.getInstance();

        remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {

                if (task.isSuccessful()) {
                    boolean updated = task.getResult();

                    // Every value below follows one rule: if the forced map holds the key's
                    // resource string, that text wins and is parsed to the needed type; otherwise
                    // the activated Remote Config value is used. Forced numeric text that does not
                    // parse, such as abc for an integer key, makes the parse throw inside this
                    // listener.
                    Map<String, String> forceRemoteConfigMap = PreferenceStore.getForceRemoteConfigMap(context);

                    int watchedEpisodeValueLocal =
                            forceRemoteConfigMap.containsKey(context.getString(R.string.demographics_count)) ? Integer.parseInt(forceRemoteConfigMap.get(context.getString(R.string.demographics_count)))
                                    : (int) remoteConfig.getLong(context.getString(R.string.demographics_count));
                    int reviewCountValueLocal =
                            forceRemoteConfigMap.containsKey(context.getString(R.string.review_count)) ? Integer.parseInt(forceRemoteConfigMap.get(context.getString(R.string.review_count)))
                                    : (int) remoteConfig.getLong(context.getString(R.string.review_count));
                    String forceUpdateVersion =
                            forceRemoteConfigMap.containsKey(context.getString(R.string.forced_update_version)) ? forceRemoteConfigMap.get(context.getString(R.string.forced_update_version))
                                    : remoteConfig.getString(context.getString(R.string.forced_update_version));
                    // Forced booleans go through Boolean.parseBoolean, so any text other than true
                    // in some letter case, such as yes, becomes false.
                    boolean playerRecommendationEnabled =
                            forceRemoteConfigMap.containsKey(context.getString(R.string.player_recommendation_enable)) ? Boolean.parseBoolean(forceRemoteConfigMap.get(context.getString(R.string.player_recommendation_enable)))
                                    : remoteConfig.getBoolean(context.getString(R.string.player_recommendation_enable));
                    boolean audienceOneEnabled =
                            forceRemoteConfigMap.containsKey(context.getString(R.string.audience_one_enable)) ? Boolean.parseBoolean(forceRemoteConfigMap.get(context.getString(R.string.audience_one_enable)))
                                    : remoteConfig.getBoolean(context.getString(R.string.audience_one_enable));
                    String audienceOneUrl =
                            forceRemoteConfigMap.containsKey(context.getString(R.string.audience_one_url)) ? forceRemoteConfigMap.get(context.getString(R.string.audience_one_url))
                                    : remoteConfig.getString(context.getString(R.string.audience_one_url));
                    long ratingPeriod =
                            forceRemoteConfigMap.containsKey(context.getString(R.string.rating_period_seconds)) ? Long.parseLong(forceRemoteConfigMap.get(context.getString(R.string.rating_period_seconds)))
                                    : remoteConfig.getLong(context.getString(R.string.rating_period_seconds));
                    boolean continuousPlayingEnable =
                            forceRemoteConfigMap.containsKey(context.getString(R.string.enable_continuous_playing)) ? Boolean.parseBoolean(forceRemoteConfigMap.get(context.getString(R.string.enable_continuous_playing)))
                                    : remoteConfig.getBoolean(context.getString(R.string.enable_continuous_playing));
                    String devLiveStreamUrl =
                            forceRemoteConfigMap.containsKey(context.getString(R.string.dev_live_stream_url)) ? forceRemoteConfigMap.get(context.getString(R.string.dev_live_stream_url))
                                    : remoteConfig.getString(context.getString(R.string.dev_live_stream_url));
                    String liveStreamUrl =
                            forceRemoteConfigMap.containsKey(context.getString(R.string.live_stream_url)) ? forceRemoteConfigMap.get(context.getString(R.string.live_stream_url))
                                    : remoteConfig.getString(context.getString(R.string.live_stream_url));
                    String devTimelineUrl =
                            forceRemoteConfigMap.containsKey(context.getString(R.string.dev_timeline_url)) ? forceRemoteConfigMap.get(context.getString(R.string.dev_timeline_url))
                                    : remoteConfig.getString(context.getString(R.string.dev_timeline_url));
                    String timelineUrl =
                            forceRemoteConfigMap.containsKey(context.getString(R.string.timeline_url)) ? forceRemoteConfigMap.get(context.getString(R.string.timeline_url)) :
                                    remoteConfig.getString(context.getString(R.string.timeline_url));

                    // Stored under ff_disable_in_app_messaging and read back after the writes to
                    // decide whether in-app messages are suppressed.
                    boolean disableInAppMessaging =
                            forceRemoteConfigMap.containsKey(context.getString(R.string.ff_disable_in_app_messaging)) ? Boolean.parseBoolean(forceRemoteConfigMap.get(context.getString(R.string.ff_disable_in_app_messaging))) :
                                    remoteConfig.getBoolean(context.getString(R.string.ff_disable_in_app_messaging));

                    long maxLowBitrate = forceRemoteConfigMap.containsKey(context.getString(R.string.max_low_bitrate)) ? Long.parseLong(forceRemoteConfigMap.get(context.getString(R.string.max_low_bitrate))) :
                            remoteConfig.getLong(context.getString(R.string.max_low_bitrate));
                    long maxMaxBitrate = forceRemoteConfigMap.containsKey(context.getString(R.string.general_max_bitrate)) ? Long.parseLong(forceRemoteConfigMap.get(context.getString(R.string.general_max_bitrate))) :
                            remoteConfig.getLong(context.getString(R.string.general_max_bitrate));
                    boolean ssaiEnable = forceRemoteConfigMap.containsKey(context.getString(R.string.ff_ssai_enable)) ? Boolean.parseBoolean(forceRemoteConfigMap.get(context.getString(R.string.ff_ssai_enable)))
                            : remoteConfig.getBoolean(context.getString(R.string.ff_ssai_enable));
                    boolean googleCastEnable = forceRemoteConfigMap.containsKey(context.getString(R.string.ff_googlecast_enable)) ? Boolean.parseBoolean(forceRemoteConfigMap.get(context.getString(R.string.ff_googlecast_enable))) :
                            remoteConfig.getBoolean(context.getString(R.string.ff_googlecast_enable));
                    boolean reactionEnable = forceRemoteConfigMap.containsKey(context.getString(R.string.ff_reaction_landscape_enable)) ? Boolean.parseBoolean(forceRemoteConfigMap.get(context.getString(R.string.ff_reaction_landscape_enable))) :
                            remoteConfig.getBoolean(context.getString(R.string.ff_reaction_landscape_enable));
                    boolean reactionPortraitEnable = forceRemoteConfigMap.containsKey(context.getString(R.string.ff_reaction_portrait_enable)) ? Boolean.parseBoolean(forceRemoteConfigMap.get(context.getString(R.string.ff_reaction_portrait_enable))) :
                            remoteConfig.getBoolean(context.getString(R.string.ff_reaction_portrait_enable));
                    boolean reactionHomeEnable = forceRemoteConfigMap.containsKey(context.getString(R.string.ff_reaction_home_enable)) ? Boolean.parseBoolean(forceRemoteConfigMap.get(context.getString(R.string.ff_reaction_home_enable))) :
                            remoteConfig.getBoolean(context.getString(R.string.ff_reaction_home_enable));

                    long realmConnectionTiming = forceRemoteConfigMap.containsKey(context.getString(R.string.realm_connection_timing)) ? Long.parseLong(forceRemoteConfigMap.get(context.getString(R.string.realm_connection_timing))) :
                            remoteConfig.getLong(context.getString(R.string.realm_connection_timing));
                    String castReceiverId = forceRemoteConfigMap.containsKey(context.getString(R.string.ff_cast_receiver_id)) ? forceRemoteConfigMap.get(context.getString(R.string.ff_cast_receiver_id)) :
                            remoteConfig.getString(context.getString(R.string.ff_cast_receiver_id));
                    String hpUrl = forceRemoteConfigMap.containsKey(context.getString(R.string.home_index_url)) ? forceRemoteConfigMap.get(context.getString(R.string.home_index_url)) :
                            remoteConfig.getString(context.getString(R.string.home_index_url));
                    String tokyoUrl = forceRemoteConfigMap.containsKey(context.getString(R.string.program_guide_tokyo_url)) ? forceRemoteConfigMap.get(context.getString(R.string.program_guide_tokyo_url)) :
                            remoteConfig.getString(context.getString(R.string.program_guide_tokyo_url));
                    String bsUrl = forceRemoteConfigMap.containsKey(context.getString(R.string.program_guide_bs_url)) ? forceRemoteConfigMap.get(context.getString(R.string.program_guide_bs_url)) :
                            remoteConfig.getString(context.getString(R.string.program_guide_bs_url));
                    String bs4kUrl = forceRemoteConfigMap.containsKey(context.getString(R.string.program_guide_bs_4k_url)) ? forceRemoteConfigMap.get(context.getString(R.string.program_guide_bs_4k_url)) :
                            remoteConfig.getString(context.getString(R.string.program_guide_bs_4k_url));
                    int newDate = forceRemoteConfigMap.containsKey(context.getString(R.string.article_new_date_config)) ? Integer.parseInt(forceRemoteConfigMap.get(context.getString(R.string.article_new_date_config))) :
                            (int) remoteConfig.getLong(context.getString(R.string.article_new_date_config));
                    boolean videoPreviewEnable =
                            forceRemoteConfigMap.containsKey(context.getString(R.string.ff_video_preview_enable)) ? Boolean.parseBoolean(forceRemoteConfigMap.get(context.getString(R.string.ff_video_preview_enable))) :
                                    remoteConfig.getBoolean(context.getString(R.string.ff_video_preview_enable));
                    boolean stickyExternalServiceEnable =
                            forceRemoteConfigMap.containsKey(context.getString(R.string.enable_sticky_external_service)) ? Boolean.parseBoolean(forceRemoteConfigMap.get(context.getString(R.string.enable_sticky_external_service))) :
                                    remoteConfig.getBoolean(context.getString(R.string.enable_sticky_external_service));
                    String subscribeButtonDescription =
                            forceRemoteConfigMap.containsKey(context.getString(R.string.subscribe_btn_description)) ? forceRemoteConfigMap.get(context.getString(R.string.subscribe_btn_description)) :
                                    remoteConfig.getString(context.getString(R.string.subscribe_btn_description));
                    String subscribeButtonTitle =
                            forceRemoteConfigMap.containsKey(context.getString(R.string.subscribe_btn_title)) ? forceRemoteConfigMap.get(context.getString(R.string.subscribe_btn_title)) :
                                    remoteConfig.getString(context.getString(R.string.subscribe_btn_title));
                    String unSubscribeButtonDescription =
                            forceRemoteConfigMap.containsKey(context.getString(R.string.unsubscribe_btn_description)) ? forceRemoteConfigMap.get(context.getString(R.string.unsubscribe_btn_description)) :
                                    remoteConfig.getString(context.getString(R.string.unsubscribe_btn_description));
                    String unSubscribeButtonTitle =
                            forceRemoteConfigMap.containsKey(context.getString(R.string.unsubscribe_btn_title)) ? forceRemoteConfigMap.get(context.getString(R.string.unsubscribe_btn_title)) :
                                    remoteConfig.getString(context.getString(R.string.unsubscribe_btn_title));
                    boolean vodChatEnable =
                            forceRemoteConfigMap.containsKey(context.getString(R.string.enable_vod_chat)) ? Boolean.parseBoolean(forceRemoteConfigMap.get(context.getString(R.string.enable_vod_chat))) :
                                    remoteConfig.getBoolean(context.getString(R.string.enable_vod_chat));
                    // Applied after the forced map, so when
                    // CommonKotlin.shouldDisableVideoPreview() returns true the preview is turned
                    // off even if it was forced on.
                    if (CommonKotlin.shouldDisableVideoPreview()) {
                        videoPreviewEnable = false;
                    }
                    int numberOfVideoThumbnail =
                            forceRemoteConfigMap.containsKey(context.getString(R.string.video_preview_thumbnail_number)) ? Integer.parseInt(forceRemoteConfigMap.get(context.getString(R.string.video_preview_thumbnail_number))):
                            (int) remoteConfig.getLong(context.getString(R.string.video_preview_thumbnail_number));
                    boolean companionBanner =
                            forceRemoteConfigMap.containsKey(context.getString(R.string.ff_companion_banner_enable)) ? Boolean.parseBoolean(forceRemoteConfigMap.get(context.getString(R.string.ff_companion_banner_enable))) :
                                    remoteConfig.getBoolean(context.getString(R.string.ff_companion_banner_enable));
                    // The four reaction values are stored under reaction_smile_url,
                    // reaction_love_url, reaction_sad_url and reaction_surprised_url rather than
                    // under their config names.
                    String smile = forceRemoteConfigMap.containsKey(context.getString(R.string.reaction_1)) ? forceRemoteConfigMap.get(context.getString(R.string.reaction_1)) :
                            remoteConfig.getString(context.getString(R.string.reaction_1));
                    String love = forceRemoteConfigMap.containsKey(context.getString(R.string.reaction_2)) ? forceRemoteConfigMap.get(context.getString(R.string.reaction_2)) :
                            remoteConfig.getString(context.getString(R.string.reaction_2));
                    String sad = forceRemoteConfigMap.containsKey(context.getString(R.string.reaction_3)) ? forceRemoteConfigMap.get(context.getString(R.string.reaction_3)) :
                            remoteConfig.getString(context.getString(R.string.reaction_3));
                    String surprised = forceRemoteConfigMap.containsKey(context.getString(R.string.reaction_4)) ? forceRemoteConfigMap.get(context.getString(R.string.reaction_4)) :
                            remoteConfig.getString(context.getString(R.string.reaction_4));

                    long pushTiming =forceRemoteConfigMap.containsKey(context.getString(R.string.push_timing_rate)) ? Long.parseLong(forceRemoteConfigMap.get(context.getString(R.string.push_timing_rate))) :
                            remoteConfig.getLong(context.getString(R.string.push_timing_rate));

                    boolean isQuestionnaire = forceRemoteConfigMap.containsKey(context.getString(R.string.questionnaire_mandatory_enable))? Boolean.parseBoolean(forceRemoteConfigMap.get(context.getString(R.string.questionnaire_mandatory_enable))) :
                            remoteConfig.getBoolean(context.getString(R.string.questionnaire_mandatory_enable));

                    String questionnaireTitle=forceRemoteConfigMap.containsKey(context.getString(R.string.questionnaire_screen_title))? forceRemoteConfigMap.get(context.getString(R.string.questionnaire_screen_title)) :
                            remoteConfig.getString(context.getString(R.string.questionnaire_screen_title));

                    String questionnaireSubTitle=forceRemoteConfigMap.containsKey(context.getString(R.string.questionnaire_screen_subtitle))? forceRemoteConfigMap.get(context.getString(R.string.questionnaire_screen_subtitle)) :
                            remoteConfig.getString(context.getString(R.string.questionnaire_screen_subtitle));

                    boolean firstPreroll = forceRemoteConfigMap.containsKey(context.getString(R.string.ff_first_preroll_enable))? Boolean.parseBoolean(forceRemoteConfigMap.get(context.getString(R.string.ff_first_preroll_enable))) :
                            remoteConfig.getBoolean(context.getString(R.string.ff_first_preroll_enable));

                    String alternateIconStartDate = forceRemoteConfigMap.containsKey(context.getString(R.string.alternate_icon_start_date))? forceRemoteConfigMap.get(context.getString(R.string.alternate_icon_start_date)):
                            remoteConfig.getString(context.getString(R.string.alternate_icon_start_date));

                    String alternateIconEndDate = forceRemoteConfigMap.containsKey(context.getString(R.string.alternate_icon_end_date))? forceRemoteConfigMap.get(context.getString(R.string.alternate_icon_end_date)):
                            remoteConfig.getString(context.getString(R.string.alternate_icon_end_date));

                    long videoTimingRate = forceRemoteConfigMap.containsKey(context.getString(R.string.video_timing_rate))? Long.parseLong(forceRemoteConfigMap.get(context.getString(R.string.video_timing_rate))):
                            remoteConfig.getLong(context.getString(R.string.video_timing_rate));

                    long episodeThumbNailIndex = forceRemoteConfigMap.containsKey(context.getString(R.string.episode_thumbnail_index))? Long.parseLong(forceRemoteConfigMap.get(context.getString(R.string.episode_thumbnail_index))):
                            remoteConfig.getLong(context.getString(R.string.episode_thumbnail_index));

                    boolean optOutPageEnabled = forceRemoteConfigMap.containsKey(context.getString(R.string.opt_out_page_enable))? Boolean.parseBoolean(forceRemoteConfigMap.get(context.getString(R.string.opt_out_page_enable))):
                            remoteConfig.getBoolean(context.getString(R.string.opt_out_page_enable));

                    String optOutPageTitle = forceRemoteConfigMap.containsKey(context.getString(R.string.opt_out_page_title))? forceRemoteConfigMap.get(context.getString(R.string.opt_out_page_title)):
                            remoteConfig.getString(context.getString(R.string.opt_out_page_title));

                    String optOutPageDescription = forceRemoteConfigMap.containsKey(context.getString(R.string.opt_out_page_description))? forceRemoteConfigMap.get(context.getString(R.string.opt_out_page_description)):
                            remoteConfig.getString(context.getString(R.string.opt_out_page_description));

                    String optOutPageName = forceRemoteConfigMap.containsKey(context.getString(R.string.opt_out_page_name))? forceRemoteConfigMap.get(context.getString(R.string.opt_out_page_name)):
                            remoteConfig.getString(context.getString(R.string.opt_out_page_name));

                    String optOutPageLink = forceRemoteConfigMap.containsKey(context.getString(R.string.opt_out_page_link))? forceRemoteConfigMap.get(context.getString(R.string.opt_out_page_link)):
                            remoteConfig.getString(context.getString(R.string.opt_out_page_link));

                    String alertPopupOSVersion = forceRemoteConfigMap.containsKey(context.getString(R.string.alert_popup_OS_version))? forceRemoteConfigMap.get(context.getString(R.string.alert_popup_OS_version)):
                            remoteConfig.getString(context.getString(R.string.alert_popup_OS_version));

                    // experiment の名前とバリアントを取得
                    experimentName = forceRemoteConfigMap.containsKey(context.getString(R.string.experiment_name))? forceRemoteConfigMap.get(context.getString(R.string.experiment_name)) :
                            remoteConfig.getString(context.getString(R.string.experiment_name));

                    // These two static fields are set only after a successful fetch and keep their
                    // earlier values otherwise.
                    experimentVariant = forceRemoteConfigMap.containsKey(context.getString(R.string.experiment_variant))? forceRemoteConfigMap.get(context.getString(R.string.experiment_variant)) :
                            remoteConfig.getString(context.getString(R.string.experiment_variant));

                    String adInfoSiteName = forceRemoteConfigMap.containsKey(context.getString(R.string.ad_info_site_name))? forceRemoteConfigMap.get(context.getString(R.string.ad_info_site_name)) :
                            remoteConfig.getString(context.getString(R.string.ad_info_site_name));

                    String adInfoSiteUrl = forceRemoteConfigMap.containsKey(context.getString(R.string.ad_info_site_url))? forceRemoteConfigMap.get(context.getString(R.string.ad_info_site_url)) :
                            remoteConfig.getString(context.getString(R.string.ad_info_site_url));

                    String fanProgramUrl = forceRemoteConfigMap.containsKey(context.getString(R.string.fan_program_url))? forceRemoteConfigMap.get(context.getString(R.string.fan_program_url)) :
                            remoteConfig.getString(context.getString(R.string.fan_program_url));

                    String tests = forceRemoteConfigMap.containsKey(context.getString(R.string.test_thumbnail_episodes))? forceRemoteConfigMap.get(context.getString(R.string.test_thumbnail_episodes)) :
                            remoteConfig.getString(context.getString(R.string.test_thumbnail_episodes));

                    String adExpressionTitle = forceRemoteConfigMap.containsKey(context.getString(R.string.ad_expression_title))? forceRemoteConfigMap.get(context.getString(R.string.ad_expression_title)) :
                            remoteConfig.getString(context.getString(R.string.ad_expression_title));

                    boolean adProgressBar=  forceRemoteConfigMap.containsKey(context.getString(R.string.ad_progress_bar_enable))? Boolean.parseBoolean(forceRemoteConfigMap.get(context.getString(R.string.ad_progress_bar_enable))) :
                            remoteConfig.getBoolean(context.getString(R.string.ad_progress_bar_enable));

                    boolean alternativeIndicator = forceRemoteConfigMap.containsKey(context.getString(R.string.alternative_indicator_enable))? Boolean.parseBoolean(forceRemoteConfigMap.get(context.getString(R.string.alternative_indicator_enable))) :
                            remoteConfig.getBoolean(context.getString(R.string.alternative_indicator_enable));

                    boolean playcountDisplay = forceRemoteConfigMap.containsKey(context.getString(R.string.playcount_display_enable))? Boolean.parseBoolean(forceRemoteConfigMap.get(context.getString(R.string.playcount_display_enable))) :
                            remoteConfig.getBoolean(context.getString(R.string.playcount_display_enable));

                    String adTemplateId = forceRemoteConfigMap.containsKey(context.getString(R.string.streaks_ad_template_id))? forceRemoteConfigMap.get(context.getString(R.string.streaks_ad_template_id)) :
                            remoteConfig.getString(context.getString(R.string.streaks_ad_template_id));

                    String devAdTemplateId = forceRemoteConfigMap.containsKey(context.getString(R.string.dev_streaks_ad_template_id))? forceRemoteConfigMap.get(context.getString(R.string.dev_streaks_ad_template_id)) :
                            remoteConfig.getString(context.getString(R.string.dev_streaks_ad_template_id));

                    // お問い合わせ
                    String contactFormUrl = forceRemoteConfigMap.containsKey(context.getString(R.string.contact_form_url))? forceRemoteConfigMap.get(context.getString(R.string.contact_form_url)) :
                            remoteConfig.getString(context.getString(R.string.contact_form_url));

                    String ctaButtonTitle = forceRemoteConfigMap.containsKey(context.getString(R.string.cta_button_title))? forceRemoteConfigMap.get(context.getString(R.string.cta_button_title)) :
                            remoteConfig.getString(context.getString(R.string.cta_button_title));

                    boolean alternateStickyExternalService = forceRemoteConfigMap.containsKey(context.getString(R.string.alternate_sticky_external_service))? Boolean.parseBoolean(forceRemoteConfigMap.get(context.getString(R.string.alternate_sticky_external_service))) :
                            remoteConfig.getBoolean(context.getString(R.string.alternate_sticky_external_service));

                    boolean settingBannerEnabled= forceRemoteConfigMap.containsKey(context.getString(R.string.setting_banner_enable))? Boolean.parseBoolean(forceRemoteConfigMap.get(context.getString(R.string.setting_banner_enable))) :
                            remoteConfig.getBoolean(context.getString(R.string.setting_banner_enable));

                    boolean stampEnabled = forceRemoteConfigMap.containsKey(context.getString(R.string.stamp_enable))? Boolean.parseBoolean(forceRemoteConfigMap.get(context.getString(R.string.stamp_enable))) :
                            remoteConfig.getBoolean(context.getString(R.string.stamp_enable));

                    String month = forceRemoteConfigMap.containsKey(context.getString(R.string.dev_current_month))? forceRemoteConfigMap.get(context.getString(R.string.dev_current_month)) :
                            remoteConfig.getString(context.getString(R.string.dev_current_month));

                    // Each apply updates the in-memory value at once and writes to disk in the
                    // background. Most keys match the config names; the exceptions are the two
                    // counts, stored as watched_episode_value and review_count_value, and the
                    // reaction URLs.
                    sp.edit().putInt("watched_episode_value", watchedEpisodeValueLocal).apply();
                    sp.edit().putInt("review_count_value", reviewCountValueLocal).apply();
                    sp.edit().putString("forced_update_version", forceUpdateVersion).apply();
                    sp.edit().putBoolean("player_recommendation_enable", playerRecommendationEnabled).apply();
                    sp.edit().putBoolean("audience_one_enable", audienceOneEnabled).apply();
                    sp.edit().putString("audience_one_url", audienceOneUrl).apply();
                    sp.edit().putLong("rating_period_seconds", ratingPeriod).apply();
                    sp.edit().putBoolean("enable_continuous_playing", continuousPlayingEnable).apply();
                    sp.edit().putString("dev_live_stream_url", devLiveStreamUrl).apply();
                    sp.edit().putString("live_stream_url", liveStreamUrl).apply();
                    sp.edit().putString("dev_timeline_url", devTimelineUrl).apply();
                    sp.edit().putString("timeline_url", timelineUrl).apply();
                    sp.edit().putBoolean("ff_disable_in_app_messaging", disableInAppMessaging).apply();
                    sp.edit().putLong("max_low_bitrate", maxLowBitrate).apply();
                    sp.edit().putLong("general_max_bitrate", maxMaxBitrate).apply();
                    sp.edit().putBoolean("ff_ssai_enable", ssaiEnable).apply();
                    sp.edit().putBoolean("ff_googlecast_enable", googleCastEnable).apply();
                    sp.edit().putBoolean("ff_reaction_landscape_enable", reactionEnable).apply();
                    sp.edit().putBoolean("ff_reaction_portrait_enable", reactionPortraitEnable).apply();
                    sp.edit().putBoolean("ff_reaction_home_enable", reactionHomeEnable).apply();
                    sp.edit().putLong("realm_connection_timing", realmConnectionTiming).apply();
                    sp.edit().putString("ff_cast_receiver_id", castReceiverId).apply();
                    sp.edit().putString("home_index_url", hpUrl).apply();
                    sp.edit().putString("program_guide_tokyo_url", tokyoUrl).apply();
                    sp.edit().putString("program_guide_bs_url", bsUrl).apply();
                    sp.edit().putString("program_guide_bs_4k_url", bs4kUrl).apply();
                    sp.edit().putInt("article_new_date_config", newDate).apply();
                    sp.edit().putBoolean("ff_companion_banner_enable", companionBanner).apply();
                    sp.edit().putString("reaction_smile_url",smile).apply();
                    sp.edit().putString("reaction_love_url",love).apply();
                    sp.edit().putString("reaction_sad_url",sad).apply();
                    sp.edit().putString("reaction_surprised_url",surprised).apply();
                    sp.edit().putBoolean("ff_video_preview_enable",videoPreviewEnable).apply();
                    sp.edit().putBoolean("enable_sticky_external_service",stickyExternalServiceEnable).apply();
                    sp.edit().putString("subscribe_btn_description",subscribeButtonDescription).apply();
                    sp.edit().putString("subscribe_btn_title",subscribeButtonTitle).apply();
                    sp.edit().putString("unsubscribe_btn_description",unSubscribeButtonDescription).apply();
                    sp.edit().putString("unsubscribe_btn_title",unSubscribeButtonTitle).apply();
                    sp.edit().putInt("video_preview_thumbnail_number",numberOfVideoThumbnail).apply();
                    sp.edit().putBoolean("enable_vod_chat",vodChatEnable).apply();
                    sp.edit().putLong("push_timing_rate",pushTiming).apply();
                    sp.edit().putBoolean("questionnaire_mandatory_enable",isQuestionnaire).apply();
                    sp.edit().putString("questionnaire_screen_title",questionnaireTitle).apply();
                    sp.edit().putString("questionnaire_screen_subtitle",questionnaireSubTitle).apply();
                    sp.edit().putBoolean("ff_first_preroll_enable",firstPreroll).apply();
                    sp.edit().putString("alternate_icon_start_date",alternateIconStartDate).apply();
                    sp.edit().putString("alternate_icon_end_date",alternateIconEndDate).apply();
                    sp.edit().putLong("video_timing_rate",videoTimingRate).apply();
                    sp.edit().putLong("episode_thumbnail_index",episodeThumbNailIndex).apply();
                    sp.edit().putBoolean("opt_out_page_enable",optOutPageEnabled).apply();
                    sp.edit().putString("opt_out_page_title",optOutPageTitle).apply();
                    sp.edit().putString("opt_out_page_description",optOutPageDescription).apply();
                    sp.edit().putString("opt_out_page_name",optOutPageName).apply();
                    sp.edit().putString("opt_out_page_link",optOutPageLink).apply();
                    sp.edit().putString("alert_popup_OS_version",alertPopupOSVersion).apply();
                    sp.edit().putString("ad_info_site_name",adInfoSiteName).apply();
                    sp.edit().putString("ad_info_site_url",adInfoSiteUrl).apply();
                    sp.edit().putString("fan_program_url",fanProgramUrl).apply();
                    sp.edit().putString("test_thumbnail_episodes",tests).apply();
                    sp.edit().putString("ad_expression_title", adExpressionTitle).apply();
                    sp.edit().putBoolean("ad_progress_bar_enable", adProgressBar).apply();
                    sp.edit().putBoolean("alternative_indicator_enable",alternativeIndicator).apply();
                    sp.edit().putBoolean("playcount_display_enable", playcountDisplay).apply();
                    sp.edit().putString("streaks_ad_template_id",adTemplateId).apply();
                    sp.edit().putString("dev_streaks_ad_template_id",devAdTemplateId).apply();
                    sp.edit().putString("contact_form_url",contactFormUrl).apply();
                    sp.edit().putString("cta_button_title",ctaButtonTitle).apply();
                    sp.edit().putBoolean("alternate_sticky_external_service",alternateStickyExternalService).apply();
                    sp.edit().putBoolean("setting_banner_enable", settingBannerEnabled).apply();
                    sp.edit().putBoolean("stamp_enable", stampEnabled).apply();
                    sp.edit().putString("dev_current_month", month).apply();

                    // Performance Monitoringの無効化フラグ
                    boolean disableFirebasePerf =
                            forceRemoteConfigMap.containsKey(context.getString(R.string.perf_disable)) ? Boolean.parseBoolean(forceRemoteConfigMap.get(context.getString(R.string.perf_disable))):
                                    remoteConfig.getBoolean(context.getString(R.string.perf_disable));

                    // perf_disable is applied directly to performance collection and not stored:
                    // true stops collection and false turns it back on.
                    FirebasePerformance firebasePerformance = FirebasePerformance.getInstance();
                    firebasePerformance.setPerformanceCollectionEnabled(!disableFirebasePerf);

                    // Read back from the preferences just updated by apply, which already hold the
                    // new value in memory.
                    boolean isInAppDisabled = sp.getBoolean("ff_disable_in_app_messaging", false);
                    firebaseInAppMessaging.setMessagesSuppressed(isInAppDisabled);
                    // The version check runs only after a successful fetch, once the new
                    // audience_one values are stored.
                    runVersionCheck(sp, context);
                }
                // This runs for a fetch that succeeded or was cancelled; a failed fetch is handled
                // by the failure listener. On a failed fetch, the stored preferences and the
                // static experiment fields keep their earlier values.
                if (task.isSuccessful() || task.isCanceled()) {
                    runCallback(useStoredCallback, cb);
                }

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                runCallback(useStoredCallback, cb);
            }
        });
    }

    // ライブ配信フラグを取得
    public static void fetchLiveFlag(Context context, final ResultListener listener) {
        // Uses the same Remote Config singleton as fetchRemoteConfig; the 0-second minimum
        // interval set here stays in effect for later fetches until another call changes it.
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(0).build();

        remoteConfig.setConfigSettingsAsync(configSettings);

        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {

                if (task.isSuccessful()) {
                    // Reads only ff_active_live and stores nothing in preferences.
                    boolean liveFlag = remoteConfig.getBoolean(context.getString(R.string.ff_active_live));

                    // Each outcome reaches the listener once: success here, cancellation in the
                    // branch below, and failure in the failure listener. A failed task passes
                    // through onComplete without matching either branch.
                    listener.onResult(liveFlag);
                } else if (task.isCanceled()) {
                    // 取得失敗時はfalse
                    listener.onResult(false);

                }

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // 失敗時はfalse
                listener.onResult(false);
            }
        });
    }

    // 日付年表示の処理
    public static String formatDateSmart(Date date) {
        try {
            // Date.toString() ends with the four-digit year, so its last four characters give the
            // year. The current year uses the short month-and-day form, other years the long form
            // with the year, and a parse failure returns an empty string.
            return isCurrentYear(Integer.parseInt(date.toString().substring(date.toString().length() - 4))) ? formatDateJa(date) : formatDateLongJa(date);
        } catch (NumberFormatException e) {
            return "";
        }
    }

    // ディスプレイサイズの計測メソッド
    public static double getScreenDiagonalInches(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics reports the app's display area, which may leave out system bars, unlike
        // getRealMetrics in getScreenDiagonalRatio.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        double widthInInches = metrics.widthPixels / metrics.xdpi;
        double heightInInches = metrics.heightPixels / metrics.ydpi;
        // Pythagoras on physical inches, rounded to one decimal: 1080 by 2400 pixels at 400 dpi on
        // both axes gives 2.7 and 6.0 inches, a diagonal of about 6.58, returned as 6.6.
        double diagonalInInches = Math.round(Math.sqrt(Math.pow(widthInInches, 2) + Math.pow(heightInInches, 2)) * 10.0) / 10.0;
        return diagonalInInches;
    }

    // 画面対角線のピクセル数を指定値で割った値
    public static double getScreenDiagonalRatio(Activity activity, double ratio) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics measures the whole display, system bars included.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        // Get the width and height
        double widthPx = metrics.widthPixels;
        double heightPx = metrics.heightPixels;

        // Calculate the screen size in pixels
        double screenSizePx = Math.sqrt(widthPx * widthPx + heightPx * heightPx);

        // Diagonal pixels divided by ratio, done in float: 1080 by 1920 gives a diagonal of about
        // 2202.9, and a ratio of 100 returns about 22.03. A ratio of 0 returns infinity rather
        // than throwing.
        return (float) screenSizePx / (float) ratio;
    }


    /**
     * 画面の短辺/長辺の比率を返す
     */
    public static double getScreenAspectRatio(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        // The sign of height minus width shows which side is shorter, so the result is never above
        // 1. A screen 1080 wide and 2400 high gives 0.45, and the same screen rotated also gives
        // 0.45; a square screen takes the else branch and gives 1.0.
        float flag = (float) height - (float) width;

        if (flag > 0f) {
            return (float) width / (float) height;
        } else {
            return (float) height / (float) width;
        }
    }

    /** App-wide subtitle block; while set, the player settings keep the subtitle switch off. */
    public static boolean subTitleDisabled = false;

    public static boolean isSubTitleDisabled() {
        return subTitleDisabled;
    }

    /** 開発者設定に表示する端末の番号 */
    public static String uniqueNumber = "";
}

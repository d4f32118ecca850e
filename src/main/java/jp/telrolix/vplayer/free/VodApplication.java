/*
 * Keeps the app-wide clients in static fields filled when Android creates the application.
 * onCreate sets the instance, starts the default FirebaseApp, and makes the HTTP client and
 * Firestore. The analytics getters build their objects lazily on first call.
 */
package jp.telrolix.vplayer.free;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.loopj.android.http.AsyncHttpClient;

/**
 * アプリ全体で共有するクライアントを保持します
 */
public class VodApplication extends Application {

    /**
     * Null until onCreate runs, so every static getter that reads it needs the application to be
     * created first.
     */
    private static VodApplication instance;

    private static AsyncHttpClient httpClient;

    private static Tracker tracker;

    private static FirebaseAnalytics firebaseAnalytics;

    private FirebaseFirestore firestore;

    public static VodApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the lazy getters can run, because getTracker and getFirebaseAnalytics pass
        // this instance as their Context.
        instance = this;
        // google_app_id などのリソースから既定の FirebaseApp を作る
        FirebaseApp.initializeApp(this);
        httpClient = new AsyncHttpClient();
        firestore = FirebaseFirestore.getInstance();
    }

    public FirebaseFirestore getFirestore() {
        return firestore;
    }

    public static AsyncHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Synchronized so that two threads calling at once still share one Tracker.
     */
    public static synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(instance).newTracker(instance.getString(R.string.ga_tracking_id));
        }
        return tracker;
    }

    public static synchronized FirebaseAnalytics getFirebaseAnalytics() {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(instance);
        }
        return firebaseAnalytics;
    }

    /** 読み込んだ画像のメモリキャッシュ（URL ごと、最大 20 枚） */
    public static final LruCache<String, Bitmap> imageCache = new LruCache<>(20);
}

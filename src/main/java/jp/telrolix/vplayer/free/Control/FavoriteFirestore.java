/*
 * Keeps per-device favorites, questionnaire answers and per-program favorite counts in Firestore.
 * Device-level entry points first get the Firebase installation ID and read devices/<id> through
 * the Check and Complete listener classes. They then create the document with set or patch fields
 * with update; the package-private add and update methods are the hooks those listeners call.
 * Counts live in programs_favorite/<id> and change only through FavoriteCountTransaction. Every
 * device write stamps update_date, and each creation also includes the shared FCM token and the
 * device type.
 */
package jp.telrolix.vplayer.free.Control;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.gson.Gson;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.telrolix.vplayer.free.Interface.EpisodeListCallback;
import jp.telrolix.vplayer.free.Interface.ImageCallback;
import jp.telrolix.vplayer.free.Model.Episode;
import jp.telrolix.vplayer.free.Model.Postcode;
import jp.telrolix.vplayer.free.R;
import jp.telrolix.vplayer.free.UI.EpisodeDetail.PlayerCallbacks;
import jp.telrolix.vplayer.free.VodApplication;

public class FavoriteFirestore {
    /**
     * Log tag shared with the listener classes through getTag.
     */
    private static String TAG = "FireStoreHelper";

    /**
     * All reads and writes go through the Firestore instance held by VodApplication.
     */
    public static FirebaseFirestore getFirestore() {
        return VodApplication.getInstance().getFirestore();
    }

    /**
     * Starts the single-favorite flow. The first string becomes the favorite map key, and the
     * second is only passed back to the callback. A blank key does nothing and fires no callback;
     * a null key throws.
     */
    public static void checkAndAddFavorite(final Context context, final String imageUrl, final String url, final Episode episode, final int idx, final boolean isAdd,
                                           final ImageView iconFavorite, final boolean isUpComingProgram, final ImageCallback callback) {
        if (!imageUrl.isBlank()) {
            FirebaseInstallations.getInstance().getId().addOnSuccessListener(
                    new FavoriteAddCheck(context, imageUrl, url, episode, idx, isAdd, iconFavorite, isUpComingProgram, callback));
        }
    }

    /**
     * Starts a batch update that writes only when the device document already exists. A failed
     * installation ID lookup goes unreported, because only a success listener is attached.
     */
    public static void checkFavoriteEpisodes(List<Episode> episodes, List<String> favoriteCntList, List<String> favoriteKeys, boolean isAdd, boolean isFixedEpisode, EpisodeListCallback callback) {
        FirebaseInstallations.getInstance().getId().addOnSuccessListener(
                new FavoriteEpisodesUpdateCheck(episodes, favoriteCntList, favoriteKeys, isAdd, isFixedEpisode, callback));
    }

    /**
     * Creates the device document with set, replacing any existing content, and records one
     * favorite key with the current time. It is reached only after the read found no document.
     */
    private static void writeFavorite(Context context, String id, String imageUrl, String url,
                                      Episode episode, int idx, ImageView iconFavorite, Boolean isUpcoming,
                                      ImageCallback callback) {
        Map<String, Object> favoriteMap = new HashMap<>();
        long currentTimeMillis = System.currentTimeMillis();
        favoriteMap.put(imageUrl, Long.valueOf(currentTimeMillis));
        Map<String, Object> postData = new HashMap<>();
        postData.put("fcm_token", CommonKotlin.fcmToken);
        postData.put("app_instance_id", id);
        // The isUpcoming flag picks which of the two maps holds the key; a null flag throws on
        // unboxing.
        postData.put(isUpcoming ? "favorite_upcoming_program_keys" : "favorite_program_keys", favoriteMap);
        postData.put("device_type", "ANDROID");
        postData.put("update_date", new Date());

        // Success reports the key as newly added, with both booleans true; failure shows the
        // add-failure message.
        getFirestore().collection(devicesCollection())
                .document(id).set(postData).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        Logger.info(TAG, "ADD FAVORITE SUCCESSFULLY!");
                        callback.loadEpisodeThumbnail(imageUrl, url, episode, idx, true, iconFavorite, true);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Logger.warn(TAG, "ADD FAVORITE FAILED WITH ERROR", e);
                        View view = new View(context);
                        callback.loadImage(VodApplication.getInstance().getString(R.string.add_favorite_fail), iconFavorite);
                    }
                });
        // After five seconds, report the failure if the network is not available
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer holds a single task, so cancelling it here lets its background thread
                // end after this check.
                timer.cancel();
                // The check ignores the write's outcome and only asks whether the network is up at
                // that moment. The context must be an Activity, because UI work is posted with
                // runOnUiThread.
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    ((Activity)context).runOnUiThread(new TimerTask() {
                        @Override
                        public void run() {
                            View view = new View(context);
                            callback.loadImage(VodApplication.getInstance().getString(R.string.add_favorite_fail), iconFavorite);
                        }
                    });
                }
            }
        }, 5000);
    }

    /**
     * Creates the device document from questionnaire JSON parsed into Postcode. The Postcode
     * getters fill the user_info keys they are assigned to, and every other key is an empty
     * string. As in writeFavorite, set replaces the whole document, and the outcome is only
     * logged.
     */
    private static void writeQuestionnaire(String id, String postcodeData) {
        Postcode postcode = new Gson().fromJson(postcodeData, Postcode.class);
        Map<String, Object> userDataMap = new HashMap<>();
        userDataMap.put("postDatetime", "");
        userDataMap.put("siteName", "");
        userDataMap.put("postCode", postcode.getCode());
        userDataMap.put("prefName", "");
        userDataMap.put("cityName", "");
        userDataMap.put("dmgrCheckSum", "");
        userDataMap.put("userCookieId", "");
        userDataMap.put("birthYyyymm01", postcode.getAddress());
        userDataMap.put("genderCode", postcode.getSortOrder());
        userDataMap.put("userAgent", "");
        userDataMap.put("cityCode", postcode.getCityCode());
        userDataMap.put("prefCode", postcode.getPrefCode());

        Map<String, Object> postData = new HashMap<>();
        postData.put("fcm_token", CommonKotlin.fcmToken);
        postData.put("app_instance_id", id);
        postData.put("user_info", userDataMap);
        postData.put("device_type", "ANDROID");
        postData.put("update_date", new Date());

        getFirestore().collection(devicesCollection()).document(id).set(postData).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void data) {
                Logger.info(TAG, "ADD QUESTIONAIRE DATA SUCCESSFULLY!");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Logger.warn(TAG, "ADD QUESTIONAIRE DATA FAILED WITH ERROR", e);
            }
        });
    }

    /**
     * Toggles one favorite with no episode, view or index. When AppConfigHelper.isDisabledStubTwo
     * is true, no Firestore call is made and the callback gets the requested state at once.
     * Otherwise the full check-then-write flow runs, with url as the map key. isUpComingProgram
     * must be non-null, since it is unboxed.
     */
    public static void toggleFavorite(Context context, String url, String keyCode, boolean isAdd, Boolean isUpComingProgram, ImageCallback callback) {
        if (AppConfigHelper.isDisabledStubTwo()) {
            callback.loadEpisodeThumbnail(url, keyCode, null, 0, true, null, isAdd);
        } else {
            checkAndAddFavorite(context, url, keyCode, null, 0, isAdd, null, isUpComingProgram, callback);
        }
    }

    /**
     * A failed installation ID lookup becomes a failed task carrying that exception. The ID itself
     * is not used; its success only gates the transaction.
     */
    private static Task<Long> runCountTransaction(final DocumentReference ref, final int amount, Task<String> task) throws Exception {
        if (!task.isSuccessful()) {
            return Tasks.forException(task.getException());
        }

        return getFirestore().runTransaction(new FavoriteCountTransaction(ref, amount));
    }

    /**
     * Adds amount, which may be negative, to programs_favorite/<id>. The returned task's result is
     * the new count, clamped at zero; for example, a missing document with amount 1 yields 1.
     */
    public static Task<Long> incrementFavoriteCount(String id, int amount) {
        final DocumentReference ref = getFirestore().document(programsFavoriteCollection() + "/" + id);

        return FirebaseInstallations.getInstance().getId().continueWithTask(task -> runCountTransaction(ref, amount, task));
    }

    /**
     * Reads a program's count and reports it through onDurationChanged. A blank id skips the read,
     * and a missing or empty document produces no callback. The count field must be present and
     * stored as an integer, because the value is cast to long.
     */
    public static void fetchFavoriteCount(String id, PlayerCallbacks callback) {
        if (!id.isBlank()) {
            getFirestore().document(programsFavoriteCollection() + "/" +id)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                if ((task.getResult() == null) || (!task.getResult().exists()) || (task.getResult().getData() == null)) {
                                    // do nothing
                                } else {
                                    long favoriteCnt = (long) task.getResult().getData().get("count");
                                    callback.onDurationChanged(favoriteCnt);
                                }
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Both listeners see a failed read, but only this one reports it (as
                            // 0), because onComplete ignores unsuccessful tasks.
                            callback.onDurationChanged(0);
                        }
                    });
        }
    }

    /**
     * Adds the given keys for this device once its installation ID is known.
     * FavoriteKeysUpdateComplete calls writeFavoriteKeys only when the device document exists.
     */
    public static void updateFavoriteKeys(List<String> keys, EpisodeListCallback callback) {
        FirebaseInstallations.getInstance().getId().addOnSuccessListener(new FavoriteKeysUpdateCheck(keys, callback));
    }

    /**
     * Patches the device document with dotted field paths, so only the named entries inside the
     * two favorite maps change. An empty list still updates update_date. update fails on a missing
     * document, and that failure reaches callback.onFailure.
     */
    public static void writeFavoriteKeys(String id, List<String> keys, EpisodeListCallback callback) {
        DocumentReference ref = getFirestore().document(devicesCollection() + "/" + id);
        Map<String, Object> postData = new HashMap<>();
        postData.put("update_date", new Date());
        // For each key, the upcoming entry is set to 0 and the program entry to the current time.
        for (String key: keys) {
            postData.put("favorite_upcoming_program_keys." + key, 0);
            postData.put("favorite_program_keys." + key, System.currentTimeMillis());
        }
        ref.update(postData).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                Logger.info(TAG, "UPDATE FAVORITE SUCCESSFULLY!");
                callback.onSuccess(keys);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Logger.warn(TAG, "UPDATE FAVORITE FAILED WITH ERROR", e);
                callback.onFailure(e.getMessage());
            }
        });
    }

    /**
     * Patches one favorite entry in an existing device document. Adding stores the current time
     * and removing stores 0, so a removed key stays in its map with the value 0 instead of being
     * deleted.
     */
    private static void applyFavoriteUpdate(Context context, String id, String imageUrl, String url, Episode episode, int idx, boolean isAdd, ImageView iconFavorite,
                                            boolean isUpcoming, ImageCallback callback) {
        DocumentReference ref = getFirestore().document(devicesCollection() + "/" + id);
        Map<String, Object> favoriteMap = new HashMap<>();
        String path = isUpcoming ? "favorite_upcoming_program_keys" : "favorite_program_keys";
        long timeStample = isAdd ? System.currentTimeMillis() : 0;
        // The key becomes part of a dotted field path, so a key containing a dot addresses a
        // deeper nested field.
        favoriteMap.put(path + "." + imageUrl, timeStample);
        favoriteMap.put("update_date", new Date());
        ref.update(favoriteMap).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void data) {
                Logger.info(TAG, "UPDATE FAVORITE SUCCESSFULLY!");
                // The fifth argument, false, marks this as an update rather than a creation; the
                // last one carries whether it was an add.
                callback.loadEpisodeThumbnail(imageUrl, url, episode, idx, false, iconFavorite, isAdd);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Logger.warn(TAG, "UPDATE FAVORITE FAILED WITH ERROR", e);
                View view = new View(context);
                if (isAdd) {
                    callback.loadImage(VodApplication.getInstance().getString(R.string.add_favorite_fail), iconFavorite);
                } else {
                    callback.loadImage(VodApplication.getInstance().getString(R.string.remove_favorite_fail), iconFavorite);
                }
            }
        });
        // Same five-second network check as in writeFavorite, done here by FavoriteTimeoutTask,
        // which picks the add or remove message.
        Timer timer = new Timer();
        timer.schedule(new FavoriteTimeoutTask(timer, context, callback, isAdd, iconFavorite), 5000);
    }

    /**
     * Patches one entry per episode in a single update call, so either all entries and update_date
     * change or none do. Episodes whose kind is 7 go under the upcoming map and all others under
     * the program map, keyed by getNote(). isAdd applies to every episode alike, and on success
     * the lists are handed back as received.
     */
    private static void applyFavoriteEpisodesUpdate(String id, List<Episode> episodes, List<String> favoriteCntList, List<String> favoriteKeys, boolean isAdd, boolean isFixedEpisode, EpisodeListCallback callback) {
        DocumentReference ref = getFirestore().document(devicesCollection() + "/" + id);
        Map<String, Object> favoriteMap = new HashMap<>();
        for (Episode episode: episodes) {
            String path = episode.getKind() == 7 ? "favorite_upcoming_program_keys" : "favorite_program_keys";
            long timeStample = isAdd ? System.currentTimeMillis() : 0;
            favoriteMap.put(path + "." + episode.getNote(), timeStample);
        }
        favoriteMap.put("update_date", new Date());
        ref.update(favoriteMap).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void data) {
                Logger.info(TAG, "UPDATE FAVORITE SUCCESSFULLY!");
                callback.onEpisodesLoaded(episodes, favoriteCntList, favoriteKeys, false, isAdd, isFixedEpisode);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Logger.warn(TAG, "UPDATE FAVORITE FAILED WITH ERROR", e);
                callback.onFailure(e.getMessage());
            }
        });
    }

    /**
     * Patches only user_info and update_date on an existing device document and leaves the
     * favorite maps untouched, unlike writeQuestionnaire, which replaces everything.
     */
    private static void applyQuestionnaireUpdate(String id, String postcodeData) {
        Postcode postcode = new Gson().fromJson(postcodeData, Postcode.class);
        DocumentReference ref = getFirestore().document(devicesCollection() + "/" + id);
        Map<String, Object> favoriteMap = new HashMap<>();
        Map<String, Object> userInfoMap = new HashMap<>();
        userInfoMap.put("postDatetime", "");
        userInfoMap.put("siteName", "");
        userInfoMap.put("postCode", postcode.getCode());
        userInfoMap.put("prefName", "");
        userInfoMap.put("cityName", "");
        userInfoMap.put("dmgrCheckSum", "");
        userInfoMap.put("userCookieId", "");
        userInfoMap.put("birthYyyymm01", postcode.getAddress());
        userInfoMap.put("genderCode", postcode.getSortOrder());
        userInfoMap.put("userAgent", "");
        userInfoMap.put("cityCode", postcode.getCityCode());
        userInfoMap.put("prefCode", postcode.getPrefCode());

        favoriteMap.put("user_info", userInfoMap);
        favoriteMap.put("update_date", new Date());
        ref.update(favoriteMap).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void data) {
                Logger.info(TAG, "UPDATE QUESTIONAIRE DATA SUCCESSFULLY!");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Logger.warn(TAG, "UPDATE QUESTIONAIRE DATA FAILED WITH ERROR", e);
            }
        });
    }

    /**
     * Stores questionnaire data for this device: it creates the document when absent and patches
     * user_info when present. A read failure and the non-success branch only log.
     */
    public static void ensureFavoriteDocument(String postcodeData) {
        FirebaseInstallations.getInstance().getId().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(@NonNull String id) {
                getFirestore().document(getDevicesCollection() + "/" + id)
                        .get()
                        .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                if (task.isSuccessful()) {
                                    if (task.getResult() == null || !task.getResult().exists() || task.getResult().getData() == null) {
                                        addQuestionnaire(id, postcodeData);
                                    } else {
                                        updateQuestionnaire(id, postcodeData);
                                    }
                                } else {
                                    Logger.info(TAG, "Error getting documents: ", task.getException());
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Logger.warn(TAG, "CHECK FAVORITE FAILED WITH ERROR", e);
                            }
                        });
            }
        });
    }

    /**
     * Exposes the log tag to the listener classes in this package.
     */
    static String getTag() {
        return TAG;
    }

    /**
     * Called by FavoriteAddCheckComplete when the device document is absent; it forwards unchanged
     * to writeFavorite.
     */
    static void addFavorite(Context context, String id, String url, String keyCode, Episode episode, int idx, ImageView iconFavorite, Boolean isUpcoming,
                                             ImageCallback callback) {
        writeFavorite(context, id, url, keyCode, episode, idx, iconFavorite, isUpcoming, callback);
    }

    static void addQuestionnaire(String id, String postcodeData) {
        writeQuestionnaire(id, postcodeData);
    }

    /**
     * Called when the device document exists; it forwards to applyFavoriteUpdate, whose update
     * would fail on a missing document.
     */
    static void updateFavorite(Context context, String id, String url, String keyCode, Episode episode, int idx, boolean isAdd, ImageView iconFavorite,
                                                boolean isUpcoming, ImageCallback callback) {
        applyFavoriteUpdate(context, id, url, keyCode, episode, idx, isAdd, iconFavorite, isUpcoming, callback);
    }

    static void updateFavoriteEpisodes(String id, List<Episode> episodes, List<String> favoriteCntList, List<String> favoriteKeys, boolean isAdd, boolean isFixedEpisode, EpisodeListCallback callback) {
        applyFavoriteEpisodesUpdate(id, episodes, favoriteCntList, favoriteKeys, isAdd, isFixedEpisode, callback);
    }

    static void updateQuestionnaire(String id, String postcodeData) {
        applyQuestionnaireUpdate(id, postcodeData);
    }

    /**
     * The listener classes build document paths from this, so they and this class address the same
     * devices collection.
     */
    static String getDevicesCollection() { return devicesCollection(); }

    /**
     * Per-program count documents live here, keyed by program id.
     */
    private static String programsFavoriteCollection() {
        return "programs_favorite";
    }

    private static String devicesCollection() {
        return "devices";
    }
}

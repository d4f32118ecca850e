/*
 * Keeps small user lists in the app's default SharedPreferences. Announcement ids are stored as
 * one "|"-joined string. Favourite programs, upcoming programs, pinned episodes, genres and forced
 * remote-config values are stored as Gson-encoded String maps, each under its own key. Every
 * change loads the stored map, edits that copy and writes the whole JSON back with apply(), so
 * editing a map returned by a getter changes nothing until it is saved. The map readers return an
 * empty map when their key is absent, which is also the state after the clear methods store null.
 */
package jp.telrolix.vplayer.free.Control;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PreferenceStore {
    // announcement ids are stored as one "|"-separated string
    public static void addAnnouncementId(Context context, String announcementId) {
        // Duplicates are found by exact token match after splitting on the escaped "|", since
        // split takes a regex.
        String ids = getAnnouncementIds(context);
        if (Arrays.asList(ids.split("\\|")).contains(announcementId)) {
            return;
        }
        // The separator goes in only between ids, so adding "7" and then "9" to an empty list
        // gives "7", then "7|9".
        if (!ids.isEmpty()) {
            ids += "|";
        }
        ids += announcementId;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("announcement_id_list", ids)
                .apply();
    }

    /**
     * Program ids act as a set: key and value are both the id, so adding an id already present
     * just rewrites it; upcoming picks which of the two lists changes.
     */
    public static void addProgramToList(Context context, String str, boolean upcoming) {
        String substring;
        HashMap<String, String> programMap = getProgramMap(context, upcoming);
        programMap.put(str, str);
        substring = new Gson().toJson(programMap);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(upcoming ? "upcoming_program_list" : "favorite_program_list", substring)
                .apply();
    }

    /**
     * The stored value is the pin time in epoch milliseconds as text, so pinning an already pinned
     * episode refreshes its time rather than adding a second entry.
     */
    public static void pinEpisode(Context context, String episodeId) {
        HashMap<String, String> pinnedEpisodeMap = getPinnedEpisodeMap(context);
        pinnedEpisodeMap.put(episodeId, String.valueOf(System.currentTimeMillis()));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pin_episode_list", new Gson().toJson(pinnedEpisodeMap))
                .apply();
    }

    /**
     * Genres map id to name; a second call with the same id replaces the name.
     */
    public static void addGenre(Context context, String genreId, String genreName) {
        HashMap<String, String> genreMap = getGenreMap(context);
        genreMap.put(genreId, genreName);
        // The cache in CommonKotlin.StringListTypeToken is cleared on every genre change, here and
        // in removeGenre, before the new list is saved.
        CommonKotlin.StringListTypeToken.cache.clear();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("genre_id_list", new Gson().toJson(genreMap))
                .apply();
    }

    /**
     * Returns an empty string, not null, when nothing was stored, so callers can split it
     * directly.
     */
    public static String getAnnouncementIds(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("announcement_id_list", "");
    }

    /**
     * A missing key gives a fresh empty map; otherwise the JSON is parsed into a new map, so
     * changes to the result persist only when written back, as addProgramToList and removeProgram
     * do.
     */
    public static HashMap<String, String> getProgramMap(Context context, boolean upcoming) {
        String string;
        HashMap<String, String> hashMap;
        string = PreferenceManager.getDefaultSharedPreferences(context).getString(upcoming ? "upcoming_program_list" : "favorite_program_list", null);
        if (string != null) {
            hashMap = (HashMap) new Gson().fromJson(string, new TypeToken<HashMap<String, String>>() {
            }.getType());
        } else {
            hashMap = new HashMap<String, String>();
        }
        return hashMap;
    }

    /**
     * Same read pattern for the entries written by setForceRemoteConfig; after
     * clearForceRemoteConfig the key is gone and an empty map comes back.
     */
    public static HashMap<String, String> getForceRemoteConfigMap(Context context) {
        String string;
        HashMap<String, String> hashMap;
        string = PreferenceManager.getDefaultSharedPreferences(context).getString("force_remote_config_list", null);
        if (string != null) {
            hashMap = (HashMap) new Gson().fromJson(string, new TypeToken<HashMap<String, String>>() {
            }.getType());
        } else {
            hashMap = new HashMap<String, String>();
        }
        return hashMap;
    }

    /**
     * Keys are genre ids and values are the names passed to addGenre.
     */
    public static HashMap<String, String> getGenreMap(Context context) {
        String string;
        HashMap<String, String> hashMap;
        string = PreferenceManager.getDefaultSharedPreferences(context).getString("genre_id_list", null);
        if (string != null) {
            hashMap = (HashMap) new Gson().fromJson(string, new TypeToken<HashMap<String, String>>() {
            }.getType());
        } else {
            hashMap = new HashMap<String, String>();
        }
        return hashMap;
    }

    /**
     * Keys are episode ids and values are the pin times set by pinEpisode.
     */
    public static HashMap<String, String> getPinnedEpisodeMap(Context context) {
        String string;
        HashMap<String, String> hashMap;
        string = PreferenceManager.getDefaultSharedPreferences(context).getString("pin_episode_list", null);
        if (string != null) {
            hashMap = (HashMap) new Gson().fromJson(string, new TypeToken<HashMap<String, String>>() {
            }.getType());
        } else {
            hashMap = new HashMap<String, String>();
        }
        return hashMap;
    }

    /**
     * Because each stored value equals its key, a non-null lookup means the id is present in the
     * chosen list.
     */
    public static boolean isProgramListed(Context context, String str, boolean upcoming) {
        return getProgramMap(context, upcoming).get(str) != null;
    }

    /**
     * Removing an id that is not listed leaves the map as it was, but the JSON is still written
     * back.
     */
    public static void removeProgram(Context context, String seriesId, boolean upcoming) {
        HashMap<String, String> programMap = getProgramMap(context, upcoming);
        programMap.remove(seriesId);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(upcoming ? "upcoming_program_list" : "favorite_program_list", new Gson().toJson(programMap))
                .apply();
    }

    /**
     * Either id may be absent; each is removed only if present, and the map is saved once after
     * both checks.
     */
    public static void unpinEpisodes(Context context, String unpinEpisodeId1, String unpinEpisodeId2) {
        HashMap<String, String> pinnedEpisodeMap = getPinnedEpisodeMap(context);
        if (pinnedEpisodeMap.containsKey(unpinEpisodeId1)) {
            pinnedEpisodeMap.remove(unpinEpisodeId1);
        }
        if (pinnedEpisodeMap.containsKey(unpinEpisodeId2)) {
            pinnedEpisodeMap.remove(unpinEpisodeId2);
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pin_episode_list", new Gson().toJson(pinnedEpisodeMap))
                .apply();
    }

    /**
     * Mirrors addGenre: the cache is cleared and the smaller map saved, even if genreId was not
     * stored.
     */
    public static void removeGenre(Context context, String genreId) {
        HashMap<String, String> genreMap = getGenreMap(context);
        genreMap.remove(genreId);
        CommonKotlin.StringListTypeToken.cache.clear();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("genre_id_list", new Gson().toJson(genreMap))
                .apply();
    }

    /**
     * Storing null through putString removes the key, so the next getProgramMap(context, false)
     * returns an empty map; the upcoming list is left as it is.
     */
    public static void clearFavoriteProgramList(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("favorite_program_list", null)
                .apply();
    }

    /**
     * Removes the key the same way, so getForceRemoteConfigMap then returns an empty map.
     */
    public static void clearForceRemoteConfig(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("force_remote_config_list", null)
                .apply();
    }

    /**
     * Replaces the whole stored map with the given one rather than merging into it.
     */
    public static void setForceRemoteConfig(Context context, HashMap<String, String> hashMap) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("force_remote_config_list", new Gson().toJson(hashMap))
                .apply();
    }

    /**
     * Each listed id leaves the upcoming list and joins favourites; for example upcoming {a, b},
     * favourites {c} and list [a] end as upcoming {b}, favourites {a, c}. Ids not in upcoming are
     * still added to favourites.
     */
    public static void moveToFavorites(Context context, List<String> list) {
        HashMap<String, String> upcoming = getProgramMap(context, true);
        HashMap<String, String> favorite = getProgramMap(context, false);
        for (String id : list) {
            if (upcoming.containsKey(id)) {
                upcoming.remove(id);
            }
            if (!favorite.containsKey(id)) {
                favorite.put(id, id);
            }
        }
        Gson gson = new Gson();
        String upcomingStr = gson.toJson(upcoming);
        String favStr = gson.toJson(favorite);
        // The two lists are saved in separate edits, favourites first, each applied on its own.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("favorite_program_list", favStr)
                .apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("upcoming_program_list", upcomingStr)
                .apply();
    }
}

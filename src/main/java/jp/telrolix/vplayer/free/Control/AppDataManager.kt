package jp.telrolix.vplayer.free.Control

import android.content.SharedPreferences
import com.google.gson.Gson

/**
 * The search history: the keywords searched, newest first, kept as one JSON list under
 * "search_history" in the given preferences.
 */
object AppDataManager {
    private const val KEY_SEARCH_HISTORY = "search_history"

    @JvmStatic
    fun getSavedKeywords(preferences: SharedPreferences): ArrayList<String> {
        val json = preferences.getString(KEY_SEARCH_HISTORY, null) ?: return ArrayList()
        return Gson().fromJson(json, StringListTypeToken().type)
    }

    /** A blank keyword is not saved; a keyword already in the history moves to the top. */
    @JvmStatic
    fun saveKeyword(preferences: SharedPreferences, keyword: String) {
        if (keyword.isBlank()) return
        val list = getSavedKeywords(preferences)
        list.remove(keyword)
        list.add(0, keyword)
        preferences.edit().putString(KEY_SEARCH_HISTORY, Gson().toJson(list)).apply()
    }
}

/*
 * Stores home-screen widget state in three private SharedPreferences files. The first holds the
 * current page for each widget id. The other two hold the latest and ranking episode lists as Gson
 * JSON under the key "items". Writes use apply(), so they are saved asynchronously.
 */
package jp.telrolix.vplayer.free

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import jp.telrolix.vplayer.free.Widget.WidgetEpisode

object WidgetStorage {
  private const val PAGES_PREFS = "widget_pages"
  private const val LATEST_PREFS = "widget_latest"
  private const val RANKING_PREFS = "widget_ranking"

  fun getPage(context: Context, appWidgetId: Int): Int {
    val prefs = context.getSharedPreferences(PAGES_PREFS, Context.MODE_PRIVATE)
    // Each widget has its own key, such as page_42 for widget id 42, and an unsaved widget starts
    // on page 0.
    return prefs.getInt("page_$appWidgetId", 0)
  }

  fun savePage(context: Context, appWidgetId: Int, page: Int) {
    val prefs = context.getSharedPreferences(PAGES_PREFS, Context.MODE_PRIVATE)
    prefs.edit()
      .putInt("page_$appWidgetId", page)
      .apply()
  }

  fun saveLatestEpisodes(context: Context, episodes: List<WidgetEpisode>) {
      val prefs = context.getSharedPreferences(LATEST_PREFS, Context.MODE_PRIVATE)
      val json = Gson().toJson(episodes)
      prefs.edit().putString("items", json).apply()
  }

  fun getLatestEpisodes(context: Context): List<WidgetEpisode> {
      val prefs = context.getSharedPreferences(LATEST_PREFS, Context.MODE_PRIVATE)
      // When nothing has been saved yet, "[]" is returned, which parses to an empty list.
      val json = prefs.getString("items", "[]")
      return Gson().fromJson(json, LatestEpisodesType().type)
  }

  fun saveRankingEpisodes(context: Context, episodes: List<WidgetEpisode>) {
      val prefs = context.getSharedPreferences(RANKING_PREFS, Context.MODE_PRIVATE)
      val json = Gson().toJson(episodes)
      prefs.edit().putString("items", json).apply()
  }

  fun getRankingEpisodes(context: Context): List<WidgetEpisode> {
      val prefs = context.getSharedPreferences(RANKING_PREFS, Context.MODE_PRIVATE)
      val json = prefs.getString("items", "[]")
      return Gson().fromJson(json, RankingEpisodesType().type)
  }

  /**
   * These TypeToken subclasses keep the List<WidgetEpisode> element type available at runtime so
   * that Gson builds WidgetEpisode objects.
   */
  private class LatestEpisodesType : TypeToken<List<WidgetEpisode>>()
  private class RankingEpisodesType : TypeToken<List<WidgetEpisode>>()
}

package jp.telrolix.vplayer.free

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Interface.ActionCallback
import jp.telrolix.vplayer.free.retrofit.ApiService
import org.json.JSONException
import org.json.JSONObject

open class UpdateCatalogTask() {

    private lateinit var job: Job
    private lateinit var scope: CoroutineScope
    private lateinit var dispatcher: CoroutineDispatcher
    private lateinit var listener: ActionCallback
    private lateinit var context: Context
    private lateinit var prefs: SharedPreferences
    private var api: ApiService? = null

    companion object

    /**
     * Download and parse the notification data.
     */
    private suspend fun loadNotification() {
        // Starts empty so the catch blocks can still log when the failure happens before the URL
        // is resolved.
        var urlStr = ""
        try {
            val stubUrl = AppConfigHelper.baseUrl + context.getString(R.string.notification_url)
            val path = context.getString(R.string.notification_url)
            // When isDisabledStub is true, baseUrl is prefixed to the resource path; otherwise the
            // resource string itself is used as the full URL.
            urlStr = if (AppConfigHelper.isDisabledStub) stubUrl else path
            val url = URL(urlStr)
            val stream = FirebasePerfUrlConnection.openStream(url)
            NotificationParser(context).parse(stream)
        } catch (e: NumberFormatException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_notification))
        } catch (e: JSONException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_notification))
        } catch (e: MalformedJsonException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_notification))
        } catch (e: JsonParseException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_notification))
        } catch (e: Exception) {
            // e.message.toString() gives "null" when the exception has no message.
            CommonKotlin.logError(e.message.toString(), urlStr, context.getString(R.string.str_notification))
            e.printStackTrace()
        }
    }

    /**
     * Load Other Services data.
     */
    private suspend fun loadOtherServices() {
        var urlStr = ""
        try {
            urlStr = context.getString(R.string.other_services)
            // A null api or a null response body falls through to an empty list instead of
            // throwing.
            val response = api?.fetchExternalServices(url = urlStr)?.body()
            val externalServices = response?.externalServices ?: arrayListOf()
            CommonKotlin.setExternalServices(externalServices)
        } catch (e: Exception) {
            // On any failure the stored list is reset to empty, so stale data from an earlier load
            // is never kept.
            CommonKotlin.setExternalServices(arrayListOf())
            CommonKotlin.logError(e.message.toString(), urlStr, "other_services")
            e.printStackTrace()
        }
    }

    /**
     * Loads data for ParaviAd ad.
     */
    private suspend fun loadBodParaviAd() {
        var urlStr = ""
        try {
            val stubUrl = AppConfigHelper.baseUrl + context.getString(R.string.bod_paravi_ad_url)
            val path = context.getString(R.string.bod_paravi_ad_url)
            urlStr = if (AppConfigHelper.isDisabledStub) stubUrl else path
            val url = URL(urlStr)
            val stream = FirebasePerfUrlConnection.openStream(url)
            ExternalServiceParser(context).parse(stream)
        } catch (e: NumberFormatException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_svod))
        } catch (e: JSONException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_svod))
        } catch (e: MalformedJsonException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_svod))
        } catch (e: JsonParseException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_svod))
        } catch (e: Exception) {
            CommonKotlin.logError(e.message.toString(), urlStr, context.getString(R.string.str_svod))
            e.printStackTrace()
        }
    }

    /**
     * Load Popular Performers.
     */
    private suspend fun loadPopularPerformers() {
        var urlStr = ""
        try {
            urlStr = context.getString(R.string.popular_performers_url)
            val response = api?.fetchPopularPerformers(url = urlStr)?.body()
            val performers = response?.performers ?: arrayListOf()
            CommonKotlin.setPopularPerformerList(performers)
        } catch (e: Exception) {
            CommonKotlin.setPopularPerformerList(arrayListOf())
            CommonKotlin.logError(e.message.toString(), urlStr, "popular_performer")
            e.printStackTrace()
        }
    }

    /**
     * Load Ratings.
     */
    private suspend fun loadProgramRating() {
        var urlStr = ""
        try {
            urlStr = context.getString(R.string.rating_url)
            // A null api or body yields an empty rating list.
            val ratings = api?.fetchRating(url = urlStr)?.body() ?: arrayListOf()
            CommonKotlin.ratingList = ratings
        } catch (e: Exception) {
            CommonKotlin.ratingList = arrayListOf()
            CommonKotlin.logError(e.message.toString(), urlStr, "rating")
            e.printStackTrace()
        }
    }

    /**
     * Download and parse the program data.
     */
    private suspend fun loadProgram() {
        var urlStr = ""
        try {
            val stubUrl = AppConfigHelper.baseUrl + context.getString(R.string.program_url)
            val path = context.getString(R.string.program_url)
            urlStr = if (AppConfigHelper.isDisabledStub) stubUrl else path
            val url = URL(urlStr)
            val stream = FirebasePerfUrlConnection.openStream(url)
            GenreParser(context).parse(stream)
        } catch (e: NumberFormatException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_program))
        } catch (e: JSONException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_program))
        } catch (e: MalformedJsonException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_program))
        } catch (e: JsonParseException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_program))
        } catch (e: Exception) {
            CommonKotlin.logError(e.message.toString(), urlStr, context.getString(R.string.str_program))
            e.printStackTrace()
        }
    }

    /**
     * Download and parse the ranking data into the rankings table.
     */
    private suspend fun loadRankings() {
        // The URL is built before the try, so a malformed ranking URL propagates to the caller
        // instead of being logged like the other failures.
        var urlStr = AppConfigHelper.baseUrl
        urlStr += context.getString(R.string.ranking_url)
        val path = context.getString(R.string.ranking_url)
        if (!AppConfigHelper.isDisabledStub) urlStr = path
        val url = URL(urlStr)
        try {
            // Existing rankings are cleared in their own committed transaction before the download
            // starts, so a failed download or parse leaves the table empty rather than keeping the
            // previous rows.
            val db = CatalogDbHelper.getInstance(context).readableDatabase
            db.beginTransaction()
            try {
                db.delete("rankings", null, null)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // One ContentValues instance is reused for every row; each insert overwrites
            // "playcount" and "episode_id" with the current entry's values.
            val values = ContentValues()
            val inputStream = FirebasePerfUrlConnection.openStream(url)
            if (inputStream != null) {
                val isr = InputStreamReader(inputStream)
                val reader = BufferedReader(isr)
                var line: String? = ""
                var json = ""
                // The lambda assigns the next line and yields it, so the loop stops at end of
                // stream; line breaks are dropped when the lines are concatenated.
                while ({ line = reader.readLine(); line }() != null) {
                    json += line
                }
                inputStream.close()

                val jsonObject = JSONObject(json)
                // Expected shape is {"videos":[{episodeKey:{k:count}}, ...]}; every key of every
                // array element becomes one row.
                val videos = jsonObject.getJSONArray("videos")
                for (i in 0 until videos.length()) {
                    val vObj = videos.getJSONObject(i)
                    val keys = vObj.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val obj = vObj.getJSONObject(key)
                        val keys2 = obj.keys()
                        // Only the last value of the inner object ends up stored as "playcount".
                        while (keys2.hasNext()) {
                            val key2 = keys2.next()
                            values.put("playcount", obj.getString(key2))
                        }
                        values.put("episode_id", key)
                        // Rows are inserted one at a time outside any transaction, so a parse
                        // error partway through leaves the rows already inserted.
                        db.insert("rankings", null, values)
                    }
                }
            }
        } catch (e: NumberFormatException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_ranking))
        } catch (e: JSONException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_ranking))
        } catch (e: MalformedJsonException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_ranking))
        } catch (e: JsonParseException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_ranking))
        } catch (e: Exception) {
            CommonKotlin.logError(e.message.toString(), urlStr, context.getString(R.string.str_ranking))
            e.printStackTrace()
        }
    }


}

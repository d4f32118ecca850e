package jp.telrolix.vplayer.free

import android.content.Context
import android.preference.PreferenceManager
import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException
import java.io.IOException
import java.net.URL
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Interface.ActionCallback
import jp.telrolix.vplayer.free.retrofit.ApiService
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONException

/**
 * コルーチンベースのカタログ更新処理。
 */
open class UpdateCatalogTask(private val listener: ActionCallback, private val context: Context) {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope and its other children.
     */
    private val job = SupervisorJob()
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main
    private val scope = CoroutineScope(dispatcher + job)
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Stays null if creation throws; every api call then yields null and each loader stores an
     * empty list.
     */
    private var api: ApiService? = try {
        ApiService.create()
    } catch (e: Exception) {
        null
    }
    private var state: UpdateState? = null

    companion object

    @Throws(IOException::class)
    private suspend fun loadRelatedEpisode() {
        // Starts empty so the error report still has a value when getString throws.
        var url = ""
        try {
            url = context.getString(R.string.related_url)
            val resp = api?.getRelatedEpisodes(url)
            // A null body or any exception stores an empty list, so the previous list is always
            // replaced.
            CommonKotlin.setRelatedEpisodes(resp?.body()?.relatedEpisodes ?: ArrayList())
        } catch (e: Exception) {
            CommonKotlin.setRelatedEpisodes(ArrayList())
            CommonKotlin.reportError(e.message.toString(), url, "related_episode")
            e.printStackTrace()
        }
    }

    @Throws(IOException::class)
    private suspend fun loadSeason() {
        var url = ""
        try {
            url = context.getString(R.string.season_url)
            val resp = api?.getSeasons(url)
            CommonKotlin.setSeasons(resp?.body()?.seasons ?: ArrayList())
        } catch (e: Exception) {
            CommonKotlin.setSeasons(ArrayList())
            CommonKotlin.reportError(e.message.toString(), url, "season")
            e.printStackTrace()
        }
    }

    @Throws(IOException::class)
    private suspend fun loadSkipPreroll() {
        var url = ""
        try {
            url = context.getString(R.string.skip_preroll_url)
            val resp = api?.getSkipPrerollSettings(url)
            CommonKotlin.skipPrerollPrograms = resp?.body()?.skipPrerollPrograms ?: ArrayList()
        } catch (e: Exception) {
            CommonKotlin.skipPrerollPrograms = ArrayList()
            CommonKotlin.reportError(e.message.toString(), url, "Skip_Preroll_Program")
            e.printStackTrace()
        }
    }

    private suspend fun loadSocialMedia() {
        // Read outside the try, so a failing getString propagates instead of being reported.
        val url = context.getString(R.string.social_url)
        try {
            val resp = api?.getProgramMedias(url)
            CommonKotlin.setProgramMedias(resp?.body()?.programsValue ?: ArrayList())
        } catch (e: Exception) {
            CommonKotlin.setProgramMedias(ArrayList())
            CommonKotlin.reportError(e.message.toString(), url, "program-media")
            e.printStackTrace()
        }
    }

    @Throws(IOException::class)
    private suspend fun loadSponsorTab() {
        var url = ""
        try {
            val displayed = AppConfigHelper.baseUrl + context.getString(R.string.sponsor_tab_url)
            val raw = context.getString(R.string.sponsor_tab_url)
            // When isDisabledStub() is true the path is prefixed with AppConfigHelper.baseUrl;
            // otherwise the resource value is opened as a full URL.
            url = if (AppConfigHelper.isDisabledStub()) displayed else raw
            SponsorParser(context).parse(URL(url).openStream())
        } catch (e: Exception) {
            // Parse failures are reported with the fixed json_error_format message and no stack
            // trace; any other exception reports its own message and prints its trace.
            if (e is NumberFormatException || e is JSONException || e is MalformedJsonException || e is JsonParseException) {
                CommonKotlin.reportError(context.getString(R.string.json_error_format), url, context.getString(R.string.str_tab))
            } else {
                CommonKotlin.reportError(e.message.toString(), url, context.getString(R.string.str_tab))
                e.printStackTrace()
            }
        }
    }

    @Throws(IOException::class)
    private suspend fun loadRemoteConfig() {
        val url = context.getString(R.string.test_remote_config_url)
        try {
            ConfigParser(context).parse(URL(url).openStream())
        } catch (e: Exception) {
            CommonKotlin.reportError(e.message.toString(), url, "remote config")
            e.printStackTrace()
        }
    }

    @Throws(IOException::class)
    private suspend fun loadUpdateInfo() {
        try {
            AppVersionParser(context).parse(URL(context.getString(R.string.update_url)).openStream())
        } catch (e: Exception) {
            // Any failure, including a parse error, replaces state with a fresh UpdateState;
            // success leaves it untouched.
            state = UpdateState()
            e.printStackTrace()
        }
    }

    @Throws(IOException::class)
    private suspend fun loadPlaycount() {
        // A missing key counts as enabled, so playcount loads unless the preference was set to
        // false.
        if (!prefs.getBoolean("playcount_display_enable", true)) return
        var url = ""
        try {
            val displayed = AppConfigHelper.baseUrl + context.getString(R.string.playcount_url)
            val raw = context.getString(R.string.playcount_url)
            url = if (AppConfigHelper.isDisabledStub()) displayed else raw
            PlaycountParser(context).parse(URL(url).openStream())
        } catch (e: Exception) {
            if (e is NumberFormatException || e is JSONException || e is MalformedJsonException || e is JsonParseException) {
                CommonKotlin.reportError(context.getString(R.string.json_error_format), url, context.getString(R.string.str_playcount))
            } else {
                CommonKotlin.reportError(e.message.toString(), url, context.getString(R.string.str_playcount))
                e.printStackTrace()
            }
        }
    }

    class UpdateState internal constructor()
}

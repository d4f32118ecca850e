package jp.telrolix.vplayer.free

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.example.example.ComingSoonProgram
import com.example.example.FanProgram
import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException
import java.net.URL
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Interface.ActionCallback
import jp.telrolix.vplayer.free.retrofit.ApiService
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import org.json.JSONException

/**
 * Downloads catalog data and stores it in [CommonKotlin].
 */
open class UpdateCatalogTask(
    private val context: Context,
    private val listener: ActionCallback
) {
    private var api: ApiService? = null
    private val job: Job = SupervisorJob()
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + job)
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
    private val idMap: HashMap<Long, String>? = HashMap()
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    init {
        // Every new instance resets the "Update" value to 0. The `!!` throws a
        // NullPointerException during construction if isUpdateCatalog() returns null.
        CommonKotlin.isUpdateCatalog()!!.putInt("Update", 0)
    }

    companion object {
        private var cachedValue: String? = null
    }

    /**
     * Action for download editor choice
     */
    private suspend fun loadEditorChoice() {
        // Declared outside the try so the catch block can log it. It stays "" if building the URL
        // throws first.
        var url = ""
        try {
            val stubUrl = AppConfigHelper.baseUrl + this.context.getString(R.string.editor_choice)
            // When isDisabledStub() is true, the resource path is prefixed with
            // AppConfigHelper.baseUrl. Otherwise the resource string is used as the whole URL.
            url = if (AppConfigHelper.isDisabledStub()) stubUrl else this.context.getString(
                R.string.editor_choice
            )
            val u: URL = URL(url)
            EditorChoiceParser(this.context).parseStream(u.openStream())
        } catch (e: Exception) {
            // Parse failures are logged with the fixed json_error_format message and no stack
            // trace. Every other exception logs its own message and prints the trace.
            if (e is NumberFormatException || e is JSONException || e is MalformedJsonException || e is JsonParseException) {
                CommonKotlin.logError(
                    this@UpdateCatalogTask.context.getString(R.string.json_error_format),
                    url, this@UpdateCatalogTask.context.getString(R.string.str_editor_choice)
                )
            } else {
                CommonKotlin.logError(
                    e.message.toString(),
                    url, this@UpdateCatalogTask.context.getString(R.string.str_editor_choice)
                )
                e.printStackTrace()
            }
        }
    }

    /**
     * Action for download coming soon
     */
    private suspend fun loadComingSoonProgram() {
        val url = context.getString(R.string.coming_soon_program)
        try {
            var programs = ArrayList<ComingSoonProgram>()
            // With a null api no request is made, so the stored list is replaced with an empty
            // one.
            api?.let { api ->
                val response = api.fetchComingSoonPrograms(url)
                // A null response, body or programs field all yield an empty list.
                programs = response?.body()?.programs ?: ArrayList()
            }
            CommonKotlin.comingSoonPrograms = (programs)
        } catch (e: Exception) {
            // On any failure the stored list is emptied rather than left holding earlier data.
            CommonKotlin.comingSoonPrograms =  ArrayList()
            // A null exception message is logged as the text "null".
            CommonKotlin.logError(e.message.toString(), url, "ComingSoonProgram")
            e.printStackTrace()
        }
    }

    /**
     * Reads the comma-separated test thumbnail episodes from preferences
     */
    private suspend fun loadTestThumbnailEpisodes() {
        // A missing, null or whitespace-only preference becomes "".
        val episodCsv =prefs.getString("test_thumbnail_episodes", "")?.trim() ?: ""
        // Cleared first so that an empty preference leaves an empty list.
        CommonKotlin.setTestThumbnailEpisodes(ArrayList())
        if (!episodCsv.equals("", true)) {
            // Empty entries are kept: "a,,b" gives ["a", "", "b"]. "a, b" gives ["a", "b"] after
            // the trim below.
            val listEpisodes: List<String> = if (episodCsv.contains(",")) episodCsv.split(",") else listOf(episodCsv)
            CommonKotlin.setTestThumbnailEpisodes(ArrayList(listEpisodes.map{it.trim()}))
        }
    }

    /**
     * Action for download fan program
     */
    private suspend fun loadFanProgram() {
        // The default applies only when the key is absent. A stored blank value is handled inside
        // the try.
        var url = prefs.getString(
            "fan_program_url",
            context.getString(R.string.fan_program)
        ) ?: context.getString(R.string.fan_program)
        try {
            // A blank stored URL falls back to the resource, and that fallback is what gets logged
            // on error.
            if (url.trim().equals("")) url = context.getString(R.string.fan_program)
            var fanPrograms = ArrayList<FanProgram>()
            api?.let { api ->
                val response = api.fetchFanProgram(url)
                val programs = response?.body()
                fanPrograms = programs?.fanPrograms ?: ArrayList()
            }
            CommonKotlin.setFanPrograms(fanPrograms)
        } catch (e: Exception) {
            CommonKotlin.setFanPrograms(ArrayList())
            CommonKotlin.logError(e.message.toString(), url, "Fan_Program")
            e.printStackTrace()
        }
    }

    /**
     * Action for download genre order
     */
    private suspend fun loadGenresOrder() {
        var url = ""
        try {
            val stubUrl = AppConfigHelper.baseUrl + this.context.getString(R.string.genres_order)
            url = if (AppConfigHelper.isDisabledStub()) stubUrl else this.context.getString(
                R.string.genres_order
            )
            val u: URL = URL(url)
            GenreOrderParser(this.context).parseStream(u.openStream())
        } catch (e: Exception) {
            if (e is NumberFormatException || e is JSONException || e is MalformedJsonException || e is JsonParseException) {
                CommonKotlin.logError(
                    this@UpdateCatalogTask.context.getString(R.string.json_error_format),
                    url, this@UpdateCatalogTask.context.getString(R.string.str_genre)
                )
            } else {
                CommonKotlin.logError(
                    e.message.toString(),
                    url, this@UpdateCatalogTask.context.getString(R.string.str_genre)
                )
                e.printStackTrace()
            }
        }
    }

    /**
     * Action for download rating
     */
    private suspend fun loadRating() {
        var url = ""
        try {
            val stubUrl = AppConfigHelper.baseUrl + this.context.getString(R.string.check_rating)
            url = if (AppConfigHelper.isDisabledStub()) stubUrl else this.context.getString(
                R.string.check_rating
            )
            val u: URL = URL(url)
            RatingParser(this.context).parseStream(u.openStream())
        } catch (e: Exception) {
            if (e is NumberFormatException || e is JSONException || e is MalformedJsonException || e is JsonParseException) {
                CommonKotlin.logError(
                    this@UpdateCatalogTask.context.getString(R.string.json_error_format),
                    url, this@UpdateCatalogTask.context.getString(R.string.str_rating)
                )
            } else {
                CommonKotlin.logError(
                    e.message.toString(),
                    url,
                    this@UpdateCatalogTask.context.getString(R.string.str_rating)
                )
                e.printStackTrace()
            }
        }
    }

}

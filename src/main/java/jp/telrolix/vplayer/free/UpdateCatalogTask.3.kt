package jp.telrolix.vplayer.free

import android.content.Context
import android.os.SystemClock
import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.Logger
import jp.telrolix.vplayer.free.Interface.ActionCallback
import jp.telrolix.vplayer.free.response.HomeSectionResponse
import jp.telrolix.vplayer.free.response.KeywordResponse
import jp.telrolix.vplayer.free.retrofit.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONException
import java.net.URL

open class UpdateCatalogTask(val context: Context, val listener: ActionCallback) {

    private var api: ApiService? = null

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the other loads started in
     * this scope.
     */
    private val job = SupervisorJob()
    private val dispatcher = Dispatchers.IO
    private val scope = CoroutineScope(job + dispatcher)

    private val prefs =
        context.getSharedPreferences(context.getString(R.string.res_file_name), 0)

    private suspend fun loadHomeSection() {
        var url = ""
        try {
            val homeSectionUrl = AppConfigHelper.baseUrl + context.getString(R.string.home_section_index)
            // With the stub flag set, the resource path is appended to baseUrl; otherwise the
            // resource string is used as the whole URL.
            val defaultUrl = if (AppConfigHelper.isDisabledStub()) {
                homeSectionUrl
            } else {
                context.getString(R.string.home_section_index)
            }
            // The stored URL is only used when the second stub flag is off
            url = if (AppConfigHelper.isDisabledStubTwo()) {
                defaultUrl
            } else {
                prefs.getString("home_index_url", defaultUrl).toString()
            }

            // A stored empty string would otherwise be requested as is, so it falls back to the
            // default.
            if (url.isEmpty()) {
                url = defaultUrl
            }

            try {
                val response = CommonKotlin.resolveResponse(api?.fetchHomeSection(url))

                // A missing body or list saves an empty list, replacing any earlier sections.
                val list = (response?.body() as HomeSectionResponse?)?.homeSectionList ?: arrayListOf()
                CommonKotlin.saveHomeSections(list)
            } catch (e: Exception) {
                CommonKotlin.apply {
                    val title = context.getString(R.string.str_home_section)
                    // Parse failures show the fixed format message instead of the exception text.
                    if (e is NumberFormatException
                        || e is JSONException
                        || e is MalformedJsonException
                        || e is JsonParseException
                    ) {
                        showError(context.getString(R.string.json_error_format), url, title)
                    } else {
                        Logger.info("UpdateCatalogTask", "error = " + e.message)
                        showError(e.message.toString(), url, title)
                    }

                }.also {
                    it.hideProgress()
                }
            }
        } catch (e: Exception) {
            // Also catches failures while building the URL, so url may still be empty here.
            CommonKotlin.apply {
                showError(e.message.toString(), url, context.getString(R.string.str_home_section))
                e.printStackTrace()
                hideProgress()
            }
        }
    }

    private suspend fun loadIncident() {
        var url = ""
        try {
            val incidentUrl = AppConfigHelper.baseUrl + context.getString(R.string.incident_url)
            url = if (AppConfigHelper.isDisabledStub()) {
                incidentUrl
            } else {
                context.getString(R.string.incident_url)
            }
            // URL("") or a malformed value throws before any request and is reported below.
            IncidentParser(context).parseStream(URL(url).openStream())
        } catch (e: Exception) {
            CommonKotlin.apply {
                val title = context.getString(R.string.str_incident)
                if (e is NumberFormatException
                    || e is JSONException
                    || e is MalformedJsonException
                    || e is JsonParseException
                ) {
                    showError(context.getString(R.string.json_error_format), url, title)
                } else {
                    showError(e.message.toString(), url, title)
                    e.printStackTrace()
                }
            }
        }
    }

    private suspend fun loadKeyWords() {
        var url = ""
        try {
            url = if (AppConfigHelper.isDisabledStub()) {
                AppConfigHelper.baseUrl + context.getString(R.string.keyword_url)
            } else {
                context.getString(R.string.keyword_url)
            }

            // While api is null, response is null and nothing is saved or shown.
            val response = api?.fetchKeywords(url)
            // A non-success response keeps the previously saved offset and keywords.
            if (response?.isSuccessful == true) {
                // getDate returns null when the header is absent or unparseable, and the device
                // clock is used instead.
                val responseDate = response.headers().getDate("Date")
                val serverTime = responseDate?.time ?: System.currentTimeMillis()

                CommonKotlin.apply {
                    // Difference between server time and device uptime
                    val offset = serverTime - SystemClock.elapsedRealtime()
                    // Adding elapsedRealtime() to this later estimates server time, regardless of
                    // wall clock changes; server 1_700_000_000_000 ms at uptime 3_600_000 ms gives
                    // 1_699_996_400_000.
                    saveServerTimeOffset(offset)

                    val keywords = (response.body() as KeywordResponse?)?.keywords ?: arrayListOf()
                    saveKeywords(keywords)
                }
            }

        } catch (e: Exception) {
            CommonKotlin.apply {
                // Any failure clears the stored keywords.
                saveKeywords(arrayListOf())
                showError(e.message.toString(), url, "Keyword")
                e.printStackTrace()
            }
        }
    }

    private suspend fun loadLiveUrl() {
        var url = ""
        try {
            // Only the value 1 selects the dev_live_stream_url entry; an absent flag reads as 0.
            url = if (prefs.getInt("live_url", 0) == 1) {
                prefs.getString(
                    "dev_live_stream_url",
                    context.getString(R.string.default_dev_live_stream_url)
                )
            } else {
                prefs.getString(
                    "live_stream_url",
                    context.getString(R.string.default_live_stream_url)
                )
            } ?: ""

            LiveStreamParser(context).parseStream(URL(url).openStream())
        } catch (e: Exception) {
            CommonKotlin.apply {
                val title = context.getString(R.string.str_live)
                if (e is NumberFormatException
                    || e is JSONException
                    || e is MalformedJsonException
                    || e is JsonParseException
                ) {
                    showError(context.getString(R.string.json_error_format), url, title)
                } else {
                    showError(e.message.toString(), url, title)
                    e.printStackTrace()
                }
            }
        }
    }

    companion object {
        private var cachedUrl: String? = null
    }

    internal class UpdateState
}

/*
 * Fetches three program guides (tokyo, bs, bs_4k) in parallel as soon as the task is built, and
 * hands each result to its CommonKotlin save method. Each guide URL comes from default shared
 * preferences and falls back to a string resource. Load failures are logged through
 * CommonKotlin.logError, and the guide is passed on as null. The three loads run on
 * Dispatchers.IO; once all of them finish, mListener.onAction is called on the main dispatcher.
 * cancel stops any work in flight through the shared scope.
 */
package jp.telrolix.vplayer.free

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.Logger
import jp.telrolix.vplayer.free.Interface.ActionCallback
import jp.telrolix.vplayer.free.response.ProgramGuideResponse
import jp.telrolix.vplayer.free.retrofit.ApiService
import jp.telrolix.vplayer.free.retrofit.RetrofitProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONException

open class UpdateProgramGuideTask(private val mContext: Context, private val mListener: ActionCallback) {

    private var apiService: ApiService? = RetrofitProvider.getRetrofit(mContext)?.create(ApiService::class.java)

    /**
     * The outer coroutine of each load is a direct child of this SupervisorJob, so its failure is
     * passed to exceptionHandler and does not cancel the scope.
     */
    val job = SupervisorJob()
    val scope = CoroutineScope(job + Dispatchers.Main)

    private val exceptionHandler =
        CoroutineExceptionHandler { _, throwable ->
            Logger.info(TAG, "throwable = " + throwable.message)
        }
    private val urlCache: HashMap<Long, String>? = HashMap()
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext)

    /**
     * This block runs after the property initializers above it, so scope, exceptionHandler and
     * preferences are already set when loading starts.
     */
    init {
        loadDataFromUrl()
    }

    /**
     * Once the scope is cancelled it stays cancelled, so a later loadDataFromUrl call on this
     * instance starts nothing.
     */
    fun cancel() {
        scope.cancel()
    }

    /**
     * An area other than the three listed yields "" and so falls back to defaultUrl.
     */
    private fun getProgramGuideUrl(area: String, defaultUrl: String): String {

        val programGuideUrl = when (area) {
            "tokyo" -> preferences.getString("program_guide_tokyo_url", defaultUrl)
            "bs" -> preferences.getString("program_guide_bs_url", defaultUrl)
            "bs_4k" -> preferences.getString("program_guide_bs_4k_url", defaultUrl)
            else -> ""
        }.toString()

        // A stored empty URL counts as unset, so the default from resources is used.
        return if (programGuideUrl != "") programGuideUrl else defaultUrl
    }

    private suspend fun loadProgramGuide(area: String, defaultResId: Int): ProgramGuideResponse? {
        val defaultUrl: String = mContext.getString(defaultResId)
        val programGuideUrl = getProgramGuideUrl(area, defaultUrl)

        try {

            val response = CommonKotlin.unwrapResponse(apiService?.getProgramGuide(programGuideUrl))?.body()

            return response

        } catch (e: Exception) {

            // Rethrown so that a cancel() is not logged as a load error.
            if (e is CancellationException) throw e

            // Parse failures are logged with the json_error_format text rather than the exception
            // message.
            if (e is NumberFormatException || e is JSONException || e is MalformedJsonException ||
                e is JsonParseException
            ) {

                val jsonErrorMessage = mContext.getString(R.string.json_error_format)

                CommonKotlin.logError(
                    jsonErrorMessage, programGuideUrl,
                    mContext.getString(R.string.str_programGuide)
                )

            } else {

                CommonKotlin.logError(
                    e.message.toString(), programGuideUrl,
                    mContext.getString(R.string.str_programGuide)
                )
                Logger.info(TAG, "error = " + e.message)
            }
        }

        // Reached only after an error was logged, so the save call receives null.
        return null
    }

    fun loadDataFromUrl() {
        scope.launch(exceptionHandler) {
            // An async block completes only after its child launches finish, so awaiting it waits
            // for all three guides.
            val job = async(Dispatchers.IO) {
                launch { CommonKotlin.saveTokyoGuide(loadProgramGuide("tokyo", R.string.tokyo_guide_url_default)) }
                launch { CommonKotlin.saveBsGuide(loadProgramGuide("bs", R.string.bs_guide_url_default)) }
                launch { CommonKotlin.saveBs4kGuide(loadProgramGuide("bs_4k", R.string.bs4k_guide_url_default)) }
            }

            // If any child throws, await fails and notifyLoaded is skipped; exceptionHandler logs
            // the throwable.
            job.await()

            notifyLoaded()
        }
    }

    fun notifyLoaded() {
        mListener.onAction()
    }

    companion object {
        private const val TAG = "UpdateProgramGuideTask"
    }
}

/*
 * Fetches article entries from a remote API, sorts them newest first by date and hands them to
 * CommonKotlin.setArticles, then tells the caller it has finished. Creating the task starts the
 * load at once: a coroutine on the main dispatcher runs loadArticle on the IO dispatcher, waits
 * for it and then calls the listener back on the main thread. loadArticle catches and logs its own
 * errors, so the listener is called after failures as well as after success. cancel stops any load
 * still running.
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
import jp.telrolix.vplayer.free.Model.ContentItem
import jp.telrolix.vplayer.free.retrofit.ApiService
import jp.telrolix.vplayer.free.retrofit.RetrofitProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException

class UpdateArticleTask(private val mContext: Context,
                        private val mListener: ActionCallback) {
    /**
     * Null when RetrofitProvider gives no Retrofit instance; the request call is then skipped and
     * response stays null.
     */
    private var apiService: ApiService? = RetrofitProvider.getRetrofit(mContext)?.create(ApiService::class.java)
    val job = SupervisorJob()

    /**
     * Because of the main dispatcher, code launched here (including notifyDone) runs on the main
     * thread, while the network work is moved to IO below.
     */
    val scope = CoroutineScope(job + Dispatchers.Main)
    /**
     * Only logs throwables that escape the launched coroutine; errors that loadArticle catches
     * never get here.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Logger.info(TAG, "throwable = ${throwable.message}")
    }

    private val cache: HashMap<Long, String>? = HashMap()
    private val preferences: SharedPreferences

    init {
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext)
        // Starts loading during construction, so callers do not need to call loadDataFromUrl
        // themselves.
        loadDataFromUrl()
    }

    fun cancel() {
        // Cancels the launched coroutine and its async child; a load that has been cancelled never
        // reaches notifyDone.
        scope.cancel()
    }

    fun notifyDone() {
        mListener.onAction()
    }

    fun loadDataFromUrl() {
        scope.launch(exceptionHandler) {
            val job = async(Dispatchers.IO) {
                loadArticle()
            }
            job.await()
            // Runs only after loadArticle has returned, whether the articles were stored or an
            // error was logged.
            notifyDone()
        }
    }

    //記事データ
    private suspend fun loadArticle() {
        try {
            // Query text that asks for up to 1000 published entries ordered by createdAt, with the
            // listed fields.
            val response = apiService?.getArticles(
                    "{" +
                            "entriesDetails(" +
                            "stage:PUBLISHED " +
                            "orderBy:createdAt_DESC " +
                            "first:1000" +
                            ") { " +
                            "id, " +
                            "title, " +
                            "date, " +
                            "body, " +
                            "tags, " +
                            "smallimg, " +
                            "text, " +
                            "url, " +
                            "largeimg, " +
                            "category, " +
                            "ids, " +
                            "episodeMdasId, " +
                            "programId" +
                            " }" +
                            "}")
            if (response != null) {
                // A non-200 status is reported here but still goes through unwrapResponse.
                if (response.code() != 200) {
                    CommonKotlin.logError(response.errorBody()?.string().toString(), mContext.resources.getString(R.string.graphcms_base_url), mContext.getString(R.string.str_article))
                }
            }
            val result = CommonKotlin.unwrapResponse(response)
            val records = result?.body()?.data?.entriesDetails

            if (records != null) {

                // Sorts in place from newest to oldest: items whose dates give 200 and 100 millis
                // compare as 200.compareTo(100) > 0, so 200 comes first. A null item or date is
                // passed as an empty string to toMillis.
                records.sortWith(Comparator { lhs: ContentItem?, rhs: ContentItem? ->
                    val leftDate: String = lhs?.date ?: ""
                    val rightDate: String = rhs?.date ?: ""
                    val lDt = CommonKotlin.toMillis(leftDate, CommonKotlin.dateFormatter())
                    val rDt = CommonKotlin.toMillis(rightDate, CommonKotlin.dateFormatter())
                    rDt.compareTo(lDt)
                })
            }
            CommonKotlin.setArticles(ArrayList(records as List<ContentItem>))
        } catch (e: Exception) {
            // Rethrown so that cancelling the scope ends the coroutine and is not logged as an API
            // error.
            if (e is CancellationException) throw e

            // Parse and number errors are logged with a fixed JSON-error message; any other
            // exception is logged with its own message.
            if (e is NumberFormatException || e is JSONException || e is MalformedJsonException || e is JsonParseException) {
                CommonKotlin.logError(mContext.getString(R.string.json_error_format), mContext.resources.getString(R.string.graphcms_base_url), mContext.getString(R.string.str_article))
            } else {
                CommonKotlin.logError(e.message.toString(), mContext.resources.getString(R.string.graphcms_base_url), mContext.getString(R.string.str_article))
                Logger.info(TAG, "error = ${e.message}")
            }
        }
    }

    class Marker

    companion object {
        private const val TAG = "UpdateArticleTask"
    }
}

/*
 * Looks up a postcode through a Retrofit service and reports the outcome to a single optional
 * listener. A caller sets the listener and calls fetchQuestionnaireDto. That launches a coroutine
 * on the class's own scope, which sends the code to a URL read from string resources. A successful
 * body yields onSuccess, an error body is parsed with Gson into onError, and thrown exceptions
 * become onError as well. Clearing the listener makes later results get dropped without notice.
 */
package jp.telrolix.vplayer.free.UI.Questionaire

import android.content.Context
import com.google.gson.Gson
import java.io.IOException
import jp.telrolix.vplayer.free.Control.Logger
import jp.telrolix.vplayer.free.Model.Postcode
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.response.ErrorResponse
import jp.telrolix.vplayer.free.response.PostcodeResponse
import jp.telrolix.vplayer.free.retrofit.ApiService
import jp.telrolix.vplayer.free.retrofit.RetrofitProvider
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Results reach the listener from coroutines on Dispatchers.Main. A request whose response is null,
 * or has no usable body, ends with no callback at all.
 */
class QuestionnaireApi(private val mContext: Context) {

    /**
     * Created once per instance. If the provider returns no client, this stays null, and every
     * response afterwards is null.
     */
    private val apiService = RetrofitProvider.getStringClient(mContext)?.create(ApiService::class.java)
    private val tag = "QuestionnaireApi"
    /**
     * Parent of every fetch launched on scope, so cancelling it stops pending fetches and any
     * launched later.
     */
    val job = Job()
    val scope = CoroutineScope(job + Dispatchers.Main)

    /**
     * Only logs. It receives throwables that escape the inner try, which catches Exception but not
     * Error.
     */
    private val exceptionHandler = ExceptionHandler(this)

    /**
     * Holds one listener at a time: setListener replaces the previous one, and every callback is
     * skipped while it is null.
     */
    private var listener: QuestionnaireListener? = null
    fun clearListener() {
        listener = null
    }

    fun setListener(listener: QuestionnaireListener) {
        this.listener = listener
    }

    interface QuestionnaireListener {
        fun onSuccess(postcode: Postcode)
        fun onError(error: ErrorResponse)
    }

    private class ExceptionHandler(val api: QuestionnaireApi) :
        AbstractCoroutineContextElement(CoroutineExceptionHandler.Key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, throwable: Throwable) {
            Logger.info(api.tag, "throwable = ${throwable.message}")
        }
    }


    fun fetchQuestionnaireDto(postCode: Postcode) {
        scope.launch(exceptionHandler) {
            launch {
                try {
                    // A postcode without a code returns here, before any request and without a
                    // callback.
                    val code = postCode.code ?: return@launch
                    val response = apiService?.getPostcode(mContext.getString(R.string.questionnaire_url), code)
                    // Comparing with true sends a null response into the else branch.
                    if (response?.isSuccessful == true) {
                        val postcodeResponse = response.body() as PostcodeResponse?
                        if (postcodeResponse?.postcode != null)
                            listener?.onSuccess(postcodeResponse.postcode!!)
                    } else
                        try {
                            response?.errorBody()?.let {
                                val error = Gson().fromJson(it.string(), ErrorResponse::class.java)
                                error?.apply {
                                    if (message.isNullOrEmpty()) {
                                        // Only a null or empty server message is replaced, so
                                        // requesting code 1000001 then reports "PostalCode 1000001
                                        // not found."
                                        error.message = "PostalCode $code not found."
                                    }
                                }
                                listener?.onError(error)
                            }
                        } catch (ioException: IOException) {
                            // Reached when reading the error body's text fails.
                            ioException.printStackTrace()
                            // The message is built from code, as on the success path.
                            // The error list is empty.
                            val error = ErrorResponse(
                                "PostalCode $code not found.",
                                listOf()
                            )
                            listener?.onError(error)
                        }

                } catch (e: Exception) {
                    // Failures of the request are reported to the listener as an error
                    e.printStackTrace()
                    // This catch also gets a JsonSyntaxException from a malformed error body,
                    // because the inner try only catches IOException. An exception with no message
                    // is reported with an empty string.
                    listener?.onError(ErrorResponse(e.message.orEmpty(), listOf()))
                }
            }

        }

    }
}

/*
 * Builds the Retrofit clients on the GraphQL base URL, adding converters in a set order. A String
 * request body is turned into a JSON object with a query field. The string client also reads
 * String responses as raw text; other types go through Gson.
 */
package jp.telrolix.vplayer.free.retrofit

import android.content.Context
import com.google.gson.JsonObject
import jp.telrolix.vplayer.free.R
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.lang.reflect.Type

/**
 * Builds the Retrofit clients on R.string.graphcms_base_url (feed calls pass full URLs).
 */
object RetrofitProvider {

    /** A String body is a GraphQL query: it is sent as {"query": "..."}. */
    private val graphQlBody = object : Converter.Factory() {
        // Retrofit asks each factory in order. Returning null for non-String types leaves them to
        // Gson, and because this factory is added first it wins for String bodies. Otherwise Gson
        // would send the query as a bare JSON string.
        override fun requestBodyConverter(
            type: Type, parameterAnnotations: Array<out Annotation>, methodAnnotations: Array<out Annotation>, retrofit: Retrofit
        ): Converter<*, RequestBody>? {
            if (type != String::class.java) return null
            // Example: the query { a } becomes {"query":"{ a }"}. Gson escapes quotes and newlines
            // inside the query.
            return Converter<String, RequestBody> { query ->
                JsonObject().apply { addProperty("query", query) }.toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType())
            }
        }
    }

    /** Plain-text answers as String. */
    private val plainText = object : Converter.Factory() {
        // Added before Gson in getStringClient, so a String response type is read as raw text, not
        // parsed as JSON.
        override fun responseBodyConverter(
            type: Type, annotations: Array<out Annotation>, retrofit: Retrofit
        ): Converter<ResponseBody, *>? =
            if (type == String::class.java) Converter<ResponseBody, String> { it.string() } else null
    }

    private fun builder(context: Context): Retrofit.Builder = Retrofit.Builder()
        .baseUrl(context.getString(R.string.graphcms_base_url))
        .addConverterFactory(graphQlBody)

    /**
     * Each call builds a new Retrofit instance; a String response type here would go to Gson.
     */
    fun getRetrofit(context: Context): Retrofit? =
        builder(context).addConverterFactory(GsonConverterFactory.create()).build()

    fun getStringClient(context: Context): Retrofit? =
        builder(context).addConverterFactory(plainText).addConverterFactory(GsonConverterFactory.create()).build()
}

/*
 * Downloads a JSON remote config on a background thread, parses it with Gson and passes the result
 * to AppConfigHelper.applyRemoteConfig on the main thread. Any failure to fetch or parse produces
 * a null result, which is still handed on together with showResult and the callback.
 */
package jp.telrolix.vplayer.free

import android.content.Context
import android.os.AsyncTask
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.google.gson.Gson
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.nio.charset.StandardCharsets
import jp.telrolix.vplayer.free.Control.AppConfigHelper

class RemoteConfigTask(
    context: Context,
    private var showResult: Boolean,
    var callback: AppConfigHelper.Callback?
) : AsyncTask<Void?, Void?, RemoteConfig?>() {
    private val tag = "RemoteConfigTask"
    private var context: Context? = context
    protected override fun doInBackground(vararg params: Void?): RemoteConfig? {
        return loadConfig()
    }

    protected override fun onPostExecute(result: RemoteConfig?) {
        super.onPostExecute(result)
        AppConfigHelper.applyRemoteConfig(context, result, showResult, callback)
    }

    private fun loadConfig(): RemoteConfig? {
        var config: RemoteConfig? = null
        try {
            // When isDisabledStub is true, the remote_config string is treated as a path and
            // joined to baseUrl. Otherwise that string is used as the full URL.
            val urlString = (if (AppConfigHelper.isDisabledStub()) AppConfigHelper.baseUrl + context?.getString(
                R.string.remote_config
            ) else context?.getString(R.string.remote_config))
            val url = URL(urlString)
            val stream = FirebasePerfUrlConnection.openStream(url)
            stream.use { `is` ->
                InputStreamReader(
                    `is`,
                    StandardCharsets.UTF_8
                ).use { reader ->
                    val gson = Gson()
                    try {
                        config = gson.fromJson(reader, RemoteConfig::class.java)
                    } catch (e: Exception) {
                        // unparsable config leaves the result null
                    }
                }
            }
        } catch (e: FileNotFoundException) {
            // missing config file leaves the result null
        } catch (e: IOException) {
            // network or read failure leaves the result null
        }
        return config
    }
}

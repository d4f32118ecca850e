/*
 * Looks up the advertising ID info off the main thread, using the first Context passed to execute,
 * and hands the result to onPostExecute.
 */
package jp.co.zenneno.videoplayerlib.task

import android.content.Context
import android.os.AsyncTask
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/**
 * AdvertisingIdを取得するタスク
 */
open class AdIdTask : AsyncTask<Context, Void, AdvertisingIdClient.Info>() {
    override fun doInBackground(vararg params: Context?): AdvertisingIdClient.Info? {
        var info: AdvertisingIdClient.Info? = null
        try {
            val context = params[0]
            if (context != null) {
                info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Stays null when params is empty, when the Context is null or when the lookup throws.
        return info
    }
}

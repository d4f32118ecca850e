/*
 * Downloads config XML from the URL in the first parameter and fills a single AppConfig from its
 * config element.
 */
package jp.co.zenneno.videoplayerlib.task

import android.os.AsyncTask
import jp.co.zenneno.videoplayerlib.model.AppConfig
import jp.co.zenneno.videoplayerlib.util.AppConfigXmlParser
import jp.co.zenneno.videoplayerlib.util.Util

open class LoadAppConfigTask : AsyncTask<String, Void, AppConfig>() {
    override fun doInBackground(vararg params: String?): AppConfig? {
        var appConfig: AppConfig? = null
        try {
            // A null URL becomes the string "null" through toString; any exception here, including
            // one from an empty params array, yields null.
            val xml = Util.httpGetWithAuth(params[0].toString())
            appConfig = AppConfig()
            AppConfigXmlParser.parseAppConfig(xml, appConfig)
        } catch (e: Exception) {
            e.printStackTrace()
            appConfig = null
        }

        return appConfig
    }
}

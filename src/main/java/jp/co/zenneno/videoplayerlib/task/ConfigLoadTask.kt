/*
 * Downloads config XML from the URL in the first parameter and parses every config in it into a
 * map keyed by id, which goes to onPostExecute.
 */
package jp.co.zenneno.videoplayerlib.task

import android.os.AsyncTask
import jp.co.zenneno.videoplayerlib.model.AppConfig
import jp.co.zenneno.videoplayerlib.util.AppConfigXmlParser
import jp.co.zenneno.videoplayerlib.util.Util

open class ConfigLoadTask : AsyncTask<String, Void, Map<String, AppConfig>>() {
    override fun doInBackground(vararg params: String?): Map<String, AppConfig>? {
        var appConfigs: Map<String, AppConfig>? = null
        try {
            val xml = Util.httpGetWithAuth(params[0].toString())
            val configs = HashMap<String, AppConfig>()
            // The map is assigned before parsing and the parser's Boolean is not checked, so a
            // failed parse still yields a map, possibly empty or partly filled; only an exception
            // outside the parser gives null.
            appConfigs = configs
            AppConfigXmlParser.parseAppConfigs(xml, configs)
        } catch (e: Exception) {
            e.printStackTrace()
            appConfigs = null
        }

        return appConfigs
    }
}

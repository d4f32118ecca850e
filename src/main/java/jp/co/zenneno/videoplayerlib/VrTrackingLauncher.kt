/*
 * Static entry points that run background tasks and report success through ResultCallback2.
 * loadAppConfig registers the loaded configs in AppConfig, initTracking forwards
 * VrTrackingHelper's init result, and trackLinkPanel sends a Link_panel event tagged with
 * advertising-ID data.
 */
package jp.co.zenneno.videoplayerlib

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import jp.co.zenneno.videoplayerlib.model.AppConfig
import jp.co.zenneno.videoplayerlib.task.AdIdTask
import jp.co.zenneno.videoplayerlib.task.ConfigLoadTask
import jp.co.zenneno.videoplayerlib.util.VrTrackingHelper

object VrTrackingLauncher {
    interface ResultCallback2 {
        fun onResult(success: Boolean)
    }

    /**
     * 設定を読み込み、AppConfig に登録する
     * @param configPath 設定ファイルへのパス
     */
    @JvmStatic
    fun loadAppConfig(configPath: String?, onResult: ResultCallback2?) {
        object : ConfigLoadTask() {
            override fun onPostExecute(result: Map<String, AppConfig>?) {
                if (result != null) {
                    // Null keys are skipped; a key mapped to null throws before onResult is
                    // reached.
                    for (key: String? in result.keys) {
                        if (key != null) {
                            val value = result[key]
                                    ?: throw IllegalStateException("")
                            AppConfig.putConfig(key, value)
                        }
                    }
                }
                // Success means only that a map came back, even an empty one.
                onResult?.onResult(result != null)
            }
        }.execute(configPath)
    }

    @JvmStatic
    fun initTracking(activity: Activity?, configPath: String?, onResult: ResultCallback2?) {
        VrTrackingHelper.init(activity, configPath, object : VrTrackingHelper.TrackingCallback {
            override fun onResult(success: Boolean) {
                onResult?.onResult(success)
            }
        })
    }

    @JvmStatic
    fun trackLinkPanel(context: Context, param: String?, onResult: ResultCallback2?) {
        object : AdIdTask() {
            override fun onPostExecute(result: AdvertisingIdClient.Info?) {
                try {
                    // The last array slot is empty when no ad info was fetched, "optout" when
                    // limited ad tracking is on, and otherwise the advertising ID.
                    VrTrackingHelper.sendEvent("Link_panel", "", arrayOf(param, null, null, null, null, null, null,
                            if (result == null) "" else if (result.isLimitAdTrackingEnabled) "optout" else result.id), LinkPanelCallback(onResult))
                } catch (e: VrTrackingHelper.VrTrackingNotInitializedException) {
                    e.printStackTrace()
                    onResult?.onResult(false)
                }
            }
        }.execute(context.applicationContext)
    }
}

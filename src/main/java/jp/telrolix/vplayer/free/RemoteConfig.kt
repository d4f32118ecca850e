/*
 * Gson model whose remote_config JSON array fills remoteConfig, starting out empty.
 */
package jp.telrolix.vplayer.free

import com.google.gson.annotations.SerializedName

class RemoteConfig {
    @SerializedName("remote_config")
    var remoteConfig: ArrayList<AppConfig2> = ArrayList()
}

/*
 * Serializable set of per-account player and ad settings, kept in a process-wide map in the
 * companion object. Callers store a config under a key with putConfig and read it back with
 * getConfig. Both methods lock on the companion, so the map is created lazily once and all access
 * goes through one lock.
 */
package jp.co.zenneno.videoplayerlib.model

import java.io.Serializable
import java.util.HashMap

class AppConfig : Serializable {

    var configId: String? = null

    var adType: AdType = AdType.UNKNOWN

    var isEnabled: Boolean = false

    var adUrl: String? = null

    var playerUrl: String? = null

    var isSendLog: Boolean = false

    var isResumeEnabled: Boolean = false

    var adTag: String? = null

    var maxBitrate: Int = -1

    var minBitrate: Int = -1

    var defaultBitrate: Int = -1

    var isShowControls: Boolean = false

    var adCount: Int = -1

    var retryCount: Int = -1

    var timeout: Int = 0

    var language: String = ""

    /**
     * Assigns every field of the given config to this one, one by one, so this instance ends up
     * matching it.
     */
    fun copyFrom(appConfig: AppConfig) {
        configId = appConfig.configId
        adType = appConfig.adType
        isEnabled = appConfig.isEnabled
        adUrl = appConfig.adUrl
        playerUrl = appConfig.playerUrl
        isSendLog = appConfig.isSendLog
        isResumeEnabled = appConfig.isResumeEnabled
        adTag = appConfig.adTag
        maxBitrate = appConfig.maxBitrate
        minBitrate = appConfig.minBitrate
        defaultBitrate = appConfig.defaultBitrate
        isShowControls = appConfig.isShowControls
        adCount = appConfig.adCount
        retryCount = appConfig.retryCount
        timeout = appConfig.timeout
        language = appConfig.language
    }

    companion object {
        private const val serialVersionUID = 1L

        /**
         * Null until the first putConfig call, so getConfig returns null before then or for a
         * missing key.
         */
        private var configs: MutableMap<String, AppConfig>? = null

        /**
         * Get application config
         *
         * @param accountId Account ID
         * @return Application config
         */
        @JvmStatic
        @Synchronized
        fun getConfig(accountId: String?): AppConfig? {
            return configs?.get(accountId)
        }

        /**
         * Put application config
         *
         * @param key Config key
         * @param appConfig Application config
         */
        @Synchronized
        fun putConfig(key: String, appConfig: AppConfig) {
            if (configs == null) {
                configs = HashMap()
            }
            // A repeated key replaces the earlier config.
            configs!!.put(key, appConfig)
        }
    }
}

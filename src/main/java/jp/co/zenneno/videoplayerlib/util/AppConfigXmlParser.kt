package jp.co.zenneno.videoplayerlib.util

import jp.co.zenneno.videoplayerlib.model.AdType
import jp.co.zenneno.videoplayerlib.model.AppConfig

/**
 * appConfig情報をパースする
 */
object AppConfigXmlParser : XmlParser() {
    private val AD_TYPE_AOL = 1

    private val AD_TYPE_CCI = 2

    private val AD_TYPE_DFP = 3

    private val AD_TYPE_ULIZA = 4

    private val AD_TYPE_ADOBE = 5

    /**
     * 全appConfigのパース
     */
    @JvmStatic
    fun parseAppConfigs(xml: String?, out: MutableMap<String, AppConfig>): Boolean {
        try {
            val doc = parse(xml) ?: return false
            val configs = doc.requireElementWithSeparator("configs")
            // A null parse result means false. A configs element with no children counts as
            // success and adds nothing.
            val children = configs.children ?: return true
            val size = children.size
            var defaultElem: XmlElement? = null
            // The first pass only finds the first config whose id is "default", compared
            // case-insensitively. Its values are applied before every other config.
            for (i in 0 until size) {
                val elem = children[i]
                if (Util.equalsOrIgnoreCase(elem.name, "config", true)) {
                    if (Util.equalsOrIgnoreCase(elem.getAttribute("id"), "default", true)) {
                        defaultElem = elem
                        break
                    }
                }
            }
            val size2 = children.size
            for (i in 0 until size2) {
                val elem = children[i]
                if (Util.equalsOrIgnoreCase(elem.name, "config", true)) {
                    val id = elem.getAttribute("id")
                    // Configs without an id, and the default itself, are never added. A repeated
                    // id overwrites the earlier entry.
                    if (id != null && !Util.equalsOrIgnoreCase(id, "default", true)) {
                        val config = AppConfig()
                        // The default is filled first so the specific config only overrides fields
                        // whose trimmed text is non-null. Every other field keeps the default's
                        // value.
                        if (defaultElem != null) {
                            fillAppConfig(defaultElem, config)
                        }
                        fillAppConfig(elem, config)
                        out[id] = config
                    }
                }
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            // Entries already put into out stay there, so on false the caller may hold a partial
            // map.
            return false
        }

    }

    /**
     * appConfigのパース
     */
    @JvmStatic
    fun parseAppConfig(xml: String?, out: AppConfig): Boolean {
        try {
            val doc = parse(xml) ?: return false

            /* extract <config> */
            val config = doc.findElementWithSeparator("config") ?: return true
            // If no config element exists, the method has already returned true and out is
            // unchanged.
            fillAppConfig(config, out)

            return true

        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

    }

    /**
     * Each field is set only when its element has non-null trimmed text, so repeated calls overlay
     * values. config must not be null.
     */
    private fun fillAppConfig(config: XmlElement?, out: AppConfig) {
        /* extract <adType> */
        val adType = config!!.requireElementWithSeparator("adType")
        val adTypeStr = adType.trimmedText
        if (adTypeStr != null) {
            // Any value outside 1 to 5 maps to UNKNOWN, including the fallback of -1.
            val tmp = Util.parseInt(adTypeStr, -1)
            val adType = when (tmp) {
                AD_TYPE_AOL -> AdType.AOL
                AD_TYPE_CCI -> AdType.CCI
                AD_TYPE_DFP -> AdType.DFP
                AD_TYPE_ULIZA -> AdType.ULIZA
                AD_TYPE_ADOBE -> AdType.ADOBE
                else -> AdType.UNKNOWN
            }
            out.setAdType(adType)
        }

        /* extract <adShowClickThrough> */
        val adShowClickThrough = config.requireElementWithSeparator("adShowClickThrough")
        val adShowClickThroughStr = adShowClickThrough.trimmedText
        if (adShowClickThroughStr != null) {
            val isEnabled = Util.parseBoolean(adShowClickThroughStr, false)
            out.setEnabled(isEnabled)
        }

        /* extract <appInfoUrl> */
        val appInfo = config.requireElementWithSeparator("appInfoUrl")
        val appInfoUrl = appInfo.trimmedText
        if (appInfoUrl != null) {
            out.setConfigId(appInfoUrl)
        }

        /* extract <adBaseUri> */
        val adUrl = config.requireElementWithSeparator("adBaseUri").trimmedText ?: config.requireElementWithSeparator("adBaseUri/android").trimmedText
        // The element's own text takes priority. The android child is read only when that text is
        // null.
        if (adUrl != null) {
            out.setAdUrl(adUrl)
        }

        /* extract <vmapBaseUri> */
        val playerUrl = config.requireElementWithSeparator("vmapBaseUri").trimmedText ?: config.requireElementWithSeparator("vmapBaseUri/android").trimmedText
        // Same lookup order as adBaseUri: direct text first, then the android child.
        if (playerUrl != null) {
            out.setPlayerUrl(playerUrl)
        }

        /* extract <adEnabled> */
        val sendLog = config.requireElementWithSeparator("adEnabled")
        val sendLogStr = sendLog.trimmedText
        if (sendLogStr != null) {
            val isSendLog = Util.parseBoolean(sendLogStr, false)

            out.setSendLog(isSendLog)
        }

        /* extract <adIgnoreTouch> */
        val resumeEnabled = config.requireElementWithSeparator("adIgnoreTouch")
        val resumeEnabledStr = resumeEnabled.trimmedText
        if (resumeEnabledStr != null) {
            val isResumeEnabled = Util.parseBoolean(resumeEnabledStr, false)

            out.setResumeEnabled(isResumeEnabled)
        }

        /* extract <adCountdownText> */
        val adTag = config.requireElementWithSeparator("adCountdownText")
        val adTagStr = adTag.trimmedText
        if (adTagStr != null) {
            out.setAdTag(adTagStr)
        }

        /* extract <adPreCount> */
        val maxBitrate = config.requireElementWithSeparator("adPreCount")
        val maxBitrateStr = maxBitrate.trimmedText
        if (maxBitrateStr != null) {
            // These three counts use a fallback of 1 when the text does not parse.
            val maxBitrateVal = Util.parseInt(maxBitrateStr, 1)
            out.setMaxBitrate(maxBitrateVal)
        }

        /* extract <adMidCount> */
        val minBitrate = config.requireElementWithSeparator("adMidCount")
        val minBitrateStr = minBitrate.trimmedText
        if (minBitrateStr != null) {
            val minBitrateVal = Util.parseInt(minBitrateStr, 1)
            out.setMinBitrate(minBitrateVal)
        }

        /* extract <adPostCount> */
        val defaultBitrate = config.requireElementWithSeparator("adPostCount")
        val defaultBitrateStr = defaultBitrate.trimmedText
        if (defaultBitrateStr != null) {
            val defaultBitrateVal = Util.parseInt(defaultBitrateStr, 1)
            out.setDefaultBitrate(defaultBitrateVal)
        }

        /* extract <vr> */
        val vr = config.requireElementWithSeparator("vr")
        val vrStr = vr.trimmedText
        if (vrStr != null) {
            // Text that is not a boolean yields the false fallback.
            val vrVal = Util.parseBoolean(Util.trim(vrStr), false)
            out.setShowControls(vrVal)
        }

        /* extract <lowBitrateMode/maxBitrate> */
        val adCount = config.requireElementWithSeparator("lowBitrateMode/maxBitrate")
        val adCountStr = adCount.trimmedText
        if (adCountStr != null) {
            // These numeric fields use a fallback of 0, unlike the 1 used for the counts above.
            out.setAdCount(Util.parseInt(adCountStr, 0))
        }

        /* extract <autoBitrateMode/maxBitrate> */
        val retryCount = config.requireElementWithSeparator("autoBitrateMode/maxBitrate")
        val retryCountStr = retryCount.trimmedText
        if (retryCountStr != null) {
            out.setRetryCount(Util.parseInt(retryCountStr, 0))
        }

        /* extract <maxResumeInfo> */
        val timeout = config.requireElementWithSeparator("maxResumeInfo")
        val timeoutStr = timeout.trimmedText
        if (timeoutStr != null) {
            out.setTimeout(Util.parseInt(timeoutStr, 0))
        }

        /* extract <adSiteId> */
        val language = config.requireElementWithSeparator("adSiteId")
        val languageStr = language.trimmedText
        if (languageStr != null) {
            out.setLanguage(languageStr)
        }
    }
}

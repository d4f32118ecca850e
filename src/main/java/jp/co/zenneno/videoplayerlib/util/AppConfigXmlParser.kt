/*
 * Turns config XML into AppConfig objects. parseAppConfigs builds one AppConfig per config element
 * that has an id, layering it over the config whose id is default. parseAppConfig fills one
 * caller-supplied AppConfig from a single config element. Both hand field extraction to
 * fillAppConfig, and both return false when parse yields null or anything throws. fillAppConfig
 * writes a field only when the element's trimmed text is non-null, so values already present, from
 * the default config or in the caller's object, survive.
 */
package jp.co.zenneno.videoplayerlib.util

import jp.co.zenneno.videoplayerlib.model.AdType
import jp.co.zenneno.videoplayerlib.model.AppConfig

/**
 * appConfig情報をパースする
 */
object AppConfigXmlParser : XmlParser() {
    /**
     * Numeric codes read from the adType text; fillAppConfig maps 1 to 5 to the matching AdType
     * and any other value to UNKNOWN.
     */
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
            // A null document returns false before anything is written to out.
            val doc = parse(xml) ?: return false
            val configs = doc.requireElementWithSeparator("configs")
            // A configs element with null children returns true and leaves out untouched.
            val children = configs.children ?: return true
            val size = children.size
            // First pass: only the first config whose id matches default is kept, and the loop
            // stops there.
            var defaultElem: XmlElement? = null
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
            // Second pass: each config with a non-null id other than default gets a fresh
            // AppConfig, filled first from the default element and then from its own, so its own
            // non-null values win. For example, if default has adType 3 and config x has adType 1,
            // x ends up AOL; if x's adType text is null, x keeps DFP.
            for (i in 0 until size2) {
                val elem = children[i]
                if (Util.equalsOrIgnoreCase(elem.name, "config", true)) {
                    val id = elem.getAttribute("id")
                    if (id != null && !Util.equalsOrIgnoreCase(id, "default", true)) {
                        val config = AppConfig()
                        if (defaultElem != null) {
                            fillAppConfig(defaultElem, config)
                        }
                        fillAppConfig(elem, config)
                        // A repeated id overwrites the earlier entry, and entries already put into
                        // out remain if a later config throws.
                        out[id] = config
                    }
                }
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

    }

    /**
     * appConfigのパース
     */
    @JvmStatic
    fun parseAppConfig(xml: String?, out: AppConfig): Boolean {
        try {
            // An unparsable document returns false; a document with no config element returns true
            // and leaves out as it was.
            val doc = parse(xml) ?: return false

            /* extract <config> */
            val config = doc.findElementWithSeparator("config") ?: return true
            fillAppConfig(config, out)

            return true

        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

    }

    /**
     * Copies each known child's trimmed text into out, converting numbers and booleans through the
     * Util parsers and their fallbacks; the !! makes a null element throw, and both public callers
     * catch that.
     */
    private fun fillAppConfig(config: XmlElement?, out: AppConfig) {
        /* extract <adType> */
        val adType = config!!.requireElementWithSeparator("adType")
        val adTypeStr = adType.getTrimmedText()
        if (adTypeStr != null) {
            // Unparsable text gives -1, which falls through to UNKNOWN; for example "4" becomes
            // ULIZA and "abc" becomes UNKNOWN.
            val tmp = Util.parseInt(adTypeStr, -1)
            val adType = when (tmp) {
                AD_TYPE_AOL -> AdType.AOL
                AD_TYPE_CCI -> AdType.CCI
                AD_TYPE_DFP -> AdType.DFP
                AD_TYPE_ULIZA -> AdType.ULIZA
                AD_TYPE_ADOBE -> AdType.ADOBE
                else -> AdType.UNKNOWN
            }
            out.adType = adType
        }

        /* extract <adShowClickThrough> */
        val adShowClickThrough = config.requireElementWithSeparator("adShowClickThrough")
        val adShowClickThroughStr = adShowClickThrough.getTrimmedText()
        if (adShowClickThroughStr != null) {
            // The adShowClickThrough value is stored in isEnabled and is false when unparsable.
            val isEnabled = Util.parseBoolean(adShowClickThroughStr, false)
            out.isEnabled = isEnabled
        }

        /* extract <appInfoUrl> */
        val appInfo = config.requireElementWithSeparator("appInfoUrl")
        val appInfoUrl = appInfo.getTrimmedText()
        if (appInfoUrl != null) {
            // The appInfoUrl text is stored as configId.
            out.configId = appInfoUrl
        }

        /* extract <adBaseUri> */
        val adUrl = config.requireElementWithSeparator("adBaseUri").getTrimmedText() ?: config.requireElementWithSeparator("adBaseUri/android").getTrimmedText()
        if (adUrl != null) {
            out.adUrl = adUrl
        }

        /* extract <vmapBaseUri> */
        val playerUrl = config.requireElementWithSeparator("vmapBaseUri").getTrimmedText() ?: config.requireElementWithSeparator("vmapBaseUri/android").getTrimmedText()
        if (playerUrl != null) {
            out.playerUrl = playerUrl
        }

        /* extract <adEnabled> */
        val sendLog = config.requireElementWithSeparator("adEnabled")
        // adEnabled is stored as isSendLog, and adIgnoreTouch below is stored as isResumeEnabled;
        // both are false when unparsable.
        val sendLogStr = sendLog.getTrimmedText()
        if (sendLogStr != null) {
            val isSendLog = Util.parseBoolean(sendLogStr, false)

            out.isSendLog = isSendLog
        }

        /* extract <adIgnoreTouch> */
        val resumeEnabled = config.requireElementWithSeparator("adIgnoreTouch")
        val resumeEnabledStr = resumeEnabled.getTrimmedText()
        if (resumeEnabledStr != null) {
            val isResumeEnabled = Util.parseBoolean(resumeEnabledStr, false)

            out.isResumeEnabled = isResumeEnabled
        }

        /* extract <adCountdownText> */
        val adTag = config.requireElementWithSeparator("adCountdownText")
        val adTagStr = adTag.getTrimmedText()
        if (adTagStr != null) {
            // adCountdownText is kept as adTag without conversion.
            out.adTag = adTagStr
        }

        /* extract <adPreCount> */
        val maxBitrate = config.requireElementWithSeparator("adPreCount")
        val maxBitrateStr = maxBitrate.getTrimmedText()
        if (maxBitrateStr != null) {
            // The ad counts map pre to maxBitrate, mid to minBitrate and post to defaultBitrate,
            // and each is 1 when unparsable.
            val maxBitrateVal = Util.parseInt(maxBitrateStr, 1)
            out.maxBitrate = maxBitrateVal
        }

        /* extract <adMidCount> */
        val minBitrate = config.requireElementWithSeparator("adMidCount")
        val minBitrateStr = minBitrate.getTrimmedText()
        if (minBitrateStr != null) {
            val minBitrateVal = Util.parseInt(minBitrateStr, 1)
            out.minBitrate = minBitrateVal
        }

        /* extract <adPostCount> */
        val defaultBitrate = config.requireElementWithSeparator("adPostCount")
        val defaultBitrateStr = defaultBitrate.getTrimmedText()
        if (defaultBitrateStr != null) {
            val defaultBitrateVal = Util.parseInt(defaultBitrateStr, 1)
            out.defaultBitrate = defaultBitrateVal
        }

        /* extract <vr> */
        val vr = config.requireElementWithSeparator("vr")
        val vrStr = vr.getTrimmedText()
        if (vrStr != null) {
            // vr is stored as isShowControls, and its text is trimmed once more before parsing.
            val vrVal = Util.parseBoolean(Util.trim(vrStr), false)
            out.isShowControls = vrVal
        }

        /* extract <lowBitrateMode/maxBitrate> */
        val adCount = config.requireElementWithSeparator("lowBitrateMode/maxBitrate")
        val adCountStr = adCount.getTrimmedText()
        if (adCountStr != null) {
            // The two maxBitrate paths fill adCount and retryCount, and maxResumeInfo below fills
            // timeout; each is 0 when unparsable.
            out.adCount = Util.parseInt(adCountStr, 0)
        }

        /* extract <autoBitrateMode/maxBitrate> */
        val retryCount = config.requireElementWithSeparator("autoBitrateMode/maxBitrate")
        val retryCountStr = retryCount.getTrimmedText()
        if (retryCountStr != null) {
            out.retryCount = Util.parseInt(retryCountStr, 0)
        }

        /* extract <maxResumeInfo> */
        val timeout = config.requireElementWithSeparator("maxResumeInfo")
        val timeoutStr = timeout.getTrimmedText()
        if (timeoutStr != null) {
            out.timeout = Util.parseInt(timeoutStr, 0)
        }

        /* extract <adSiteId> */
        val language = config.requireElementWithSeparator("adSiteId")
        val languageStr = language.getTrimmedText()
        if (languageStr != null) {
            // adSiteId is stored as language.
            out.language = languageStr
        }
    }
}

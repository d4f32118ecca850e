package jp.co.zenneno.videoplayerlib.model

/**
 * UNKNOWN is the default adType in AppConfig.
 */
enum class AdType {
    /**
     * AOL AD server
     */
    AOL,
    /**
     * CCI AD SERVER
     */
    CCI,
    /**
     * DFP AD SERVER
     */
    DFP,
    /**
     * Uliza AD SERVER
     */
    ULIZA,
    /**
     * Adobe AD SERVER
     */
    ADOBE,
    /**
     * UNKNOWN AD SERVER
     */
    UNKNOWN
}

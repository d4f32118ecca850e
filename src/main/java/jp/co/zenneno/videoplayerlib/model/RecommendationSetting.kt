package jp.co.zenneno.videoplayerlib.model

/**
 * Ordered from fetch-and-render down to no fetch at all.
 */
enum class RecommendationSetting {
    /**
     * Fetch and render Brightcove Recommendations
     */
    ENABLED,
    /**
     * Fetch Brightcove Recommendations but do not render them, so that
     * you can provide rendering
     */
    NO_UI,
    /**
     * Do not fetch any Brightcove Recommendations at all
     */
    DISABLED
}

package jp.co.zenneno.videoplayerlib.util

/**
 * The app's build variant, as the player was told it.
 */
object BuildTypeConfig {
    private var buildType: String? = null

    fun setBuildType(type: String?) {
        buildType = type
    }
}

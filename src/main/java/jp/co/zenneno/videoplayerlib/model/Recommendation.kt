package jp.co.zenneno.videoplayerlib.model

/**
 * An episode offered on the end screen and in up next.
 */
interface Recommendation {
    val id: String?
    val title: String?
    val thumbnail: String?
}

/*
 * Turns a video's parsed cue points into ads: they join the fragment's list, then each
 * point-in-time cue there sets the shared builder's time offset before one ad is built.
 */
package jp.co.quarator.videoplayer

import jp.co.zenneno.videoplayerlib.util.CuePoint
import jp.melrovio.streaksplayer.model.STRCSAIAd

internal fun addCueAds(
    fragment: StreaksBCVideoPlayerFragment,
    videoId: String,
    sai: STRCSAIAd.Builder,
    ads: MutableList<STRCSAIAd>
) {
    // With no parsed cue points, no ads are added.
    val cuePoints = fragment.parseCuePoints(videoId) ?: return
    fragment.cuePoints?.addAll(cuePoints)
    fragment.cuePoints?.map { cuePoint ->
        // only point-in-time cue points become ads
        if (cuePoint.positionType == CuePoint.PositionType.POINT_IN_TIME) {
            sai.timeOffset("${cuePoint.position}")
            ads.add(sai.build())
        }
    }
}

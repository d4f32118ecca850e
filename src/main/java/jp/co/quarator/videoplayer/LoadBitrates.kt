package jp.co.quarator.videoplayer

import jp.melrovio.streaksplayer.model.STRMedia
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Load bitrates for the current source and apply the quality type.
 *
 * @param media media whose current source is used.
 * @param fragment player Fragment.
 */
internal suspend fun loadBitrates(media: STRMedia, fragment: StreaksBCVideoPlayerFragment) {
    // A missing source or URL leaves the shared bitrate list unchanged.
    val source = media.currentSource ?: return
    val videoUrl = source.videoUrl ?: return
    // refresh list (the playlist is fetched off the main thread)
    val bitrates = withContext(Dispatchers.IO) { fragment.parseVariantBandwidths(videoUrl) }
    StreaksBCVideoPlayerFragment.integerList.clear()
    StreaksBCVideoPlayerFragment.integerList.addAll(bitrates)
    // Without a quality type of the program, the selected one is applied again.
    fragment.applyBitrateLimit(fragment.programInfo?.getQualityType() ?: fragment.getSelectedQuality())
}

package jp.co.quarator.videoplayer

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import jp.co.zenneno.videoplayerlib.util.Util
import jp.melrovio.streaksplayer.model.STRMedia

/**
 * Follows the player screen's lifecycle for one media and reports when viewing of a live media
 * starts and stops.
 */
internal class STRCTAReporter(private val context: Context, private val media: STRMedia) : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        if (media.isLive) Util.log("live viewing started: ${media.id}")
    }

    override fun onStop(owner: LifecycleOwner) {
        if (media.isLive) Util.log("live viewing stopped: ${media.id}")
    }
}

package jp.telrolix.vplayer.free.UI.EpisodeDetail

import android.view.View
import jp.telrolix.vplayer.free.BaseActivity
import jp.telrolix.vplayer.free.Model.ChatModel
import jp.telrolix.vplayer.free.Model.ItemChat
import jp.telrolix.vplayer.free.UI.chats.ChatFragment

/**
 * Episode detail: the player on top, the episode's content and next episodes below.
 */
class EpisodeDetailActivity : BaseActivity() {

    var chatItems = ArrayList<ItemChat>()
    var chatModel: ChatModel? = null
    var chatFragment: ChatFragment? = null
    var playerListener: NextEpisodeAdapter? = null
    var rootLayout: View? = null
    var isControllerNeedsUpdate = false
    var programTitle: String? = null
    var programId: String? = null
    var episodeId: String? = null
    var videoId: String? = null
    private var playbackPositionMs = 0L

    fun getPageName(): String = episodeId ?: ""

    fun onProgressChanged(progress: Int, offset: Int) {
    }

    fun setPlaybackPositionMs(time: Long) {
        playbackPositionMs = time
    }

    fun closeQuestionnaire() {
    }
}

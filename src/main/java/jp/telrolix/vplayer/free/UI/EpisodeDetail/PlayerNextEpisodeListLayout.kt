/*
 * A self-inflating panel with a horizontal episode list backed by NextEpisodeAdapter2, a close
 * button and a program title. It keeps its own copy of the episodes so it can find the playing
 * one's index. Call setData before setEpisodeIdPlaying, because the index is searched in that
 * stored list. Both show and setEpisodeIdPlaying scroll the playing episode to 89dp from the
 * list's leading edge. Closing notifies the close listener and then hides the panel.
 */
package jp.telrolix.vplayer.free.UI.EpisodeDetail

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Model.Episode
import jp.telrolix.vplayer.free.ResourceIds.IdRes
import jp.telrolix.vplayer.free.ResourceIds.LayoutRes

class PlayerNextEpisodeListLayout(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs) {

    private var recyclerView: RecyclerView? = null
    private var adapter: NextEpisodeAdapter2? = null
    /**
     * Becomes -1 when setEpisodeIdPlaying finds no episode with a matching description.
     */
    private var playingIndex = 0
    private var closeListener: CloseListener? = null

    /**
     * Kept only for the index lookup. The adapter holds its own copy.
     */
    private val episodes = mutableListOf<Episode>()
    private var closeButton: AppCompatImageView? = null
    private var programTitleView: AppCompatTextView? = null

    init {
        // Passing this as root attaches the inflated children directly to this layout.
        val view =
            LayoutInflater.from(context).inflate(LayoutRes.player_next_episode_list_layout, this)
        initViews(view)
    }

    private fun initViews(rootView: View) {
        recyclerView = rootView.findViewById(IdRes.rcv_player_next_episode)
        closeButton = rootView.findViewById(IdRes.btn_close_player_next_episode)
        programTitleView = rootView.findViewById(IdRes.program_title_player_next_episode_list)

        closeButton?.setOnClickListener(::onCloseClicked)
        recyclerView?.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // Every item gets 15dp on both sides, so neighbouring items sit 30dp apart.
        recyclerView?.addItemDecoration(SpacingDecoration(AppConfigHelper.dpToPxXdpi(context, 15f), false))
        adapter = NextEpisodeAdapter2(context)
        recyclerView?.adapter = adapter

    }

    /**
     * The listener is told before the panel hides, so it still sees the panel as showing.
     */
    private fun onCloseClicked(v: View) {
        closeListener?.onClose()
        hide()
    }

    /**
     * Uses an offset rather than plain scrolling, so the playing item lands at a fixed 89dp from
     * the start instead of merely somewhere on screen.
     */
    private fun scrollToPlayingEpisode() {
        (recyclerView?.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
            playingIndex,
            AppConfigHelper.dpToPxXdpi(context, 89f)
        )
    }

    val isShowing: Boolean
        get() = visibility == VISIBLE

    fun hide() {
        visibility = GONE
    }

    fun show() {
        visibility = VISIBLE
        scrollToPlayingEpisode()
    }

    fun setData(list: List<Episode>) {
        this.episodes.clear()
        this.episodes.addAll(list)
        // The adapter copies the list, so both copies start out identical.
        adapter?.setEpisodes(list)
    }

    fun setEpisodeIdPlaying(id: String) {
        // The adapter does not redraw here. Only rows bound later show the new playing state.
        adapter?.setPlayingEpisodeId(id)
        // The same description match as the adapter uses. A missing id gives -1.
        playingIndex = episodes.indexOfFirst { episode -> episode.description == id }
        scrollToPlayingEpisode()
    }

    fun setListener(listener: NextEpisodeAdapter2.EpisodeSelectionListener?) {
        // The adapter is created during init, so it already exists by the time this is called.
        adapter?.setListener(listener)
    }

    fun setPlayerNextEpisodeLayoutListener(closeListener: CloseListener?) {
        this.closeListener = closeListener
    }

    fun setProgramTitle(title: String) {
        programTitleView?.text = title
    }

    /**
     * Sets the same left and right inset on every item, whatever its position.
     */
    class SpacingDecoration(private val spacing: Int, val includeEdge: Boolean) :
        RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            outRect.apply {
                left = spacing
                right = spacing
            }
        }

    }

    interface CloseListener {
        fun onClose()
    }
}

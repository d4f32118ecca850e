/*
 * Lists the episodes recorded in play_history, joined to their episode and programme rows. It
 * keeps those whose streaming end time is still ahead and puts the most recently updated first.
 * The view and its ViewingAdapter are built once in onViewCreated. reloadList refills them on each
 * resume while the fragment is visible and reports the count to the page listener the pager passes
 * in. Tapping a row reaches onEpisodeSectionChanged, which opens the episode's detail screen.
 */
package jp.telrolix.vplayer.free

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.telrolix.vplayer.free.Adapter.ViewingAdapter
import jp.telrolix.vplayer.free.Interface.EpisodeListener
import jp.telrolix.vplayer.free.Interface.SectionType
import jp.telrolix.vplayer.free.Model.EmptyState
import jp.telrolix.vplayer.free.Model.EmptyType
import jp.telrolix.vplayer.free.Model.Episode
import jp.telrolix.vplayer.free.UI.EpisodeDetail.EpisodeDetailActivity
import jp.telrolix.vplayer.free.UI.WatchingFavorite.WatchingFavoritePageAdapter

/**
 * マイリストの「視聴履歴」タブ：再生したエピソード（play_history）のうち配信中のものを新しい順に。
 */
class PlayHistoryFragment : Fragment(), EpisodeListener {

    private var recyclerView: RecyclerView? = null
    private var adapter: ViewingAdapter? = null
    private var watchingListener: WatchingFavoritePageAdapter.PageChangeListener? = null
    /**
     * The number of episode rows from the last reload, counted before any empty placeholder is
     * added; 0 until reloadList runs.
     */
    private var episodeCount = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_play_history, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.rcv_viewing_list)
        recyclerView?.layoutManager = LinearLayoutManager(activity)
        adapter = ViewingAdapter(requireContext(), SectionType.WATCHING)
        adapter?.listener = this
        recyclerView?.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // A hidden page is not reloaded; the query runs only for a visible one.
        if (!isHidden) reloadList()
    }

    fun setWatchingListener(listener: WatchingFavoritePageAdapter.PageChangeListener) {
        watchingListener = listener
    }

    fun getRankingCount(): Int = episodeCount

    fun reloadList() {
        // A history row matches an episode by either episode_id or mdas_id. A row whose
        // streaming_end_ts is not later than the current time in ms drops out. For duration, the
        // length recorded by the player wins over the catalogue's.
        val items = ArrayList<Any>()
        // ViewLaterFragment と同じ列の並び（Episode.Screen.VIEWING）
        CatalogDbHelper.getInstance(context).readableDatabase.query(
            "play_history JOIN episodes ON (episodes.episode_id = play_history.episode_id OR episodes.mdas_id = play_history.episode_id) JOIN programs ON programs.program_id = episodes.program_id",
            arrayOf("episodes.rowid AS _id", "episodes.episode_id", "episodes.thumbnail", "programs.title AS program_title", "episodes.title AS episode_title", "episodes.streaming_end_date", "episodes.streaming_start_ts", "episodes.streaming_end_ts", "coalesce(play_history.detected_length, episodes.duration) AS duration", "programs.type AS program_type", "episodes.oa_start_date", "play_history.position", "episodes.display_streaming_end_date", "programs.tvchannel", "play_history.updated_at", "play_history.program_id", "episodes.mdas_id"),
            "episodes.streaming_end_ts > CAST(? AS INTEGER)", arrayOf(System.currentTimeMillis().toString()),
            null, null, "play_history.updated_at DESC"
        ).use { cursor ->
            while (cursor.moveToNext()) items.add(Episode(cursor, Episode.Screen.VIEWING))
        }
        // Counted before the placeholder, so an empty history reports 0 rather than 1.
        episodeCount = items.size
        watchingListener?.onPageChanged(episodeCount, 0)
        // An empty list switches the adapter to the RANKING section type and shows one EmptyState
        // row in place of the episodes.
        adapter?.setCurrentSectionType(if (items.isEmpty()) SectionType.RANKING else SectionType.WATCHING)
        if (items.isEmpty()) items.add(EmptyState(EmptyType.RANKING))
        adapter?.setItems(items)
    }

    fun scrollToTop() {
        recyclerView?.smoothScrollToPosition(0)
    }

    override fun onEpisodeClicked(episode: Episode?) {}

    override fun onEpisodeWatchedChanged(episode: Episode, watched: Boolean) {}

    override fun onEpisodeSectionChanged(episode: Episode?, section: SectionType) {
        // commit writes the referrer synchronously, before the detail screen starts.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putString("video_page_referrer", "watching").commit()
        // fromParts builds episode:<id> from the episode's description field, the form
        // EpisodeDetailActivity reads as the scheme-specific part.
        startActivity(Intent(activity, EpisodeDetailActivity::class.java).setData(Uri.fromParts("episode", episode?.description, null)))
    }
}

/*
 * Lists the user's pinned episodes that are still streaming, and lets the user remove them either
 * by swiping (with undo) or through a multi-select edit mode with a confirmation dialog.
 * refreshList restarts loader 0. onCreateLoader then rereads the pinned map from PreferenceStore,
 * and onLoadFinished orders the rows by that map, feeds the adapter and sets the empty state. When
 * the list is empty, setEmptyState queries up to ten currently streaming episodes and shows them
 * as a LATEST section, where swipes do nothing and the swipe background is not drawn. editMode and
 * selectedKeys are shared by the click handlers, setEditMode and the adapter; setEditMode never
 * writes editMode, so each caller flips the flag itself. Removing an episode unpins it and may
 * cancel its expiration alarm.
 */
package jp.telrolix.vplayer.free

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.LinkedList

import jp.telrolix.vplayer.free.Adapter.ViewingAdapter
import jp.telrolix.vplayer.free.Control.GAHelper
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.CancellableTask
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.PreferenceStore
import jp.telrolix.vplayer.free.Helper.Decorate.SwipeActionDecorator
import jp.telrolix.vplayer.free.Interface.EpisodeListener
import jp.telrolix.vplayer.free.Interface.SectionType
import jp.telrolix.vplayer.free.Model.EmptyState
import jp.telrolix.vplayer.free.Model.EmptyType
import jp.telrolix.vplayer.free.Model.Episode
import jp.telrolix.vplayer.free.UI.EpisodeDetail.EpisodeDetailActivity
import jp.telrolix.vplayer.free.UI.WatchingFavorite.WatchingFavoriteFragment
import jp.telrolix.vplayer.free.UI.WatchingFavorite.WatchingFavoritePageAdapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ViewLaterFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, EpisodeListener {

    /**
     * Image loader callbacks registered under loader id 1, apart from the episode cursor loader on
     * id 0; reset and dropped in onDestroyView.
     */
    private var loaderController: ImageLoadCallbacks? = null

    /**
     * Custom view of the activity's support action bar; the right, select-all and title views are
     * looked up inside it.
     */
    private var actionBarView: View? = null

    private var editLayout: View? = null

    private var deleteButton: Button? = null

    private var progressBar: ProgressBar? = null

    private var rightButton: Button? = null

    private var selectAllButton: Button? = null

    private var titleView: TextView? = null

    /**
     * True while the multi-select edit mode is shown; setEditMode only updates views, so every
     * path that changes mode assigns this field itself.
     */
    private var editMode: Boolean = false

    protected var database: SQLiteDatabase? = null

    /**
     * Edit-mode selection: each key is an episode identifier mapped to "IS_CHECK", and a key's
     * presence alone marks the row as checked; setEditMode replaces the map with a fresh one.
     */
    private var selectedKeys: HashMap<String, String>? = null

    private var confirmDialog: AlertDialog? = null

    private var startTimeMillis: Long = 0

    private var prefs: SharedPreferences? = null

    private var listener: WatchingFavoritePageAdapter.PageChangeListener? = null

    /**
     * Set by setEmptyState from the adapter count; bindRightButton hides the right button while it
     * is true.
     */
    private var empty: Boolean = false

    private var recyclerView: RecyclerView? = null

    private var adapter: ViewingAdapter? = null

    private var rootView: View? = null

    private var widthPixels: Int = 0

    private var heightPixels: Int = 0

    /**
     * Watch-later episodes as displayed, in pinned-map order; select-all, swipe removal and undo
     * index into this list.
     */
    private var items: MutableList<Any> = ArrayList()

    /**
     * Content for the LATEST fallback shown when the watch-later list is empty: an EmptyState
     * header first, then the queried episodes.
     */
    private var latestItems: MutableList<Any> = ArrayList()

    private var pendingEpisode: Episode = Episode()

    /**
     * Keys of episodeIdMap captured at loader creation and used to build the SQL IN list.
     */
    private var keys: ArrayList<String> = ArrayList()

    /**
     * Pinned-episode map reread on each loader creation; onLoadFinished sorts its entries by value
     * to order the rows.
     */
    private var episodeIdMap: HashMap<String, String> = HashMap()
    
    private val job = SupervisorJob()

    /**
     * Main-thread scope for loadLatestEpisodes; the SupervisorJob keeps one failed launch from
     * cancelling others.
     */
    private val scope = CoroutineScope(job + Dispatchers.Main)

    /**
     * Runs on every restartLoader(0), so the query reflects pins added or removed elsewhere since
     * the last load.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        episodeIdMap = PreferenceStore.getPinnedEpisodeMap(context)
        keys = ArrayList(episodeIdMap.keys)
        // ids are embedded as quoted SQL literals, so quotes inside them are doubled
        val questionMarks =
            if (keys.isNotEmpty()) "'" + keys.joinToString("','") { it.replace("'", "''") } + "'" else ""
        // For keys x and o'k the list becomes 'x','o''k'. It fills both IN clauses, so a row
        // matches when either its episode_id or its mdas_id is pinned, and the single bound
        // argument, the current time, drops episodes whose streaming has ended.
        val selection = "(episodes.episode_id IN ($questionMarks) OR episodes.mdas_id IN ($questionMarks)) AND episodes.streaming_end_ts > CAST(? AS INTEGER)"
        // play_history is left-joined so pinned episodes never played still appear, with duration
        // falling back to episodes.duration through coalesce.
        return DatabaseCursorLoader(activity, "episodes LEFT JOIN play_history ON (episodes.episode_id = play_history.episode_id OR episodes.mdas_id = play_history.episode_id) JOIN programs ON programs.program_id = episodes.program_id", arrayOf("episodes.rowid AS _id", "episodes.episode_id", "episodes.thumbnail", "programs.title AS program_title", "episodes.title AS episode_title", "episodes.streaming_end_date", "episodes.streaming_start_ts", "episodes.streaming_end_ts", "coalesce(play_history.detected_length, episodes.duration) AS duration", "programs.type AS program_type", "episodes.oa_start_date", "play_history.position", "episodes.display_streaming_end_date", "programs.tvchannel", "play_history.updated_at", "play_history.program_id", "episodes.mdas_id"), selection, arrayOf(System.currentTimeMillis().toString()), null)
    }

    /**
     * The query has no ORDER BY, so display order is rebuilt here from the pinned map rather than
     * taken from the cursor.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        val pinEpisodes = ArrayList<Episode>()

        while (data.moveToNext()) {
            pinEpisodes.add(Episode(data, Episode.Screen.VIEWING))
        }

        // Reports the raw row count, before key matching, to the page listener with 2 as the page
        // argument.
        listener?.onPageChanged(pinEpisodes.size, 2)

        val validEpisodes = ArrayList<Any>()
        if (pinEpisodes.isNotEmpty()) {
            val keySet = episodeIdMap
            val sortedEntries = LinkedList(keySet.entries)

            // Descending order of the map values as strings, compared lexicographically, so a
            // value "9" sorts ahead of "10".
            Collections.sort(sortedEntries) { o1, o2 -> o2.value.compareTo(o1.value) }

            // Each entry yields at most one episode, the first row whose title or description
            // equals the key; pinned keys with no live row are skipped.
            for (entry in sortedEntries) {
                val key = entry.key
                for (episode in pinEpisodes) {
                    if (key == episode.title || key == episode.description) {
                        validEpisodes.add(episode)
                        break 
                    }
                }
            }
        }

        // Switches back to WATCH_LATER in case the adapter last showed the LATEST fallback.
        adapter?.setCurrentSectionType(SectionType.WATCH_LATER)
        items.clear()
        items.addAll(validEpisodes)
        adapter?.setItems(validEpisodes)
        // Emptiness is read from the adapter after setItems; zero rows make setEmptyState load the
        // LATEST fallback.
        if ((adapter?.itemCount ?: 0) <= 0) {
            setEmptyState(true)
        } else {
            setEmptyState(false)
        }
        setProgressVisible(false)
        // Loader 0 is destroyed after each delivery, so later refreshes go through restartLoader,
        // which creates it anew and rereads the pinned map.
        loaderManager.destroyLoader(0)
    }

    /**
     * Runs queryEpisodes on the Main dispatcher. Only when at least one row comes back are
     * latestItems rebuilt and handed to the adapter under LATEST; otherwise the adapter keeps its
     * last items. The cursor is closed either way.
     */
    private fun loadLatestEpisodes() {
        scope.launch {
            val data = queryEpisodes(0)

            if (data != null && data.count > 0) {
                latestItems.clear()

                val empty = EmptyState(EmptyType.LATEST)
                latestItems.add(empty)

                while (data.moveToNext()) {
                    latestItems.add(Episode(data, Episode.Screen.VIEWING))
                }

                adapter?.setCurrentSectionType(SectionType.LATEST)
                adapter?.setItems(latestItems)
            }

            data?.close()
        }
    }

    /**
     * Returns up to ten episodes whose streaming window contains now (start before, end after),
     * newest start first, limited to the given genre_id and ikkyoflag 0. The time and genre are
     * written into the WHERE string, not bound. Because genre_id is tested in WHERE, rows without
     * a genre_programs match are filtered out despite the LEFT JOIN.
     */
    private fun queryEpisodes(genreId: Int): Cursor? {
        val timestamp = System.currentTimeMillis()
        val database = CatalogDbHelper.getInstance(context).database
        return database.query(
            "episodes " +
                    "JOIN programs ON programs.program_id = episodes.program_id " +
                    "LEFT JOIN genre_programs ON genre_programs.program_id = programs.program_id " +
                    "LEFT JOIN play_history ON play_history.program_id = episodes.program_id " +
                    "AND (play_history.episode_id = episodes.episode_id OR play_history.episode_id = episodes.mdas_id) ",
            arrayOf(
                "episodes.rowid AS _id",
                "episodes.episode_id",
                "episodes.thumbnail",
                "programs.title AS program_title",
                "episodes.title AS episode_title",
                "episodes.streaming_end_date",
                "episodes.streaming_start_ts",
                "episodes.streaming_end_ts",
                "coalesce(play_history.detected_length, episodes.duration) AS duration",
                "programs.type AS program_type",
                "episodes.oa_start_date",
                "play_history.position",
                "episodes.display_streaming_end_date",
                "programs.tvchannel",
                "play_history.updated_at",
                "episodes.program_id",
                "episodes.mdas_id"
            ),
            "episodes.streaming_end_ts > CAST($timestamp AS INTEGER) " +
                    "AND episodes.streaming_start_ts < CAST($timestamp AS INTEGER) " +
                    "AND genre_id = $genreId AND episodes.ikkyoflag = 0",
            null, null, null, "episodes.streaming_start_ts DESC", "10"
        )
    }

    /**
     * Empties the adapter when the loader's cursor is released.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        adapter?.setItems(ArrayList())
    }

    /**
     * Acts only when attached, visible and user-visible. The title follows the activity's top
     * fragment: txt_pin when this fragment is on top, my_list when a WatchingFavoriteFragment is
     * on top and the right button reads edit.
     */
    private fun refreshActionBarTitle() {
        if (activity != null && this.isVisible && this.userVisibleHint) {
            val activity5: MainActivity? = activity as MainActivity?
            val topFragment5 = activity5?.getTopFragment()
            when (topFragment5) {
                is ViewLaterFragment -> {
                    this.updateActivityMenu()
                    val activity6: MainActivity? = this.activity as MainActivity?
                    activity6?.setTitleResource(ResourceIds.StringRes.txt_pin)
                }
                is WatchingFavoriteFragment -> {
                    this.updateActivityMenu()
                    if (this.rightButton != null && this.rightButton!!.text?.toString() == this.resources.getString(ResourceIds.StringRes.edit)) {
                        val activity7: MainActivity? = this.activity as MainActivity?
                        activity7?.setTitleResource(ResourceIds.StringRes.my_list)
                    }
                }
            }

        }
    }

    /**
     * Toggles edit mode from a row click. setEditMode receives the new mode while editMode still
     * holds the old one, so the label logic is inverted: old false means entering, which gives
     * cancel. On entering, the clicked title is preselected after setEditMode cleared the map;
     * editMode is flipped only near the end.
     */
    override fun onEpisodeClicked(movie: Episode?) {
        val episode = movie?.title
        setEditMode(!editMode)
        rightButton?.text =
            resources.getString(if (editMode) ResourceIds.StringRes.edit else ResourceIds.StringRes.cancel)
        if (!editMode && episode != null) {
            if (selectedKeys?.get(episode) == null) {
                selectedKeys?.put(episode, "IS_CHECK")
            }
        }
        updateDeleteButton()
        setSelectAllVisible(true)
        editMode = !editMode
        adapter?.notifyDataSetChanged()
    }

    /**
     * In the LATEST section a tap logs analytics and then opens the detail screen. In watch-later
     * edit mode a tap toggles the description in selectedKeys and returns without navigating.
     * Otherwise the description is used as the episode id for the detail screen.
     */
    override fun onEpisodeSectionChanged(episode: Episode?, sectionType: SectionType) {
        val description = episode?.description
        if (sectionType == SectionType.LATEST && episode != null) {
            trackSelectWatchLater(episode)
        } else if (editMode && description != null) {
            val key = selectedKeys?.get(description)
            if (key == null) {
                selectedKeys?.put(description, "IS_CHECK")
            } else {
                selectedKeys?.remove(description)
            }
            updateDeleteButton()
            updateSelectAllText()
            return
        }
        openEpisodeDetail(description)
    }

    /**
     * Logs a "select" event for a tap in the LATEST section, carrying the episode's program and
     * content identifiers.
     */
    private fun trackSelectWatchLater(episode: Episode) {
        val paramMap = hashMapOf(
            "program-title" to episode.series,
            "episode-title" to episode.subtitle,
            "program-id" to episode.note,
            "content-id" to episode.description,
            "section-name" to getString(ResourceIds.StringRes.watch_later_latest_section),
            "screen_type" to "watch_later_list"
        ) as Map<String, Any>
        AnalyticsEvents.logEventWithLocation(requireContext(), "select", "watch_later_list", paramMap, true)
    }

    /**
     * commit() writes the referrer synchronously before the activity starts; the id travels as the
     * scheme-specific part of an "episode:" URI.
     */
    private fun openEpisodeDetail(episodeId: String?) {
        prefs?.edit()?.putString("video_page_referrer", "watch_later")?.commit()
        startActivity(Intent(activity, EpisodeDetailActivity::class.java).setData(Uri.fromParts("episode", episodeId, null)))
    }

    /**
     * Acts only when an episode is unpinned on API 33 or later with notifications off. It then
     * shows the permission dialog and logs the popup view at once, and the open or skip choice
     * through the task's execute and cancel.
     */
    override fun onEpisodeFavoriteChanged(isPin: Boolean, item: Episode) {
        if (isPin || context == null || Build.VERSION.SDK_INT < 33 || AppConfigHelper.isNotificationEnabled(context)) {
            return
        }

        val dialog = Dialog(context!!)
        AppConfigHelper.showPermissionDialog(context, dialog, "watch_later_list", true, object : CancellableTask {
            override fun execute() {
                AnalyticsEvents.logEpisodeEvent(context!!, item, "select_open_notification_watch_later", "notification_watch_later_popup")
            }

            override fun cancel() {
                AnalyticsEvents.logEpisodeEvent(context!!, item, "select_skip_notification_watch_later", "notification_watch_later_popup")
            }
        })

        AnalyticsEvents.logEpisodeEvent(context!!, item, "view_notification_watch_later_popup", "watch_later_list")
    }

    override fun onEpisodeWatchedChanged(movie: Episode, isFavorite: Boolean) {
    }


    /**
     * Shows the progress bar, which stays up until onLoadFinished hides it, and restarts loader 0.
     */
    fun refreshList() {
        trackViewWatchLaterList()
        setProgressVisible(true)
        loaderManager.restartLoader(0, null, this)
    }

    /**
     * The home referrer flag is consumed: it is added to one view event and cleared, so later
     * views carry no referrer.
     */
    private fun trackViewWatchLaterList() {
        if (activity != null) {
            val params: MutableMap<String, Any> = HashMap()

            if (CommonKotlin.fromHomeWatchLater) {
                params["referrer"] = "home_watch_later_list"
                CommonKotlin.fromHomeWatchLater = false
            }

            params["screen_type"] = "my_list"
            AnalyticsEvents.logEventWithLocation(activity, "view_watch_later_list", "my_list", params, true)
        }
    }

    private fun setProgressVisible(visible: Boolean) {
        // 0 and 8 are View.VISIBLE and View.GONE.
        progressBar?.visibility = if (visible) 0 else 8
    }

    fun setListener(pageChangeListener: WatchingFavoritePageAdapter.PageChangeListener) {
        listener = pageChangeListener
    }

    /**
     * Padding is half the stored width-height difference, made positive after integer division:
     * 1080 and 1920 give -420, then 420, passed as both padding arguments.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val padding = Math.abs((widthPixels - heightPixels) / 2)
        AppConfigHelper.applyOrientationPadding(null, activity?.resources?.configuration, getView(), padding, padding)
    }

    /**
     * Runs after onCreateView, so getView() is available for the padding and setupRecyclerView.
     * Missing stored sizes default to 0, which yields zero padding.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        prefs = PreferenceManager.getDefaultSharedPreferences(activity)

        widthPixels = prefs?.getInt("widthPixels", 0) ?: 0
        heightPixels = prefs?.getInt("heightPixels", 0) ?: 0

        val padding = Math.abs((widthPixels - heightPixels) / 2)
        AppConfigHelper.applyOrientationPadding(null, activity?.resources?.configuration, getView(), padding, padding)

        actionBarView = (activity as MainActivity?)?.supportActionBar?.customView

        loaderController = ImageLoadCallbacks(activity, loaderManager, 1)

        setupRecyclerView()

        selectedKeys = HashMap()
    }

    /**
     * The layout must contain these three ids, since the non-null casts throw otherwise.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(ResourceIds.LayoutRes.fragment_later, container, false)

        editLayout = rootView?.findViewById<View>(ResourceIds.IdRes.layout_edit) as RelativeLayout
        deleteButton = rootView?.findViewById<View>(ResourceIds.IdRes.btn_delete) as Button
        progressBar = rootView?.findViewById<View>(ResourceIds.IdRes.progressBar) as ProgressBar

        deleteButton?.setOnClickListener(this)

        return rootView
    }

    /**
     * Releases the image loader and unhooks the adapter's listener before the view goes away; both
     * are rebuilt in onActivityCreated.
     */
    override fun onDestroyView() {
        loaderController?.let {
            it.reset()
            loaderController = null
        }

        adapter?.listener = null
        adapter = null

        super.onDestroyView()
    }

    /**
     * Hidden fragments are skipped here; onHiddenChanged refreshes them when they are shown.
     */
    override fun onResume() {
        super.onResume()
        if (!this.isHidden) {
            refreshList()
        }
    }

    override fun onStart() {
        super.onStart()
        com.treasuredata.android.TreasureData.startSession(context)
        startTimeMillis = System.currentTimeMillis()
        GAHelper.logScreenEnter(context, GAHelper.Screen.HistoryDetail)
    }

    override fun onStop() {
        super.onStop()
        GAHelper.logScreenExit(context, GAHelper.Screen.HistoryDetail)
    }

    /**
     * Becoming menu-visible while visible reloads the list and rebinds the right button; any other
     * change leaves edit mode.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (menuVisible && this.isVisible) {
            loaderManager.restartLoader(0, null, this)
            bindRightButton()
        } else {
            resetEditIfNeeded()
        }
    }

    /**
     * Reads the recycler from getView(), so it needs the inflated view. Without a context no
     * adapter is created, and later adapter calls are skipped by the safe calls.
     */
    private fun setupRecyclerView() {
        val rootView: View? = getView()
        recyclerView = rootView?.findViewById(ResourceIds.IdRes.rcv_viewing_list)
        recyclerView?.layoutManager = LinearLayoutManager(activity)
        recyclerView?.setHasFixedSize(true)

        val context = getContext()
        if (context != null) {
            adapter = ViewingAdapter(context, SectionType.WATCH_LATER)
        }

        recyclerView?.adapter = adapter
        adapter?.listener = this

        AppConfigHelper.attachSwipeHelper(recyclerView, swipeCallback)
    }

    /**
     * Swipe-only callback: drag directions are 0 and onMove refuses moves, while a swipe in either
     * horizontal direction removes an item.
     */
    private var swipeCallback: ItemTouchHelper.SimpleCallback = object : ItemTouchHelper.SimpleCallback(
        0,
        ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
    ) {

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            return false
        }

        // In LATEST a swipe does nothing. Otherwise the position is read before deleteEpisode
        // removes the row, and the snackbar action reinserts the same episode there, then disables
        // its view so undo runs once.
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {
            val sectionType: SectionType? = adapter?.getCurrentSectionType()
            if (sectionType == SectionType.LATEST) {
                return
            }
            
            val episode = adapter?.getEpisode(viewHolder.adapterPosition)

            if (episode != null) {
                pendingEpisode = episode
                val removedPosition = viewHolder.adapterPosition
                deleteEpisode(episode, removedPosition)

                val activity = activity as MainActivity?
                activity?.showSnackbarWithAction({ view ->
                    insertEpisode(episode, removedPosition)
                    view.isEnabled = false
                }, requireContext().resources.getString(ResourceIds.StringRes.deleted_from_later))
            }
        }

        // In LATEST it returns before super.onChildDraw, so the row is not translated. Otherwise
        // it paints the red background and swipe icon for either direction, then lets super move
        // the row.
        override fun onChildDraw(
            c: Canvas,
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            dX: Float,
            dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean
        ) {
            val sectionType: SectionType? = adapter?.getCurrentSectionType()
            if (sectionType == SectionType.LATEST) {
                return
            }

            SwipeActionDecorator.Builder(activity, c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                .setLeftBackgroundColor(ContextCompat.getColor(requireContext(), ResourceIds.ColorRes.background_red_swipe))
                .setRightBackgroundColor(ContextCompat.getColor(requireContext(), ResourceIds.ColorRes.background_red_swipe))
                .setLeftIconRes(ResourceIds.DrawableRes.ic_swipe)
                .setRightIconRes(ResourceIds.DrawableRes.ic_swipe)
                .build()
                .draw()
            super.onChildDraw(
                c,
                recyclerView,
                viewHolder,
                dX,
                dY,
                actionState,
                isCurrentlyActive
            )
        }
    }

    /**
     * Rebuilds the toolbar for this page: settings as the left button, right-button visibility
     * from empty, bottom navigation from editMode, action bar hidden, then rebinds the right and
     * select-all buttons.
     */
    private fun updateActivityMenu() {
        (activity as MainActivity?)?.resetToolbarViews()
        (activity as MainActivity?)?.setRightButtonVisible(empty)
        (activity as MainActivity?)?.setLeftButton(ResourceIds.DrawableRes.ic_settings)
        (activity as MainActivity?)?.updateBottomNavVisibility(editMode)
        (activity as MainActivity?)?.updateActionBarVisibility(false)
        bindRightButton()
        bindSelectAllButton()
    }

    /**
     * Looked up in the action-bar view on each call, with this fragment as click listener, and
     * hidden while the list is empty. On tablets the text size is set in pixels (unit 0) from
     * text_size_large.
     */
    private fun bindRightButton() {
        rightButton = actionBarView?.findViewById<View>(ResourceIds.IdRes.btn_right) as Button
        rightButton?.setOnClickListener(this)
        rightButton?.visibility = if (empty) 8 else 0
        if (prefs != null && AppConfigHelper.isTablet(prefs!!)) {
            rightButton?.setTextSize(0, resources.getDimension(ResourceIds.DimenRes.text_size_large))
        }
    }

    /**
     * Select-all is shown again only if the right button already reads cancel, that is, edit mode
     * is on.
     */
    private fun bindSelectAllButton() {
        selectAllButton = actionBarView?.findViewById<View>(ResourceIds.IdRes.select_all) as Button
        selectAllButton?.setOnClickListener(this)
        titleView = actionBarView?.findViewById<View>(ResourceIds.IdRes.title) as TextView

        if (rightButton != null && rightButton?.text.toString() == resources.getString(ResourceIds.StringRes.cancel)) {
            setSelectAllVisible(true)
        }
    }

    /**
     * btn_right toggles edit mode. For select all, hasItems means not every item is selected: with
     * 1 of 3 selected, all three become selected and the label reads un-select all, while 3 of 3
     * clears the selection and the label reads select all. Delete asks for confirmation and
     * returns without redrawing rows.
     */
    override fun onClick(view: View) {
        val id = view.id
        if (id == ResourceIds.IdRes.btn_right) {
            editMode = !editMode
            setEditMode(editMode)
            rightButton?.let {
                it.text = resources.getString(if (editMode)
                    ResourceIds.StringRes.cancel else ResourceIds.StringRes.edit)
            }
        } else if (id == ResourceIds.IdRes.select_all) {
            var hasItems = false

            if (selectedKeys != null) {
                hasItems = selectedKeys!!.size != items.size
                selectedKeys!!.clear()
            }

            selectAllButton?.let {
                it.text = resources.getString(
                    if (hasItems) ResourceIds.StringRes.txt_un_select_all else ResourceIds.StringRes.txt_select_all
                )
            }

            if (hasItems) {
                var i = 0
                while (i < items.size) {
                    val obj = items[i]
                    if (obj is Episode) {
                        val note = obj.description
                        // Only Episode rows with a non-empty description are selected, keyed by
                        // that description.
                        if (note != null && note != "" && selectedKeys!![note] == null) {
                            selectedKeys!![note] = "IS_CHECK"
                        }
                    }
                    i++
                }
            }
            updateDeleteButton()
        } else {
            if (id == ResourceIds.IdRes.btn_delete) {
                showDeleteConfirm()
            }
            return
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * Edit mode swaps the title for the select-all button and also toggles the activity's left
     * button.
     */
    private fun setSelectAllVisible(visible: Boolean) {
        val mainActivity = activity as MainActivity?
        mainActivity?.setLeftButtonVisibility(visible)
        selectAllButton?.visibility = if (visible) 0 else 8
        titleView?.visibility = if (visible) 8 else 0
    }

    /**
     * An empty watch-later list triggers the LATEST fallback query; the title is refreshed in both
     * cases.
     */
    private fun setEmptyState(isEmpty: Boolean) {
        empty = isEmpty
        if (isEmpty) {
            loadLatestEpisodes()
        }
        refreshActionBarTitle()
    }

    /**
     * Applies a mode to the views only, leaving editMode to the caller. A fresh map replaces
     * selectedKeys, dropping any selection, and the adapter receives that new map along with the
     * mode.
     */
    private fun setEditMode(isEditMode: Boolean) {
        if (selectedKeys != null) {
            selectedKeys?.clear()
            selectedKeys = HashMap()
        }
        if (activity != null) {
            (activity as MainActivity?)?.updateBottomNavVisibility(isEditMode)
        }
        editLayout?.visibility = if (isEditMode) 0 else 8
        updateDeleteButton()
        
        rightButton?.let {
            it.text = resources.getString(if (isEditMode) ResourceIds.StringRes.cancel else ResourceIds.StringRes.edit)
        }
        setSelectAllVisible(isEditMode)
        adapter?.setCheckedState(isEditMode, selectedKeys)
        updateSelectAllText()
    }

    /**
     * Shows un-select all exactly when the selection count equals the item count.
     */
    private fun updateSelectAllText() {
        selectAllButton?.text = resources.getString(
            if (selectedKeys?.size == items.size) ResourceIds.StringRes.txt_un_select_all else ResourceIds.StringRes.txt_select_all
        )
    }

    /**
     * Enabled with the accent color only when at least one key is selected; otherwise disabled and
     * drawn in gray.
     */
    private fun updateDeleteButton() {
        if (deleteButton != null) {
            val gray = -7829368
            if ((selectedKeys?.size ?: 0) > 0) {
                deleteButton?.isEnabled = true
                deleteButton?.setTextColor(resources.getColor(ResourceIds.ColorRes.ws_accept_bg))
            } else {
                deleteButton?.isEnabled = false
                deleteButton?.setTextColor(gray)
            }
        }
    }

    /**
     * The neutral button only dismisses; the positive button runs deleteSelectedEpisodes.
     */
    private fun showDeleteConfirm() {
        confirmDialog = AlertDialog.Builder(activity)
            .setTitle(requireContext().getString(ResourceIds.StringRes.confirm))
            .setMessage(requireContext().getString(ResourceIds.StringRes.confirm_message_later))
            .setNeutralButton(ResourceIds.StringRes.cancel) { _, _ -> }
            .setPositiveButton(ResourceIds.StringRes.delete) { _, _ ->
                deleteSelectedEpisodes()
            }
            .show()
    }

    /**
     * Each selected key is passed as both arguments of unpinEpisodes and setLaterEntry. The loader
     * then reloads asynchronously while edit mode is left; checkEmptyState reads the adapter
     * before the reload, and onLoadFinished sets the empty state again once rows arrive.
     */
    private fun deleteSelectedEpisodes() {
        selectedKeys?.let { keys ->
            val alarmManager = requireContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
            for (entry in keys.entries) {
                val key = entry.key
                PreferenceStore.unpinEpisodes(activity, key, key)
                val isShowPopupWatchLaterFor5 = CommonKotlin.setLaterEntry(requireContext(), key, key, 6000)
                val notificationHashCode = CommonKotlin.alarmCodeOf(key)

                // A scheduled notification for this key is cancelled only when
                // setLaterEntry returns false for it.
                if (CommonKotlin.hasExpirationAlarm(requireContext(), notificationHashCode) && !isShowPopupWatchLaterFor5) {
                    CommonKotlin.cancelExpirationAlarm(requireContext(), alarmManager, notificationHashCode)
                }
            }
        }

        loaderManager.restartLoader(0, null, this)
        editMode = !editMode
        setEditMode(editMode)
        checkEmptyState()
        rightButton?.let {
            it.text = resources.getString(if (editMode) ResourceIds.StringRes.cancel else ResourceIds.StringRes.edit)
        }
    }

    /**
     * Removes the row from the adapter and from items at the swiped position, skipping items when
     * out of range, then reports the new count. Title and description must both be non-null, since
     * the !! calls throw otherwise. The alarm coded from the title is cancelled only if it exists
     * and setLaterEntry returned false.
     */
    private fun deleteEpisode(episode: Episode, position: Int) {
        adapter?.removeItem(position)
        if (position >= 0 && position < items.size) {
            items.removeAt(position)
        }

        listener?.onPageChanged(items.size, 2)

        val key = episode.title
        val note = episode.description
        PreferenceStore.unpinEpisodes(activity, key, note)

        val isShowPopupWatchLaterFor5 = CommonKotlin.setLaterEntry(requireContext(), key!!, note!!, 6000)
        val notificationHashCode = CommonKotlin.alarmCodeOf(key)

        if (CommonKotlin.hasExpirationAlarm(requireContext(), notificationHashCode) && !isShowPopupWatchLaterFor5) {
            val alarmManager = requireContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
            CommonKotlin.cancelExpirationAlarm(requireContext(), alarmManager, notificationHashCode)
        }

        checkEmptyState()

        GAHelper.logPageEvent(true, "swipe_delete", "watch_later", episode.note, episode.series)
    }

    /**
     * Undo for a swipe; items.add throws if position exceeds the current size. The section is
     * reset because removing the last row switches to LATEST. The whole items list is resent, and
     * the episode is pinned again by description only.
     */
    private fun insertEpisode(movie: Episode, position: Int) {
        items.add(position, movie)
        adapter?.setCurrentSectionType(SectionType.WATCH_LATER)

        listener?.onPageChanged(items.size, 2)

        adapter?.setItems(items)
        PreferenceStore.pinEpisode(activity, movie.description)

        checkEmptyState()

        GAHelper.logPageEvent(true, "swipe_delete_undo", "watch_later", movie.note, movie.series)
    }

    /**
     * Leaves edit mode when no rows remain, then sets the empty state from the adapter count.
     */
    private fun checkEmptyState() {
        if ((adapter?.itemCount ?: 0) <= 0 && editMode) {
            editMode = !editMode
            setEditMode(editMode)
        }
        setEmptyState((adapter?.itemCount ?: 0) <= 0)
    }

    /**
     * Coming back into view relabels the right button and reloads; hiding leaves edit mode.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden && this.isVisible && this.userVisibleHint) {
            rightButton?.let {
                it.text = resources.getString(if (editMode) ResourceIds.StringRes.cancel else ResourceIds.StringRes.edit)
            }
            refreshList()
        } else {
            resetEditIfNeeded()
        }
    }

    /**
     * Does nothing outside edit mode; otherwise leaves it and drops the selection.
     */
    private fun resetEditIfNeeded() {
        if (editMode) {
            editMode = false
            setEditMode(false)
            selectedKeys?.clear()
        }
    }

    fun getItemCount(): Int {
        return adapter?.itemCount ?: 0
    }

    /**
     * Smooth-scrolls to the first row, whichever section is showing.
     */
    fun scrollToTop() {
        recyclerView?.smoothScrollToPosition(0)
    }

}

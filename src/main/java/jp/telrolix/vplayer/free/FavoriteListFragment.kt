/*
 * Shows the user's favorite programs as a list and lets the user remove them by swipe or by
 * selecting rows in an edit mode. A cursor loader reads the program rows of genre 0.
 * onLoadFinished keeps the ones found in the PreferenceStore program maps, runs one episode query
 * per program, appends upcoming favorites and pushes the result into FavoriteAdapter. When the
 * list ends up empty, a ranked list of rated programs replaces it under SectionType.RATING.
 * Removals go to FavoriteFirestore unless AppConfigHelper.isDisabledStubTwo() is true, and their
 * results come back through onEpisodesLoaded, onFailure and loadEpisodeThumbnail. The swipe fields
 * and the selection collections are shared state read by those callbacks, so they are filled
 * before any removal request starts.
 */
package jp.telrolix.vplayer.free

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.example.ComingSoonProgram
import jp.telrolix.vplayer.free.Adapter.FavoriteAdapter
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.FavoriteFirestore
import jp.telrolix.vplayer.free.Control.PreferenceStore
import jp.telrolix.vplayer.free.Control.GAHelper
import jp.telrolix.vplayer.free.Control.NetworkUtils
import jp.telrolix.vplayer.free.Interface.EpisodeListCallback
import jp.telrolix.vplayer.free.Interface.EpisodeListener
import jp.telrolix.vplayer.free.Interface.ImageCallback
import jp.telrolix.vplayer.free.Model.EmptyState
import jp.telrolix.vplayer.free.Model.EmptyType
import jp.telrolix.vplayer.free.Model.Episode
import jp.telrolix.vplayer.free.Interface.SectionType
import jp.telrolix.vplayer.free.UI.EpisodeDetail.EpisodeDetailActivity
import jp.telrolix.vplayer.free.UI.WatchingFavorite.WatchingFavoriteFragment
import jp.telrolix.vplayer.free.UI.WatchingFavorite.WatchingFavoritePageAdapter
import jp.telrolix.vplayer.free.Helper.Decorate.SwipeActionDecorator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Implements the cursor loader callbacks for the favorite query, the click listener for the
 * action-bar and delete buttons, and the EpisodeListener, EpisodeListCallback and ImageCallback
 * interfaces through which FavoriteAdapter and FavoriteFirestore report back to this fragment.
 */
class FavoriteListFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor>,
    View.OnClickListener, EpisodeListener, EpisodeListCallback, ImageCallback {

    // region declarations
    private var screenWidth = 0
    private var screenHeight = 0
    /**
     * Receives the current number of favorite rows after every list change; the second argument is
     * 1 at each call in this class.
     */
    private var watchingListener: WatchingFavoritePageAdapter.PageChangeListener? = null
    /**
     * This scope uses the Main dispatcher, so loadRatingEpisodes runs its database query on the
     * main thread. The SupervisorJob keeps one failed launch from cancelling later ones.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(job + Dispatchers.Main)
    /**
     * Created in onActivityCreated with loader id 1, which keeps it apart from loader id 0 used
     * for the favorite query. It is reset and dropped in onDestroyView.
     */
    private var listLoaderHelper: ImageLoadCallbacks? = null
    private var adapter: FavoriteAdapter? = null
    private var actionBarView: View? = null
    /**
     * Holds the keys of checked rows, each mapped to the marker "IS_CHECK". The key is the note
     * for kind-7 rows and the description for the others, with a caption variant in
     * onEpisodeClicked. It stays null until onActivityCreated. Its size compared with
     * episodes.size decides the select-all label, and a non-empty map enables the delete button.
     */
    private var selectedIds: HashMap<String, String>? = null
    private var dialog: AlertDialog? = null
    private var startTime: Long = 0
    private var preferences: SharedPreferences? = null
    /**
     * True when the last load left no favorite rows. It hides the right button and is passed to
     * the activity's setRightButtonVisible.
     */
    private var isEmpty = false
    private var isEditMode = false
    private var editLayout: View? = null
    private var rightButton: Button? = null
    private var selectAllButton: Button? = null
    private var titleView: TextView? = null
    private var deleteButton: Button? = null
    /**
     * These three lists run parallel to selectedIds and are filled together, so index i of each
     * describes the same row. They are handed in this order to the removal call, whose callback
     * pairs programNames[i] with episodes[i].
     */
    private var selectedProgramIds: MutableList<String> = ArrayList()
    private var selectedEpisodes: MutableList<Episode?> = ArrayList()
    private var selectedProgramTitles: MutableList<String> = ArrayList()
    private var progressBar: ProgressBar? = null
    private var rootView: View? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Favorite rows in display order, kept in step with the adapter so that adapter positions
     * index into this list. It only ever receives Episode objects, even though it is typed Any.
     */
    private var episodes: MutableList<Any> = ArrayList()
    /**
     * Rebuilt by loadRatingEpisodes: an EmptyState(RATING) header item comes first, followed by
     * one Episode per matching rated program.
     */
    private var ratingEpisodes: MutableList<Any> = ArrayList()
    /**
     * These hold the last swiped row and its position. onFailure, the offline branch of onSwiped
     * and the undo snackbar use them to put the row back at the same index.
     */
    private var swipedEpisode: Episode = Episode()
    private var swipedPosition = 0
    // endregion

    // region swipe
    private val swipeCallback: ItemTouchHelper.SimpleCallback =
        object : ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        ) {
            // Returning false rejects every drag. The callback is built with drag directions 0 and
            // only left and right swipe directions, so rows can be removed but never reordered.
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return false
            }

            // Removes the row from the adapter and from episodes before any server answer and
            // records it in swipedEpisode and swipedPosition. It then requests removal with
            // single-entry lists. The outcome arrives in onEpisodesLoaded or onFailure. With no
            // network the row is reinserted at once and an error dialog shows.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, i: Int) {
                // Rows in the rating section are not favorites, so a swipe on them is ignored
                // here, and onChildDraw also skips its swipe background for them.
                if (adapter?.sectionType === SectionType.RATING) return
                val movie = adapter?.getEpisodeAt(viewHolder.adapterPosition)
                val position = viewHolder.adapterPosition
                adapter?.removeAt(position)
                // The bounds check leaves episodes untouched when the adapter position is out of
                // range, for example -1.
                if (position >= 0 && position < episodes.size) {
                    episodes.removeAt(position)
                }
                // Reports the reduced count immediately, before the removal is confirmed.
                watchingListener?.onPageChanged(episodes.size, 1)
                if (movie != null) swipedEpisode = movie
                swipedPosition = position
                // The removal API takes parallel lists, and here each one holds a single entry:
                // the note as program id, the series as title, and the episode itself. A null
                // movie contributes empty strings and a null episode.
                val listUrlDelete: MutableList<String> = ArrayList()
                val listNameProgramSelected: MutableList<String> = ArrayList()
                val listProgramDelete: MutableList<Episode?> = ArrayList()
                listUrlDelete.add(movie?.note ?: "")
                listNameProgramSelected.add(movie?.series ?: "")
                listProgramDelete.add(movie)
                if (NetworkUtils.isNetworkAvailable(activity)) {
                    showLoading()
                    removeFavoritesOrLocal(
                        listProgramDelete,
                        listUrlDelete,
                        listNameProgramSelected,
                        isSwiped = true
                    )
                } else {
                    // Reinserts at the old index. Using <= allows appending at the end when the
                    // removed row was the last one, for example position 4 in a list that has
                    // shrunk to 4 items.
                    if (position >= 0 && position <= episodes.size) episodes.add(position, swipedEpisode)
                    adapter?.addAt(swipedEpisode, position)
                    showMessage(
                        null,
                        getString(R.string.remove_favorite_fail)
                    )
                }
            }

            // Paints the same red background and swipe icon on both sides behind the moving row,
            // then lets the base class translate the row by dX.
            override fun onChildDraw(
                canvas: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {
                if (adapter?.sectionType === SectionType.RATING) return
                SwipeActionDecorator.Builder(
                    activity,
                    canvas,
                    recyclerView,
                    viewHolder,
                    dX,
                    dY,
                    actionState,
                    isCurrentlyActive
                )
                    .setRightBackgroundColor(
                        requireContext().resources.getColor(R.color.background_red_swipe)
                    )
                    .setLeftBackgroundColor(
                        requireContext().resources.getColor(R.color.background_red_swipe)
                    )
                    .setLeftIconRes(R.drawable.ic_swipe)
                    .setRightIconRes(R.drawable.ic_swipe)
                    .setLeftTextColor(Color.WHITE)
                    .setRightTextColor(Color.WHITE)
                    .build()
                    .draw()
                super.onChildDraw(
                    canvas,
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
     * Re-adds a program removed by swipe. In remote mode, checkAndAddFavorite receives this
     * fragment as its callback. When isDisabledStubTwo() is true, loadEpisodeThumbnail is called
     * directly with isFavoriteProgram true, which reinserts the row and raises the favorite count
     * by 1. Without network it only shows the restore-failed message.
     */
    private fun undoDelete(movie: Episode, position: Int) {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            showMessage(
                null,
                getString(R.string.failed_to_restore_process)
            )
            return
        }

        val listDelete: MutableList<String> = ArrayList()
        val nameEpisode: MutableList<String> = ArrayList()
        listDelete.add(movie.note)
        nameEpisode.add(movie.series)

        // The last flag passed on is true for kind-7 rows, which are the upcoming entries built by
        // getUpcomingFavoriteEpisodes.
        if (!AppConfigHelper.isDisabledStubTwo()) {
            if (NetworkUtils.isNetworkAvailable(activity)) {
                FavoriteFirestore.checkAndAddFavorite(
                    activity, movie.note, movie.series, movie, position,
                    true, null, movie.kind == 7, this
                )
                GAHelper.logPageEvent(false, "swipe_delete_undo", "favorite", movie.note, movie.series)
            }
        } else {
            loadEpisodeThumbnail(movie.note, movie.series, movie, position, true, null, true)
        }
    }
    // endregion

    // region action bar & view binding
    private fun setSelectAllText(selectAll: String) {
        if (selectAllButton != null) selectAllButton?.text = selectAll
    }

    /**
     * Enables the delete button and gives its text the accept colour only when at least one row is
     * selected. A null selectedIds counts as empty, leaving the button disabled and grey.
     */
    private fun updateSelectAllButton() {
        var txtColor = Color.GRAY
        if (deleteButton != null) {
            if ((selectedIds?.size ?: 0) > 0) {
                deleteButton?.isEnabled = true
                txtColor = resources.getColor(R.color.ws_accept_bg)
            } else {
                deleteButton?.isEnabled = false
            }
            deleteButton?.setTextColor(txtColor)
        }
    }

    /**
     * Runs when the fragment is hidden or its menu becomes invisible. Clearing after
     * setEditMode(false) empties the fresh map that setEditMode has just created.
     */
    private fun exitEditMode() {
        if (isEditMode) {
            isEditMode = false
            setEditMode(false)
            selectedIds?.clear()
        }
    }

    /**
     * Acts only while the fragment is attached and visible to the user. When this fragment is on
     * top, it rebinds the toolbar and shows the favorite list title. When WatchingFavoriteFragment
     * is on top, it rebinds and sets the my-list title only while the right button reads edit,
     * which setEditMode sets outside edit mode.
     */
    private fun updateActionBarTitle() {
        if (activity == null || !isVisible || !userVisibleHint) return
        if ((activity as MainActivity?)?.getTopFragment() is FavoriteListFragment) {
            syncActivityState()
            (activity as MainActivity?)?.setTitleResource(R.string.favorite_list)
            return
        }
        if ((activity as MainActivity?)?.getTopFragment() !is WatchingFavoriteFragment) return
        syncActivityState()
        if (rightButton == null || rightButton?.text.toString() != resources.getString(R.string.edit)) return
        (activity as MainActivity?)?.setTitleResource(R.string.my_list)
    }

    /**
     * Resets the activity toolbar, then applies the empty and edit-mode states to the right
     * button, the bottom navigation and the action bar. bindButtons must run before
     * bindActionBarViews, because the latter reads rightButton's text to restore the edit-mode
     * toolbar layout.
     */
    private fun syncActivityState() {
        (activity as MainActivity?)?.resetToolbarViews()
        (activity as MainActivity?)?.setRightButtonVisible(isEmpty)
        (activity as MainActivity?)?.updateBottomNavVisibility(isEditMode)
        (activity as MainActivity?)?.updateActionBarVisibility(false)
        bindButtons()
        bindActionBarViews()
    }

    /**
     * Compares counts only. For example, 3 selected out of 3 rows shows un-select-all. When
     * selectedIds is null, the comparison with the size is false, so the select-all label shows.
     */
    private fun updateSelectAllLabel() {
        val selectAllLabel = if (selectedIds?.size == episodes.size) {
            resources.getString(R.string.txt_un_select_all)
        } else {
            resources.getString(R.string.txt_select_all)
        }
        setSelectAllText(selectAllLabel)
    }

    private fun updateEmptyState(isNoData: Boolean) {
        isEmpty = isNoData
        // When empty, loadRatingEpisodes later replaces the adapter content with the rating list
        // from a coroutine.
        if (isNoData) loadRatingEpisodes()
        updateActionBarTitle()
    }

    private fun checkEmpty() {
        val isNoData = (adapter?.itemCount ?: 0) <= 0
        // Leaves edit mode when the last row disappears, so the toolbar does not keep a selection
        // state for an empty list.
        if (isNoData && isEditMode) {
            isEditMode = !isEditMode
            setEditMode(isEditMode)
        }
        updateEmptyState(isNoData)
    }

    private fun bindActionBarViews() {
        // Requires actionBarView to hold the select_all and title views; a null lookup fails the
        // non-null cast.
        selectAllButton = actionBarView?.findViewById<View>(R.id.select_all) as Button
        titleView = actionBarView?.findViewById<View>(R.id.title) as TextView
        selectAllButton?.setOnClickListener(this)
        // A right button that already reads cancel means edit mode is active, so the edit-mode
        // toolbar layout is reapplied after rebinding.
        if (rightButton != null && rightButton?.text.toString() == resources.getString(R.string.cancel)) {
            setActivityEditMode(true)
        }
    }

    /**
     * Every call starts from an empty selection: once selectedIds exists, the map and the three
     * parallel lists are replaced with new empty ones. The edit bar, delete button, right-button
     * label, toolbar and adapter check state then follow editMode. Callers set isEditMode
     * themselves; this method never changes it.
     */
    private fun setEditMode(editMode: Boolean) {
        if (selectedIds != null) {
            selectedIds?.clear()
            selectedIds = HashMap()
            selectedProgramIds = ArrayList()
            selectedProgramTitles = ArrayList()
            selectedEpisodes = ArrayList()
        }
        if (activity != null) (activity as MainActivity?)?.updateBottomNavVisibility(editMode)
        editLayout?.visibility = if (editMode) View.VISIBLE else View.GONE
        updateSelectAllButton()
        rightButton?.text =
            resources.getString(if (editMode) R.string.cancel else R.string.edit)
        setActivityEditMode(editMode)
        adapter?.updateCheckState(editMode, selectedIds)
        updateSelectAllLabel()
    }
    // endregion

    // region UI helpers
    private fun showMessage(title: String?, message: String) {
        // The dialog is stored in the dialog field so that onEpisodeSectionChanged can dismiss it
        // before showing another. The OK button does nothing beyond the standard dismissal.
        val alertDialogBuilder = AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(R.string.bc_dialog_ok_button) { dialog, which ->
                dismissClick(
                    dialog,
                    which
                )
            }
        if (title != null) alertDialogBuilder.setTitle(title)
        dialog = alertDialogBuilder.show()
    }

    private fun dismissClick(dialog: DialogInterface, which: Int) {}

    /**
     * Blocks touches on the whole window with FLAG_NOT_TOUCHABLE until hideLoading clears the
     * flag. The removal and load paths end in hideLoading through onEpisodesLoaded, onFailure and
     * onLoadFinished.
     */
    private fun showLoading() {
        progressBar?.visibility = View.VISIBLE
        requireActivity().window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
    }

    fun hideLoading() {
        progressBar?.visibility = View.GONE
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    /**
     * In edit mode the activity's left button and the select-all button appear and the title
     * hides; otherwise the reverse applies.
     */
    private fun setActivityEditMode(editMode: Boolean) {
        (activity as MainActivity?)?.setLeftButtonVisibility(editMode)
        selectAllButton?.visibility = if (editMode) View.VISIBLE else View.GONE
        titleView?.visibility = if (editMode) View.GONE else View.VISIBLE
    }
    // endregion

    // region data
    private fun loadRatingEpisodes() {
        // Builds a parameterized query over the first ten entries of CommonKotlin.ratingList. For
        // each of those programs whose newest episode is currently streaming, it shows that
        // episode, ordered by rating rank. When the rating list is empty, nothing is queried and
        // the adapter keeps its items.
        scope.launch {
            val ratingList = CommonKotlin.ratingList
            // Caps the ranking at ten entries. For example, 25 ratings keep indices 0 to 9.
            val topRatings = if (ratingList.size > 10) {
                ratingList.subList(0, 10)
            } else {
                ratingList
            }

            // One placeholder is made per distinct id; for example, three ids give "?, ?, ?". The
            // ids are bound in the same order in the selection arguments below.
            val ratingIds = topRatings.map { it.id }.distinct()
            val ratingIdsString = ratingIds.joinToString(", ") { "?" }

            val orderByClause = StringBuilder()
            val orderByArgs: MutableList<String> = ArrayList()

            if (topRatings.isNotEmpty()) {
                // Order rated programs by their rank, then by episode order
                orderByClause.append("CASE programs.program_id\n")
                // Each non-null id gets a WHEN ? THEN clause with rank index + 1; for example, ids
                // A and B give ranks 1 and 2. A null id adds no clause but still uses up its
                // index.
                topRatings.forEachIndexed { index, rating ->
                    rating.id?.let {
                        orderByClause.append("    WHEN ? THEN ${index + 1}\n")
                        orderByArgs.add(it)
                    }
                }
                // The ELSE branch ranks any other program after all listed ones, for example 11
                // when there are 10 ratings. The next two CASE terms check program id 'ikkyo':
                // that program sorts by episode_number ascending, and every other program by
                // streaming_start_ts descending.
                orderByClause.append("    ELSE ${topRatings.size + 1} END")
                orderByClause.append(
                    ", CASE programs.program_id\n" +
                            "    WHEN 'ikkyo' THEN episodes.episode_number\n" +
                            "    ELSE NULL\n" +
                            "END ASC" +
                            ", CASE programs.program_id\n" +
                            "    WHEN 'ikkyo' THEN NULL\n" +
                            "    ELSE episodes.streaming_start_ts\n" +
                            "END DESC"
                )

                val selectionArgs: MutableList<String> = ArrayList()
                val selection = StringBuilder().apply {
                    // The current time is bound twice, keeping only episodes whose streaming
                    // window contains now: the end is after now and the start is before now.
                    append("episodes.streaming_end_ts > CAST(? AS INTEGER) AND episodes.streaming_start_ts < CAST(? AS INTEGER)")
                    selectionArgs.add(System.currentTimeMillis().toString())
                    selectionArgs.add(System.currentTimeMillis().toString())

                    if (ratingIdsString.isNotEmpty()) {
                        append(" AND programs.program_id IN ($ratingIdsString)")
                        ratingIds.forEach { selectionArgs.add(it.toString()) }
                    }
                }
                // The ORDER BY arguments go last because their placeholders follow the WHERE
                // placeholders in the SQL text, and binding is positional.
                selectionArgs.addAll(orderByArgs)

                try {
                    // The IN subquery keeps, per program, only the episode rows with the greatest
                    // streaming_start_ts across all of that program's episodes. Combined with the
                    // window filter, a program whose newest episode is not currently streaming
                    // yields no row. play_history joins on either episode_id or mdas_id.
                    val cursor = CatalogDbHelper.getInstance(context).database.rawQuery(
                        "SELECT " +
                                listOf(
                                    "episodes.rowid AS _id",
                                    "episodes.episode_id",
                                    "programs.thumbnail",
                                    "programs.title AS program_title",
                                    "episodes.title AS episode_title",
                                    "episodes.streaming_end_date",
                                    "episodes.streaming_start_ts",
                                    "episodes.streaming_end_ts",
                                    "coalesce(play_history.detected_length, episodes.duration) AS duration",
                                    "programs.type AS program_type",
                                    "episodes.oa_start_date",
                                    "play_history.position",
                                    "episodes.program_id",
                                    "episodes.streaming_start_date",
                                    "programs.tvchannel",
                                    "episodes.mdas_id"
                                ).joinToString(", ") + " " +
                                "FROM programs " +
                                "JOIN episodes ON programs.program_id = episodes.program_id " +
                                "LEFT JOIN play_history ON play_history.program_id = episodes.program_id AND " + "(play_history.episode_id = episodes.episode_id OR play_history.episode_id = episodes.mdas_id) " +
                                "WHERE $selection " +
                                "AND (episodes.program_id, episodes.streaming_start_ts) IN (" +
                                "SELECT program_id, MAX(streaming_start_ts) AS max_start_ts FROM episodes GROUP BY program_id" +
                                ") " +
                                "ORDER BY $orderByClause",
                        selectionArgs.toTypedArray()
                    )

                    // The EmptyState(RATING) header is always the first item, even when the cursor
                    // returns no rows.
                    ratingEpisodes.clear()
                    ratingEpisodes.add(EmptyState(EmptyType.RATING))
                    while (cursor.moveToNext()) {
                        ratingEpisodes.add(Episode(cursor, Episode.Screen.FAVORITE))
                    }
                    adapter?.sectionType = SectionType.RATING
                    adapter?.setItems(ratingEpisodes)
                    cursor.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Keeps coming-soon programs that are favorites and whose parsed start date lies in the
     * future. Each one becomes a cursor-less Episode with the program id in note, the title in
     * series and kind 7, and later code uses that kind to tell these rows apart. A null start
     * date, or one that parses to 0 or less, drops the program.
     */
    private fun getUpcomingFavoriteEpisodes(
        mapFavoriteProgramList: HashMap<String, String>,
        list: List<ComingSoonProgram>
    ): List<Episode> {
        val upcomingEpisodes: MutableList<Episode> = ArrayList()
        for (program in list) {
            val programId = program.id
            val programTitle = program.title
            val startDate = program.streamingStartDate
            if (startDate != null) {
                val startTs = AppConfigHelper.parseDate(startDate)
                if (startTs > 0L && startTs > System.currentTimeMillis() && mapFavoriteProgramList.containsKey(programId)) {
                    val episode = Episode(null, Episode.Screen.UPCOMING_PROGRAM)
                    episode.series = programTitle
                    episode.note = programId
                    episode.kind = 7
                    upcomingEpisodes.add(episode)
                }
            }
        }
        return upcomingEpisodes
    }

    // endregion

    // region public/override interface
    val episodeCount: Int
        get() = episodes.size

    /**
     * Logs the list view, blocks touches and starts loader 0. onLoadFinished hides the loading
     * state and destroys the loader, so the next refresh runs a fresh query instead of reusing old
     * results.
     */
    fun refreshList() {
        trackListView()
        showLoading()
        loaderManager.initLoader(0, null, this@FavoriteListFragment)
    }

    fun scrollToTop() {
        recyclerView?.smoothScrollToPosition(0)
    }

    /**
     * Reads the program rows of genre_id "0", ordered by seq. onLoadFinished reads column 1 as the
     * program id and column 4 as the program type.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        return DatabaseCursorLoader(
            activity,
            "genre_programs JOIN programs ON genre_programs.program_id = programs.program_id",
            arrayOf(
                "seq AS _id",
                "genre_programs.program_id",
                "programs.title",
                "genre_programs.logo",
                "programs.type"
            ),
            "genre_id = ?",
            arrayOf("0"),
            "_id ASC"
        )
    }

    /**
     * Walks the genre rows and, for each favorite program, queries at most one episode whose
     * streaming window contains now. For type "ikkyo" that is the lowest episode number; otherwise
     * it is the newest start. Upcoming favorites are appended only when the loader returned rows.
     * The list then goes to the adapter, the empty state updates, loading ends and loader 0 is
     * destroyed.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        // Merges the two PreferenceStore maps, read with false and true. Both are keyed by program
        // id, so a program in both maps counts once.
        val favoritePrograms = PreferenceStore.getProgramMap(context, false)
        favoritePrograms.putAll(PreferenceStore.getProgramMap(context, true))
        episodes.clear()
        if (data != null && data.count > 0) {
            val readableDatabase = CatalogDbHelper.getInstance(context).readableDatabase
            while (data.moveToNext()) {
                if (favoritePrograms[data.getString(1)] == null) {
                    continue
                }
                val orderBy = if (data.getString(4) == "ikkyo")
                    "episodes.episode_number ASC, episodes.streaming_start_ts ASC"
                else
                    "episodes.streaming_start_ts DESC"
                // A failed query for one program is logged and that program is skipped, while the
                // other programs still load.
                try {
                    val cursor = readableDatabase.query(
                        "programs JOIN episodes ON programs.program_id = episodes.program_id LEFT JOIN play_history ON play_history.program_id = episodes.program_id AND (play_history.episode_id = episodes.episode_id OR play_history.episode_id = episodes.mdas_id)",
                        arrayOf(
                            "episodes.rowid AS _id",
                            "episodes.episode_id",
                            "programs.thumbnail",
                            "programs.title AS program_title",
                            "episodes.title AS episode_title",
                            "episodes.streaming_end_date",
                            "episodes.streaming_start_ts",
                            "episodes.streaming_end_ts",
                            "coalesce(play_history.detected_length, episodes.duration) AS duration",
                            "programs.type AS program_type",
                            "episodes.oa_start_date",
                            "play_history.position",
                            "episodes.program_id",
                            "episodes.streaming_start_date",
                            "programs.tvchannel",
                            "episodes.mdas_id"
                        ),
                        "episodes.program_id = ? AND episodes.streaming_end_ts > CAST(? AS INTEGER) AND episodes.streaming_start_ts < CAST(? AS INTEGER)",
                        arrayOf(
                            data.getString(1),
                            System.currentTimeMillis().toString(),
                            System.currentTimeMillis().toString()
                        ),
                        null,
                        null,
                        orderBy,
                        "1"
                    )
                    while (cursor.moveToNext()) {
                        episodes.add(Episode(cursor, Episode.Screen.FAVORITE))
                    }
                    cursor.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (CommonKotlin.comingSoonPrograms.isNotEmpty()) {
                val upcomingEpisodes = getUpcomingFavoriteEpisodes(favoritePrograms, CommonKotlin.comingSoonPrograms)
                episodes.addAll(upcomingEpisodes)
            }
        }
        adapter?.sectionType = SectionType.FAVORITE
        watchingListener?.onPageChanged(episodes.size, 1)
        adapter?.setItems(episodes)
        // Emptiness is judged from the adapter count after setItems. An empty result switches to
        // the rating list through updateEmptyState.
        if ((adapter?.itemCount ?: 0) <= 0) {
            updateEmptyState(true)
        } else {
            updateEmptyState(false)
        }
        hideLoading()
        loaderManager.destroyLoader(0)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        adapter?.setItems(ArrayList())
    }

    /**
     * From normal mode, setEditMode(true) runs while isEditMode is still false. The right button
     * therefore reads cancel, no row is selected because the selection test requires isEditMode,
     * and isEditMode becomes true at the end. The selection key is the note for kind-7 rows and
     * the caption otherwise.
     */
    override fun onEpisodeClicked(movie: Episode?) {
        val isDismissed = movie?.caption
        val urlDetail = movie?.note ?: ""

        setEditMode(!isEditMode)
        rightButton?.text =
            resources.getString(if (isEditMode) R.string.edit else R.string.cancel)

        val urlDelete = if (movie?.kind == 7) urlDetail else isDismissed
        if (isEditMode && urlDelete != null && selectedIds?.get(urlDelete) == null) {
            selectedIds?.put(urlDelete, "IS_CHECK")
            selectedProgramIds.add(urlDetail)
            selectedProgramTitles.add(movie?.series ?: "")
            selectedEpisodes.add(movie)
        }

        updateSelectAllButton()
        setActivityEditMode(true)
        isEditMode = !isEditMode
        adapter?.notifyDataSetChanged()
    }

    /**
     * Handles a row tap. Rating rows log the tap and open ProgramDetailActivity. Favorite rows of
     * kind 7 open the coming-soon view outside edit mode and toggle selection keyed by note inside
     * it. Other favorite rows need updatedAt at or after now and createdAt at or before now.
     * Outside edit mode they open EpisodeDetailActivity, and inside it they toggle selection keyed
     * by description; failing the time check shows a no-episode dialog.
     */
    override fun onEpisodeSectionChanged(movie: Episode?, sectionType: SectionType) {
        if (sectionType == SectionType.FAVORITE) {
            if (movie != null && movie.kind == 7) {
                val urlDelete = movie.note
                if (!isEditMode) {
                    (activity as MainActivity?)?.showComingSoon(urlDelete)
                    return
                }
                // Tapping a row that is already selected removes it from the map and the three
                // lists; otherwise it is added to all four.
                if (selectedIds?.get(urlDelete) != null) {
                    selectedIds?.remove(urlDelete)
                    selectedProgramIds.remove(urlDelete)
                    selectedProgramTitles.remove(movie.series)
                    selectedEpisodes.remove(movie)
                } else {
                    selectedIds?.put(urlDelete, "IS_CHECK")
                    selectedProgramIds.add(urlDelete)
                    selectedProgramTitles.add(movie.series)
                    selectedEpisodes.add(movie)
                }
                updateSelectAllButton()
                updateSelectAllLabel()
                return
            }

            // A null movie yields 0 for both values, so the check fails and the no-episode dialog
            // shows.
            val startDate = movie?.updatedAt ?: 0L
            val endDate = movie?.createdAt ?: 0L
            if (startDate >= System.currentTimeMillis() && endDate <= System.currentTimeMillis()) {

                val urlDelete = movie?.description

                if (!isEditMode) {
                    // commit writes synchronously, so the referrer is stored before the detail
                    // activity starts.
                    preferences?.edit()?.putString("video_page_referrer", "watching")?.commit()
                    val intent = Intent(getActivity(), EpisodeDetailActivity::class.java)
                        .setData(Uri.fromParts("episode", urlDelete, null))
                    startActivity(intent)
                    return
                }

                // A null description falls into the removal branch, which finds nothing to remove
                // in the map.
                if (urlDelete != null && selectedIds?.get(urlDelete) == null) {
                    selectedIds?.put(urlDelete, "IS_CHECK")
                    selectedProgramIds.add(movie?.note ?: "")
                    selectedProgramTitles.add(movie?.series ?: "")
                    selectedEpisodes.add(movie)
                } else {
                    selectedIds?.remove(urlDelete)
                    selectedProgramIds.remove(movie?.note)
                    selectedProgramTitles.remove(movie?.series)
                    selectedEpisodes.remove(movie)
                }
                updateSelectAllButton()
                updateSelectAllLabel()
            } else {
                // Closes any dialog that is still open, so that only one message is shown at a
                // time.
                if (dialog != null && dialog!!.isShowing) {
                    dialog?.dismiss()
                }
                val title = getString(R.string.no_favorite_episode_title)
                val message = getString(R.string.no_favorite_episode_content)
                showMessage(title, message)
            }
        } else if (sectionType == SectionType.RATING) {
            if (movie != null) {
                val programId = movie.note
                trackRatingSelect(programId, movie.series)
                requireContext().startActivity(
                    Intent(requireContext(), ProgramDetailActivity::class.java)
                        .setData(Uri.fromParts("program", programId, null))
                )
            }
        }
    }

    private fun trackRatingSelect(contentId: String, programTitle: String) {
        val params = hashMapOf<String, Any>(
            "program-title" to programTitle,
            "content-id" to contentId,
            "section-name" to requireContext().getString(R.string.favorite_rating_section),
            "screen_type" to "program_list"
        )
        AnalyticsEvents.logEventWithLocation(
            requireContext(), "select", "favorite_list", params, true
        )
    }

    /**
     * Shows the restore-failed message for this ImageCallback call; the message text and image
     * view passed in are ignored.
     */
    override fun loadImage(message: String, tvFavorite: ImageView?) {
        showMessage(null, getString(R.string.failed_to_restore_process))
    }

    /**
     * Reinserts a re-added program. undoDelete calls it directly in local mode. The episode goes
     * back at its former position, and the adapter and page count are refreshed. Subscribe events
     * are logged and the program is stored locally with the kind-7 flag. The favorite count
     * changes by +1 or -1 according to isFavoriteProgram, and then the empty state and the
     * right-button label are rechecked.
     */
    override fun loadEpisodeThumbnail(
        programID: String, programName: String,
        episode: Episode, position: Int, isAdd: Boolean,
        tvFavorite: ImageView?, isFavoriteProgram: Boolean
    ) {
        // position must lie between 0 and episodes.size, or List.add throws.
        episodes.add(position, episode)
        adapter?.sectionType = SectionType.FAVORITE
        watchingListener?.onPageChanged(episodes.size, 1)
        adapter?.setItems(episodes)
        GAHelper.logItemScreen(activity, "subscribe", programID, programName, "favorite_screen")
        AnalyticsEvents.logSubscriptionChange(context, programID, true, "favorite_list", "my_list")
        PreferenceStore.addProgramToList(activity, programID, episode.kind == 7)
        FavoriteFirestore.incrementFavoriteCount(programID, if (isFavoriteProgram) 1 else -1)

        checkEmpty()

        if (rightButton != null) {
            rightButton?.text = resources.getString(
                if (isEditMode) R.string.cancel
                else R.string.edit
            )
        }
    }

    /**
     * Completes a removal, from either the remote or the local path. Each removed program is
     * logged, dropped from PreferenceStore and counted in the favorite tally, and all ids then go
     * into one comma-joined analytics event. A swipe removal shows a snackbar with undo; an
     * edit-mode removal reloads the list and toggles edit mode.
     */
    override fun onEpisodesLoaded(
        episodes: List<Episode?>, programIDs: List<String>, programNames: List<String>, isAdd: Boolean,
        isFavoriteProgram: Boolean, isSwiped: Boolean
    ) {
        // Copied into locals now, so the undo closure keeps this row even if a later swipe
        // overwrites the fields.
        val deletedMovie = swipedEpisode
        val deletedPosition = swipedPosition
        val builder = StringBuilder()

        // programNames is read with the same index, so it must be at least as long as episodes.
        // The local path passes isFavoriteProgram false, so each count changes by -1.
        for (i in episodes.indices) {
            val urlDelete = episodes[i]?.note
            GAHelper.logItemScreen(
                activity,
                "unsubscribe",
                urlDelete,
                programNames[i],
                "favorite_screen"
            )
            PreferenceStore.removeProgram(activity, urlDelete, episodes[i]?.kind == 7)
            builder.append(urlDelete).append(",")
            FavoriteFirestore.incrementFavoriteCount(urlDelete, if (isFavoriteProgram) 1 else -1)
        }

        if (builder.isNotEmpty()) {
            // Drops the trailing comma; for example "a,b," becomes "a,b".
            val programDeletedSplit = builder.substring(0, builder.length - 1)
            AnalyticsEvents.logSubscriptionChange(context, programDeletedSplit, false, "favorite_list", "my_list")
        }

        hideLoading()
        if (isSwiped) {
            onSwipeDeleted(deletedMovie, deletedPosition)
            (activity as MainActivity?)?.showSnackbarWithAction(
                View.OnClickListener {
                    this.onUndoClicked(it, deletedMovie, deletedPosition)
                },
                requireContext().resources.getString(R.string.deleted_from_favorite)
            )
        } else {
            // Reloads the favorites and flips isEditMode. A delete confirmed from edit mode turns
            // it off, and setEditMode clears the selection.
            loaderManager.initLoader(0, null, this)
            isEditMode = !isEditMode
            setEditMode(isEditMode)
            if (rightButton != null) rightButton?.text =
                resources.getString(if (isEditMode) R.string.cancel else R.string.edit)
        }
    }

    /**
     * Acts only if swipedEpisode still equals this row, meaning no newer swipe replaced it. The
     * snackbar button is disabled after one tap either way.
     */
    private fun onUndoClicked(view: View, deletedMovie: Episode, deletedPosition: Int) {
        if (swipedEpisode == deletedMovie) {
            undoDelete(deletedMovie, deletedPosition)
        }
        view.isEnabled = false
    }

    private fun onSwipeDeleted(deletedMovie: Episode, deletedPosition: Int) {
        // Rechecks emptiness first, so removing the last row leaves edit mode and loads the rating
        // list.
        checkEmpty()
        GAHelper.logPageEvent(false, "swipe_delete", "favorite", deletedMovie.note, deletedMovie.series)
    }

    fun trackListView() {
        // Skipped when the fragment is not attached.
        if (context == null) {
            return
        }
        val params = hashMapOf<String, Any>("screen_type" to "my_list")
        AnalyticsEvents.logEventWithLocation(
            context, "view_favorite_list", "my_list", params, true
        )
    }

    override fun onSuccess(programIDs: List<String>) {
    }

    override fun onFailure(message: String) {
        // Remote removal failed: swipedEpisode goes back into both the list and the adapter at
        // swipedPosition, touches are unblocked and an error dialog shows.
        if (swipedPosition >= 0 && swipedPosition <= episodes.size) episodes.add(swipedPosition, swipedEpisode)
        adapter?.addAt(swipedEpisode, swipedPosition)
        hideLoading()
        showMessage(null, getString(R.string.remove_favorite_fail))
    }

    fun setWatchingListener(listener: WatchingFavoritePageAdapter.PageChangeListener) {
        watchingListener = listener
    }

    /**
     * The title passed on comes from CommonKotlin.currentEpisode, not from movie. The callback
     * mirrors the result into the local store.
     */
    override fun onEpisodeWatchedChanged(movie: Episode, isFavorite: Boolean) {
        val context: Context? = context
        val urlDelete = movie.note
        val programTitle = CommonKotlin.currentEpisode?.series ?: ""
        // The inline callback mirrors the result into PreferenceStore with the kind flag false and
        // ignores loadImage calls.
        FavoriteFirestore.toggleFavorite(context, urlDelete, programTitle, isFavorite, false, object : ImageCallback {
            override fun loadImage(message: String, tvFavorite: ImageView?) {}
            override fun loadEpisodeThumbnail(
                programID: String,
                programName: String,
                episode: Episode?,
                position: Int,
                isAdd: Boolean,
                tvFavorite: ImageView?,
                isFavoriteProgram: Boolean
            ) {
                val fragmentContext = this@FavoriteListFragment.context
                val programId = movie.note
                if (isFavoriteProgram) {
                    PreferenceStore.addProgramToList(fragmentContext, programId, false)
                } else {
                    PreferenceStore.removeProgram(fragmentContext, programId, false)
                }
            }
        })
        // After adding a favorite while notifications are off and the network is up, it asks for
        // notification permission: a runtime request on TIRAMISU and newer, and a rationale screen
        // below that.
        if (isFavorite && !AppConfigHelper.isNotificationEnabled(context) && NetworkUtils.isNetworkAvailable(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                AppConfigHelper.requestNotificationPermission(context, "my_list")
            } else {
                AppConfigHelper.showPermissionRationale(context, "my_list")
            }
        }
    }
    // endregion

    // region lifecycle
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // selectedIds is created only after setupRecyclerView, so setEditMode skips its selection
        // reset until then.
        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        screenWidth = preferences?.getInt("widthPixels", 0) ?: 0
        screenHeight = preferences?.getInt("heightPixels", 0) ?: 0
        // Half the absolute difference of the stored screen sizes; for example 1080 and 1920 give
        // 420 on both sides.
        var compensation = abs((screenWidth - screenHeight) / 2)
        AppConfigHelper.applyOrientationPadding(
            null,
            requireContext().resources.configuration,
            view,
            compensation,
            compensation
        )
        // The support action bar's custom view; bindButtons and bindActionBarViews look up the
        // right, select-all and title views inside it.
        actionBarView = (activity as MainActivity?)?.supportActionBar?.customView
        listLoaderHelper = ImageLoadCallbacks(activity, loaderManager, 1)
        setupRecyclerView()
        selectedIds = HashMap()
        // A one-time notification prompt: it runs on TIRAMISU and newer when isDisabledStubTwo()
        // is false and notifications are off. The preference flag, which defaults to true, is set
        // to false before showing, so the dialog appears once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !AppConfigHelper.isDisabledStubTwo() && !AppConfigHelper.isNotificationEnabled(context)) {
            if (preferences?.getBoolean("is_first_time_favorite_tab_show_custom_notification_popup", true) == true) {
                preferences?.edit()?.putBoolean("is_first_time_favorite_tab_show_custom_notification_popup", false)?.apply()
                AppConfigHelper.showPermissionDialog(context, Dialog(requireContext()), "my_list", false, null)
            }
        }
    }

    /**
     * The adapter starts in the FAVORITE section and reports taps to this fragment.
     * AppConfigHelper attaches swipeCallback, so swipes reach onSwiped.
     */
    private fun setupRecyclerView() {
        recyclerView = view?.findViewById(R.id.rcv_favorite_list)
        recyclerView?.layoutManager = LinearLayoutManager(activity)
        recyclerView?.setHasFixedSize(true)
        adapter = FavoriteAdapter(requireContext(), SectionType.FAVORITE)
        recyclerView?.adapter = adapter
        adapter?.listener = this
        AppConfigHelper.attachSwipeHelper(recyclerView, swipeCallback)
    }

    private fun bindButtons() {
        // The right button is hidden while the list is empty and gets larger text on tablets.
        rightButton = actionBarView?.findViewById<View>(R.id.btn_right) as Button
        rightButton?.setOnClickListener(this)
        rightButton?.visibility = if (isEmpty) View.GONE else View.VISIBLE

        if (preferences != null && AppConfigHelper.isTablet(preferences!!)) {
            rightButton?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_large))
        }
    }

    /**
     * The right button toggles edit mode, select_all switches between every row and none, and
     * btn_delete asks for confirmation before deleting.
     */
    override fun onClick(v: View) {
        val viewId = v.id
        if (viewId == R.id.btn_right) {
            isEditMode = !isEditMode
            setEditMode(isEditMode)
            rightButton?.text =
                resources.getString(if (isEditMode) R.string.cancel else R.string.edit)
            adapter?.notifyDataSetChanged()
        } else if (viewId == R.id.select_all) {
            val isCheck: Boolean
            val selectAllText: String
            // isCheck is true unless every row is already selected. The selection is cleared
            // either way and rebuilt when isCheck is true; for example, 2 of 5 selected becomes 5
            // of 5, while 5 of 5 becomes none.
            if (selectedIds != null) {
                isCheck = selectedIds?.size != episodes.size
                selectedIds?.clear()
                selectedProgramIds.clear()
                selectedProgramTitles.clear()
                selectedEpisodes.clear()
            } else {
                isCheck = false
            }
            if (isCheck) {
                for (`object` in episodes) {
                    if (`object` is Episode) {
                        // Uses the same key rule as row taps: note for kind-7 rows, description
                        // otherwise. Null or blank keys are skipped, and duplicate keys are added
                        // once.
                        val urlDelete: String? = if (`object`.kind == 7)
                            `object`.note else `object`.description
                        if (urlDelete != null && urlDelete != "") {
                            if (selectedIds?.get(urlDelete) == null) {
                                selectedIds?.put(urlDelete, "IS_CHECK")
                                selectedProgramIds.add(`object`.note ?: "")
                                selectedProgramTitles.add(`object`.series ?: "")
                                selectedEpisodes.add(`object`)
                            }
                        }
                    }
                }
                selectAllText = resources.getString(R.string.txt_un_select_all)
            } else {
                selectAllText = resources.getString(R.string.txt_select_all)
            }
            setSelectAllText(selectAllText)
            updateSelectAllButton()
            adapter?.notifyDataSetChanged()
        } else if (viewId == R.id.btn_delete) {
            dialog = AlertDialog.Builder(activity)
                .setTitle(requireContext().getString(R.string.confirm))
                .setMessage(R.string.confirm_message_delete_favorite)
                .setNeutralButton(R.string.cancel) { dialog, which ->
                    onDeleteCancelled(
                        dialog,
                        which
                    )
                }
                .setPositiveButton(R.string.delete) { dialog, which ->
                    onDeleteConfirmed(
                        dialog,
                        which
                    )
                }
                .show()
        }
    }

    private fun onDeleteCancelled(dialog: DialogInterface, which: Int) {}
    /**
     * Passes the live selection lists to the removal request. Without network it closes the
     * confirmation and reports the missing connection.
     */
    private fun onDeleteConfirmed(dialog: DialogInterface, which: Int) {
        if (NetworkUtils.isNetworkAvailable(activity)) {
            showLoading()
            removeFavoritesOrLocal(
                selectedEpisodes,
                selectedProgramIds,
                selectedProgramTitles,
                false
            )
            return
        } else {
            this.dialog?.dismiss()
            showMessage(null, getString(R.string.no_connect))
        }
    }

    /**
     * Remote when isDisabledStubTwo() is false. Otherwise it completes locally at once through
     * onEpisodesLoaded, with isFavoriteProgram false, so each favorite count changes by -1.
     */
    private fun removeFavoritesOrLocal(
        selectedEpisodes: List<Episode?>,
        selectedProgramIds: List<String>,
        selectedProgramTitles: List<String>,
        isSwiped: Boolean
    ) {
        if (!AppConfigHelper.isDisabledStubTwo()) {
            removeProgramsRemote(selectedEpisodes, selectedProgramIds, selectedProgramTitles, isSwiped)
        } else {
            onEpisodesLoaded(selectedEpisodes, selectedProgramIds, selectedProgramTitles, false, false, isSwiped)
        }
    }

    private fun removeProgramsRemote(
        selectedEpisodes: List<Episode?>,
        selectedProgramIds: List<String>,
        selectedProgramTitles: List<String>,
        isSwiped: Boolean
    ) {
        // FavoriteFirestore.checkFavoriteEpisodes receives this fragment as its callback; isAdd is
        // false because this is a removal.
        FavoriteFirestore.checkFavoriteEpisodes(selectedEpisodes, selectedProgramIds, selectedProgramTitles, false, isSwiped, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Binds the views that live in the fragment layout; toolbar views are bound later from the
        // action bar.
        rootView = inflater.inflate(R.layout.fragment_favorite_list, container, false)
        editLayout = rootView?.findViewById<View>(R.id.layout_edit) as RelativeLayout
        deleteButton = rootView?.findViewById<View>(R.id.btn_delete) as Button
        deleteButton?.setOnClickListener(this)
        progressBar = rootView?.findViewById<View>(R.id.progressBar) as ProgressBar
        return rootView
    }
    // endregion

    // region Fragment lifecycle
    override fun onHiddenChanged(hidden: Boolean) {
        // When shown, the right-button label and title are restored and the list reloads. When
        // hidden, the fragment leaves edit mode, so a selection does not persist while it is out
        // of view.
        super.onHiddenChanged(hidden)

        if (!hidden) {
            if (rightButton != null) {
                rightButton?.text = resources.getString(
                    if (isEditMode) R.string.cancel else R.string.edit
                )
            }

            val activity = activity as MainActivity?
            activity?.setTitleResource(R.string.favorite_list)

            refreshList()
        } else {
            exitEditMode()
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes only when the fragment is not hidden; showing a hidden fragment refreshes
        // through onHiddenChanged instead.
        if (!isHidden) {
            refreshList()
        }
    }

    override fun onStart() {
        super.onStart()
        // Starts an analytics session and logs screen entry under GAHelper.Screen.HistoryDetail;
        // onStop logs the matching exit.
        com.treasuredata.android.TreasureData.startSession(context)
        startTime = System.currentTimeMillis()
        GAHelper.logScreenEnter(context, GAHelper.Screen.HistoryDetail)
    }

    override fun onStop() {
        super.onStop()
        GAHelper.logScreenExit(context, GAHelper.Screen.HistoryDetail)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reuses the screen sizes stored in onActivityCreated to reapply the padding for the new
        // configuration.
        val compensation = abs((screenWidth - screenHeight) / 2)
        AppConfigHelper.applyOrientationPadding(null, newConfig, view, compensation, compensation)
    }

    override fun onDestroyView() {
        // Drops the image loader helper and detaches the adapter from this fragment.
        // setupRecyclerView builds new ones when the view is created again.
        if (listLoaderHelper != null) {
            listLoaderHelper?.reset()
            listLoaderHelper = null
        }
        adapter?.listener = null
        adapter = null
        super.onDestroyView()
    }

    override fun setMenuVisibility(menuVisibility: Boolean) {
        super.setMenuVisibility(menuVisibility)
        // When the menu becomes visible while the fragment is visible, it starts loader 0 and
        // rebinds the right button; otherwise it leaves edit mode.
        if (menuVisibility && isVisible) {
            loaderManager.initLoader(0, null, this)
            bindButtons()
        } else {
            exitEditMode()
        }
    }
    // endregion
}

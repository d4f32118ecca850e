/*
 * Runs the search screen. With no keyword it shows a default list of saved keywords, keyword
 * history, two fixed markers, tabs and editor recommendations. With a keyword it queries the local
 * catalog database on an IO coroutine and hands one mixed list of marker and data objects to
 * SearchAdapter. Each search runs under a Mutex on the main-thread scope created in onCreate. It
 * collects keyword-history matches, programs, episodes, weekday genre matches and banner-linked
 * programs, then falls back in turn to a kana query, coming-soon programs or a no-result
 * placeholder. A global layout listener tracks the keyboard to save the keyword, and onDestroyView
 * and onDestroy release views, listeners and the scope.
 */
package jp.telrolix.vplayer.free.UI.search

import android.animation.Animator
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.example.example.ComingSoonProgram
import dev.esnault.wanakana.core.Wanakana
import java.text.Collator
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.AppDataManager
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.GAHelper
import jp.telrolix.vplayer.free.Control.Logger
import jp.telrolix.vplayer.free.Control.NetworkUtils
import jp.telrolix.vplayer.free.CatalogDbHelper
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.Model.ContentRow
import jp.telrolix.vplayer.free.Model.EpisodeSelection
import jp.telrolix.vplayer.free.Model.MediaRecord
import jp.telrolix.vplayer.free.Model.ViewState
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.UI.View.LinearLayoutManagerWithSmoothScroller
import jp.telrolix.vplayer.free.UI.home.MainViewModel
import kotlin.math.min
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The adapter tells row kinds apart by the Int stored in marker MediaRecord or EpisodeSelection
 * entries, using the type constants below, so those values and the order in which items are added
 * decide what is drawn.
 */
class SearchFragment : Fragment() {

    // View
    private var noDataView: TextView? = null
    private var progressBar: ProgressBar? = null
    private var recommendedVisible: ConstraintLayout? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: SearchAdapter? = null

    /**
     * Created once in runInitialLoad and shared with startSearch; onDestroy cancels it and sets it
     * to null, after which startSearch returns without launching.
     */
    private var coroutineScope: CoroutineScope? = null
    private val supervisorJob = SupervisorJob()
    /**
     * Held for the whole of each search, including its IO work, so a second keyword waits for the
     * first to finish instead of interleaving writes to programList, episodeList and
     * searchResults.
     */
    private val searchMutex = Mutex()

    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var layoutObserver: ViewTreeObserver? = null
    private var preferences: SharedPreferences? = null
    /**
     * Stays true until the first onResume completes, so that first resume does not re-run a search
     * for a keyword that was never shown.
     */
    private var firstLoad = true
    /**
     * Concatenated after each LIKE pattern so a condition reads like '%key%'ESCAPE'\', which makes
     * the backslash inserted by escapeLike escape underscores.
     */
    private val escapeChar = "ESCAPE"
    private var fireworkLayout: ConstraintLayout? = null
    private var fireworkAnimation: LottieAnimationView? = null
    /**
     * Cleared and refilled by queryProgramsByKeyword with episodes of the matched programs, then
     * merged with the plain episode search. Its full size goes to analytics and its series values
     * feed the more-episodes list.
     */
    private var episodeList: MutableList<MediaRecord>? = ArrayList()
    /**
     * Replaced after each search with that search's programs; the more-programs action and
     * analytics read it later.
     */
    private var programList: ArrayList<MediaRecord>? = ArrayList()
    private var scrollListener: RecyclerView.OnScrollListener? = null
    /**
     * Cleared when the firework animation starts and set back to true only when an empty keyword
     * restores the default list, so the animation plays at most once until the keyword is cleared.
     */
    private var autoScrollEnabled = true
    /**
     * Maps a program id to the service_url of the first banner that lists it. Its key order sets
     * the order of banner-linked results, and entries persist across searches until onDestroy.
     */
    private var broadcasterNames: LinkedHashMap<String, String>? = LinkedHashMap()
    /**
     * Banner-linked programs found by the latest search; startSearch reassigns it on each run.
     */
    private var searchResults: ArrayList<MediaRecord>? = ArrayList()
    /**
     * When true, startSearch skips the episode query and the episode section; setAutoRotation and
     * the item listener's onClick set it.
     */
    private var suppressSearch = false
    /**
     * Last keyboard state seen by onKeyboardLayoutChanged; a true-to-false change saves the
     * keyword, and onResume reopens search while it is true.
     */
    private var keyboardWasVisible = false
    private val logTag = "SearchFragment"
    private var location: String? = ""
    private var keyword: String? = ""
    /**
     * Set between onPause and onResume; while set, onKeyboardLayoutChanged returns before updating
     * keyboardWasVisible.
     */
    private var paused: Boolean = false
    private var animatorListener: Animator.AnimatorListener? = null
    /**
     * Handler passed to every launch so an exception in a search or load coroutine is printed
     * instead of propagating; onDestroy sets it to null, which also stops startSearch from
     * launching.
     */
    private var dispatcher: CoroutineExceptionHandler? =
            CoroutineExceptionHandler { _, throwable -> throwable.printStackTrace() }
    private val viewModel: MainViewModel by viewModels()
    private var listener: SearchEventListener? = null
    /**
     * Milliseconds in one day, 24 × 60 × 60 × 1000, used by addDays to shift a date by whole days.
     */
    private val dayMillis = 86400000L

    /**
     * View-type codes stored in marker entries. The adapter maps them to row layouts, so each
     * value must stay unique among the codes it reads.
     */
    private val typeSearchEpisode = 1
    private val typeSearchProgram = 2
    private val typeProgramQuery = 3
    private val typeKeyword = 4
    private val typeRecommendation = 5
    private val typeKeywordHeader = 6
    /**
     * typeSectionBase is 7, so the derived codes below are 8, 9, 10, 11, 12 and 13, which keeps
     * them clear of the literal codes 19 to 27, 99 and 100.
     */
    private val typeSectionBase = typeKeywordHeader + 1
    private val typeSectionStart = typeSectionBase + 1
    private val typeBodResult = typeSectionBase + 2
    private val typeNoResultHeader = typeSectionBase + 3
    private val typeNoResultMessage = typeSectionBase + 4
    private val typeEpisodeHeader = typeSectionBase + 5
    private val typeSavedHeader = typeSectionBase + 6
    private val typeBod = 19
    private val typeBodHeader = 20
    private val typeFixedFirst = 22
    private val typeFixedSecond = 23
    private val typeSavedKeywordHeader = 24
    private val typeSavedKeyword = 25
    private val typeComingSoonHeader = 26
    private val typeComingSoon = 27
    private val typeMoreEpisodes = 99
    private val typeMorePrograms = 100
    /**
     * Program and episode lists longer than this are cut to this many items plus a more marker;
     * for example, 6 episodes show as 4 plus one typeMoreEpisodes entry.
     */
    private val episodeLimit = 4

    /**
     * Set when a search is submitted explicitly, and by onResume; while true the search omits
     * keyword-history suggestions. startSearch resets it when it finishes.
     */
    private var searchRequested = false
    /**
     * True when the latest search added keyword-history rows; onResume uses it to decide whether
     * its re-run should keep those rows.
     */
    private var hasLoaded = false
    /**
     * Filled once by loadRecommendations and reused every time the default list is rebuilt.
     */
    private var recommendations: MutableList<ContentRow> = ArrayList()
    /**
     * Header code used by buildProgramItems when the program list fits within episodeLimit; with
     * 0, the header entry is MediaRecord(0).
     */
    private var programViewType: Int = 0

    /**
     * Passes adapter events to this fragment; setupScrollListener installs it on the adapter, and
     * onDestroyView detaches it.
     */
    private var itemListener: ResultItemListener? =
            object : ResultItemListener {
                // Closes the keyboard through the listener first, then reports which saved keyword
                // was removed.
                override fun onQueryChanged(id: String) {
                    notifyListenerHide()
                    listener?.onKeywordRemoved(id)
                }

                // Acts only on the two more markers. It turns the last search's ids into a
                // comma-separated list of quoted SQL literals, for example ids a and b'c become
                // 'a','b''c', and passes it with a title to the listener.
                override fun onPositionSelected(type: Int) {
                    super.onPositionSelected(type)
                    var ids: String? = null
                    val eventListener: SearchEventListener
                    val titleRes: Int
                    if (type == typeMorePrograms) {
                        // An empty list returns early, so the listener never receives an empty id
                        // list.
                        if (programList.isNullOrEmpty()) return
                        ids = programList?.map { it.getEndTime() }?.joinToString(",") { quoteSqlLiteral(it) }
                        // With no listener attached there is nobody to open the list, so the tap
                        // is ignored.
                        eventListener = listener ?: return
                        titleRes = R.string.program_title_txt
                    } else {
                        if (type != typeMoreEpisodes) return
                        if (episodeList.isNullOrEmpty()) return
                        // The list filters on episodes.mdas_id, which the record holds as its series (column 21).
                        ids = episodeList?.map { it.getSeries() }?.joinToString(",") { quoteSqlLiteral(it) }
                        eventListener = listener ?: return
                        titleRes = R.string.episode_title_txt
                    }
                    // requireContext throws if the fragment is no longer attached when the tap
                    // arrives.
                    val title = requireContext().getString(titleRes)
                    eventListener.onResultsLoaded(type, ids ?: "", title)
                }

                // The suppress flag is stored before the search is requested, so the search it
                // triggers uses it.
                override fun onClick(itemString: String, suppress: Boolean) {
                    super.onClick(itemString, suppress)
                    suppressSearch = suppress
                    onSearchRequested(itemString)
                }

                override fun onRefresh() {
                    showDefaultList()
                }

                // Reads every genre of the tapped program from program_genres and joins them with
                // commas, for example rows drama and comedy give drama,comedy, then logs the tap
                // with the current keyword.
                override fun onItemSelected(item: MediaRecord) {
                    super.onItemSelected(item)
                    val builder = StringBuilder()
                    val cursor = CatalogDbHelper.getInstance(context).getDatabase()
                            .query(
                                    "program_genres",
                                    arrayOf("genre"),
                                    "program_id = ?",
                                    arrayOf(item.getEndTime()),
                                    null,
                                    null,
                                    null,
                                    null
                            )
                    // The finally block closes the cursor even if reading a row throws.
                    try {
                        if (cursor.count > 0) {
                            while (cursor.moveToNext()) {
                                if (builder.isNotEmpty()) {
                                    builder.append(",")
                                }
                                builder.append(cursor.getString(0))
                            }
                        }
                        Logger.error(getLogTag(), "genres.name === $builder")
                    } finally {
                        cursor.close()
                    }
                    // Episode title and id are sent only for typeSearchProgram records; every
                    // other kind reports empty strings.
                    val episodeTitle: String?
                    val episodeId: String?
                    if (item.getKind() == typeSearchProgram) {
                        episodeTitle = item.getCoverUrl()
                        episodeId = item.getCode()
                    } else {
                        episodeId = ""
                        episodeTitle = ""
                    }
                    GAHelper.logSearchItem(
                            context,
                            keyword,
                            "search",
                            item.getEndTime(),
                            episodeId,
                            item.getSubtitle(),
                            builder.toString(),
                            episodeTitle,
                            "view_search_results"
                    )
                }
            }

    /**
     * Orders records by the natural String order of getNetwork(); any exception during comparison
     * is logged and treated as equal.
     */
    class TitleKanaComparator : Comparator<MediaRecord> {
        override fun compare(item1: MediaRecord, item2: MediaRecord): Int {
            return try {
                item1.getNetwork().compareTo(item2.getNetwork())
            } catch (e: Exception) {
                Logger.error("DateTimeComparator", "error=$e")
                0
            }
        }
    }

    /**
     * Orders records by getNetwork() using a Japanese Collator, so the ordering follows locale
     * collation rather than raw character values; a new Collator is fetched for each comparison.
     */
    class CollatorTitleComparator : Comparator<MediaRecord> {
        override fun compare(item1: MediaRecord, item2: MediaRecord): Int {
            return try {
                Collator.getInstance(Locale.JAPANESE).compare(item1.getNetwork(), item2.getNetwork())
            } catch (e: Exception) {
                Logger.error("DateTimeComparator", "error=$e")
                0
            }
        }
    }

    /**
     * Resets suppressSearch so the next search includes the episode query again.
     */
    fun setAutoRotation() {
        suppressSearch = false
    }

    /**
     * The listener receives keyword, cancel, search-start and result-list events; until one is
     * set, those events are dropped.
     */
    fun setListener(listener: SearchEventListener?) {
        this.listener = listener
    }

    fun getItemListener(): ResultItemListener? {
        return itemListener
    }

    fun getLogTag(): String {
        return logTag
    }

    fun setItemListener(listener: ResultItemListener?) {
        itemListener = listener
    }

    /**
     * Marks the search as explicitly requested so its results leave out keyword-history
     * suggestions, forwards the keyword, moves focus to the main layout and then asks the listener
     * to cancel.
     */
    fun onSearchRequested(searchString: String) {
        searchRequested = true
        listener?.onKeywordSubmit(searchString)
        recommendedVisible?.requestFocus()
        listener?.onCancel()
    }

    /**
     * Rebuilds the no-keyword list from the recommendations already loaded.
     */
    fun showDefaultList() {
        populateDefault(recommendations)
    }

    /**
     * The location goes into the arguments bundle so it survives fragment recreation; onCreate
     * reads it back for screen-view analytics.
     */
    companion object {
        @JvmStatic
        fun newInstance(location: String): SearchFragment {
            val fragment = SearchFragment()
            val args = Bundle()
            args.putString("location", location)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Starts loading recommendations here, before the view exists, and resets firstLoad so the
     * first onResume skips its search re-run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        location = arguments?.getString("location") ?: ""
        preferences = context?.let { context ->
            PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        }
        firstLoad = true
        runInitialLoad()
    }

    /**
     * Creates the scope that startSearch also uses, loads recommendations on IO and fills the
     * default list on Main. The closing cancel() ends only this coroutine's own job, so the shared
     * scope stays usable.
     */
    private fun runInitialLoad() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        coroutineScope = scope
        dispatcher?.let { handler ->
            scope.launch(handler) {
                val job = async(Dispatchers.IO) {
                    loadRecommendations()
                }
                job.await()
                populateDefault(recommendations)
                cancel()
            }
        }
    }

    /**
     * Appends rather than replaces, so recommendations grows on every call; onCreate is the only
     * caller.
     */
    private suspend fun loadRecommendations() {
        recommendations.addAll(viewModel.getEditorChoices(-1))
    }

    /**
     * Rebuilds the default list from scratch on each call. Sections without data add nothing, but
     * the two fixed markers are always added, so the list passed to updateAdapter is never empty.
     */
    private fun populateDefault(recommendedList: List<ContentRow>) {
        // The order here is the on-screen order: saved keywords, history, two fixed Int markers,
        // tabs, then recommendations. The list mixes EpisodeSelection and Int entries.
        val searchResult = ArrayList<Any>()
        searchResult.addAll(buildSavedMediaRecords())
        searchResult.addAll(buildHistoryItems())
        searchResult.addAll(getFixedIds())
        searchResult.addAll(buildTabItems())
        searchResult.addAll(buildRecommendationItems(recommendedList))
        updateAdapter(searchResult)
    }

    /**
     * Binds views and builds the firework listener. The firework layout starts hidden and is shown
     * only while the animation runs. The listener casts the activity to MainActivity to hide and
     * then show navigation.
     */
    private fun initView(view: View) {
        progressBar = view.findViewById<View>(R.id.progress) as ProgressBar
        noDataView = view.findViewById<View>(R.id.tv_nodata_found) as TextView
        recommendedVisible = view.findViewById<View>(R.id.ll_main) as ConstraintLayout
        fireworkAnimation = view.findViewById<View>(R.id.firework_animation) as LottieAnimationView
        fireworkLayout = view.findViewById<View>(R.id.firework_layout) as ConstraintLayout
        updateFireworkLayout()
        fireworkLayout?.visibility = View.GONE
        animatorListener =
                object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        fireworkLayout?.visibility = View.VISIBLE
                        // Clearing this flag stops later searches from replaying the animation
                        // until an empty keyword sets it back to true.
                        autoScrollEnabled = false
                        (activity as MainActivity).setNavigationVisible(false)
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        fireworkLayout?.visibility = View.GONE
                        (activity as MainActivity).setNavigationVisible(true)
                    }

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationRepeat(animation: Animator) {}
                }
        fireworkAnimation?.addAnimatorListener(animatorListener)
        // The recycler view and adapter must exist before setupScrollListener, which attaches the
        // item listener and scroll listener to them.
        setupRecyclerView(view)
        setupScrollListener()
    }

    /**
     * The adapter and layout manager are created only when a context is available. The 1.2dp
     * spacing is converted to pixels and truncated; for example, at density 3.0 that is 3.6, so 3
     * px.
     */
    private fun setupRecyclerView(view: View) {
        recyclerView = view.findViewById<View>(R.id.rcv_search) as RecyclerView
        context?.let { context ->
            val spacingDecoration =
                    SpacingItemDecoration(
                            AppConfigHelper.dpToPx(
                                    this@SearchFragment.context,
                                    1.2f
                            ).toInt()
                    )
            val linear =
                    LinearLayoutManagerWithSmoothScroller(
                            context,
                            RecyclerView.VERTICAL,
                            false
                    )
            recyclerView?.layoutManager = linear
            val searchAdapter = SearchAdapter(context)
            adapter = searchAdapter
            recyclerView?.adapter = searchAdapter
            recyclerView?.addItemDecoration(spacingDecoration)
        }
    }

    /**
     * Installs the item listener on the adapter, and closes the keyboard through the listener
     * whenever the list's scroll state changes while the keyboard is visible.
     */
    private fun setupScrollListener() {
        adapter?.setListener(itemListener)
        scrollListener =
                object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(
                            recyclerView: RecyclerView,
                            newState: Int
                    ) {
                        super.onScrollStateChanged(recyclerView, newState)
                        if (isKeyboardVisible()) {
                            listener?.onCancel()
                        }
                    }
                }
        scrollListener?.let { recyclerView?.addOnScrollListener(it) }
    }

    /**
     * Sizes the animation from the shorter screen side minus 82.5dp with an 11:16 shape. For
     * example, on a 1080×2340 portrait screen at density 3, the margin is 247 px, so the size is
     * 833 and the height is 833×16/11 = 1211 by integer division. In landscape the width is
     * 833×11/16 = 572.
     */
    private fun updateFireworkLayout() {
        val view = fireworkAnimation
        val params = view?.layoutParams
        context?.let {
            val playerSize =
                    min(
                            it.resources.displayMetrics.widthPixels,
                            it.resources.displayMetrics.heightPixels
                    ) - AppConfigHelper.dpToPx(it, 82.5f).toInt()
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params?.width = playerSize * 11 / 16
                params?.height = playerSize
            } else {
                params?.width = playerSize
                params?.height = playerSize * 16 / 11
            }
        }
        fireworkAnimation?.layoutParams = params
    }

    /**
     * Treats the keyboard as shown when the area hidden below the visible frame exceeds 15% of the
     * root height. For example, with a root of 2000 and a frame bottom of 1200, the difference of
     * 800 exceeds 300.
     */
    private fun onKeyboardLayoutChanged(view: View, fragment: SearchFragment) {
        val newWindowDimensions = Rect()
        view.getWindowVisibleDisplayFrame(newWindowDimensions)
        val screenHeight = view.rootView.height
        val heightDiff = screenHeight - newWindowDimensions.bottom
        val keyboardVisible: Boolean
        if (heightDiff > screenHeight * 0.15) {
            // Keyboard is shown.
            keyboardVisible = true
        } else {
            // The keyword is saved on each layout pass that finds the keyboard hidden while the
            // flag is still true, which covers the change from shown to hidden.
            if (fragment.keyboardWasVisible) {
                fragment.preferences?.let { preferences ->
                    AppDataManager.saveKeyword(preferences, fragment.keyword ?: "")
                }
            }
            // While paused, the flag is left unchanged, so onResume still sees that the keyboard
            // was open and reopens search.
            if (fragment.paused) return
            keyboardVisible = false
        }
        fragment.keyboardWasVisible = keyboardVisible
    }

    /**
     * initView must run first because the layout listener and later events read the views it
     * binds; the listener is attached to this view's own ViewTreeObserver.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        try {
            layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
                onKeyboardLayoutChanged(view, this@SearchFragment)
            }
            layoutObserver = view.viewTreeObserver
            layoutObserver?.addOnGlobalLayoutListener(layoutListener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        listener?.onSearchCleared()
    }

    /**
     * The saved-keywords header is added only when at least one saved keyword exists; the list
     * returned by AppDataManager is cast to ArrayList<String>, which throws if it has another
     * type.
     */
    private fun buildSavedMediaRecords(): ArrayList<Any> {
        val items = arrayListOf<Any>()
        val savedKeywords =
                preferences?.let {
                    val list = AppDataManager.getSavedKeywords(it) as ArrayList<String>
                    buildKeywordItems(list)
                }
        if (!savedKeywords.isNullOrEmpty()) {
            items.add(EpisodeSelection().apply { selectedIndex = typeSavedKeywordHeader })
            items.addAll(savedKeywords)
        }
        return items
    }

    /**
     * Adds a history header and one typeKeyword row per entry in the shared keyword list, or
     * nothing when that list is empty.
     */
    private fun buildHistoryItems(): ArrayList<Any> {
        val items = arrayListOf<Any>()
        val history = EpisodeSelection()
        if (CommonKotlin.getKeywordList().isNotEmpty()) {
            history.selectedIndex = typeKeywordHeader
            items.add(history)
            items.addAll(buildKeywordTabItems(CommonKotlin.getKeywordList()))
        }
        return items
    }

    /**
     * The recommendations become a single row entry that holds the whole list, not one entry per
     * item.
     */
    private fun buildRecommendationItems(recommendedList: List<ContentRow>): ArrayList<Any> {
        val items = arrayListOf<Any>()
        if (recommendedList.isNotEmpty()) {
            val item =
                    EpisodeSelection().apply {
                        selectedIndex = typeRecommendation
                        episodes = recommendedList
                    }
            items.add(item)
        }
        return items
    }

    /**
     * Entry point for keyword changes. A non-empty keyword shows the progress bar and starts a
     * search. An empty one restores the default list and re-enables the firework.
     */
    fun populateSearchState(keyword: String) {
        this.keyword = keyword
        if (keyword != "") {
            showProgress()
            startSearch(keyword, suppressSearch)
        } else {
            populateDefault(recommendations)
            autoScrollEnabled = true
        }
    }

    /**
     * Adds the two tab headers together whenever the popular-performer list is non-empty, and
     * nothing otherwise.
     */
    private fun buildTabItems(): ArrayList<Any> {
        val tabsList = arrayListOf<Any>()
        if (CommonKotlin.getPopularPerformers().isNotEmpty()) {
            tabsList.add(EpisodeSelection().apply { selectedIndex = typeEpisodeHeader })
            tabsList.add(EpisodeSelection().apply { selectedIndex = typeSavedHeader })
        }
        return tabsList
    }

    /**
     * Runs one full search and shows its results. Steps are ordered so later fallbacks run only
     * when earlier sections found nothing.
     */
    private fun startSearch(keyword: String, suppressSearch: Boolean = false) {
        // onDestroy nulls both of these, so no search runs once the fragment is destroyed.
        val handler = dispatcher ?: return
        val scope = coroutineScope ?: return
        // The lock covers everything through showSearchResults, so each keyword's results are
        // shown in the order the searches started.
        scope.launch(handler) { searchMutex.withLock {
            var listKeyword = ArrayList<String>()
            var episodes = ArrayList<MediaRecord>()
            var programSearch = ArrayList<MediaRecord>()
            val searchResult: ArrayList<Any> = arrayListOf()

            // All database reads run in one IO async. The local lists are reassigned inside it and
            // read only after await, and the call to queryProgramsByKeyword also refills
            // episodeList.
            val job = async(Dispatchers.IO) {
                listKeyword = searchKeywordHistory(keyword)
                programSearch = queryProgramsByKeyword(keyword, false)
                programSearch.addAll(searchGenreTitles(keyword))
                if (!suppressSearch) {
                    episodes = searchEpisodesSimple(keyword)
                }
                // loadBroadcasterItems also adds to broadcasterNames while building its query, so
                // the banner section below can use those keys.
                searchResults = loadBroadcasterItems(keyword)
            }
            job.await()

            // History suggestions appear only when the search was not explicitly requested;
            // hasLoaded records whether they were added.
            hasLoaded = false
            if (!searchRequested && listKeyword.isNotEmpty()) {
                searchResult.addAll(buildKeywordTabItems(listKeyword))
                hasLoaded = true
            }

            // The programs shown are also kept in programList for the more-programs action and
            // analytics.
            programList?.clear()
            programList?.addAll(programSearch)
            searchResult.addAll(buildProgramItems(programSearch))

            // Adds episodes from the plain episode query to the episodes of matched programs,
            // skipping any whose getCode() is already present, so one episode appears once.
            if (!suppressSearch) {
                if (episodes.isNotEmpty()) {
                    for (episode in episodes) {
                        val exists = episodeList?.any { it.getCode() == episode.getCode() }
                        if (!exists!!) {
                            episodeList?.add(episode)
                        }
                    }
                }
                // After sorting, the list is cut to four plus a more marker and prefixed with a
                // typeSearchProgram header; an empty list adds nothing.
                episodeList?.let { sortEpisodes(it) }
                val limited = episodeList?.let { limitEpisodes(it) }
                if (limited != null) {
                    searchResult.addAll(buildTypedItems(limited, typeSearchProgram))
                }
            }

            // Runs only when every section so far is empty. It retries the program query against
            // kana titles, which also refills episodeList with that query's episodes.
            if (searchResult.isEmpty()) {
                // Wanakana converts romaji and katakana to hiragana, for example sakura becomes
                // さくら, to match the title_kana column.
                val kanaKeyword = Wanakana.toHiragana(keyword)
                val jobKana = async(Dispatchers.IO) {
                    programSearch = queryProgramsByKeyword(kanaKeyword, true)
                }
                jobKana.await()

                programList?.clear()
                programList?.addAll(programSearch)
                searchResult.addAll(buildProgramItems(programSearch))
                episodeList?.let { sortEpisodes(it) }
                val limited = episodeList?.let { limitEpisodes(it) }
                if (limited != null) {
                    searchResult.addAll(buildTypedItems(limited, typeSearchProgram))
                }
            }

            // When results are still empty, coming-soon programs matching the keyword are shown,
            // or the two no-result rows if there are none. In both cases the banner section below
            // uses its header form.
            var showComingSoon = false
            if (searchResult.isEmpty()) {
                val comingSoon = filterComingSoon(CommonKotlin.comingSoonPrograms, keyword)
                if (comingSoon.isNotEmpty()) {
                    searchResult.addAll(buildComingSoonItems(comingSoon))
                } else {
                    addPlaceholders(searchResult)
                }
                showComingSoon = true
            }

            // Banner-linked programs follow the key order of broadcasterNames. For example, with
            // keys p1 then p2 and results p2, p1, the matched list is p1, p2.
            if (!searchResults.isNullOrEmpty()) {
                val section = ViewState()
                section.count = typeBod
                val programIds = ArrayList(broadcasterNames!!.keys)
                val matched = ArrayList<MediaRecord>()
                for (programId in programIds) {
                    for (item in searchResults!!) {
                        if (programId == item.getEndTime()) {
                            matched.add(item)
                        }
                    }
                }
                // With nothing else found, the matches are wrapped in one ViewState section with a
                // typeBodHeader count. Otherwise they are appended as a typeBodResult header
                // followed by the records.
                if (showComingSoon) {
                    section.count = typeBodHeader
                    section.items.addAll(matched)
                    searchResult.add(section)
                } else if (matched.isNotEmpty()) {
                    searchResult.addAll(buildTypedItems(matched, typeBodResult))
                }
            }

            // A keyword containing the literal 花火 closes the keyboard and plays the firework
            // animation, but only while autoScrollEnabled is still true.
            if (autoScrollEnabled && keyword.contains("花火")) {
                listener?.onCancel()
                fireworkLayout?.visibility = View.VISIBLE
                fireworkAnimation?.playAnimation()
            }

            // After results are shown and analytics sent, searchRequested is reset so the next
            // search can include history suggestions again; cancel() ends only this coroutine.
            showSearchResults(searchResult)
            sendSearchAnalytics()
            searchRequested = false
            cancel()
        } }
    }

    private fun showProgress() {
        progressBar?.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        progressBar?.visibility = View.GONE
    }

    /**
     * Results are dropped when the keyword is empty, so a search that finishes after the keyword
     * was cleared or the fragment was detached does not replace the default list.
     */
    private fun showSearchResults(searchResult: ArrayList<Any>) {
        if (keyword == "") {
            return
        }
        hideProgress()
        updateAdapter(searchResult)
        updateNoDataVisibility(searchResult)
    }

    /**
     * Hands the list to the adapter and hides the recycler view when the list is empty.
     */
    private fun updateAdapter(searchResult: ArrayList<Any>) {
        adapter?.setItems(searchResult)
        updateListVisibility(searchResult)
    }

    /**
     * Two marker Ints always placed between history and tabs in the default list.
     */
    private fun getFixedIds(): ArrayList<Int> {
        return arrayListOf(typeFixedFirst, typeFixedSecond)
    }

    /**
     * More than four programs gives the first four plus a more marker with no header. One to four
     * programs gives a programViewType header followed by the programs. An empty list gives
     * nothing. For example, 7 programs show as 4 plus the marker.
     */
    private fun buildProgramItems(programList: ArrayList<MediaRecord>): ArrayList<Any> {
        val result: ArrayList<Any> = arrayListOf()
        if (programList.isNotEmpty() && programList.size > episodeLimit) {
            val programSubList = programList.subList(0, episodeLimit)
            result.addAll(programSubList)
            result.add(MediaRecord(typeMorePrograms))
            return result
        }
        val programs = buildTypedItems(programList, programViewType)
        result.addAll(programs)
        return result
    }

    /**
     * The coming-soon header is always added first, so callers pass only a non-empty list.
     */
    private fun buildComingSoonItems(comingPrograms: List<ComingSoonProgram>): ArrayList<Any> {
        val items = arrayListOf<Any>()
        items.add(MediaRecord(typeComingSoonHeader))
        items.addAll(comingPrograms)
        return items
    }

    /**
     * Prefixes a non-empty list with a header record of the given type; an empty list yields an
     * empty result and no header.
     */
    private fun buildTypedItems(
            list: ArrayList<MediaRecord>,
            type: Int
    ): ArrayList<Any> {
        val episodes = arrayListOf<Any>()
        if (list.isNotEmpty()) {
            episodes.add(MediaRecord(type))
            episodes.addAll(list)
        }
        return episodes
    }

    /**
     * For example, 3 records are returned unchanged, while 5 become the first 4 plus a
     * typeMoreEpisodes marker.
     */
    private fun limitEpisodes(list: List<MediaRecord>): ArrayList<MediaRecord> {
        val episodes = arrayListOf<MediaRecord>()
        if (list.size > episodeLimit) {
            episodes.addAll(list.subList(0, episodeLimit))
            episodes.add(MediaRecord(typeMoreEpisodes))
        } else {
            episodes.addAll(list)
        }
        return episodes
    }

    /**
     * Wraps each saved keyword in a typeSavedKeyword row, keeping input order.
     */
    private fun buildKeywordItems(list: ArrayList<String>): ArrayList<Any> {
        val filteredKeywords = arrayListOf<Any>()
        repeat(list.size) {
            filteredKeywords.add(
                    EpisodeSelection().apply {
                        selectedIndex = typeSavedKeyword
                        key = list[it]
                    }
            )
        }
        return filteredKeywords
    }

    /**
     * Same wrapping as buildKeywordItems but with typeKeyword, used for history and
     * matched-history rows.
     */
    private fun buildKeywordTabItems(list: ArrayList<String>): ArrayList<Any> {
        val filteredKeywords = arrayListOf<Any>()
        repeat(list.size) {
            filteredKeywords.add(
                    EpisodeSelection().apply {
                        selectedIndex = typeKeyword
                        key = list[it]
                    }
            )
        }
        return filteredKeywords
    }

    /**
     * Records with a getGenre() value come first, ordered by compareDates newest first. Records
     * without one come after. Ties, and pairs where both values are null, are ordered by
     * getCreatedAt() descending.
     */
    private fun sortEpisodes(list: MutableList<MediaRecord>) {
        Collections.sort(list) { item1, item2 ->
            if (item1.getGenre() != null && item2.getGenre() != null) {
                val result = compareDates(item1.getGenre(), item2.getGenre())
                if (result != 0) return@sort result
            } else {
                if (item1.getGenre() != null) return@sort -1
                if (item2.getGenre() != null) return@sort 1
            }
            item2.getCreatedAt().compareTo(item1.getCreatedAt())
        }
    }

    /**
     * Returns target compared to base, so later dates sort first. A null base gives 1, a null
     * target gives -1, and a value that does not parse as yyyy-MM-dd HH:mm:ss gives 0, so that
     * pair falls back to getCreatedAt order.
     */
    private fun compareDates(
            baseDate: String?,
            targetDate: String?
    ): Int {
        var result = 0
        if (baseDate != null || targetDate != null) {
            result =
                    if (baseDate == null) 1
                    else if (targetDate == null) -1
                    else {
                        try {
                            val formatter: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                            val item1 = formatter.parse(baseDate)
                            val item2 = formatter.parse(targetDate)
                            item2.compareTo(item1)
                        } catch (e: ParseException) {
                            e.printStackTrace()
                            0
                        }
                    }
        }
        return result
    }

    /**
     * Used only after a search, so the no-data text shows exactly when updateAdapter has hidden
     * the list for the same results.
     */
    private fun updateNoDataVisibility(searchResult: ArrayList<Any>) {
        noDataView?.visibility =
                if (searchResult.isEmpty()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
    }

    private fun updateListVisibility(searchResult: ArrayList<Any>) {
        recyclerView?.visibility =
                if (searchResult.isEmpty()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
    }

    /**
     * The two no-result rows added when neither the database nor the coming-soon list matched.
     */
    private fun addPlaceholders(searchResult: ArrayList<Any>) {
        searchResult.add(MediaRecord(typeNoResultHeader))
        searchResult.add(MediaRecord(typeNoResultMessage))
    }

    /**
     * Puts a backslash before each underscore so LIKE treats it literally under the ESCAPE clause,
     * and doubles single quotes because the key is spliced into SQL text. For example, a_b'c
     * becomes a\_b''c.
     */
    private fun escapeLike(searchKey: String): String {
        var searchKey = searchKey
        if (searchKey.contains("_")) {
            searchKey = searchKey.replace("_", "\\_")
        }
        // The key is embedded in the SQL text, so quotes are doubled
        return searchKey.replace("'", "''")
    }

    /**
     * Quotes a value for an IN list by doubling inner quotes; for example, it's becomes 'it''s',
     * and a null value becomes 'null'.
     */
    private fun quoteSqlLiteral(value: Any?): String {
        return "'" + value.toString().replace("'", "''") + "'"
    }

    /**
     * Keeps programs whose title or keywords contain the keyword, ignoring case, and whose parsed
     * start is positive and later than the current time from System.currentTimeMillis. A missing
     * start counts as -1 and is excluded. Kept items have their type set to typeComingSoon in
     * place.
     */
    private fun filterComingSoon(
            programs: List<ComingSoonProgram>,
            keyword: String
    ): List<ComingSoonProgram> {
        val nowSeconds = System.currentTimeMillis()
        val filtered =
                programs
                        .filter { program ->
                            val start =
                                    program.streamingStartDate?.let { startStr ->
                                        AppConfigHelper.parseDate(startStr)
                                    }
                                            ?: -1L
                            val matchesTitle =
                                    program.title?.contains(keyword, true) == true
                            val matchesKeywords =
                                    program.keywords?.contains(keyword, true) == true
                            val matchesKeyword = matchesTitle || matchesKeywords
                            val isFuture = start > 0 && start > nowSeconds
                            matchesKeyword && isFuture
                        }
                        .map { program ->
                            program.type = typeComingSoon
                            program
                        }
        return filtered
    }

    /**
     * Runs a keyword or kana query and keeps the first row per program id from column 16. Rows
     * arrive newest air date first, so each program is represented by its latest episode. It then
     * refills episodeList with every current episode of those programs through an IN query.
     */
    internal fun queryProgramsByKeyword(keyword: String, isKana: Boolean = false): ArrayList<MediaRecord> {
        val cursor: Cursor
        if (isKana) {
            cursor = queryKanaPrograms(keyword)
        } else {
            cursor = queryProgramsByCondition(keyword)
        }
        val hashMap = HashMap<String, MediaRecord>()
        val searchList = ArrayList<MediaRecord>()
        episodeList?.clear()
        while (cursor.moveToNext()) {
            val programId = cursor.getString(16)
            // The map is used only for its keys; the record added to the list is built from the
            // same cursor row.
            if (!hashMap.keys.contains(programId)) {
                hashMap[programId] = MediaRecord(cursor, typeSearchEpisode)
                searchList.add(MediaRecord(cursor, typeSearchEpisode))
            }
        }
        cursor.close()
        if (hashMap.isNotEmpty()) {
            val linkedHashSet = hashMap.keys
            val condition = linkedHashSet.joinToString(",") { quoteSqlLiteral(it) }
            val condition2 = "programs.program_id IN ($condition)"
            val cursor2 = queryPrograms(condition2)
            while (cursor2.moveToNext()) {
                episodeList?.add(MediaRecord(cursor2, typeProgramQuery))
            }
            cursor2.close()
        }
        return searchList
    }

    /**
     * Returns every current episode whose title, description or cast matches the key, as
     * typeProgramQuery records.
     */
    private fun searchEpisodesSimple(keyword: String): ArrayList<MediaRecord> {
        val searchList = ArrayList<MediaRecord>()
        val cursor = queryEpisodesByKey(keyword)
        while (cursor.moveToNext()) {
            searchList.add(MediaRecord(cursor, typeProgramQuery))
        }
        cursor.close()
        return searchList
    }

    /**
     * The condition ends with a closing parenthesis because queryPrograms appends AND without a
     * space; the same escaped key is used for all three columns.
     */
    private fun queryEpisodesByKey(searchKey: String): Cursor {
        val escapedKey = escapeLike(searchKey)
        val condition =
                "(episode_title like '%" +
                        escapedKey +
                        "%'" +
                        escapeChar +
                        "'\\' or episodes.description like '%" +
                        escapedKey +
                        "%'" +
                        escapeChar +
                        "'\\' or episodes.cast like '%" +
                        escapedKey +
                        "%'" +
                        escapeChar +
                        "'\\')"
        return queryPrograms(condition)
    }

    /**
     * Matches history entries case-insensitively after trimming both sides, using Locale.ROOT; for
     * example, News with surrounding spaces matches the key new. An empty key matches every entry.
     */
    private fun searchKeywordHistory(key: String): ArrayList<String> {
        val list = ArrayList<String>()
        repeat(CommonKotlin.getKeywordList().size) {
            val keywordHistory = CommonKotlin.getKeywordList()[it] as String
            if (keywordHistory.trim().lowercase(Locale.ROOT).contains(key.trim().lowercase(Locale.ROOT))) {
                list.add(keywordHistory)
            }
        }
        return list
    }

    /**
     * Builds typeBod records for programs listed by banners whose name matches the key. Each
     * record's name is set from broadcasterNames using column 16 (program_id), and its series from
     * column 21, which in queryBodPrograms is programs.logo.
     */
    private fun loadBroadcasterItems(key: String): ArrayList<MediaRecord> {
        val cursor = buildProgramCursor(queryBodBanners(key))
        val broadcasterList = arrayListOf<MediaRecord>()
        // buildProgramCursor returns null when no banner lists any program, and then the list
        // stays empty.
        while (cursor != null && cursor.moveToNext()) {
            val program = MediaRecord(cursor, typeBod).apply {
                setName(broadcasterNames?.get(cursor.getString(16)) ?: "")
                setSeries(cursor.getString(21))
            }
            broadcasterList.add(program)
        }
        cursor?.close()
        return broadcasterList
    }

    /**
     * Matches banner names with a bound LIKE pattern and excludes the row whose id is bod. Column
     * 9 is programs and column 2 is service_url, which buildProgramCursor reads.
     */
    private fun queryBodBanners(searchKey: String): Cursor {
        return CatalogDbHelper.getInstance(context).getDatabase().query(
                "paravi_bod_ad",
                arrayOf(
                        "id",
                        "name",
                        "service_url",
                        "logo",
                        "thumbnail_placeholder",
                        "annotation",
                        "description",
                        "install_title",
                        "install_subtitle",
                        "programs",
                        "t_programs"
                ),
                "name LIKE ? AND id != ?",
                arrayOf("%$searchKey%", "bod"),
                null,
                null,
                null,
                null
        )
    }

    /**
     * Concatenates each banner's comma-terminated programs value into one IN list and records the
     * first service_url seen for each program id.
     */
    private fun buildProgramCursor(bodBanners: Cursor?): Cursor? {
        val confirmKey = StringBuffer("programs.program_id IN ('")
        val tvChannels = StringBuffer()
        while (bodBanners != null && bodBanners.moveToNext()) {
            val tvChannel = bodBanners.getString(9).toString().replace("'", "''").replace(",", "','")
            for (channel in bodBanners.getString(9).toString().split(",").toSet()) {
                if (channel.trim() != "") {
                    val names = broadcasterNames
                    if (names != null && !names.containsKey(channel.trim())) {
                        broadcasterNames?.put(channel, bodBanners.getString(2))
                    }
                }
            }
            tvChannels.append(tvChannel)
        }
        bodBanners?.close()
        // The length check skips the query when the collected text is too short to hold an id.
        if (tvChannels.length > 3) {
            // Drops the trailing separator left by the comma-terminated program list
            tvChannels.delete(tvChannels.length - 3, tvChannels.length - 1)
            val whereCondition = confirmKey.append(tvChannels.append(")")).toString()
            return queryBodPrograms(whereCondition)
        }
        return null
    }

    /**
     * Matches the key against genre_programs.title_kana only; the trailing space separates the
     * condition from the AND that queryPrograms appends.
     */
    private fun queryKanaPrograms(keyWord: String): Cursor {
        val escapedKey = escapeLike(keyWord)
        val condition = "genre_programs.title_kana like '%$escapedKey%'$escapeChar'\\' "
        return queryPrograms(condition)
    }

    /**
     * Reads every program row of genre_id 0 with its episodes' air dates in seq order. A program
     * is kept when some dated episode's broadcast day, after the hour offset, falls on the weekday
     * the key names exactly. Programs with no dated episode at all are appended for any key. Each
     * kept program then contributes its single latest episode that is still streaming.
     */
    private fun searchGenreTitles(key: String): List<MediaRecord> {
        val database = CatalogDbHelper.getInstance(context).getDatabase()
        val programIds =
                arrayListOf<String>()
        val orderList = arrayListOf<String>()
        val allProgramIds = arrayListOf<String>()
        val items = arrayListOf<MediaRecord>()

        val genreCursor =
                database.query(
                        "genre_programs LEFT JOIN episodes ON genre_programs.program_id = episodes.program_id",
                        arrayOf(
                                "genre_programs.seq AS _id",
                                "genre_programs.program_id",
                                "episodes.oa_start_date"
                        ),
                        "genre_id = ?",
                        arrayOf("0"),
                        null,
                        null,
                        "_id ASC",
                        null
                )

        if (genreCursor.moveToFirst()) {
            while (!genreCursor.isAfterLast) {
                val date = genreCursor.getString(2)
                val programId = genreCursor.getString(1)

                // A program that has both undated and dated rows is counted as dated through
                // orderList and is then removed from the always-added group.
                if (date == null) {
                    if (!allProgramIds.contains(programId)) allProgramIds.add(programId)
                } else {
                    if (!orderList.contains(programId)) orderList.add(programId)
                    try {
                        val dayOffset = broadcastDayOffset(date)
                        // parse reads only the leading yyyy-MM-dd part of the air date; an
                        // unparseable date or hour skips the row through the empty catch.
                        val parsedDate = SimpleDateFormat("yyyy-MM-dd", Locale.JAPANESE).parse(date)!!
                        val updatedDate = addDays(parsedDate, dayOffset)
                        if (matchesWeekday(updatedDate, key) && !programIds.contains(programId)) {
                            programIds.add(programId)
                        }
                    } catch (_: Exception) {}
                }

                genreCursor.moveToNext()
            }
        }
        genreCursor.close()

        val keptProgramIds = allProgramIds.filterNot { orderList.contains(it) }
        programIds.addAll(keptProgramIds)

        programIds.forEach { programId ->
            try {
                val queryColumns =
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
                                "programs.oa_info",
                                "program_genres.genre",
                                "episodes.description",
                                "episodes.cast",
                                "programs.program_id",
                                "programs.tvchannel",
                                "episodes.display_streaming_end_date",
                                "genre_programs.title_kana",
                                "episodes.thumbnail",
                                "episodes.mdas_id"
                        )

                val cursor =
                        database.query(
                                "programs JOIN episodes ON programs.program_id = episodes.program_id LEFT JOIN play_history ON play_history.program_id = episodes.program_id AND (play_history.episode_id = episodes.episode_id OR play_history.episode_id = episodes.mdas_id) LEFT JOIN genre_programs ON genre_programs.program_id = episodes.program_id LEFT JOIN program_genres ON program_genres.program_id = episodes.program_id",
                                queryColumns,
                                "programs.program_id = ? AND episodes.streaming_end_ts > CAST(? AS INTEGER)",
                                arrayOf(programId, System.currentTimeMillis().toString()),
                                null,
                                null,
                                "episodes.oa_start_date DESC, episodes.streaming_start_date DESC",
                                "1"
                        )

                // The query has a limit of 1, so each program adds at most one record; any failure
                // for one program skips only that program.
                if (cursor.moveToFirst()) {
                    do {
                        items.add(MediaRecord(cursor, typeSearchEpisode))
                    } while (cursor.moveToNext())
                }

                cursor.close()
            } catch (_: Exception) {}
        }

        return items
    }

    // Hours of 29 and later count for the next day, hours before 5 for the previous day
    private fun broadcastDayOffset(onairStartDate: String): Int {
        var offset = 0
        if (onairStartDate.length >= 13) {
            val hour = Integer.valueOf(onairStartDate.substring(11, 13))
            if (hour >= 29) {
                offset = 1
            } else if (hour < 5) {
                offset = -1
            }
        }
        return offset
    }

    /**
     * Maps a single weekday character to 0 for 日 through 6 for 土; any other string gives -1.
     */
    private fun dayOfWeekIndex(dayOfWeek: String): Int {
        val dayMap =
                mapOf(
                        "日" to "0",
                        "月" to "1",
                        "火" to "2",
                        "水" to "3",
                        "木" to "4",
                        "金" to "5",
                        "土" to "6"
                )
        return dayMap[dayOfWeek]?.toIntOrNull() ?: -1
    }

    /**
     * The Japanese EEE pattern yields one character, so the key must equal the full form, such as
     * 月曜日, for a match.
     */
    private fun matchesWeekday(updatedDate: Date, keyword: String): Boolean {
        val formatter = SimpleDateFormat("EEE曜日", Locale.JAPANESE)
        val weekday = formatter.format(updatedDate)
        return keyword == weekday
    }

    /**
     * Shifts by whole days in milliseconds; for example, -1 subtracts 86,400,000 ms from the
     * parsed date.
     */
    private fun addDays(myDate: Date, condition: Int): Date {
        return Date(myDate.time + (condition.toLong() * dayMillis))
    }

    /**
     * Matches the key against program title, air info, overview, genre, keywords and channel, each
     * with the same escape clause; the closing parenthesis keeps the OR group separate from the
     * AND appended by queryPrograms.
     */
    private fun queryProgramsByCondition(keyword: String): Cursor {
        val escapedKey = escapeLike(keyword)
        val condition =
                "(program_title like '%" +
                        escapedKey +
                        "%'" +
                        escapeChar +
                        "'\\' or programs.oa_info like '%" +
                        escapedKey +
                        "%'" +
                        escapeChar +
                        "'\\' or programs.overview like '%" +
                        escapedKey +
                        "%'" +
                        escapeChar +
                        "'\\' or program_genres.genre like '%" +
                        escapedKey +
                        "%'" +
                        escapeChar +
                        "'\\' or programs.keywords like '%" +
                        escapedKey +
                        "%'" +
                        escapeChar +
                        "'\\' or programs.tvchannel like '%" +
                        escapedKey +
                        "%'" +
                        escapeChar +
                        "'\\')"
        return queryPrograms(condition)
    }

    /**
     * Same join as queryPrograms, but grouped by program id, so each program appears once, with no
     * ordering. Column 21 here is programs.logo and column 22 is genre_id. Only episodes whose
     * streaming end is after the current time in milliseconds are included.
     */
    private fun queryBodPrograms(condition: String): Cursor {
        val persistentDatabase = CatalogDbHelper.getInstance(context).getDatabase()
        return persistentDatabase.query(
                "programs JOIN episodes ON programs.program_id = episodes.program_id LEFT JOIN play_history ON play_history.program_id = episodes.program_id AND (play_history.episode_id = episodes.episode_id OR play_history.episode_id = episodes.mdas_id) LEFT JOIN genre_programs ON genre_programs.program_id = episodes.program_id LEFT JOIN program_genres ON program_genres.program_id = episodes.program_id",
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
                        "programs.oa_info",
                        "program_genres.genre",
                        "episodes.description",
                        "episodes.cast",
                        "programs.program_id",
                        "programs.tvchannel",
                        "episodes.display_streaming_end_date",
                        "genre_programs.title_kana",
                        "episodes.thumbnail",
                        "programs.logo",
                        "genre_programs.genre_id"
                ),
                "$condition AND episodes.streaming_end_ts > CAST(? AS INTEGER) ",
                arrayOf(java.lang.Long.toString(System.currentTimeMillis())),
                "programs.program_id",
                null,
                null
        )
    }

    /**
     * Shared by the keyword, kana, episode and IN-list queries. The caller's condition is
     * concatenated directly before AND, so it must end in a parenthesis or space. Rows are grouped
     * by mdas_id, restricted to episodes still streaming, and ordered newest air date first. Other
     * methods read columns 16 and 21 by index, so the column order must stay fixed.
     */
    private fun queryPrograms(condition: String): Cursor {
        val persistentDatabase = CatalogDbHelper.getInstance(context).getDatabase()
        return persistentDatabase.query(
                "programs JOIN episodes ON programs.program_id = episodes.program_id LEFT JOIN play_history ON play_history.program_id = episodes.program_id AND (play_history.episode_id = episodes.episode_id OR play_history.episode_id = episodes.mdas_id) LEFT JOIN genre_programs ON genre_programs.program_id = episodes.program_id LEFT JOIN program_genres ON program_genres.program_id = episodes.program_id",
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
                        "programs.oa_info",
                        "program_genres.genre",
                        "episodes.description",
                        "episodes.cast",
                        "programs.program_id",
                        "programs.tvchannel",
                        "episodes.display_streaming_end_date",
                        "genre_programs.title_kana",
                        "episodes.thumbnail",
                        "episodes.mdas_id"
                ),
                condition + "AND episodes.streaming_end_ts > CAST(? AS INTEGER) ",
                arrayOf(java.lang.Long.toString(System.currentTimeMillis())),
                "episodes.mdas_id",
                null,
                "episodes.oa_start_date DESC, episodes.streaming_start_date DESC"
        )
    }

    /**
     * Reports the full sizes of programList and episodeList, not the shortened lists shown. The
     * ip_address value is the stored global_ip preference, with NetworkUtils.getIpAddress(true)
     * computed as its default.
     */
    private fun sendSearchAnalytics() {
        val keyword = this.keyword
        if (keyword == null || keyword == "") return
        val params: HashMap<String, Any?> = HashMap()
        params.put("search_term", keyword)
        params.put("total_program", programList?.size)
        params.put("total_episode", episodeList?.size)
        params.put("screen_type", "search")
        params.put(
                "ip_address",
                context?.let {
                    PreferenceManager.getDefaultSharedPreferences(it)
                            .getString("global_ip", NetworkUtils.getIpAddress(true))
                }
        )
        AnalyticsEvents.logNamedEvent(context, "search", params)
    }

    /**
     * Sent from onResume only while the fragment is not hidden, tagged with the location from
     * newInstance.
     */
    private fun sendScreenView(location: String) {
        val params: HashMap<String, Any> = HashMap<String, Any>().apply {
            put("screen_type", "search")
        }
        AnalyticsEvents.logEventWithLocation(context, "view_search", location, params, true)
    }

    /**
     * Reads the input method window height through reflection. Any failure, including the cast
     * that throws when the context is null, counts as a height of 0 and so as a hidden keyboard.
     */
    private fun isKeyboardVisible(): Boolean {
        var heightHidden: Int
        try {
            val imm: InputMethodManager =
                    context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            heightHidden =
                    InputMethodManager::class
                            .java
                            .getMethod("getInputMethodWindowVisibleHeight")
                            .invoke(imm) as
                            Int
        } catch (e: Exception) {
            "error=$e"
            heightHidden = 0
        }
        return heightHidden > 0
    }

    private fun notifyListenerHide() {
        listener?.onCancel()
    }

    /**
     * Recomputes the firework size for the new orientation when the configuration changes without
     * recreating the fragment.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateFireworkLayout()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    /**
     * Removes the layout listener from the saved observer, or from the decor view's observer if
     * the saved one is no longer alive, because removing it from a dead observer throws. Listeners
     * are detached before the view fields are cleared.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val observer = layoutObserver?.takeIf { it.isAlive } ?: activity?.window?.decorView?.viewTreeObserver
        if (observer != null && observer.isAlive) {
            layoutListener?.let {
                observer.removeOnGlobalLayoutListener(it)
            }
        }
        layoutListener = null
        layoutObserver = null
        scrollListener?.let {
            recyclerView?.removeOnScrollListener(it)
        }
        adapter?.setListener(null)
        fireworkAnimation?.removeAnimatorListener(animatorListener)
        recyclerView?.adapter = null
        recyclerView?.layoutManager = null
        scrollListener = null
        recyclerView = null
        fireworkAnimation = null
        animatorListener = null
        fireworkLayout = null
        progressBar = null
        recommendedVisible = null
        noDataView = null
        adapter?.clear()
        adapter = null
    }

    /**
     * Cancelling the scope stops any running search, and clearing dispatcher and coroutineScope
     * makes later startSearch calls return at once. recommendations becomes a new empty list
     * rather than null.
     */
    override fun onDestroy() {
        super.onDestroy()
        itemListener = null
        programList = null
        searchResults = null
        preferences = null
        recommendations = ArrayList()
        broadcasterNames = null
        keyword = null
        location = null
        episodeList = null
        coroutineScope?.cancel()
        coroutineScope = null
        dispatcher = null
        supervisorJob.cancel()
    }

    /**
     * An empty keyword makes showSearchResults ignore late results and stops onResume from
     * re-running a search.
     */
    override fun onDetach() {
        super.onDetach()
        keyword = ""
    }

    /**
     * Blocks keyboard-state updates while paused and closes the keyboard through the listener.
     */
    override fun onPause() {
        super.onPause()
        paused = true
        notifyListenerHide()
    }

    /**
     * After the first resume, it re-runs the search for a non-empty keyword. If the last search
     * showed no history rows, searchRequested is set so the re-run also leaves them out.
     */
    override fun onResume() {
        super.onResume()
        paused = false
        if (keyboardWasVisible && context != null) {
            listener?.onSearchStarted()
        }
        if (!firstLoad && keyword != "") {
            if (!hasLoaded) {
                searchRequested = true
            }
            startSearch(keyword ?: "", suppressSearch)
        }
        firstLoad = false
        if (!isHidden) {
            sendScreenView(location ?: "")
        }
    }

    /**
     * Adds the spacing above every item and, below the item, only for the last adapter position,
     * so the list ends with equal padding.
     */
    class SpacingItemDecoration(private val spacing: Int) :
            RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)
            outRect.top = spacing

            val adapter = parent.adapter
            if (adapter != null && position == adapter.itemCount - 1) {
                outRect.bottom = spacing
            }
        }
    }
}

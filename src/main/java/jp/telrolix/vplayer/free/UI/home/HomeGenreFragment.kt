/*
 * Builds one genre page of the home screen as a vertical list of section controllers shown by a
 * SectionAdapter. On each resume with a view, loadData clears the list, reads the genre name on
 * the IO dispatcher, then passes the fragment to loadDataBlock. The public load functions, also
 * reached through the loadData* wrappers, each add at most one kind of section.
 * loadHomeIndexesAsync has to run before them, because addSection drops any section id that
 * homeSections lacks. Each new controller is re-sorted into sections by the home_index kept in
 * sectionOrder, and clicks in any section come back through eventAdapter to open programs,
 * episodes, campaigns or the view-all list.
 */
package jp.telrolix.vplayer.free.UI.home

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import jp.telrolix.vplayer.free.CatalogDbHelper
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.ModelTypeToken
import jp.telrolix.vplayer.free.Control.PreferenceStore
import jp.telrolix.vplayer.free.Interface.EventAdapter
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.Model.BannerSectionItem
import jp.telrolix.vplayer.free.Model.Category2
import jp.telrolix.vplayer.free.Model.MostViewProgramData
import jp.telrolix.vplayer.free.Model.Program
import jp.telrolix.vplayer.free.Model.StampItem
import jp.telrolix.vplayer.free.ProgramDetailActivity
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.UI.CampaignDetail.CampaignBackListener
import jp.telrolix.vplayer.free.UI.CampaignDetail.CampaignDetailFragment
import jp.telrolix.vplayer.free.UI.EpisodeDetail.EpisodeDetailActivity
import jp.telrolix.vplayer.free.UI.HomeSectionController
import jp.telrolix.vplayer.free.UI.ViewAll.ViewAllFragment
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One page of the home pager: the sections of one genre, built from the catalogue database and
 * the lists the catalogue sync keeps in CommonKotlin. A section shows only when the home section
 * index names it, in the order of its home_index.
 */
class HomeGenreFragment : BaseVpFragment() {

    /** Told of vertical scrolls of the section list (HomeNewFragment hides its tab bar). */
    interface ScrollListener {
        fun onVerticalScroll(dy: Int)
    }

    /**
     * Genre shown on this page, read from the arguments in onCreate, or 0 when no arguments were
     * set; it goes to every controller and to most queries.
     */
    var genreId: Int = 0
        private set
    /**
     * Filled from the genres table at the start of each load, before any section is built; the
     * banner query and every controller use it.
     */
    private var genreName: String = ""
    private var recyclerView: RecyclerView? = null
    private var sectionAdapter: SectionAdapter? = null
    /**
     * Created on first use, which needs the fragment attached to an activity.
     */
    private val viewModel: MainViewModel by lazy { MainViewModel(requireActivity().application) }
    /**
     * Section id to its index entry, filled by loadHomeIndexesAsync; while it is empty, addSection
     * adds nothing.
     */
    private var homeSections: Map<String, Category2> = emptyMap()
    /**
     * Controllers on screen, kept sorted by the home_index that sectionOrder stores for each one;
     * loadData clears both together.
     */
    private val sections = ArrayList<HomeSectionController>()
    private val sectionOrder = HashMap<HomeSectionController, Int>()
    /**
     * The running load, cancelled before a new one starts so two loads never add into the same
     * list.
     */
    private var loadJob: Job? = null

    /**
     * Installed on each load coroutine: an uncaught failure hides the activity's progress
     * indicator and is logged; kotlinx.coroutines does not pass cancellation to it.
     */
    class ExceptionHandler(private val fragment: HomeGenreFragment) : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            fragment.onLoadError()
            val message = "throwable = ${exception.message}"
            Log.e("HomeGenreFragment", message, exception)
        }
    }

    private val eventAdapter = object : EventAdapter() {
        override fun onItemClick(v: View, itemId: String, index: Int, position: Int) {
            // position is the section type: program tiles open the program, the rest an episode.
            val intent = when (position) {
                HomeSectionController.sectionType4, HomeSectionController.RECOMMENDATION_LATEST,
                HomeSectionController.sectionType15, HomeSectionController.sectionType25 ->
                    Intent(context, ProgramDetailActivity::class.java).setData(Uri.parse("program:$itemId"))
                else -> Intent(context, EpisodeDetailActivity::class.java).setData(Uri.parse("episode:$itemId"))
            }
            startActivity(intent)
        }

        override fun onItemSelected(id: String) {
            (activity as? MainActivity)?.showAnnouncementDetail(id, 0, true, true)
        }

        // Opens the campaign detail for this campaign index, with a back action that calls the
        // activity's onBackPressed.
        override fun onTabSelected(index: Int) {
            val main = activity as? MainActivity ?: return
            val detail = CampaignDetailFragment.newInstance(index)
            detail.setListener(object : CampaignBackListener {
                override fun onBack() {
                    main.onBackPressed()
                }
            })
            main.showFragment(main.currentFragmentInstance, detail, false)
        }

        override fun onSiteSelected(site: String) {
            activity?.let { CommonKotlin.openExternalSite(it, site) }
        }

        // Opens the view-all list for a section; a null pageId is sent as an empty string, and
        // this page's genre id goes along.
        override fun onPageChanged(pageId: String?, index: Int) {
            val main = activity as? MainActivity ?: return
            main.showFragment(main.currentFragmentInstance, ViewAllFragment.create(index, pageId ?: "", genreId), false)
        }
    }

    /**
     * Sets the genre argument on this same instance and returns it, so it has to be called before
     * the fragment is attached, since onCreate reads the value back.
     */
    fun newInstance(genreId: Int): HomeGenreFragment {
        arguments = Bundle().apply { putInt(ARG_GENRE_ID, genreId) }
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        genreId = arguments?.getInt(ARG_GENRE_ID) ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_genre_home, container, false)
        sectionAdapter = SectionAdapter(requireContext())
        recyclerView = root.findViewById<RecyclerView>(R.id.rcv_sections).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = sectionAdapter
            // Passes 1 dp, converted to pixels, as the decoration's spacing.
            addItemDecoration(SectionAdapter.BottomSpacingDecoration(AppConfigHelper.dpToPx(context, 1.0f).toInt()))
            // Sends every vertical delta to the parent when the parent implements ScrollListener;
            // dy is positive while the list scrolls down.
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    (parentFragment as? ScrollListener)?.onVerticalScroll(dy)
                }
            })
        }
        return root
    }

    override fun onResume() {
        super.onResume()
        // Reloads on each resume, so coming back from a detail screen rebuilds all sections; the
        // view check is needed because viewLifecycleOwner throws without a view.
        if (view != null) loadData()
    }

    override fun onPause() {
        // Stops the preview of every current section while the page is not resumed.
        stopAnimations()
        super.onPause()
    }

    private fun loadData() {
        // Cancels the previous load, then empties the list and pushes it to the adapter so old
        // sections disappear before new ones arrive.
        loadJob?.cancel()
        sections.clear()
        sectionOrder.clear()
        sectionAdapter?.setSections(sections)
        // Runs in the view's lifecycle scope, so destroying the view cancels the load; the genre
        // name is read first because addSection and the banner query use it.
        loadJob = viewLifecycleOwner.lifecycleScope.launch(ExceptionHandler(this)) {
            genreName = withContext(Dispatchers.IO) { queryGenreName() }
            loadDataBlock(this@HomeGenreFragment)
        }
    }

    /**
     * Returns the genre's name, or an empty string when no row matches or the name is null;
     * loadData calls it on the IO dispatcher.
     */
    private fun queryGenreName(): String {
        val db = CatalogDbHelper.getInstance(requireContext()).readableDatabase
        db.rawQuery("SELECT name FROM genres WHERE genre_id = ?", arrayOf(genreId.toString())).use {
            return if (it.moveToFirst()) it.getString(0) ?: "" else ""
        }
    }

    /**
     * Adds the section named [id] when the home section index holds it; [bind] fills it before it
     * shows. Sections stay sorted by home_index whatever order their loads end in.
     */
    private fun addSection(id: String, type: Int, bind: (HomeSectionController) -> Unit) {
        // Drops the section when its id is missing from the index or the fragment is detached.
        val section = homeSections[id] ?: return
        val ctx = context ?: return
        val controller = HomeSectionController(ctx, type, eventAdapter, section, false, genreName)
        controller.setGenreId(genreId)
        bind(controller)
        // A missing home_index sorts last. Example: with sections at 3 and 7, a new one at 5 lands
        // between them; sortBy is stable, so banners or campaigns sharing one index keep the order
        // they were added in.
        sectionOrder[controller] = section.homeIndex ?: Int.MAX_VALUE
        sections.add(controller)
        sections.sortBy { sectionOrder[it] }
        // Hands over the same list after each add, so the adapter sees the sections grow one at a
        // time.
        sectionAdapter?.setSections(sections)
    }

    private suspend fun addEpisodeSection(id: String, type: Int, load: suspend () -> List<*>) {
        // Checked before the query so an unlisted section costs no database work; an empty result
        // adds no section.
        if (!homeSections.containsKey(id)) return
        val items = withContext(Dispatchers.IO) { load() }
        if (items.isNotEmpty()) addSection(id, type) { it.setEpisodeData(items) }
    }

    /**
     * Only hides the activity's progress indicator; sections already added stay.
     */
    fun onLoadError() {
        (activity as? MainActivity)?.setProgressVisible(false)
    }

    /**
     * Called from onPause; cancels the preview of every current section.
     */
    fun stopAnimations() {
        sections.forEach { it.cancelPreview() }
    }

    fun scrollToTop() {
        recyclerView?.scrollToPosition(0)
    }

    /**
     * Drops entries without an id; if two share an id, associate keeps the later one.
     */
    suspend fun loadHomeIndexesAsync() {
        homeSections = CommonKotlin.getHomeSections().filter { it.id != null }
            .associate { it.id!! to Category2(it.id, it.name, it.homeIndex) }
    }

    /**
     * Each sponsor row whose tab_name equals the genre name becomes its own banner section, all
     * under the one banner index entry, so they keep the query's row order.
     */
    suspend fun loadBannerSectionAsync() {
        val banners = withContext(Dispatchers.IO) {
            val db = CatalogDbHelper.getInstance(requireContext()).readableDatabase
            db.rawQuery("SELECT rowid, name, logo, background_color, site, tab_name FROM sponsor WHERE tab_name = ?", arrayOf(genreName)).use {
                val list = ArrayList<BannerSectionItem>()
                while (it.moveToNext()) list.add(BannerSectionItem(it))
                list
            }
        }
        banners.forEach { banner -> addSection(SECTION_BANNER, HomeSectionController.BANNER_IMAGE) { it.setBannerSectionData(banner) } }
    }

    suspend fun loadSectionsAsync() {
        // Adds the announcement section unless it is closed, then one campaign section per
        // campaign index, then the live section.
        val announcement = CommonKotlin.getLatestAnnouncement()
        if (announcement != null && !CommonKotlin.isAnnouncementClosed()) {
            addSection(SECTION_ANNOUNCEMENT, HomeSectionController.homeTopSection) { it.setAnnouncementData(announcement) }
        }
        for (position in CommonKotlin.getCampaignList().indices) {
            addSection(SECTION_CAMPAIGN, HomeSectionController.sectionType16) { it.setCampaignData(position) }
        }
        // Returns here, after the announcement and campaign sections, when the live section is not
        // listed.
        if (!homeSections.containsKey(SECTION_LIVE)) return
        // Rows come ordered by start timestamp, so the cursor's first row is the earliest stream.
        val live = withContext(Dispatchers.IO) {
            // Column 5 is the end date and column 8 the start time, as isInStreamWindow reads them.
            CatalogDbHelper.getInstance(requireContext()).readableDatabase.rawQuery(
                "SELECT episodes_live.episode_id, lives.title, episodes_live.title, episodes_live.thumbnail, lives.id, " +
                    "episodes_live.streaming_end_date, episodes_live.m3u8_url, lives.tvchannel, episodes_live.streaming_start_ts " +
                    "FROM episodes_live JOIN lives ON lives.id = episodes_live.program_id ORDER BY episodes_live.streaming_start_ts", null
            )
        }
        // When there is a row, the open cursor goes to the section; only an empty cursor is closed
        // here.
        if (live.moveToFirst()) {
            addSection(SECTION_LIVE, HomeSectionController.LIVES) {
                it.setLiveData(live)
                it.setLiveComing(AppConfigHelper.isInStreamWindow(live))
            }
        } else {
            live.close()
        }
    }

    /**
     * Shows the viewing history for this genre; the episode loaders below follow the same steps:
     * index check, IO query, and no section for an empty list.
     */
    suspend fun loadWatchingDataAsync() =
        addEpisodeSection(SECTION_WATCHING, HomeSectionController.homeRatingSection) { viewModel.getHistoryEpisodes(genreId) }

    suspend fun loadRecommendationAsync() {
        if (!homeSections.containsKey(SECTION_RECOMMEND)) return
        val rows = withContext(Dispatchers.IO) { viewModel.getEditorChoices(genreId) }
        // The preview section also gets this page's pager index.
        if (rows.isNotEmpty()) addSection(SECTION_RECOMMEND, HomeSectionController.sectionType4) { it.setVideoPreviewData(rows, genreIndex()) }
    }

    suspend fun loadLatestAsync() =
        addEpisodeSection(SECTION_LATEST, HomeSectionController.sectionType5) { viewModel.getRegularEpisodes(genreId) }

    suspend fun loadFavoritesAsync() =
        addEpisodeSection(SECTION_FAVORITE, HomeSectionController.sectionType23) { viewModel.getFollowedEpisodes(genreId, PAGE_LIMIT) }

    suspend fun loadRankingAsync() =
        addEpisodeSection(SECTION_RANKING, HomeSectionController.sectionType6) { viewModel.getRankingEpisodes(genreId) }

    suspend fun loadProgramRatingsAsync() {
        // Reads the synced rating list without a database query, so it never leaves the calling
        // thread.
        val ratings = CommonKotlin.ratingList
        if (ratings.isNotEmpty()) addSection(SECTION_RATING, HomeSectionController.sectionType25) { it.setProgramRatingData(ratings) }
    }

    suspend fun loadEndingSoonAsync() =
        addEpisodeSection(SECTION_ENDING_SOON, HomeSectionController.sectionType7) { viewModel.getAiringEpisodes(genreId, PAGE_LIMIT) }

    suspend fun loadBingeReleasesAsync() =
        addEpisodeSection(SECTION_BINGE, HomeSectionController.sectionType17) { viewModel.getIkkyoEpisodes(genreId, PAGE_LIMIT) }

    /**
     * The announcement stays closed only when it was already closed and save_notification is on;
     * in every other case it is reset to open, so the announcement shows again.
     */
    fun reloadConfig() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        CommonKotlin.setAnnouncementClosed(CommonKotlin.isAnnouncementClosed() && prefs.getBoolean("save_notification", false))
    }

    /**
     * Matches episodes by a fixed genre name rather than genreId, up to PAGE_LIMIT rows.
     */
    suspend fun loadLatestDramaAsync() =
        addEpisodeSection(SECTION_DRAMA, HomeSectionController.sectionType8) { viewModel.getEpisodesByGenreName("ドラマ", PAGE_LIMIT) }

    suspend fun loadLatestVarietyAsync() =
        addEpisodeSection(SECTION_VARIETY, HomeSectionController.sectionType9) { viewModel.getEpisodesByGenreName("バラエティ", PAGE_LIMIT) }

    suspend fun loadLatestNewsAsync() =
        addEpisodeSection(SECTION_NEWS, HomeSectionController.sectionType10) { viewModel.getEpisodesByGenreName("報道・ドキュメンタリー", PAGE_LIMIT) }

    suspend fun loadLatestAnimeAsync() =
        addEpisodeSection(SECTION_ANIME, HomeSectionController.sectionType11) { viewModel.getEpisodesByGenreName("アニメ", PAGE_LIMIT) }

    suspend fun loadLatestSportsAsync() =
        addEpisodeSection(SECTION_SPORTS, HomeSectionController.sectionType12) { viewModel.getEpisodesByGenreName("スポーツ", PAGE_LIMIT) }

    suspend fun loadProgramListAsync() {
        if (!homeSections.containsKey(SECTION_PROGRAMS)) return
        val programs = withContext(Dispatchers.IO) { viewModel.getRankedPrograms() }
        if (programs.isNotEmpty()) addSection(SECTION_PROGRAMS, HomeSectionController.RECOMMENDATION_LATEST) { it.setProgramData(programs) }
    }

    /**
     * Drops the read marks of announcements that are no longer listed (ended or taken down); the
     * listed ones, read or not, stay in CommonKotlin.announcements for the notice list and details.
     */
    fun cleanAnnouncements() {
        // Collects both the id and the slug of each listed announcement, so a stored mark that
        // matches either one is kept.
        val listed = CommonKotlin.announcements.flatMap { listOf(it.id, it.slug) }
        if (listed.isEmpty()) return   // nothing synced yet: every mark stays
        // Example: stored marks a|b|c with only a and c listed are written back as a|c.
        val read = PreferenceStore.getAnnouncementIds(requireContext()).split("|").filter { it in listed }
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putString("announcement_id_list", read.joinToString("|")).apply()
    }

    suspend fun loadWatchLaterAsync() =
        addEpisodeSection(SECTION_WATCH_LATER, HomeSectionController.sectionType5) { viewModel.getFavoriteEpisodes() }

    /**
     * Not suspending: it maps the synced coming-soon list to programs, with null fields as empty
     * strings, and adds nothing for an empty list.
     */
    fun loadComingSoonAsync() {
        val programs = CommonKotlin.comingSoonPrograms.map { Program(it.id ?: "", it.title ?: "", "", it.site ?: "") }
        if (programs.isNotEmpty()) addSection(SECTION_COMING_SOON, HomeSectionController.sectionType15) { it.setProgramData(programs) }
    }

    suspend fun loadMostViewProgramAsync() {
        if (!homeSections.containsKey(SECTION_MOST_VIEW)) return
        val items = withContext(Dispatchers.IO) { viewModel.getContinueWatching() }
        if (items.isNotEmpty()) addSection(SECTION_MOST_VIEW, HomeSectionController.sectionType26) { it.setMostViewProgram(MostViewProgramData(items)) }
    }

    suspend fun loadStampAsync() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Stamps show only when stamp_enable is set; a missing stamp_list gives an empty
        // StampItem, while malformed JSON makes Gson throw out of this call.
        if (!prefs.getBoolean("stamp_enable", false)) return
        val stamps: StampItem = prefs.getString("stamp_list", null)?.let { Gson().fromJson<StampItem>(it, ModelTypeToken().type) } ?: StampItem()
        addSection(SECTION_STAMP, HomeSectionController.sectionType27) { it.updateStampCollect(stamps) }
    }

    /** This page's position in the home pager, which the video preview compares with the selected tab. */
    private fun genreIndex(): Int {
        // Falls back to 0 when the pager, its adapter or this page cannot be found.
        val pager = parentFragment?.view?.findViewById<ViewPager>(R.id.viewpager_main) ?: return 0
        val pages = (pager.adapter as? HomeGenreTabAdapter)?.getFragments() ?: return 0
        return pages.indexOfValue(this).coerceAtLeast(0)
    }

    companion object {
        private const val ARG_GENRE_ID = "genre_id"
        /**
         * Row limit passed to the episode queries that take a limit.
         */
        private const val PAGE_LIMIT = 20
        /**
         * Section ids as the home section index uses them; addSection looks each one up in
         * homeSections.
         */
        const val SECTION_ANNOUNCEMENT = "announcement"
        const val SECTION_BANNER = "banner"
        const val SECTION_CAMPAIGN = "campaign"
        const val SECTION_LIVE = "live"
        const val SECTION_WATCHING = "watching"
        const val SECTION_RECOMMEND = "recommend"
        const val SECTION_LATEST = "latest"
        const val SECTION_FAVORITE = "favorite"
        const val SECTION_RANKING = "ranking"
        const val SECTION_RATING = "rating"
        const val SECTION_ENDING_SOON = "ending_soon"
        const val SECTION_BINGE = "binge"
        const val SECTION_DRAMA = "drama"
        const val SECTION_VARIETY = "variety"
        const val SECTION_NEWS = "news"
        const val SECTION_ANIME = "anime"
        const val SECTION_SPORTS = "sports"
        const val SECTION_PROGRAMS = "programs"
        const val SECTION_WATCH_LATER = "watch_later"
        const val SECTION_COMING_SOON = "coming_soon"
        const val SECTION_MOST_VIEW = "most_view"
        const val SECTION_STAMP = "stamp"
    }
}

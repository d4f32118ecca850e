/*
 * Shows the program catalogue as one page per genre, each page a grid of programs sorted by
 * newest, by title or by broadcast weekday. A loader reads the genres that have programs and feeds
 * their ids and names once into the pager adapter, which is then bound to a tab bar that slides
 * away as the lists scroll. Each page fragment queries its own programs from the catalogue
 * database, groups them by weekday when asked, and hands the rows to a list adapter and a spacing
 * decoration that read the same item order. Genre names are kept in a shared static list so
 * analytics can name the page in view. Sort changes reach every live page through the adapter's
 * position-to-fragment map.
 */
package jp.telrolix.vplayer.free

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.AdapterView
import android.widget.CursorAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import jp.telrolix.vplayer.free.Adapter.ProgramListAdapter
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.GAHelper
import jp.telrolix.vplayer.free.Control.PreferenceStore
import jp.telrolix.vplayer.free.Interface.ImageCallback
import jp.telrolix.vplayer.free.Model.Episode
import jp.telrolix.vplayer.free.Model.ProgramInfo
import jp.telrolix.vplayer.free.UI.View.LoopingPageChangeListener
import jp.telrolix.vplayer.free.UI.View.NonSwipeableViewPager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * Hosts the genre pager and tabs, loads the genre list through loader id 1, and acts as the
 * SelectionListener that its child lists report scroll deltas to.
 */
class ProgramsFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor>, SelectionListener {

    private var phoneTabLayout: TabLayout? = null
    private var tabletTabLayout: TabLayout? = null
    private var preferences: SharedPreferences? = null
    private var screenWidthPixels = 0
    private var screenHeightPixels = 0
    private var rootView: View? = null
    private var genrePager: NonSwipeableViewPager? = null
    /**
     * Guards setupGenrePager so only the first loader result builds the tabs; later cursors from
     * the same loader are read but ignored.
     */
    private var firstLoad = true
    private var pagerAdapter: GenrePagerAdapter? = null
    private var tabHomeLayout: View? = null
    /**
     * Holds the state the tab bar was last animated to, so onItemSelected only starts an animation
     * when that state flips.
     */
    private var tabBarShown = true
    private var lastStartTime: Long = 0

    /** Animate tab bar visibility — open (translationY=0) or close (translationY=-height). */
    private fun animateTabBar(isTabBarShow: Boolean) {
        // Does nothing before onCreateView has found the tab container. Hiding moves the bar up by
        // its own measured height, so a zero height before layout gives no visible move.
        tabHomeLayout?.let { layout ->
            val tabHeight = layout.height.toFloat()
            layout.animate()
                .translationY(if (isTabBarShow) 0f else -tabHeight)
                .setDuration(300)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .start()
        }
    }

    /** Returns the number of tabs in the active tab layout. */
    private val visibleTabCount: Int
        get() {
            // Both tab fields point to the same view after onCreateView, so either branch counts
            // the same tabs; the count is 0 before the view exists.
            return if (AppConfigHelper.isDisabledStubTwo()) {
                tabletTabLayout?.tabCount ?: 0
            } else {
                phoneTabLayout?.tabCount ?: 0
            }
        }


    private fun refreshProgramLists() {
        // Stops before the pager adapter exists, which happens until onActivityCreated has run.
        if (pagerAdapter == null || pagerAdapter?.fragments() == null) return
        for (i in 0 until visibleTabCount) {
            // SparseArray lookup returns null for positions whose fragment is not instantiated or
            // was destroyed, so those tabs are skipped.
            val fragment = pagerAdapter?.fragments()?.get(i)
            if (fragment != null) {
                (pagerAdapter?.fragments()?.get(i) as ProgramListFragment?)?.notifyDataChanged()
            }
        }
    }

    /**
     * Runs whenever the fragment becomes visible: sets the host activity's toolbar to the program
     * list title with bottom nav and action bar turned off, rebinds every live list, then logs a
     * view of the current genre.
     */
    private fun refreshOnShow() {
        (activity as MainActivity?)?.resetToolbarViews()
        (activity as MainActivity?)?.setTitleResource(R.string.program_list)
        (activity as MainActivity?)?.updateBottomNavVisibility(false)
        (activity as MainActivity?)?.updateActionBarVisibility(false)
        refreshProgramLists()
        val pager = genrePager
        if (pager != null) {
            val genreName = getGenreName(pager.currentItem)
            // An empty name means the genre names have not been loaded yet, so no event is sent.
            if (genreName != "") {
                trackProgramListView(genreName)
            }
        }

    }

    /**
     * Logs a view_program_list event with location for the given genre; nothing is sent while the
     * fragment has no context.
     */
    private fun trackProgramListView(genreName: String) {
        if (context != null) {
            val map: MutableMap<String, Any> = HashMap()
            // The home-list referrer flag is one-shot: it is attached to the next program list
            // view and then cleared, so later views carry no referrer.
            if (CommonKotlin.fromHomeProgramList) {
                map["referrer"] = "home_program_list"
                CommonKotlin.fromHomeProgramList = false
            }
            map["content-type"] = "genre"
            map["content-id"] = genreName
            map["screen_type"] = "program_list"
            AnalyticsEvents.logEventWithLocation(context, "view_program_list", "program_list", map, true)
        }
    }

    /**
     * Scrolls each live genre list back to its first item; positions without a live fragment are
     * skipped.
     */
    fun scrollGenreListsToTop() {
        val pager = genrePager ?: return
        val adapter = pager.adapter as GenrePagerAdapter?
        if (adapter != null) {
            for (i in 0 until adapter.count) {
                val fragment = adapter.getFragmentAt(i) as ProgramListFragment?
                fragment?.scrollToTop()
            }
        }
    }

    /**
     * Receives the vertical scroll delta from a child list. A delta above 20 pixels while shown
     * hides the bar, below -20 while hidden shows it, and smaller moves keep the state. Example:
     * dy 35 with the bar shown hides it; a later dy -10 leaves it hidden, and dy -25 shows it
     * again.
     */
    override fun onItemSelected(i: Int) {
        var tabBarShow = tabBarShown
        if (i > 20 && tabBarShown) {
            tabBarShow = false
        } else if (i < -20 && !tabBarShown) {
            tabBarShow = true
        }
        if (tabBarShow != tabBarShown) {
            animateTabBar(tabBarShow)
            tabBarShown = tabBarShow
        }
    }

    /**
     * Builds the tabs from the first genre load. The pager view must already hold a
     * GenrePagerAdapter, which onActivityCreated sets before the loader can deliver.
     */
    private fun setupGenrePager(genreIdList: List<Int>, nameList: List<String>?) {
        val pager = rootView?.findViewById<View>(R.id.pager) as ViewPager
        if (nameList != null && nameList.size > 0) {
            // Keeping every genre page alive means the fragment map holds each page, so sort
            // changes and refreshes reach all of them, at the cost of building every list up
            // front.
            genrePager?.offscreenPageLimit = nameList.size
        }
        (pager.adapter as GenrePagerAdapter).updateGenres(genreIdList, nameList)
        if (nameList != null) {
            // Replaces the shared name list so getGenreName positions match the adapter's pages.
            GENRE_NAMES_LIST.clear()
            GENRE_NAMES_LIST.addAll(nameList)
        }
        val currentPager = genrePager
        if (currentPager != null) {
            val genreName = getGenreName(currentPager.currentItem)
            if (genreName != "") {
                trackProgramListView(genreName)
            }
        }
        val pagerTabs: TabLayout?
        if (AppConfigHelper.isDisabledStubTwo()) {
            pagerTabs = tabletTabLayout
            // Tabs are first created from the adapter's page titles by this call and then given
            // custom views below.
            pagerTabs?.setupWithViewPager(pager, false)
        } else {
            pagerTabs = phoneTabLayout
            pagerTabs?.setupWithViewPager(pager, false)
        }
        pagerTabs?.setTabRippleColor(null)
        val tabCount = pagerTabs?.tabCount ?: 0
        for (i in 0 until tabCount) {
            val tab = pagerTabs?.getTabAt(i)
            if (tab != null) {
                // Each custom view shows the adapter's page title; createTabView also keeps the
                // view in the adapter's list.
                tab.customView = (pager.adapter as GenrePagerAdapter?)?.createTabView(i)
            }
        }
        if (pagerTabs != null) {
            val tabListener: TabLayout.OnTabSelectedListener = object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // Selecting a tab moves the pager through the genrePager field rather than the
                    // local pager found above.
                    getGenrePager()?.currentItem = tab.position
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabReselected(tab: TabLayout.Tab) {}
            }
            pagerTabs.setOnTabSelectedListener(tabListener)
        }
    }

    fun getGenrePager(): NonSwipeableViewPager? {
        return genrePager
    }

    /**
     * Selects genres that have at least one row in genre_programs, exposing genre_id as _id and
     * ordering by it ascending. Column 0 is the id and column 1 the name, which onLoadFinished
     * reads by index.
     */
    override fun onCreateLoader(i: Int, bundle: Bundle?): Loader<Cursor> {
        return DatabaseCursorLoader(
            activity,
            "genres",
            arrayOf<String>("genre_id AS _id", "name"),
            "EXISTS (SELECT * FROM genre_programs WHERE genre_id = _id)",
            null,
            "_id ASC"
        )
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        val nameList: MutableList<String> = ArrayList()
        val genreIdList: MutableList<Int> = ArrayList()
        val count = data.count
        // Reads every row by position; each genre must have a non-null name, since the value is
        // assigned to a non-null String.
        for (i in 0 until count) {
            data.moveToPosition(i)
            genreIdList.add(data.getInt(0))
            val name: String = data.getString(1)
            nameList.add(name)
        }
        // Only the first result sets up the pager; the lists are still built on later loads but
        // discarded.
        if (firstLoad) {
            firstLoad = false
            setupGenrePager(genreIdList, nameList)
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {}

    /**
     * Forwards a sort label to every live genre page, so all genres switch sort together. Indexes
     * run over the tab count, and pages absent from the fragment map are skipped.
     */
    fun selectGenre(selectedStr: String) {
        val tabCount = visibleTabCount
        for (i in 0 until tabCount) {
            val fragment = pagerAdapter?.fragments()?.get(i)
            if (fragment != null && fragment is ProgramListFragment) {
                fragment.updateSort(selectedStr)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Starts loader 1, which calls back into onCreateLoader and later onLoadFinished to build
        // the tabs.
        loaderManager.initLoader(1, null, this)
        if (AppConfigHelper.isDisabledStubTwo()) {
            tabletTabLayout?.smoothScrollTo(0, 0)
        } else {
            phoneTabLayout?.smoothScrollTo(0, 0)
        }
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        preferences = defaultSharedPreferences
        screenWidthPixels = defaultSharedPreferences?.getInt("widthPixels", 0) ?: 0
        val heightPixels = preferences?.getInt("heightPixels", 0) ?: 0
        screenHeightPixels = heightPixels
        // Half the difference between the stored width and height, taken as a positive value.
        // Example: 2560 by 1600 gives 480; if neither value was stored both are 0 and so is the
        // margin.
        val sideMargin = Math.abs(((screenWidthPixels - heightPixels) / 2).toDouble()).toInt()
        // The cast needs rootView to hold a NonSwipeableViewPager with this id; after onDetach
        // rootView is null and the cast fails.
        genrePager = rootView?.findViewById<View>(R.id.pager) as NonSwipeableViewPager
        if (AppConfigHelper.isDisabledStubTwo() && requireContext().resources != null) {
            AppConfigHelper.applyOrientationPadding(
                null,
                requireContext().resources.configuration,
                genrePager,
                sideMargin,
                sideMargin
            )
        }
        // The child fragment manager ties the genre pages to this fragment's lifecycle.
        val adapter = GenrePagerAdapter(context, childFragmentManager)
        pagerAdapter = adapter
        genrePager?.adapter = adapter
        val pager = genrePager
        if (pager != null) {
            // Choosing a page logs a view of its genre and always reopens the tab bar, resetting
            // tabBarShown to match.
            pager.setOnPageChangeListener(object : LoopingPageChangeListener(pager) {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    val genreName = getGenreName(position)
                    if (genreName != "") {
                        trackProgramListView(genreName)
                    }
                    animateTabBar(true)
                    tabBarShown = true
                }
            })
        }
        genrePager?.setPagingEnabled(true)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Lets the helper decide about scrolling the pager, told whether this fragment is
        // currently shown.
        AppConfigHelper.autoScrollPager(genrePager, !isHidden && isVisible)
        if (CommonKotlin.isTablet()) {
            if (pagerAdapter != null && pagerAdapter?.fragments() != null) {
                val displayMetrics = resources.displayMetrics
                // Works in dp so the column breakpoints in columnsForWidth apply regardless of
                // screen density.
                val screenWidthDp = (displayMetrics.widthPixels / displayMetrics.density).toInt()
                for (i in 0 until visibleTabCount) {
                    val fragment = pagerAdapter?.fragments()?.get(i)
                    if (fragment != null && fragment is ProgramListFragment) {
                        val columns = fragment.columnsForWidth(screenWidthDp)
                        fragment.layoutManagerExternal?.spanCount = columns
                        fragment.gridSpacingDecoration?.setColumnCount(columns)
                        fragment.applyGridMargins(screenWidthDp, columns)
                        // Each item gets an equal share of the width after 16 dp gaps on both
                        // sides of every column. Example: 800 dp and 4 columns leaves 800 - 80 =
                        // 720 dp, so 180 dp per item, then converted to pixels.
                        val itemWidth = AppConfigHelper.dpToPx(
                            context,
                            ((screenWidthDp - (columns + 1) * 16) / columns).toFloat()
                        ).toInt()
                        // Height is a 16:9 thumbnail for that width plus a fixed 55 dp band, the
                        // same rule onCreateView uses.
                        fragment.setItemSize(
                            itemWidth.toFloat(),
                            (itemWidth * 9 / 16 + AppConfigHelper.dpToPxXdpi(context, 55f)).toFloat()
                        )
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.program_list_new, container, false)
        phoneTabLayout = view.findViewById(R.id.genre_tabs)
        // Both fields share the one tab layout from the inflated view, so the tablet and phone
        // branches elsewhere act on the same view.
        tabletTabLayout = phoneTabLayout
        tabHomeLayout = view.findViewById(R.id.layout_tab_home)
        rootView = view
        return view
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the view reference when detached; later lookups through rootView then find
        // nothing.
        rootView = null
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Showing this fragment again after it was hidden refreshes the toolbar, lists and
        // analytics the same way onResume does.
        if (!hidden) {
            refreshOnShow()
        }
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean) {
        super.onMultiWindowModeChanged(isInMultiWindowMode)
    }

    override fun onResume() {
        super.onResume()
        // A fragment that resumes while hidden skips the refresh; onHiddenChanged covers it once
        // shown.
        if (!isHidden) {
            refreshOnShow()
        }
    }

    override fun onStart() {
        super.onStart()
        // Opens a TreasureData session and records the start time before logging screen entry;
        // onStop logs the matching exit.
        com.treasuredata.android.TreasureData.startSession(context)
        lastStartTime = System.currentTimeMillis()
        GAHelper.logScreenEnter(context, GAHelper.Screen.ProgramList)
    }

    override fun onStop() {
        super.onStop()
        GAHelper.logScreenExit(context, GAHelper.Screen.ProgramList)
    }

    /**
     * One genre page: queries that genre's programs in the chosen sort, lays them out in a grid
     * whose column count follows screen width, and handles favorite toggles reported by the list
     * adapter.
     */
    class ProgramListFragment : Fragment(), AdapterView.OnItemClickListener {

        private var genreId = 0
        private var recyclerView: RecyclerView? = null
        private var preferences: SharedPreferences? = null

        /**
         * Grid layout of the list, exposed read-only so the parent can change its span count when
         * the configuration changes.
         */
        private var layoutManager: GridLayoutManager? = null

        // Getters used by ProgramsFragment when the configuration changes
        val layoutManagerExternal: GridLayoutManager? get() = layoutManager
        val gridSpacingDecoration: GridSpacingDecoration? get() = spacingDecoration

        private var genreName: String? = ""
        private var programs = ArrayList<ProgramInfo>()
        private var listAdapter: ProgramListAdapter? = null
        private var viewMode = 1  // 1: latest, 2: by title, 3: by day of broadcast
        /**
         * Scroll positions that queryPrograms scrolls to for each sort mode; each starts at 0.
         */
        private var newestPosition = 0
        private var titlePosition = 0
        private var weekdayPosition = 0
        /**
         * Column count for the grid; stays 2 on phones and is replaced by columnsForWidth on
         * tablets in onCreateView.
         */
        private var spanCount = 2
        private var spacingDecoration: GridSpacingDecoration? = null
        /**
         * Gap in pixels left between and around items when two columns share the screen width;
         * passed to the decoration.
         */
        private var edgeSpacing = 1
        private var firebaseAnalytics: FirebaseAnalytics? = null

        fun scrollToTop() {
            recyclerView?.smoothScrollToPosition(0)
        }
        /**
         * Callbacks from the list adapter. Both re-enable the tapped view and set the shared
         * default flag before anything else, even when the fragment is detached.
         */
        private val actionListener: ImageCallback = object : ImageCallback {
            override fun loadImage(message: String, view: ImageView?) {
                view?.isEnabled = true
                AppConfigHelper.defaultFlag = true
                if (activity == null) return
                showStatusMessage(message)
            }

            override fun loadEpisodeThumbnail(programID: String, programName: String, episode: Episode?, position: Int, flag: Boolean, view: ImageView?, flag2: Boolean) {
                view?.isEnabled = true
                AppConfigHelper.defaultFlag = true

                if (activity == null) return
                val activity = activity
                // flag2 true means the program was added: it is stored in the favorite list, the
                // view is tagged and shown with a pink-tinted heart, and a confirmation appears.
                // Otherwise the program is removed and the icon returns to the gray plus heart.
                if (flag2) {
                    GAHelper.logItemScreen(activity, "subscribe", programID, programName, "program_list")
                    PreferenceStore.addProgramToList(this@ProgramListFragment.activity, programID, false)
                    view?.tag = "favorite"
                    view?.setImageResource(R.drawable.heart_pink)
                    val drawableP = view?.drawable
                    drawableP?.setTint(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.ws_accept_bg
                        ))
                    showStatusMessage(requireContext().getString(R.string.add_favorite))
                } else {
                    GAHelper.logItemScreen(activity, "unsubscribe", programID, programName, "program_list")
                    PreferenceStore.removeProgram(this@ProgramListFragment.activity, programID, false)
                    view?.tag = "unfavorite"
                    view?.setImageResource(R.drawable.heart_plus)
                    val drawableM = view?.drawable
                    drawableM?.setTint(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.color_gray_99
                        ))
                    showStatusMessage(requireContext().getString(R.string.remove_favorite))
                }
                // Logs the change with the new state after either branch.
                AnalyticsEvents.logSubscriptionChange(this@ProgramListFragment.context, programID, flag2, "program_list", "program_list")
            }

        }
        /**
         * Item taps from the adapter arrive here and have no effect.
         */
        private val adapterListener: ProgramListAdapter.OnItemClickListener =
            object : ProgramListAdapter.OnItemClickListener {
                override fun onItemClick(position: Int) {
                }
            }

        override fun onActivityCreated(bundle: Bundle?) {
            super.onActivityCreated(bundle)
            // Detached fragments skip analytics setup and the first query.
            if (activity == null) return
            firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
            // The first query uses newest-first order, matching viewMode 1 set by
            // resetToDefaultSort.
            queryPrograms(1)
        }

        override fun onCreate(bundle: Bundle?) {
            super.onCreate(bundle)
            val args = arguments
            // Arguments come from newInstance; without them the genre id falls back to 0 and the
            // name to empty.
            genreId = args?.getInt("genre_id") ?: 0
            genreName = if (args != null) args.getString("genre_name") else ""
            preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View? {
            val view = inflater.inflate(R.layout.fragment_programs, container, false)
            recyclerView = view.findViewById<View>(R.id.rc_program_list) as RecyclerView
            // Two columns, vertical orientation (1), not reversed.
            val gridLayoutManager = GridLayoutManager(context, 2, 1, false)
            layoutManager = gridLayoutManager
            gridLayoutManager.spanSizeLookup =
                object : GridLayoutManager.SpanSizeLookup() {
                    // Reads the fragment's own programs list, so that list must hold the adapter's
                    // items in the same order, or spans are taken from the wrong row or go out of
                    // range.
                    override fun getSpanSize(position: Int): Int {
                        // program rows take one column, day headers take the whole row
                        val viewType = programs[position].index
                        // Rows other than programs span the current column count, falling back to
                        // 2 if the layout manager is gone.
                        return if (viewType == 1) 1 else layoutManagerExternal?.spanCount ?: 2
                    }
                }
            recyclerView?.layoutManager = layoutManager
            recyclerView?.setHasFixedSize(true)
            listAdapter = ProgramListAdapter(requireContext())
            val display = requireContext().resources.displayMetrics
            // Phone item width is half the screen minus a 26 dp allowance; the height adds a 16:9
            // thumbnail to a 55 dp band.
            var itemWidth: Float = (display.widthPixels / 2 - AppConfigHelper.dpToPxXdpi(
                context,
                26f
            )).toFloat()
            var itemHeight: Float = itemWidth * 9f / 16f + AppConfigHelper.dpToPxXdpi(
                context,
                55f
            )
            preferences?.let {
                listAdapter?.setPreferences(it)
            }
            listAdapter?.setOnItemClickListener(adapterListener)
            listAdapter?.setListener(actionListener)
            recyclerView?.adapter = listAdapter
            // Every scroll step reports dy to the parent, which uses it to hide or show the tab
            // bar.
            recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(inputRecyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(inputRecyclerView, dx, dy)
                    (parentFragment as? SelectionListener)?.onItemSelected(dy)
                }
            })
            // Sets mode 1 and hands the genre name to the adapter before the decoration is built.
            resetToDefaultSort()
            val screenWidth = display.widthPixels.toFloat()
            // Splits the width left after two items into three equal gaps: screen width minus 2
            // item widths, divided by 3.
            edgeSpacing = ((screenWidth - spanCount * itemWidth) / (spanCount + 1)).toInt()
            spacingDecoration = GridSpacingDecoration(edgeSpacing)
            // Cập nhật layout manager và decoration dựa trên kích thước màn hình
            if (CommonKotlin.isTablet()) {
                // On tablets the column count, side margins and a fixed 16 dp spacing replace the
                // phone values, and item size is recomputed with the same rule as the parent's
                // configuration handler.
                val widthScreenDp = (display.widthPixels / display.density).toInt()
                spanCount = columnsForWidth(widthScreenDp)
                layoutManager?.spanCount = spanCount
                applyGridMargins(widthScreenDp, spanCount)
                spacingDecoration?.setSpacing(AppConfigHelper.dpToPx(context, 16f).toInt())
                itemWidth = AppConfigHelper.dpToPx(
                    context,
                    ((widthScreenDp - (spanCount + 1) * 16) / spanCount).toFloat()
                ).toInt().toFloat()
                itemHeight = 9f * itemWidth / 16f + AppConfigHelper.dpToPxXdpi(
                    context,
                    55f
                )
            }
            setItemSize(itemWidth, itemHeight)
            // The decoration needs the final column count and starts in mode 1, which adds top
            // spacing to the first two items.
            spacingDecoration?.setColumnCount(spanCount)
            spacingDecoration?.setViewMode(1)
            spacingDecoration?.let {
                recyclerView?.addItemDecoration(it)
            }
            return view
        }

        /**
         * Passes the item size in pixels to the adapter's thumbnails.
         */
        fun setItemSize(width: Float, height: Float) {
            listAdapter?.setThumbnailSize(width, height)
        }

        /**
         * Centers the grid with equal side margins. Example: 810 dp and 4 columns gives gaps of 80
         * dp, items of (810 - 80) / 4 = 182 dp by integer division, and x = (810 - 728 - 80) / 2 =
         * 1 dp per side. x is negative only when the width is under the total gap, and is then
         * recomputed with one column fewer.
         */
        fun applyGridMargins(widthScreenDp: Int, spanCount : Int) {
            val marginLeft = 16 * (spanCount + 1)
            val itemWidth = (widthScreenDp - marginLeft) / spanCount
            var x = (widthScreenDp - (itemWidth * spanCount + marginLeft)) / 2
            if (x < 0){
                x = (widthScreenDp - (itemWidth * (spanCount - 1) + 16 * spanCount)) / 2             }
            // The list must sit in a RelativeLayout, since its layout params are cast to that
            // type; top and bottom margins are fixed at 16 dp.
            val layoutManagerP = recyclerView?.layoutParams as RelativeLayout.LayoutParams
            val margin = AppConfigHelper.dpToPx(context, 16f).toInt()
            layoutManagerP.setMargins(
                AppConfigHelper.dpToPx(context, x.toFloat()).toInt(),
                margin,
                AppConfigHelper.dpToPx(context, x.toFloat()).toInt(),
                margin )
            recyclerView?.layoutParams = layoutManagerP
        }

        /**
         * Maps width in dp to columns: 600 to 743 gives 3, 744 to 1365 gives 4, 1366 and above
         * gives 5, anything else 2. Widths from 1336 to 1365 match the 4-column branch first.
         */
        fun columnsForWidth(dpWidthScreen : Int) : Int{
            return if (dpWidthScreen in 600..743) {
                3
            } else if (dpWidthScreen in 744..1023 || dpWidthScreen in 1024..1365) {
                4
            }else if (dpWidthScreen >= 1336){
                5
            }else{
                2
            }
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }

        /**
         * Needs the adapter view to be backed by a CursorAdapter whose column 1 is the program id;
         * that id goes into a URI with scheme program for the detail screen.
         */
        override fun onItemClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
            val cursor : Cursor = (adapterView.adapter as CursorAdapter).cursor
            cursor.moveToPosition(i)
            val programId = cursor.getString(1)
            startActivity(
                Intent(activity, ProgramDetailActivity::class.java)
                    .setData(Uri.fromParts("program", programId, null))
            )
        }

        override fun onResume() {
            super.onResume()
            (activity as MainActivity?)?.updateBottomNavVisibility(false)
            // Rebinds the visible rows on every resume.
            listAdapter?.notifyDataSetChanged()
        }

        override fun onStart() {
            super.onStart()
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "program")
            // Skipped if the analytics instance was not created in onActivityCreated.
            firebaseAnalytics?.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle)
        }

        override fun setUserVisibleHint(z: Boolean) {
            super.setUserVisibleHint(z)
            // Rebinds the rows each time the pager marks this page as the visible one.
            if (userVisibleHint) {
                listAdapter?.notifyDataSetChanged()
            }
        }

        /**
         * Runs synchronously on the calling thread. Argument 1 sorts by newest episode start date
         * descending, any other value by seq ascending; viewMode, not the argument, picks the
         * query shape and the loader.
         */
        fun queryPrograms(i: Int) {
            var c: Cursor?
            val sortOrder = if (i == 1) "last_episode_streaming_start_date DESC" else "_id ASC"
            try {
                // Weekday mode also joins episodes and reads their broadcast start as column 5,
                // giving one row per episode, so a program can appear many times; the other modes
                // return one row per genre entry.
                c = if (viewMode == 3) {
                    CatalogDbHelper.getInstance(context).readableDatabase.query(
                        "genre_programs LEFT JOIN episodes ON genre_programs.program_id = episodes.program_id LEFT JOIN programs ON genre_programs.program_id = programs.program_id",
                        arrayOf(
                            "genre_programs.seq AS _id",
                            "genre_programs.program_id",
                            "genre_programs.title",
                            "programs.thumbnail",
                            "genre_programs.tvchannel",
                            "episodes.oa_start_date",
                            "genre_programs.logo"
                        ),
                        "genre_id = ?",
                        arrayOf(genreId.toString()),
                        null,
                        null,
                        sortOrder,
                        null
                    )
                } else CatalogDbHelper.getInstance(context)
                    .readableDatabase.query(
                    "genre_programs LEFT JOIN programs ON genre_programs.program_id = programs.program_id",
                    arrayOf(
                        "genre_programs.seq AS _id",
                        "genre_programs.program_id",
                        "genre_programs.title",
                        "programs.thumbnail",
                        "genre_programs.tvchannel"
                    ),
                    "genre_id = ?",
                    arrayOf(
                        genreId.toString()
                    ),
                    null,
                    null,
                    sortOrder,
                    null
                )
            } catch (e: Exception) {
                "err=$e"
                // A failed query leaves a null cursor, which the loaders treat as empty.
                c = null
            }
            // Loads items for the current mode and scrolls to the position kept for it; an unknown
            // mode scrolls to 0 without loading.
            val scrollPosition =
                when (viewMode) {
                    1 -> {
                        loadPrograms(c)
                        newestPosition
                    }
                    2 -> {
                        loadPrograms(c)
                        titlePosition
                    }
                    3 -> {
                        loadWeekdayPrograms(c)
                        weekdayPosition
                    }
                    else -> 0
                }
            // Closed only after the loaders have copied every row into ProgramInfo objects.
            c?.close()
            recyclerView?.scrollToPosition(scrollPosition)
        }

        fun notifyDataChanged() {
            listAdapter?.notifyDataSetChanged()
        }

        /**
         * Maps the three Japanese sort labels to modes 3, 1 and 2; any other label keeps the
         * current mode but still re-runs the query.
         */
        fun updateSort(selectedStr: String) {
            var sortMode = viewMode
            when (selectedStr) {
                "放送曜日順" -> sortMode = 3
                "新着順" -> sortMode = 1
                "番組名順" -> sortMode = 2
            }

            viewMode = sortMode
            // Decoration and adapter learn the mode before the query, so the new rows lay out with
            // the matching offsets.
            spacingDecoration?.setViewMode(viewMode)
            listAdapter?.setSpanCount(viewMode)
            val layoutParams = recyclerView?.layoutParams as RelativeLayout.LayoutParams
            // Weekday mode drops the 16 dp top margin.
            val topMargin = if (viewMode == 3) 0 else 16
            layoutParams.topMargin = AppConfigHelper.dpToPxRounded(topMargin, context)
            recyclerView?.layoutParams = layoutParams
            val genreName = this.genreName ?: ""
            trackSortSelected(selectedStr, genreName)
            // Passing viewMode means only mode 1 sorts by newest; modes 2 and 3 fetch in seq
            // order.
            queryPrograms(viewMode)
        }

        private fun trackSortSelected(selectedStr: String, genreName: String) {
            if (context != null) {
                val map: MutableMap<String, Any> = HashMap()
                map["content-type"] = "sort"
                map["content-id"] = selectedStr
                map["genre"] = genreName
                map["screen_type"] = "program_list"
                AnalyticsEvents.logEventWithLocation(context, "select_sort", "program_list", map, true)
            }
        }

        private fun resetToDefaultSort() {
            viewMode = 1
            val name = genreName
            if (name != null) {
                listAdapter?.setGenre(name)
            }
        }

        /**
         * Replaces programs with one program row (index 1) per cursor row. With a null or empty
         * cursor the list is cleared but the adapter keeps its previous items.
         */
        private fun loadPrograms(cursor: Cursor?) {
            programs = ArrayList()
            if (cursor != null && cursor.count > 0) {
                while (cursor.moveToNext()) {
                    val id = cursor.getString(0)
                    val programId = cursor.getString(1)
                    val title = cursor.getString(2)
                    val thumbnailUrl = cursor.getString(3)
                    val tvChannel = cursor.getString(4)
                    val item = ProgramInfo(id, programId, title, thumbnailUrl, tvChannel, 1)
                    programs.add(item)
                }
                listAdapter?.setItems(programs)
            }
        }

        /**
         * Groups rows into weekday lists by the day of each episode's start date, then flattens
         * them into programs as a header row (index 3) followed by that day's programs, Monday to
         * Sunday, then programs without any dated episode.
         */
        private fun loadWeekdayPrograms(cursor: Cursor?) {
            programs = ArrayList()
            val monday = ArrayList<ProgramInfo>()
            val tuesday = ArrayList<ProgramInfo>()
            val wednesday = ArrayList<ProgramInfo>()
            val thursday = ArrayList<ProgramInfo>()
            val friday = ArrayList<ProgramInfo>()
            val saturday = ArrayList<ProgramInfo>()
            val sunday = ArrayList<ProgramInfo>()
            val otherPrograms = ArrayList<ProgramInfo>()
            val unlisted = HashMap<String, ProgramInfo>()
            val listedIds = ArrayList<String>()
            if (cursor != null && cursor.count > 0) {
                while (cursor.moveToNext()) {
                    val episodeDate = cursor.getString(5)
                    val id = cursor.getString(0)
                    val programId = cursor.getString(1)
                    val title = cursor.getString(2)
                    val thumbnailUrl = cursor.getString(3)
                    val tvChannel = cursor.getString(4)
                    val item = ProgramInfo(id, programId, title, thumbnailUrl, tvChannel, 1)
                    // Any dated row marks its program as listed, even if its weekday then fails to
                    // parse.
                    if (episodeDate != null) {
                        try {
                            if (!listedIds.contains(item.programId)) {
                                listedIds.add(item.programId)
                            }
                            // hours of 29 and later move to the next day, hours before 5 to the previous one
                            val dayOffset: Int = if (episodeDate.length >= 13) {
                                // The hour digits sit at positions 11 and 12, after a yyyy-MM-dd
                                // date and one separator; a shorter string keeps offset 0, and
                                // non-digits throw and leave the row out of every day list.
                                val hour = episodeDate.substring(11, 13).toInt()
                                when {
                                    hour >= 29 -> 1
                                    hour < 5 -> -1
                                    else -> 0
                                }
                            } else 0
                            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.JAPANESE)
                            // parse reads only the leading yyyy-MM-dd and ignores the rest, so an
                            // hour such as 29 does not overflow the date; the offset is then added
                            // as whole days of 86400000 ms.
                            val convertedDate = Date(dateFormat.parse(episodeDate).time + dayOffset * 86400000L)
                            // Formatting the same date as the Japanese short weekday followed by
                            // 曜日 yields one of the seven labels matched below.
                            dateFormat.applyPattern("EEE曜日")
                            when (dateFormat.format(convertedDate)) {
                                "月曜日" -> {
                                    // addIfAbsent keeps a program once per day even when several
                                    // of its episodes fall on that day.
                                    addIfAbsent(monday, item)
                                }
                                "火曜日" -> {
                                    addIfAbsent(tuesday, item)
                                }
                                "水曜日" -> {
                                    addIfAbsent(wednesday, item)
                                }
                                "木曜日" -> {
                                    addIfAbsent(thursday, item)
                                }
                                "金曜日" -> {
                                    addIfAbsent(friday, item)
                                }
                                "土曜日" -> {
                                    addIfAbsent(saturday, item)
                                }
                                "日曜日" -> {
                                    addIfAbsent(sunday, item)
                                }
                            }
                        } catch (e: Exception) {
                            "error parse data=$e"
                        }
                    } else {
                        // Undated rows are kept once per program id, the last row winning.
                        unlisted[item.programId] = item
                    }
                }
                // Removes undated programs that also had a dated episode, so the other group holds
                // only programs with no dated episode at all.
                ProgramsFragment.removeEntriesWithKeys(unlisted, listedIds)
                val unlistedPrograms = ArrayList(unlisted.values)
                // Orders the remaining programs by numeric seq id.
                unlistedPrograms.sortWith(ByIdComparator())
                addDayGroup(monday, "月曜日")
                addDayGroup(tuesday, "火曜日")
                addDayGroup(wednesday, "水曜日")
                addDayGroup(thursday, "木曜日")
                addDayGroup(friday, "金曜日")
                addDayGroup(saturday, "土曜日")
                addDayGroup(sunday, "日曜日")
                addDayGroup(unlistedPrograms, "その他")
            }
            // The decoration gets its own copy of the flattened list so it can tell headers from
            // programs by position.
            spacingDecoration?.setItems(programs)
            listAdapter?.setItems(programs)
        }

        /**
         * Linear scan of the day list on every insert.
         */
        private fun addIfAbsent(list: ArrayList<ProgramInfo>, item: ProgramInfo) {
            if (!containsProgramId(list, item.programId)) {
                list.add(item)
            }
        }

        private fun containsProgramId(programs: ArrayList<ProgramInfo>, programId: String): Boolean {
            for (i in programs.indices) {
                if (programId == programs[i].programId) {
                    return true
                }
            }
            return false
        }

        /**
         * Skips empty groups, so days without programs get no header. Headers have empty ids and
         * index 3, which the span lookup stretches across the row.
         */
        private fun addDayGroup(programs: ArrayList<ProgramInfo>, dayLabel: String) {
            if (!programs.isEmpty()) {
                val header = ProgramInfo("", "", dayLabel, "", "", 3)
                val p = this.programs
                p.add(header)
                p.addAll(programs)
            }
        }

        /**
         * Shows the message as a snackbar through the host activity.
         */
        private fun showStatusMessage(message: String) {
            if (activity != null) {
                (activity as MainActivity?)?.showSnackbar(message)
            }
        }

        companion object {
            private const val OTHER_LABEL = "その他"
            private const val DAY_MILLIS = 86400000L
            private const val MONDAY_LABEL = "月曜日"
            private const val TUESDAY_LABEL = "火曜日"
            private const val WEDNESDAY_LABEL = "水曜日"
            private const val THURSDAY_LABEL = "木曜日"
            private const val FRIDAY_LABEL = "金曜日"
            private const val SATURDAY_LABEL = "土曜日"
            private const val SUNDAY_LABEL = "日曜日"

            /**
             * Packs the genre id and name into arguments that onCreate reads back, so they survive
             * fragment recreation.
             */
            fun newInstance(i: Int, str: String?): ProgramListFragment {
                val fragment = ProgramListFragment()
                val bundle = Bundle()
                bundle.putInt("genre_id", i)
                bundle.putString("genre_name", str)
                fragment.arguments = bundle
                return fragment
            }
        }
    }

    /**
     * Supplies one ProgramListFragment per genre and keeps a map of the pages currently
     * instantiated. The fragment manager must be non-null, or construction throws.
     */
    private class GenrePagerAdapter(private val context: Context?, fragmentManager: FragmentManager?) : FragmentStatePagerAdapter(fragmentManager!!) {
        private var genreNames: List<String>? = ArrayList()
        private var genreIds: List<Int> = ArrayList()
        /**
         * Filled in instantiateItem and cleared in destroyItem, so it holds only live pages; the
         * parent reads it to reach each list.
         */
        private val fragments: SparseArray<Fragment>? = SparseArray()

        private val tabViews: MutableList<View> = ArrayList()

        override fun destroyItem(viewGroup: ViewGroup, i: Int, obj: Any) {
            // Forgets the page before the base class removes it.
            fragments?.remove(i)
            super.destroyItem(viewGroup, i, obj)
        }

        override fun getCount(): Int {
            return genreNames?.size ?: 0
        }

        /**
         * The base class may return a fragment restored from saved state instead of calling
         * getItem; either way it is recorded here.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position) as Fragment
            fragments?.put(position, fragment)
            return fragment
        }

        /**
         * genreIds and genreNames must be the same length, since both are indexed by page
         * position.
         */
        override fun getItem(i: Int): Fragment {
            val id = genreIds[i]
            return ProgramListFragment.newInstance(id, genreNames?.get(i))
        }

        /**
         * Returns POSITION_NONE when the fragment's id is not below the genre count, otherwise
         * that id.
         */
        override fun getItemPosition(item: Any): Int {
            val fragment = item as ProgramListFragment
            val pos = fragment.id
            val currentCount = genreNames?.size ?: 0
            return if (pos >= currentCount) POSITION_NONE else pos
        }

        override fun getPageTitle(i: Int): CharSequence? {
            return genreNames?.get(i)
        }

        fun fragments() : SparseArray<Fragment>?{
            return fragments
        }

        fun getFragmentAt(index: Int): Fragment? = fragments?.get(index)

        /**
         * Inflates with no parent, so the root layout params from the XML are not applied; each
         * view is also kept in tabViews.
         */
        fun createTabView(position: Int): View {
            val tabView = LayoutInflater.from(context).inflate(R.layout.tab_genre_layout, null)
            (tabView.findViewById<View>(R.id.tabTitle) as TextView).text = this.getPageTitle(position)
            tabViews.add(tabView)
            return tabView
        }

        /**
         * Swapping the lists and notifying lets the pager rebuild its pages for the new genres.
         */
        fun updateGenres(genreIds: List<Int>, names: List<String>?) {
            genreNames = names
            this.genreIds = genreIds
            notifyDataSetChanged()
        }
    }

    /**
     * Adds per-item offsets in pixels for the program grid. Program rows get an even share of the
     * gap per column, day headers in weekday mode get no side offset, and every item gets half the
     * spacing below it.
     */
    class GridSpacingDecoration(private var spacing: Int) : RecyclerView.ItemDecoration() {
        private var viewMode = 0
        private var columnCount = 2
        private var items = ArrayList<ProgramInfo>()

        fun setColumnCount(count: Int) {
            columnCount = count
        }

        fun setViewMode(mode: Int) {
            viewMode = mode
        }

        fun setItems(list: ArrayList<ProgramInfo>?) {
            items.clear()
            // Copies the list, so later changes to the caller's list need a new setItems call.
            items = ArrayList(list)
        }

        fun setSpacing(value: Int) {
            spacing = value
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            if (parent.layoutManager is GridLayoutManager) {
                val spanIndex = (view.layoutParams as GridLayoutManager.LayoutParams).spanIndex
                // Weekday mode with no items, or a row whose index is neither 1 nor 2, takes this
                // branch; only index 3 headers have their sides set explicitly.
                if (viewMode == 3 && (items.isEmpty() || items[position].index != 1 && items[position].index != 2)) {
                    // day headers in weekday mode have no side offsets
                    if (!items.isEmpty() && items[position].index == 3) {
                        outRect.left = 0
                        outRect.right = 0
                    }
                } else {
                    // Outside weekday mode the first two positions, the first row when there are
                    // two columns, get spacing on top.
                    if (viewMode != 3 && (position == 0 || position == 1)) {
                        outRect.top = spacing
                    }
                    // Spreads the gap so every column gets the same total. Example: spacing 16 and
                    // 2 columns gives left 16, right 8 for column 0 and left 8, right 16 for
                    // column 1, so the middle gap is 16.
                    outRect.left = spacing - spanIndex * spacing / columnCount
                    outRect.right = (spanIndex + 1) * spacing / columnCount
                }
                outRect.bottom = spacing / 2
            }
        }
    }

    class ByIdComparator : Comparator<ProgramInfo> {
        override fun compare(s1 : ProgramInfo, s2 : ProgramInfo): Int {
            // Compares seq ids as numbers, so 10 sorts after 9; an id that is not an integer
            // throws.
            return if (s1.id.toInt() == s2.id.toInt()) 0 else if (s1.id.toInt() > s2.id.toInt()) 1 else -1
        }
    }

    companion object {
        private const val SORT_NEWEST = 1
        private const val VIEW_MODE_NEWEST = 1
        private const val SORT_TITLE = 2
        private const val VIEW_MODE_TITLE = 2
        private const val SORT_WEEKDAY = 3
        private const val VIEW_MODE_WEEKDAY = 3
        /**
         * Shared by every ProgramsFragment instance; replaced whenever a pager is set up and read
         * by getGenreName.
         */
        private val GENRE_NAMES_LIST: MutableList<String> = ArrayList()

        /**
         * Removes through the entry iterator so the map can shrink while it is being walked.
         */
        private fun removeEntriesWithKeys(originalMap: MutableMap<String, ProgramInfo>, keysToRemove: ArrayList<String>) {
            val iterator = originalMap.entries.iterator()
            while (iterator.hasNext()) {
                if (keysToRemove.contains(iterator.next().key)) {
                    iterator.remove()
                }
            }
        }

        /**
         * Returns empty before any names are loaded; otherwise the position must be within the
         * loaded names.
         */
        fun getGenreName(i: Int): String {
            return if (GENRE_NAMES_LIST.size > 0) {
                GENRE_NAMES_LIST[i]
            } else ""
        }
    }

}

/*
 * Provides the home screen, which pages through one child fragment per catalog genre under a tab
 * bar and slides that tab bar up or down as the child fragments report vertical scrolling. The
 * genres come from the local SQLite catalog and are pushed into the page adapter before the tabs
 * get custom views, so initView must run before onActivityCreated loads them. A catalog update is
 * held in catalogTask until CatalogCallback or onStop clears it, and a shared needs-update flag
 * lets onResume or onHiddenChanged schedule it again. Each time the screen returns, preference
 * counters decide whether a questionnaire, stamp intro or rating dialog appears.
 */
package jp.telrolix.vplayer.free.UI.home

import android.content.SharedPreferences
import android.content.res.Configuration
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import jp.telrolix.vplayer.free.CatalogDbHelper
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.GAHelper
import jp.telrolix.vplayer.free.Control.NetworkUtils
import jp.telrolix.vplayer.free.Interface.ActionCallback
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.PopupCommonImpl
import jp.telrolix.vplayer.free.ResourceIds
import jp.telrolix.vplayer.free.UI.DialogUtils
import jp.telrolix.vplayer.free.UI.View.LoopingPageChangeListener
import jp.telrolix.vplayer.free.UI.View.NonSwipeableViewPager
import jp.telrolix.vplayer.free.UI.View.RatingDialog
import jp.telrolix.vplayer.free.UpdateCatalogTask

/**
 * Home screen: manages the ViewPager of genre fragments, the tab layout,
 * catalog update scheduling, prompts, and the tab bar's show/hide behavior.
 */
class HomeNewFragment : Fragment(), HomeGenreFragment.ScrollListener {
    // Views / adapters
    private var viewPager: NonSwipeableViewPager? = null
    /**
     * Bound to the pager through setupWithViewPager, and its tabs get custom views in
     * updateTabViews.
     */
    private var tabLayout: TabLayout? = null
    /**
     * Slid up by its own height to hide the tabs and back to zero to show them.
     */
    private var tabContainer: View? = null
    private var pageAdapter: HomeGenreTabAdapter? = null
    /**
     * Non-null while a catalog update is pending, and onStop uses that to set the needs-update
     * flag.
     */
    private var catalogTask: UpdateCatalogTask? = null
    private var preferences: SharedPreferences? = null
    private var sessionStartMillis: Long = 0
    /**
     * Written on every page selection with the selected position.
     */
    private var currentPageIndex: Int = 0
    /**
     * Built on first access; if there is no context then, the lazy keeps the null result for the
     * fragment's life.
     */
    private val ratingDialogLazy = lazy { createRatingDialog() }
    /**
     * Display names in tab order, so index i is the name of pager page i, used as the analytics
     * content id.
     */
    private var genreNames: ArrayList<String> = ArrayList()
    /**
     * Tracks whether the tab container is shown, so scroll events animate only on a change of
     * state.
     */
    private var toolbarVisible: Boolean = true

    // Page listener
    private val pageListener: LoopingPageChangeListener.PageChangeCallback = object : LoopingPageChangeListener.PageChangeCallback {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        override fun onPageSelected(position: Int) {
            GAHelper.logHomeScreen()
            sendHomeViewEvent()
            // Page 0 is resumed after a 400 ms delay and any other page at once; the delayed call
            // looks up page 0's fragment only when it runs.
            if (position == 0 && context != null) {
                val handler = Handler()
                handler.postDelayed({
                    val currentFragment = (viewPager?.adapter as HomeGenreTabAdapter).getFragment(0) as HomeGenreFragment?
                    currentFragment?.onResume()
                }, 400)
            } else {
                resumeCurrentFragment()
            }
            currentPageIndex = position
            // Any page change brings the tabs back and marks them shown, so the next downward
            // scroll over 20 hides them again.
            animateTabContainer(true)
            toolbarVisible = true
        }
        override fun onPageScrollStateChanged(state: Int) {}
    }

    /**
     * Moves the container by its current height: a 120 px tall container goes to translationY -120
     * to hide and back to 0 to show, over 300 ms; before layout the height is 0 and hiding does
     * not move it.
     */
    private fun animateTabContainer(show: Boolean) {
        val container = tabContainer ?: return
        val height = container.height.toFloat()
        container.animate().translationY(if (show) 0f else -height).setDuration(300).setInterpolator(AccelerateDecelerateInterpolator()).start()
    }

    private fun updateTabViews() {
        // Falls back to a count of 1 when there are no tabs, and getTabAt then returns null so the
        // loop skips that index.
        val count = tabLayout?.tabCount?.takeIf { it > 0 } ?: 1
        for (i in 0 until count) {
            val tab = tabLayout?.getTabAt(i) ?: continue
            // Each tab gets the view the adapter builds for the same index.
            val tabView = (viewPager?.adapter as HomeGenreTabAdapter?)?.createTabView(i)
            tab.customView = tabView
        }
    }

    private fun getRatingDialog(): RatingDialog? = ratingDialogLazy.value

    /**
     * Shows progress at once and creates the task 50 ms later on the main looper; if the fragment
     * has lost its context by then, no task is created.
     */
    private fun scheduleCatalogUpdate() {
        (activity as? MainActivity)?.setProgressVisible(true)
        Handler(Looper.getMainLooper()).postDelayed({
            val ctx = context ?: return@postDelayed
            // CatalogCallback clears catalogTask again when the update reports completion.
            catalogTask = UpdateCatalogTask(ctx, CatalogCallback(this))
        }, 50)
    }

    /**
     * Reads only genres that have at least one row in genre_programs, ordered by id, and replaces
     * the adapter's genres and tab views with them.
     */
    private fun loadGenres() {
        val db: SQLiteDatabase = CatalogDbHelper.getInstance(context).readableDatabase
        val where = "EXISTS (SELECT * FROM genre_programs WHERE genre_id = _id)"
        val cursor: Cursor = db.query(
            "genres",
            arrayOf("genre_id AS _id", "name"),
            where,
            null,
            null,
            null,
            "_id ASC"
        )
        // use closes the cursor even if reading a row throws.
        cursor.use {
            val names = ArrayList<String>()
            val ids = ArrayList<Int>()
            val n = cursor.count
            for (i in 0 until n) {
                cursor.moveToPosition(i)
                val id = cursor.getInt(0)
                ids.add(id)
                // A genre whose stored name equals the fixed label is shown under the replacement
                // label instead.
                val nm: String = if (cursor.getString(1) == "すべて") "トップ" else cursor.getString(1)
                names.add(nm)
            }
            // Replaced wholesale so names stay index-aligned with the ids passed to the adapter.
            genreNames.clear(); genreNames.addAll(names)
            setGenres(ids, names)
            // Runs after setGenres so custom views are set on the tabs built for the new genres.
            updateTabViews()
        }
    }

    /**
     * Returns null when the fragment has no context, which the lazy then keeps.
     */
    private fun createRatingDialog(): RatingDialog? {
        val ctx = context ?: return null
        return RatingDialog(ctx)
    }


    /**
     * Stops animations in the first tabCount page fragments; the adapter's list must hold at least
     * that many entries.
     */
    private fun refreshGenreFragments() {
        val adapter = pageAdapter ?: return
        val frags = adapter.getFragments() ?: return
        val count = tabLayout?.tabCount ?: 0
        for (i in 0 until count) {
            val f = frags[i]
            if (f is HomeGenreFragment) (f as HomeGenreFragment).stopAnimations()
        }
    }

    /**
     * Puts the main activity's toolbar, action bar, bottom navigation and left button into the
     * home layout, then stops child animations and logs the view.
     */
    private fun refreshActivityState() {
        val mainActivity = activity as MainActivity?
        if (mainActivity != null) {
            mainActivity.resetToolbarViews()
            mainActivity.showLogoTitle()
            mainActivity.updateActionBarVisibility(false)
            mainActivity.updateBottomNavVisibility(false)
            mainActivity.setLeftButton(ResourceIds.DrawableRes.ic_settings)
        }
        refreshGenreFragments()
        GAHelper.logHomeScreen()
        sendHomeViewEvent()
    }

    /**
     * Each call adds another listener to the pager, so it runs once, from onActivityCreated.
     */
    private fun attachPageListener() {
        val pager = viewPager ?: return
        val helper = LoopingPageChangeListener(pager, activity)
        helper.setCallback(pageListener)
        pager.addOnPageChangeListener(helper)
    }

    /**
     * Setting both flags makes showPendingPrompts return at once while pendingPromptsShown stays
     * set.
     */
    private fun showRatingDialog() {
        getRatingDialog()?.show()
        CommonKotlin.ratingPrompted = true
        CommonKotlin.pendingPromptsShown = true
    }

    private fun sendHomeViewEvent() {
        val attrs = HashMap<String, Any>()
        val pager = viewPager
        // The content id is the name at the pager's current page and is left out when no genres
        // are loaded.
        if (pager != null && genreNames.size > 0) {
            attrs["content-id"] = genreNames[pager.currentItem]
        }
        attrs["content-type"] = "genre"
        attrs["screen_type"] = "home"
        AnalyticsEvents.logEventWithLocation(context, "view_home", "", attrs, true)
    }

    private fun setGenres(genreIds: List<Int>, genreNames: List<String>?) {
        if (genreNames != null && genreNames.isNotEmpty()) {
            // Keeps every genre page alive, e.g. 8 genres give a limit of 8; null or empty names
            // leave the limit as it was.
            viewPager?.offscreenPageLimit = genreNames.size
        }
        (viewPager?.adapter as HomeGenreTabAdapter?)?.updateGenres(genreIds, genreNames)
    }

    /**
     * Checks prompts in priority order: the two questionnaire branches return early, while the
     * stamp intro and rating dialog can both appear in one call. preferences must already be set
     * by onActivityCreated.
     */
    private fun showPendingPrompts() {
        if (CommonKotlin.pendingPromptsShown) return
        val prefs = preferences
        val registerBirthGender = prefs?.getBoolean("register_birth_gender", false) ?: false
        val watchedCount = prefs?.getInt("watched_episode_count", 0) ?: 0
        val watchedValue = prefs?.getInt("watched_episode_value", 0) ?: 0
        val isLaunchApp = prefs!!.getBoolean("is_launch_app", false)
        // First branch: not a launch, no birth or gender registered, watched episodes above the
        // stored threshold, and the fragment visible.
        if (!isLaunchApp && !registerBirthGender && (watchedCount > watchedValue) && isVisible) {
            CommonKotlin.pendingPromptsShown = true
            (activity as MainActivity?)?.showQuestionnaireIfNeeded()
            return
        }

        val interest = prefs.getString("interest_key", "")
        // An empty or missing interest value counts the same as "1".
        val shouldShowQuestionnaire = interest == "" || "1" == interest
        if ((watchedCount > watchedValue) && isVisible && shouldShowQuestionnaire) {
            CommonKotlin.pendingPromptsShown = true
            (activity as MainActivity?)?.showQuestionnaireOrHome()
            return
        }

        if (prefs.getBoolean("stamp_enable", false)) {
            showStampIntro()
        }

        val reviewCount = prefs.getInt("review_count", 0)
        val reviewCountValue = prefs.getInt("review_count_value", 0)
        val is_launch_app = prefs.getBoolean("is_launch_app", false)
        // The rating dialog needs a non-launch state, a network connection, review_count above
        // review_count_value, and the fragment not hidden.
        if (!is_launch_app && NetworkUtils.isOnline(context) && reviewCount > reviewCountValue && !isHidden) {
            if (!getRatingDialog()!!.isShowing) {
                // With no stored timestamp, or with the upgrade flag off, the dialog shows at
                // once; with the flag on, it waits for the period, e.g. 86400 s means 86,400,000
                // ms must pass since the stored time.
                if (prefs.contains("rating_period_seconds_count")) {
                    if (prefs.getBoolean("rating_upgrade_app", false)) {
                        val now = System.currentTimeMillis()
                        val count = prefs.getLong("rating_period_seconds_count", 0)
                        val period = prefs.getLong("rating_period_seconds", 0)
                        // period is stored in seconds
                        if (now - count > period * 1000) {
                            // The timestamp is reset and the upgrade flag cleared before the
                            // dialog shows, so the next check starts a new period.
                            prefs.edit()?.putLong("rating_period_seconds_count", System.currentTimeMillis())?.apply()
                            prefs.edit()?.putBoolean("rating_upgrade_app", false)?.apply()
                            showRatingDialog()
                        }
                    } else {
                        showRatingDialog()
                    }
                } else {
                    showRatingDialog()
                }
                val dialog = getRatingDialog()
                // Only a dialog that actually opened records the time, written synchronously with
                // commit, and gets restyled buttons.
                if (dialog!!.isShowing) {
                    prefs.edit()?.putLong("rating_period_seconds_count", System.currentTimeMillis())?.commit()
                    val positiveBtn = getRatingDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE)
                    positiveBtn.setTextColor(resources.getColor(ResourceIds.ColorRes.dialog_button_color))
                    // All three buttons get the dialog button color and are centered with the
                    // positive button's layout params.
                    var params = positiveBtn.layoutParams as LinearLayout.LayoutParams
                    params.gravity = Gravity.CENTER
                    positiveBtn.layoutParams = params

                    val negativeBtn = getRatingDialog()
                        ?.getButton(AlertDialog.BUTTON_NEGATIVE)
                    negativeBtn?.setTextColor(resources.getColor(ResourceIds.ColorRes.dialog_button_color))
                    params = positiveBtn.layoutParams as LinearLayout.LayoutParams
                    params.gravity = Gravity.CENTER
                    negativeBtn?.layoutParams = params

                    val neutralBtn = getRatingDialog()
                        ?.getButton(AlertDialog.BUTTON_NEUTRAL)
                    neutralBtn?.setTextColor(resources.getColor(ResourceIds.ColorRes.dialog_button_color))
                    params = positiveBtn.layoutParams as LinearLayout.LayoutParams
                    params.gravity = Gravity.CENTER
                    neutralBtn?.layoutParams = params
                }
            }
        }
    }

    /**
     * Shows the stamp intro popup only while show_stamp_intro_key is false or absent, then sets it
     * so the popup appears once; without preferences nothing happens.
     */
    private fun showStampIntro() {
        val prefs = preferences
        if (prefs?.getBoolean("show_stamp_intro_key", false) == false) {
            val pc = PopupCommonImpl()
            pc.showStampPopup(requireContext(), ResourceIds.LayoutRes.layout_stamp_intro, PopupCommonImpl.MODE_INTRO, 0)
            prefs.edit()?.putBoolean("show_stamp_intro_key", true)?.apply()
        }
    }

    /**
     * Records the current index with NetworkUtils and calls the page fragment's onResume directly;
     * any exception is printed and swallowed.
     */
    private fun resumeCurrentFragment() {
        val pager = viewPager ?: return
        try {
            NetworkUtils.setCurrentGenreIndex(pager.currentItem)
            val adapter = pager.adapter as HomeGenreTabAdapter?
            val fragment = adapter?.getFragment(pager.currentItem)
            fragment?.onResume()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Tab views are rebuilt after the notify because the tab layout, bound with
     * setupWithViewPager, repopulates its tabs when the adapter changes.
     */
    fun updateAdapterViews() {
        viewPager?.adapter?.notifyDataSetChanged()
        updateTabViews()
    }

    override fun onVerticalScroll(dy: Int) {
        // Uses a 20 px threshold: dy 25 hides the tabs once, dy -25 shows them, and values from
        // -20 to 20 change nothing.
        if ((dy > 20) && toolbarVisible) { animateTabContainer(false); toolbarVisible = false }
        else if ((dy < -20) && !toolbarVisible) { animateTabContainer(true); toolbarVisible = true }
    }

    /**
     * Scrolls every page back to the top; every page fragment must be a HomeGenreFragment.
     */
    fun reloadGenreFragments() {
        val pager = viewPager ?: return
        val adapter = pager.adapter as HomeGenreTabAdapter? ?: return
        for (i in 0 until adapter.count) {
            (adapter.getFragment(i) as HomeGenreFragment).scrollToTop()
        }
    }

    /**
     * The adapter uses childFragmentManager so the genre pages are children of this fragment;
     * without a context no adapter is attached.
     */
    private fun initView(root: View?) {
        if (root == null) return
        viewPager = root.findViewById(ResourceIds.IdRes.viewpager_main)
        tabLayout = root.findViewById(ResourceIds.IdRes.tabs_home)
        tabContainer = root.findViewById(ResourceIds.IdRes.layout_tab_home)
        tabLayout?.setTabRippleColor(null)
        val ctx = context ?: return
        pageAdapter = HomeGenreTabAdapter(ctx, childFragmentManager)
        viewPager?.adapter = pageAdapter
        tabLayout?.setupWithViewPager(viewPager)
    }

    /**
     * Runs after onCreateView, so the adapter from initView exists when loadGenres calls
     * setGenres; preferences are assigned last.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (context != null) {
            DialogUtils.showProposeIfNeeded(requireContext())
            loadGenres()
            attachPageListener()
            preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (CommonKotlin.isSessionActive()) context?.let { CommonKotlin.refreshSession(it) }
        // Auto-scroll is turned on only when the fragment is both not hidden and visible.
        AppConfigHelper.autoScrollPager(viewPager, !isHidden && isVisible)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(ResourceIds.LayoutRes.fragment_home, container, false)
        initView(root)

        if (CommonKotlin.isSessionActive()) context?.let { CommonKotlin.refreshSession(it) }

        return root
    }

    /**
     * Hiding marks home inactive; showing again repeats the resume work, runs a pending catalog
     * update and checks prompts.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            NetworkUtils.setHomeActive(false)
        } else {
            refreshActivityState()
            resumeCurrentFragment()
            NetworkUtils.setHomeActive(true)
            if (NetworkUtils.needsCatalogUpdate()) {
                // The flag is cleared before scheduling, so a later resume does not schedule a
                // second update.
                NetworkUtils.setNeedsCatalogUpdate(false)
                (activity as MainActivity?)?.setProgressVisible(true)
                scheduleCatalogUpdate()
            }
            showPendingPrompts()
        }
    }

    override fun onPause() {
        super.onPause()
        NetworkUtils.setHomeActive(false)
    }

    /**
     * Prompts are checked even when hidden; showPendingPrompts itself checks isVisible and
     * isHidden for each branch.
     */
    override fun onResume() {
        super.onResume()
        NetworkUtils.setHomeActive(true)
        if (!isHidden) {
            refreshActivityState()
            if (NetworkUtils.needsCatalogUpdate()) {
                NetworkUtils.setNeedsCatalogUpdate(false)
                (activity as MainActivity?)?.setProgressVisible(true)
                scheduleCatalogUpdate()
            }
        }
        showPendingPrompts()
    }

    override fun onStart() {
        super.onStart()
        com.treasuredata.android.TreasureData.startSession(context)
        sessionStartMillis = System.currentTimeMillis()
        // Starts the analytics session, records the start time and logs the screen entry.
        GAHelper.logScreenEnter(context, GAHelper.Screen.Home)
    }

    override fun onStop() {
        // An update still in flight is cancelled, and the needs-update flag makes the next
        // onResume or unhide schedule it again.
        if (catalogTask != null) NetworkUtils.setNeedsCatalogUpdate(true)
        catalogTask?.cancel(); catalogTask = null
        (activity as MainActivity?)?.setProgressVisible(false)
        super.onStop()
        GAHelper.logScreenExit(context, GAHelper.Screen.Home)
    }

    /**
     * Holds the fragment directly; on completion it always clears catalogTask, and only while an
     * activity is attached does it check notifications, set the badge, refresh home and hide
     * progress.
     */
    class CatalogCallback(private val fragment: HomeNewFragment) : ActionCallback {
        override fun onAction() {
            fragment.catalogTask = null
            if (fragment.activity == null) return
            (fragment.activity as MainActivity?)?.checkNotifications()
            (fragment.activity as MainActivity?)?.updateNotificationBadge(10)
            (fragment.activity as MainActivity?)?.refreshHome()
            (fragment.activity as? MainActivity)?.setProgressVisible(false)
        }
    }
}

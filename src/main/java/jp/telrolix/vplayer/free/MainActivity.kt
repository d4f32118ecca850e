/*
 * Hosts every screen of the main area in one container, R.id.main_fragment. A tab's root fragment
 * replaces the container's content after the back stack is emptied, while any other screen is
 * added above the current one, which is hidden, and goes on the back stack.
 * currentFragmentInstance and the shared CommonKotlin.currentFragment are set together on each
 * such change and again after back, so other code can find the visible screen. onCreate picks the
 * starting tab from the launch extras, then openLaunchTarget opens the one target they name;
 * onNewIntent repeats only the second step. The toolbar's search box and the search fragment talk
 * through searchWatcher and searchListener.
 */
package jp.telrolix.vplayer.free

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.PreferenceStore
import jp.telrolix.vplayer.free.UI.AnnoucementDetail.AnnouncementDetailFragment
import jp.telrolix.vplayer.free.UI.CampaignDetail.CampaignDetailFragment
import jp.telrolix.vplayer.free.UI.ComingSoon.ComingSoonFragment
import jp.telrolix.vplayer.free.UI.EpisodeDetail.EpisodeDetailActivity
import jp.telrolix.vplayer.free.UI.ProgramGuide.ProgramGuideFragment
import jp.telrolix.vplayer.free.UI.Questionaire.NewQuestionnaireFragment
import jp.telrolix.vplayer.free.UI.ViewAll.SearchViewAllFragment
import jp.telrolix.vplayer.free.UI.WatchingFavorite.WatchingFavoriteFragment
import jp.telrolix.vplayer.free.UI.article.ArticleFragment
import jp.telrolix.vplayer.free.UI.articleDetail.ArticleDetailFragment
import jp.telrolix.vplayer.free.UI.home.HomeNewFragment
import jp.telrolix.vplayer.free.UI.search.SearchEventListener
import jp.telrolix.vplayer.free.UI.search.SearchFragment

/**
 * The main shell: toolbar, bottom navigation and the fragment stack of each tab. It also opens
 * what the launch extras from the splash or the onboarding name.
 */
class MainActivity : BaseActivity() {

    private var bottomNavigation: BottomNavigationView? = null
    private var progress: ProgressBar? = null
    /**
     * The custom toolbar layout. Every title, button and search box lookup goes through it, so
     * each of them does nothing when the action bar is missing.
     */
    private var actionBarView: View? = null
    /**
     * The open questionnaire dialog, or null. Together with CommonKotlin.isQuestionnaireShowing it
     * keeps a second questionnaire from opening.
     */
    private var questionnaire: NewQuestionnaireFragment? = null
    private var titleResource = R.string.app_name

    /** The fragment shown on top of the container. */
    var currentFragmentInstance: Fragment? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.let {
            // With DISPLAY_SHOW_CUSTOM as the only option, the default title and home views are
            // dropped and only action_bar_main shows.
            it.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
            it.setCustomView(R.layout.action_bar_main)
            actionBarView = it.customView
        }
        progress = findViewById(R.id.progress)
        bottomNavigation = findViewById(R.id.bottom_navigation)
        // Each tab tap rebuilds its tab from scratch through selectTab. Returning true lets the
        // navigation mark the item as selected.
        bottomNavigation?.setOnItemSelectedListener { item ->
            selectTab(item.itemId)
            true
        }
        actionBarView?.findViewById<View>(R.id.btn_left)?.setOnClickListener { onLeftButtonClicked() }
        // Search opens from the toolbar, over the selected tab: the bottom navigation holds five tabs at most.
        actionBarView?.findViewById<View>(R.id.nav_search)?.setOnClickListener {
            // Pushed rather than shown as a root: the current tab stays beneath, hidden, and back
            // returns to it.
            showFragment(currentFragmentInstance, tabFragment(R.id.nav_search), false)
            showSearchBox(true)
        }
        // One watcher serves the whole activity. It forwards text only while a SearchFragment is
        // on top.
        searchBox()?.addTextChangedListener(searchWatcher)
        // Only a fresh start builds the first tab. After recreation the fragment manager restores
        // the stack itself, and the launch target is not opened a second time.
        if (savedInstanceState == null) {
            // Example: extras with isProgramGuide show the program guide tab, and the same menu
            // item is then checked.
            showTabFragment(tabFragment(tabFor(intent)))
            bottomNavigation?.menu?.findItem(tabFor(intent))?.isChecked = true
            // Runs after the tab is shown, so targets pushed by it sit above the tab, and an
            // article link finds the article tab already current.
            openLaunchTarget(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps the newest intent, which showArticleFromIntent reads later. The tab
        // stays as it is; only the target opens.
        setIntent(intent)
        openLaunchTarget(intent)
    }

    /**
     * The checks run in this order, so extras holding both isProgramGuide and articleID open the
     * program guide tab. Only the presence of an extra counts, not its value.
     */
    private fun tabFor(intent: Intent): Int = when {
        intent.getStringExtra("isProgramGuide") != null -> R.id.nav_program_guide
        intent.getStringExtra("isProgramList") != null -> R.id.nav_program_list
        intent.getStringExtra("articleID") != null -> R.id.nav_article
        else -> R.id.nav_home
    }

    /**
     * Each call builds a new instance, so a tab never reuses an earlier fragment. Any other id,
     * nav_home included, gives the home fragment.
     */
    private fun tabFragment(itemId: Int): Fragment = when (itemId) {
        R.id.nav_program_list -> ProgramsFragment()
        R.id.nav_my_list -> WatchingFavoriteFragment()
        R.id.nav_search -> SearchFragment.newInstance("tab").also { it.setListener(searchListener) }
        R.id.nav_program_guide -> ProgramGuideFragment.newInstance()
        R.id.nav_article -> ArticleFragment()
        else -> HomeNewFragment()
    }

    private fun selectTab(itemId: Int) {
        // Pops every pushed screen, the first entry included, before the replace. As a result,
        // back from a tab root leaves nothing of the old tab behind.
        supportFragmentManager.popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
        showTabFragment(tabFragment(itemId))
        refreshTitle(itemId)
        // The search box shows only on the search tab.
        showSearchBox(itemId == R.id.nav_search)
    }

    private fun showTabFragment(fragment: Fragment) {
        // commitNow runs the replace before returning, so the fragment is attached when the load
        // calls below reach it. No back stack entry is added.
        supportFragmentManager.beginTransaction().replace(R.id.main_fragment, fragment).commitNow()
        currentFragmentInstance = fragment
        CommonKotlin.currentFragment = fragment
        // The program guide downloads its channels each time its tab opens.
        (fragment as? ProgramGuideFragment)?.loadProgramGuideData()
        (fragment as? ArticleFragment)?.loadArticleData()
    }

    /** Opens the screen that the launch extras name, over the selected tab. */
    private fun openLaunchTarget(intent: Intent) {
        val episodeId = intent.getStringExtra("episodeID")
        val programId = intent.getStringExtra("programID")
        val articleId = intent.getStringExtra("articleID")
        val announcementId = intent.getStringExtra("announcementID")
        val campaignLinkId = intent.getStringExtra("campaign_link_id")
        val linkWeb = intent.getStringExtra("ARG_LINK_WEB")
        // Only the first non-null extra in this order opens. With both episodeID and programID,
        // only the episode screen starts.
        when {
            episodeId != null -> {
                val episodeIntent = Intent(this, EpisodeDetailActivity::class.java)
                // Gives an opaque URI such as episode:123, which EpisodeDetailActivity.readIntent
                // reads back as the scheme-specific part 123.
                episodeIntent.data = Uri.parse("episode:$episodeId")
                // Only String extras are copied. getStringExtra gives null for a missing key or
                // for a value of another type, and those keys are left out.
                for (key in listOf("mPHT", "pht", "isLive", "isStreamer", "isAdmin", "isLocalPush", "testing_live")) {
                    intent.getStringExtra(key)?.let { episodeIntent.putExtra(key, it) }
                }
                startActivity(episodeIntent)
            }
            programId != null -> {
                val programIntent = Intent(this, ProgramDetailActivity::class.java)
                programIntent.data = Uri.parse("program:$programId")
                startActivity(programIntent)
            }
            articleId != null -> {
                // The article tab opens the article once its list has loaded (ArticleFragment.showArticles).
                val shown = currentFragmentInstance as? ArticleFragment
                // Setting selectedItemId runs the tab listener, which shows a new ArticleFragment
                // and makes it currentFragmentInstance. That is why the next line casts again
                // instead of using shown.
                if (shown == null) bottomNavigation?.selectedItemId = R.id.nav_article
                (currentFragmentInstance as? ArticleFragment)?.setDeeplink(true)
                // A list already on screen loads again, so that it opens this article too.
                if (shown?.view != null) shown.loadArticleData()
            }
            // An announcement link opens the settings screen with the announcement's id.
            announcementId != null -> showSettings(true, announcementId)
            campaignLinkId != null -> {
                // The link names the campaign by its slug
                val index = CommonKotlin.getCampaignList().indexOfFirst { it.slugName == campaignLinkId }
                // When no campaign has that slug, the screen is left unchanged. Otherwise the
                // detail is pushed with the campaign's position in the list.
                if (index >= 0) showFragment(currentFragmentInstance, CampaignDetailFragment.newInstance(index), false)
            }
            linkWeb != null -> {
                val browserIntent = Intent(this, BrowserActivity::class.java)
                browserIntent.putExtra("ARG_LINK_WEB", linkWeb)
                startActivity(browserIntent)
            }
        }
    }

    /** The fragment on top of the container, or null before the first one is shown. */
    fun getTopFragment(): Fragment? = supportFragmentManager.findFragmentById(R.id.main_fragment)

    /**
     * Shows [fragment] in place of [current]. A root fragment replaces the stack; any other is
     * pushed so that back returns to [current].
     */
    fun showFragment(current: Fragment?, fragment: Fragment, isRoot: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()
        if (isRoot) {
            // A root pops the whole stack first and then replaces what is left. It becomes the
            // only screen and gets no back stack entry.
            supportFragmentManager.popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
            transaction.replace(R.id.main_fragment, fragment)
        } else {
            // Hidden rather than removed, so its view and state survive, and popping this entry
            // shows it again.
            if (current != null && current.isAdded) transaction.hide(current)
            // The back stack entry is named by the fragment class's simple name.
            transaction.add(R.id.main_fragment, fragment).addToBackStack(fragment.javaClass.simpleName)
        }
        // commit is asynchronous, but currentFragmentInstance changes at once, before the fragment
        // is attached.
        transaction.commit()
        currentFragmentInstance = fragment
        CommonKotlin.currentFragment = fragment
    }

    fun popToHome() {
        // Marks home in the navigation and rebuilds it through selectTab, which drops every pushed
        // screen.
        bottomNavigation?.selectedItemId = R.id.nav_home
        selectTab(R.id.nav_home)
    }

    fun showSettings(isOpenFromAnnouncement: Boolean, announcementId: String?) {
        showFragment(currentFragmentInstance, SettingsFragmentMain.newInstance(isOpenFromAnnouncement, announcementId), false)
    }

    fun showArticleDetail(articleId: String, isComeFromDeepLink: Boolean) {
        showFragment(currentFragmentInstance, ArticleDetailFragment.newInstance(articleId, isComeFromDeepLink), false)
    }

    fun showArticleFromIntent(isComeFromDeepLink: Boolean) {
        // Reads the activity's current intent, which onNewIntent replaces, so the newest article
        // link wins. Without an articleID extra nothing opens.
        intent.getStringExtra("articleID")?.let { showArticleDetail(it, isComeFromDeepLink) }
    }

    fun showAnnouncementDetail(announcementId: String, newItemCount: Int, isComeFromHome: Boolean, isComeFromCampaign: Boolean) {
        showFragment(currentFragmentInstance, AnnouncementDetailFragment.newInstance(announcementId, newItemCount, isComeFromHome, isComeFromCampaign), false)
    }

    fun showComingSoon(id: String) {
        showFragment(currentFragmentInstance, ComingSoonFragment.newInstance(id), false)
    }

    fun refreshHome() {
        val top = getTopFragment()
        // Detaching and then attaching destroys and recreates the home fragment's view. Nothing
        // happens when another screen is on top.
        if (top is HomeNewFragment) supportFragmentManager.beginTransaction().detach(top).attach(top).commit()
    }

    /** Counts the unread announcements for the badge of the home tab. */
    fun checkNotifications() {
        // The read ids are stored as one string joined by '|'. Example: a stored a|b with
        // announcements a, b and c gives a badge of 1.
        val read = PreferenceStore.getAnnouncementIds(this).split("|")
        updateNotificationBadge(CommonKotlin.announcements.count { it.id !in read })
    }

    fun updateNotificationBadge(count: Int) {
        // getOrCreateBadge creates the home badge on first use. The badge is hidden at zero.
        val badge = bottomNavigation?.getOrCreateBadge(R.id.nav_home) ?: return
        badge.number = count
        badge.isVisible = count > 0
    }

    /** Shows the questionnaire over the home screen, once, while no other is open. */
    fun showQuestionnaireIfNeeded() {
        // Both the activity's field and the shared flag must be clear. clearQuestionnaire resets
        // both, so the questionnaire can open again.
        if (questionnaire != null || CommonKotlin.isQuestionnaireShowing) return
        val fragment = NewQuestionnaireFragment.newInstance(true)
        questionnaire = fragment
        CommonKotlin.isQuestionnaireShowing = true
        fragment.show(supportFragmentManager, "questionnaire")
    }

    fun showQuestionnaireOrHome() {
        // When register_birth_gender is true, home is shown instead of the questionnaire. The flag
        // defaults to false.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("register_birth_gender", false)) {
            popToHome()
        } else {
            showQuestionnaireIfNeeded()
        }
    }

    fun closeQuestionnaire() {
        // dismissAllowingStateLoss also works after the activity's state has been saved.
        questionnaire?.dismissAllowingStateLoss()
        clearQuestionnaire()
    }

    fun clearQuestionnaire() {
        questionnaire = null
        CommonKotlin.isQuestionnaireShowing = false
        // Passing false shows the bottom navigation again.
        updateBottomNavVisibility(false)
    }

    /**
     * The argument means hidden, not visible; setNavigationVisible below inverts it for callers
     * that pass visibility.
     */
    fun updateBottomNavVisibility(hidden: Boolean) {
        bottomNavigation?.visibility = if (hidden) View.GONE else View.VISIBLE
    }

    fun setNavigationVisible(visible: Boolean) {
        updateBottomNavVisibility(!visible)
    }

    fun updateActionBarVisibility(hidden: Boolean) {
        if (hidden) supportActionBar?.hide() else supportActionBar?.show()
    }

    fun setProgressVisible(visible: Boolean) {
        progress?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setTitleResource(resId: Int) {
        titleResource = resId
        // The title text and the logo take turns: a text title hides the logo, and showLogoTitle
        // does the reverse.
        actionBarView?.findViewById<View>(R.id.logo)?.visibility = View.GONE
        actionBarView?.findViewById<TextView>(R.id.title)?.let {
            it.setText(resId)
            it.visibility = View.VISIBLE
        }
    }

    fun showLogoTitle() {
        actionBarView?.findViewById<View>(R.id.title)?.visibility = View.GONE
        actionBarView?.findViewById<View>(R.id.logo)?.visibility = View.VISIBLE
    }

    /** Sets the title of the selected tab again (or of [itemId], the tab being selected: the navigation marks it after its listener). */
    fun refreshTitle(itemId: Int? = bottomNavigation?.selectedItemId) {
        // The default argument is read at call time, so it follows the current selection. Home,
        // null and any unknown id show the logo.
        when (itemId) {
            R.id.nav_program_list -> setTitleResource(R.string.program_list)
            R.id.nav_my_list -> setTitleResource(R.string.my_list)
            R.id.nav_search -> setTitleResource(R.string.search)
            R.id.nav_program_guide -> setTitleResource(R.string.program_guide)
            R.id.nav_article -> setTitleResource(R.string.article_list_title)
            else -> showLogoTitle()
        }
    }

    fun setLeftButton(resId: Int) {
        actionBarView?.findViewById<ImageView>(R.id.btn_left)?.let {
            it.setImageResource(resId)
            it.visibility = View.VISIBLE
        }
    }

    fun setLeftButtonVisibility(visible: Boolean) {
        actionBarView?.findViewById<View>(R.id.btn_left)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setRightButtonVisible(visible: Boolean) {
        actionBarView?.findViewById<View>(R.id.btn_right)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Back to the plain toolbar: the left button shown, nothing on the right. */
    fun resetToolbarViews() {
        setLeftButtonVisibility(true)
        // Screens over the tabs (settings, lists) give the left button their own listener.
        actionBarView?.findViewById<View>(R.id.btn_left)?.setOnClickListener { onLeftButtonClicked() }
        setRightButtonVisible(false)
        actionBarView?.findViewById<View>(R.id.select_all)?.visibility = View.GONE
        refreshTitle()
    }

    private fun onLeftButtonClicked() {
        // With pushed screens the left button goes back; at a tab's root it opens settings.
        // Example: on the home root with an empty back stack, a tap pushes SettingsFragmentMain.
        if (supportFragmentManager.backStackEntryCount > 0) {
            onBackPressed()
        } else {
            showSettings(false, null)
        }
    }

    fun showSnackbar(message: String) {
        // Anchored to the fragment container, from which Snackbar finds a parent layout.
        Snackbar.make(findViewById(R.id.main_fragment), message, Snackbar.LENGTH_SHORT).show()
    }

    fun showSnackbarWithAction(action: View.OnClickListener, message: String) {
        // LENGTH_LONG leaves more time to tap undo, whose listener the caller supplies.
        Snackbar.make(findViewById(R.id.main_fragment), message, Snackbar.LENGTH_LONG)
            .setAction(R.string.undo, action)
            .show()
    }

    override fun onBackPressed() {
        // Read before the pop, since the pop can change which screen is on top.
        val searching = searchBox()?.visibility == View.VISIBLE
        super.onBackPressed()
        // Popping reverses the hide done in showFragment, so the screen below shows again; these
        // fields follow it.
        currentFragmentInstance = getTopFragment()
        CommonKotlin.currentFragment = currentFragmentInstance
        showSearchBox(currentFragmentInstance is SearchFragment)
        // Example: search was pushed over the home root. Back empties the stack, the top is no
        // longer a SearchFragment, and the home logo returns.
        if (searching && currentFragmentInstance !is SearchFragment && supportFragmentManager.backStackEntryCount == 0) refreshTitle()
    }

    // ---- search tab: the search box in the toolbar feeds SearchFragment ----

    private fun searchBox(): EditText? = actionBarView?.findViewById(R.id.txt_hint_search)

    /** The search box takes the place of the title while the search tab is shown. */
    private fun showSearchBox(visible: Boolean) {
        searchBox()?.visibility = if (visible) View.VISIBLE else View.GONE
        // The toolbar's search icon hides while the box shows, so it cannot push search a second
        // time.
        actionBarView?.findViewById<View>(R.id.nav_search)?.visibility = if (visible) View.GONE else View.VISIBLE
        // Hiding the box does not bring the title back; selectTab and onBackPressed call
        // refreshTitle for that.
        if (visible) actionBarView?.findViewById<View>(R.id.title)?.visibility = View.GONE
    }

    /**
     * Created with the activity, so it exists before onCreate adds it to the search box.
     */
    private val searchWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        // Each edit sends the whole text, or an empty string for null, to a SearchFragment on top.
        // Otherwise the edit is dropped.
        override fun afterTextChanged(s: Editable?) {
            (getTopFragment() as? SearchFragment)?.populateSearchState(s?.toString() ?: "")
        }
    }

    /**
     * Handed to every new search tab fragment by tabFragment.
     */
    private val searchListener = object : SearchEventListener {
        override fun onKeywordSubmit(keyword: String) {
            // Setting the text runs searchWatcher, so the keyword also reaches the search
            // fragment.
            searchBox()?.setText(keyword)
        }

        /** Opens a coming-soon programme tapped in the results. */
        override fun onKeywordRemoved(id: String) {
            showComingSoon(id)
        }

        override fun onCancel() {
            CommonKotlin.hideKeyboard(searchBox(), this@MainActivity)
        }

        override fun onSearchStarted() {
            (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(searchBox(), 0)
        }

        /** "More" of a result section: its programmes or episodes in a list of their own. */
        override fun onResultsLoaded(count: Int, ids: String, title: String) {
            // The box gives way to the section title, and the list is pushed. Going back to the
            // search fragment shows the box again through onBackPressed.
            showSearchBox(false)
            actionBarView?.findViewById<TextView>(R.id.title)?.let {
                it.text = title
                it.visibility = View.VISIBLE
            }
            showFragment(currentFragmentInstance, SearchViewAllFragment.newInstance(count, ids), false)
        }
    }
}

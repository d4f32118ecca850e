/*
 * Shows one program's detail screen: a 16:9 thumbnail with a play button, a list of the program
 * header, section headers and episodes, a rating popup, a favorite toggle, an optional chat panel
 * and an optional bottom banner. The program id arrives as the scheme-specific part of a
 * "program:" intent URI; onResume then runs loadProgramData, which queries the local catalog
 * database on the IO dispatcher and rebuilds contentItems on the main thread. On tablets the list
 * is split between two ProgramAdapter instances: the first item goes to the main list and the rest
 * to a side list, and layout widths are recomputed on configuration change. ProgramAdapter reports
 * user actions through adapterListener. Favorite and rating results come back through the
 * ImageCallback and RatingListener objects held here, which update the same adapter and the shared
 * view fields.
 */
package jp.telrolix.vplayer.free

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso
import com.treasuredata.android.TreasureData
import jp.co.zenneno.videoplayerlib.util.Util
import jp.telrolix.vplayer.free.Control.AdRepository
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.FavoriteFirestore
import jp.telrolix.vplayer.free.Control.GAHelper
import jp.telrolix.vplayer.free.Control.NetworkUtils
import jp.telrolix.vplayer.free.Control.PreferenceStore
import jp.telrolix.vplayer.free.Interface.ImageCallback
import jp.telrolix.vplayer.free.Interface.ActionCallback
import jp.telrolix.vplayer.free.Model.ChatModel
import jp.telrolix.vplayer.free.Model.DetailModel
import jp.telrolix.vplayer.free.Model.Episode
import jp.telrolix.vplayer.free.Model.ExternalServices
import jp.telrolix.vplayer.free.Model.ItemChat
import jp.telrolix.vplayer.free.UI.EpisodeDetail.EpisodeDetailActivity
import jp.telrolix.vplayer.free.UI.EpisodeDetail.PlayerCallbacks
import jp.telrolix.vplayer.free.UI.chats.ChatStateListener
import jp.telrolix.vplayer.free.UI.chats.ChatFragment
import jp.telrolix.vplayer.free.UI.programDetail.ProgramAdapter
import jp.telrolix.vplayer.free.UI.programDetail.ProgramRatingStore
import jp.telrolix.vplayer.free.UI.programDetail.RatingChangedListener
import jp.telrolix.vplayer.free.UI.programDetail.RatingListener
import jp.telrolix.vplayer.free.UI.programDetail.StarRatingLayout
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ProgramDetailActivity: BaseActivity(), ImageCallback {
    /**
     * Adapter for the side list on tablets; it stays null on phones, so every use is null-safe and
     * does nothing there.
     */
    private var secondaryAdapter      : ProgramAdapter? = null
    /**
     * Running sum of vertical scroll deltas received by the main list's scroll listener since
     * creation.
     */
    private var scrollOffset		  = 0
    /**
     * Request code passed to startActivityForResult when the system notification settings screen
     * is opened.
     */
    private val settingsRequestCode 	   =1
    private var campaignTitle          : String? = null
    private var currentEpisode         : Episode?= null
    /**
     * Read once in onCreate from "enable_sticky_external_service"; it decides whether the bottom
     * banner is set up and refreshed, and it keeps the current episode out of the list when set.
     */
    private var stickyExternalEnabled = false
    internal var chatFragment: ChatFragment?=null
    private var chatContainer          : FrameLayout? = null
    private var thumbnailView          : AppCompatImageView? = null
    private var liveTextView           : TextView? = null
    private var playerContainer        : View? = null
    private var playButton             : ImageView?=null
    private var ratingPopupLayout      : ConstraintLayout?=null
    private var ratingLayoutUnder      : View?=null
    private var thanksText             : AppCompatTextView?=null
    private var ratingView             : ConstraintLayout?=null
    private var ratingBar              : StarRatingLayout?=null
    private var ratingVisible          = false
    /**
     * Cleared by a touch on the rating popup and restored by the delayed check on the layer under
     * it, so a tap inside the popup does not close it.
     */
    private var popupDismissArmed      = true
    /**
     * Time of the last rating popup open or rating submission; the delayed close after a
     * submission runs only if 1500 ms have passed since this value was last set.
     */
    private var favoriteClickTime      = 0L
    /**
     * Rating shown in the bar when the popup opened; it is sent as the previous value so that
     * submitRating can skip an unchanged rating.
     */
    private var currentRating          = 0f
    internal var chatModel              : ChatModel?=null
    private var analytics              : FirebaseAnalytics?=null
    private var viewStartTime          = 0L
    private var actionBar              : ActionBar?=null
    private var backButton             : ImageButton?=null
    private var fabButton              : ImageButton?=null
    private var preferences            : SharedPreferences?=null
    private var favoriteTextView       : TextView? = null
    private var subscribeLayout        : ConstraintLayout?=null
    /**
     * Holder of the header row whose favorite count and subscription state are updated once a
     * favorite toggle or notification flow completes.
     */
    private var favoriteHolder         : ProgramAdapter.ViewHolder?=null
    private var selectedItem           : DetailModel?=null
    private var snackbar               : Snackbar?=null
    private var progressBar            : ProgressBar?=null
    /**
     * Screen size in pixels read from preferences; it defaults to 0 when the keys were never
     * stored, and that makes the scroll threshold derived from it negative.
     */
    private var screenWidthPixels      = 0
    private var screenHeightPixels     = 0
    private var favoriteImageView      : ImageView?=null
    /**
     * Set by findEpisodeStatic2 when an ad cursor row lists this program id; it controls whether
     * the current episode is added to the list and whether the banner is shown.
     */
    private var vodChatEnabled         = false
    private var recyclerView           : RecyclerView?=null
    private var sideRecyclerView       : RecyclerView?=null
    private var bannerContainer        : LinearLayout?=null
    internal var mainAdapter            : ProgramAdapter?=null
    /**
     * Request code for the POST_NOTIFICATIONS request; onRequestPermissionsResult matches on it.
     */
    private val permissionRequestCode 		= 234
    /**
     * Failures in loadProgramData coroutines are printed here instead of being thrown on the main
     * thread.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        throwable.printStackTrace()
    }
    /**
     * A SupervisorJob keeps one failed child from cancelling the scope, so a later loadProgramData
     * call still runs; onDestroy cancels the whole scope.
     */
    private val parentJob = SupervisorJob()
    private val coroutineScope = CoroutineScope(parentJob + Dispatchers.Main)
    private var chatTitle              = ""
    /**
     * Flat list of mixed row objects (DetailModel, Episode, section headers) rebuilt by each
     * loadProgramData call and shared with the play button and the tablet layout code.
     */
    private var contentItems           = ArrayList<Any>()
    /**
     * Chat category id for the program, or empty; an empty value disables the chat panel and the
     * per-category reaction overrides.
     */
    internal var programCategory        = ""
    private var programId              = ""
    private var programTitle           : String? = ""
    internal var chatItems              = ArrayList<ItemChat>()
    /**
     * Passed to FavoriteFirestore.fetchFavoriteCount in onResume; the value arriving through
     * onDurationChanged is shown as the favorite count, and onDestroy nulls the callback so that
     * no further fetch is started.
     */
    private var playerCallbacks        : PlayerCallbacks? = object : PlayerCallbacks() {
        override fun onDurationChanged(count: Long) {
            super.onDurationChanged(count)
            mainAdapter?.setFavoriteCount(count)
        }
    }
    /**
     * Handles user actions raised by both ProgramAdapter instances; on tablets the main and side
     * lists share this listener.
     */
    private val adapterListener =
        object: ProgramAdapter.Listener {
            override fun onFavoriteToggled(
                favariteImage : ImageView?,
                favoriteText  : TextView?,
                programId     : String,
                programTitle  : String,
                isFavorite    : Boolean,
                layoutSubscribe: ConstraintLayout?,
                holder        : ProgramAdapter.ViewHolder?
            ) {
                // Stores the tapped row's views before the toggle so the ImageCallback methods can
                // update them when the result arrives.
                updateFavoriteUi(favariteImage, favoriteText, programId, programTitle, isFavorite, layoutSubscribe, holder)
            }
            override fun showAnnouncement(title: String) {
                chatTitle                     = title
                chatFragment?.setAnnouncement(chatTitle)
            }
            // Opening another program from the list makes it the current program globally, looks
            // up its chat category when VOD chat is enabled, and reloads the list for it; a null
            // id becomes an empty string.
            override fun onProgramOpened(id: String?) {
                CommonKotlin.setCurrentProgramId(id ?: "")
                if (preferences?.getBoolean("enable_vod_chat", false) == true)
                    findProgramCategory(id ?: "")
                loadProgramData(id ?: "")
            }
            override fun showMessage(s: String) {
                showSnackbar(s)
            }
            // Opens the app's notification settings page; from API 26 the package goes in the
            // standard extra, and older releases read the "app_package" and "app_uid" extras. The
            // holder and item are kept for when the user returns.
            override fun onNotifyConfirmed(holder: ProgramAdapter.ViewHolder, item: DetailModel) {
                val intent = Intent()
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
                }else {
                    intent.putExtra("app_package", packageName)
                    intent.putExtra("app_uid", applicationInfo.uid)
                }
                favoriteHolder=holder
                selectedItem=item
                startActivityForResult(intent, settingsRequestCode)
            }
            // Acts as a toggle: if the popup exists and is hidden, the stored user rating is
            // loaded first and then the popup is shown; in every other case, including a missing
            // popup view, it is hidden.
            override fun onRatingOpened() {
                val popup = ratingPopupLayout
                if (popup != null && popup.visibility != View.VISIBLE) {
                    resetUserRating()
                    showRatingPopupView()
                } else {
                    hideRatingPopupView()
                }
            }
            // Keeps the row and item so that the permission result or the rationale dialog can act
            // on the same header.
            override fun onNotifyPermissionRequested(holder: ProgramAdapter.ViewHolder, item: DetailModel) {
                favoriteHolder=holder
                selectedItem=item
                requestNotificationPermission(holder, item)
            }
            override fun onChatButtonClicked() {
                showChatFragment()
            }
        }
    private val chatCloseListener = object : ChatStateListener {
        override fun onClose() {
            hideChatScreen()
        }
    }
    private val ratingListener = object : RatingListener {
        // After a submission the stars are hidden and the thanks text is shown in their place; the
        // timestamp is refreshed so that the delayed check below measures from this moment.
        override fun onRatingSubmitted() {
            hideRatingView()
            showThanksText()
            favoriteClickTime = System.currentTimeMillis()
            // Closes the popup once the thanks text has been shown long enough
            Handler(Looper.getMainLooper()).postDelayed({
                // If the popup is reopened within the 1500 ms, showRatingPopupView resets
                // favoriteClickTime and this check leaves the new popup open.
                if (System.currentTimeMillis() - favoriteClickTime >= 1500L) {
                    hideRatingPopupView()
                }
            }, 1500L)
        }
        override fun onDismiss() {
            hideRatingPopupView()
        }
        override fun onAverageRatingChanged(rating: Float) {
            mainAdapter?.setAverageRating(rating)
        }
    }
    /**
     * Callback handed to the favorite popup shown from onResume; only the add path is handled
     * here, while loadImage is left empty.
     */
    private val sessionListener = object : ImageCallback {
        override fun loadImage(message: String, tvFavorite: ImageView) {}

        // Marks the program as favorite locally and recolors the header row's heart in its
        // accepted state, tagging it "favorite" so that loadImage later restores the same icon.
        override fun loadEpisodeThumbnail(programID: String?, programName: String?, episode: Episode?, position: Int, isAdd: Boolean, tvFavorite: ImageView?, isFavoriteProgram: Boolean) {
            PreferenceStore.addProgramToList(applicationContext, programID, false)
            favoriteImageView = mainAdapter?.headerHolder?.favoriteImage
            favoriteTextView  = mainAdapter?.headerHolder?.favoriteText
            subscribeLayout   = mainAdapter?.headerHolder?.subscribeLayout
            favoriteHolder    = mainAdapter?.headerHolder
            favoriteImageView?.setImageResource(R.drawable.heart_pink)
            favoriteImageView?.drawable?.setTint(ContextCompat.getColor(this@ProgramDetailActivity, R.color.ws_accept_bg))
            favoriteImageView?.tag = "favorite"
            showSnackbar(getString(R.string.add_favorite))
            val subscribeTag = subscribeLayout?.tag.toString()
            // The header is registered for count updates only when the app's notifications are
            // enabled and the subscribe layout is tagged "favorite".
            if (NotificationManagerCompat.from(this@ProgramDetailActivity).areNotificationsEnabled() && subscribeTag == "favorite") {
                favoriteHolder?.let { mainAdapter?.addFavoriteHolder(it) }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
    /**
     * Only tablets recompute the one-pane or two-pane layout here; on phones the sizes set in
     * onCreate remain.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (isTablet()) {
            applyLayoutForScreen()
        }
    }
    /**
     * Sets up the views, adapters and click handlers and reads the program id from the intent; the
     * list itself is filled later by loadProgramData from onResume.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences              	= PreferenceManager.getDefaultSharedPreferences(this)
        stickyExternalEnabled    	= preferences?.getBoolean("enable_sticky_external_service", false) ?: false
        setContentView(R.layout.activity_program_detail)
        window.decorView.setBackgroundColor(resources.getColor(android.R.color.black))
        actionBar                	= supportActionBar
        actionBar?.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        actionBar?.setCustomView(R.layout.action_bar_program_detail)
        setActionBarTitle(R.string.program_detail)
        // These stored sizes feed only the scroll threshold; the layout code reads displayMetrics
        // directly.
        screenWidthPixels  	    	= preferences?.getInt("widthPixels", 0) ?: 0
        screenHeightPixels 	    	= preferences?.getInt("heightPixels", 0) ?: 0
        progressBar                 = findViewById<View>(R.id.progressBar) as ProgressBar
        progressBar?.indeterminateDrawable?.setColorFilter(
            resources.getColor(R.color.check_background_off), PorterDuff.Mode.MULTIPLY)
        backButton 		    	    = findViewById<View>(R.id.btn_left) as ImageButton
        backButton?.background     	= resources.getDrawable(R.drawable.my_ripple_background_toolbar)
        backButton?.visibility     	= View.VISIBLE
        backButton?.setOnClickListener(::onBackClick)
        fabButton                = findViewById<View>(R.id.btn_fab) as ImageButton
        fabButton?.visibility    	= View.VISIBLE
        fabButton?.setOnClickListener(::onFabClick)
        // Passing false shows the action bar and the floating button.
        setChromeVisible(false)

        analytics                = FirebaseAnalytics.getInstance(this)
        recyclerView             = findViewById(R.id.rcv_program)
        // The adapter gets the same preferences and analytics instances and the shared
        // adapterListener.
        mainAdapter 			 = ProgramAdapter(this, preferences, analytics).apply { listener = adapterListener }
        // Tablets build the second adapter before applyLayoutForScreen, because the wide layout
        // attaches it to the side list.
        if (isTablet()) {
            secondaryAdapter 	 = ProgramAdapter(this, preferences, analytics).apply { listener = adapterListener }
            applyLayoutForScreen()
        } else {
            applyThumbnailLayout()
        }
        recyclerView?.layoutManager  		= LinearLayoutManager(this)
        recyclerView?.adapter   			= mainAdapter
        recyclerView?.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // With a 1080 px stored width the thumbnail height is 1080 * 9 / 16 = 607, and
                    // the threshold is 607 minus the 10sdp dimension.
                    val thumbHeight = (screenWidthPixels * 9) / 16
                    val offset      = resources.getDimension(R.dimen._10sdp).toInt()
                    scrollOffset   += dy
                    val threshold   = thumbHeight - offset
                    if (scrollOffset >= threshold || scrollOffset <= threshold) setChromeVisible(false)
                }
            }
        )
        // FLAG_SECURE stops the window content from appearing in screenshots and on non-secure
        // displays when this build flag is set.
        if (BuildConfig.TRUE_BOXED_ALIAS) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        val uri             = intent.data
        campaignTitle     	= intent.getStringExtra("campaignTitle")
        // For "program:123" the scheme-specific part is "123"; a missing URI yields the text
        // "null", and finish is requested just below.
        programId        	= uri?.schemeSpecificPart.toString()
        CommonKotlin.setCurrentProgramId(programId)
        // finish does not stop this method, so the rest of onCreate still runs before the activity
        // closes.
        if (uri == null || uri.scheme != "program") {
            finish()
        }
        if  (stickyExternalEnabled) {
            initBannerLayout()
        }
        if (preferences?.getBoolean("enable_vod_chat", false) == true) {
            findProgramCategory(programId)
        }
        chatContainer      = findViewById(R.id.fragment_chat_portrait)
        thumbnailView      = findViewById(R.id.thumbnail)
        liveTextView       = findViewById(R.id.tv_live)
        playerContainer    = findViewById(R.id.player_container)
        playerContainer?.visibility=View.GONE
        playButton         = findViewById(R.id.play_button)
        // The play button ignores taps while the rating popup is visible or before any content has
        // loaded.
        playButton?.setOnClickListener {
            val popupStatic = ratingPopupLayout
            if (popupStatic != null && popupStatic.visibility == View.VISIBLE || contentItems.isEmpty()) return@setOnClickListener
            // Only a DetailModel in the first position can be played; setEpisodesStatic marks it
            // enabled and gives it a stream URL while a live broadcast of this program is running.
            val first = contentItems[0]
            if (first is DetailModel) {
                val item = first
                if (item.isEnabled) {
                    preferences?.edit()?.putString("video_page_referrer", "program")?.apply()
                    // Builds an "episode" URI whose query carries the item id as both episode and
                    // programId, pht "0", isLive "1" and the m3u8 stream URL;
                    // EpisodeDetailActivity reads it from the intent data.
                    val builder = Uri.Builder()
                    builder.scheme("episode")
                        .appendQueryParameter("episode", item.id)
                        .appendQueryParameter("pht", "0")
                        .appendQueryParameter("isLive", "1")
                        .appendQueryParameter("m3u8_url", item.m3u8Url)
                        .appendQueryParameter("programId", item.id)
                        .fragment(null)
                    startActivity(
                        Intent(this, EpisodeDetailActivity::class.java)
                            .setData(builder.build())
                    )
                    val params = Bundle()
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, item.id)
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "episode")
                    analytics?.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
                    return@setOnClickListener
                }
                // When no live broadcast is running, the first item's stored episode id is opened
                // instead, as "episode:<id>", with the campaign title passed along as an extra.
                if (item.episodeId != null) {
                    preferences?.edit()?.putString("video_page_referrer", "program")?.apply()
                    val intent = Intent(this, EpisodeDetailActivity::class.java)
                    intent.data = Uri.fromParts("episode", item.episodeId, null)
                    intent.putExtra("campaignTitle", campaignTitle ?: "")
                    startActivity(intent)
                    val params = Bundle()
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, item.episodeId)
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "episode")
                    analytics?.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
                }
            }
        }
        initRatingViews()
        // programCategory is set only when VOD chat is enabled and the program has a matching fan
        // program entry.
        if (programCategory.isNotEmpty())
            loadVodChat()
    }
    override fun onDestroy() {
        super.onDestroy()
        // Clears the shared flag and cancels every coroutine from loadProgramData, so none of them
        // touches views after destruction.
        CommonKotlin.programDetailActive = false
        playerCallbacks = null
        coroutineScope.cancel()
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled = true
        when (item.itemId)
        {
            android.R.id.home -> { finish() }
            else -> handled=super.onOptionsItemSelected(item)
        }
        return handled
    }
    @RequiresApi(Build.VERSION_CODES.O)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == permissionRequestCode) {
            val isDenied = grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED
            preferences?.edit()?.putBoolean("is_first_time_show_custom_notification_popup", isDenied)?.apply()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
    /**
     * Runs on every return to the screen: it refreshes the favorite count, clears the adapter when
     * the catalog needs an update, and reloads the list for the globally current program, which
     * may differ from the intent's id after in-list navigation.
     */
    override fun onResume() {
        super.onResume()
        playerCallbacks?.let { FavoriteFirestore.fetchFavoriteCount(programId, it) }
        if (NetworkUtils.needsCatalogUpdate())
            mainAdapter?.clearItems()
        if (preferences?.getBoolean("enable_vod_chat", false) == true)
            findProgramCategory(CommonKotlin.currentProgramId)
        loadProgramData(CommonKotlin.currentProgramId ?: "")
        logProgramView(CommonKotlin.currentProgramId)
        // A one-shot request set elsewhere: the favorite popup is offered when the pending
        // episode's program is not yet listed; otherwise a pending notification leads to the
        // permission rationale. The flag is cleared either way.
        if  (CommonKotlin.showPopupOnResume) {
            val pending = CommonKotlin.pendingFavoriteEpisode
            if (pending != null && !PreferenceStore.isProgramListed(this, pending.note, false))
                CommonKotlin.showFavoritePopup(this, false, sessionListener, "program_detail")
            else if (CommonKotlin.pendingNotification != null)
                AppConfigHelper.showPermissionRationale(this, "program_detail")
        }
        CommonKotlin.showPopupOnResume = false
        // The rating is fetched for the id taken from the intent, not for the program opened later
        // from the list.
        if (programId != "") {
            ProgramRatingStore.getInstance().fetchRating(programId, ratingListener)
        }
    }
    override fun onStart() {
        super.onStart()
        TreasureData.startSession(this)
        viewStartTime = System.currentTimeMillis()
        GAHelper.logScreenEnter(this, GAHelper.Screen.ProgramDetail)
    }
    override fun onStop() {
        super.onStop()
        GAHelper.logScreenExit(this, GAHelper.Screen.ProgramDetail)
    }
    /**
     * Restores the heart icon and tint from the tag on the image, so a failed toggle goes back to
     * the previous state, then shows the message.
     */
    override fun loadImage(message: String, tvFavorite: ImageView) {
        mainAdapter?.setFavoriteLoading(false)
        mainAdapter?.setFavoriteEnabled(true)
        favoriteImageView?.setImageResource(if (favoriteImageView?.tag == "favorite") R.drawable.heart_pink else R.drawable.heart_plus)
        favoriteImageView?.drawable?.setTint(ContextCompat.getColor(this, if (favoriteImageView?.tag == "favorite") R.color.ws_accept_bg else R.color.white))
        showSnackbar(message)
    }
    /**
     * Receives the result of FavoriteFirestore.toggleFavorite, which gets this activity as its
     * callback; it updates the local program list, the adapter's set of tracked holders and the
     * snackbar.
     */
    override fun loadEpisodeThumbnail(programID: String?, programName: String?, episode: Episode?, position: Int, isAdd: Boolean, tvFavorite: ImageView?, isFavoriteProgram: Boolean) {
        val message = getString(if (isFavoriteProgram) R.string.add_favorite else R.string.remove_favorite)
        if (isFavoriteProgram) {
            PreferenceStore.addProgramToList(this, programID, false)
            favoriteHolder?.let { mainAdapter?.addFavoriteHolder(it) }
        } else {
            PreferenceStore.removeProgram(this, programID, false)
            favoriteHolder?.let { mainAdapter?.removeFavoriteHolder(it) }
        }
        showSnackbar(message)
        AnalyticsEvents.logSubscriptionChange(this, programID, isFavoriteProgram, "program_detail", "program_detail")

        // Changes the server-side count by +1 when the program was added and -1 when it was
        // removed; only success updates the header's count, and failures are ignored.
        val task = FavoriteFirestore.incrementFavoriteCount(programID, if (isFavoriteProgram) 1 else -1)
        task.addOnSuccessListener { count ->
            favoriteHolder?.let { mainAdapter?.updateFavoriteCount(it, count) }
        }.addOnFailureListener {
        }
        // These run right away, without waiting for the count task, so the favorite button is
        // re-enabled before the new count arrives.
        mainAdapter?.setFavoriteLoading(false)
        mainAdapter?.setFavoriteEnabled(true)
        mainAdapter?.setSubscribed(isFavoriteProgram)
    }
    fun showProgress(isShow: Boolean) {
        progressBar?.visibility = if (isShow) View.VISIBLE else View.GONE
    }
    /**
     * Returns the launched Job; if the scope was cancelled in onDestroy, the launch does nothing.
     */
    fun loadProgramData(programId: String): Job {
        return coroutineScope.launch(exceptionHandler)
        {
            val episode               = Episode()
            var programItem           : DetailModel? = null
            val programSeasons        = ArrayList<Any>()
            val episodes              = ArrayList<Episode>()
            val relatedEpisodes       = ArrayList<Any>()
            val externalServices      = ArrayList<Any>()
            val recommendationCursor  : Cursor? = null
            val programRecommendation = ArrayList<Any>()
            // A fresh list is assigned before the live lookup gets it, so the live task and this
            // coroutine fill the same new list.
            contentItems    = ArrayList()
            setEpisodesStatic(episode, programId, contentItems)
            // The database reads run on the IO dispatcher; the results are stored in captured
            // locals and fields and read only after await.
            val job = async(Dispatchers.IO) {
                programItem = loadProgramByIdStatic(programId)
                currentEpisode = findEpisodeStatic2(programId)
                episodes.addAll(loadEpisodes(programId))
                recommendationCursor?.let { programRecommendation.addAll(parseRecommendations(it)) }
            }
            try {
                job.await()
                val item = programItem
                // Only a row with count 0 is a program header; a program with no catalog row still
                // gets a header here, built from default fields.
                if (item != null && item.count == 0) {
                    contentItems.add(item)
                    showThumbnail(item)
                }
                // For a current episode of kind 1, the program's image URL is copied into the
                // episode's code field.
                val liveEpisode = currentEpisode
                if (liveEpisode != null && liveEpisode.kind == 1) {
                    item?.let { liveEpisode.code = it.imageUrl }
                }
                // Example: with three episodes and the current episode shown, the list becomes
                // header, section header, current episode, episode 1, episode 2, episode 3. The
                // header also takes the first episode's image and name.
                if (episodes.isNotEmpty()) {
                    CommonKotlin.addSectionHeader(getString(R.string.episodes), 2, contentItems)
                    if (!stickyExternalEnabled && vodChatEnabled)
                        currentEpisode?.let { contentItems.add(it) }
                    item?.let {
                        it.url = episodes[0].imageUrl
                        it.summary = episodes[0].name
                    }
                    contentItems.addAll(episodes)
                } else if (!stickyExternalEnabled && vodChatEnabled) {
                    currentEpisode?.let {
                        CommonKotlin.addSectionHeader(getString(R.string.episodes), 2, contentItems)
                        contentItems.add(it)
                    }
                }
                if (programSeasons.isNotEmpty()) {
                    CommonKotlin.addSectionHeader(getString(R.string.title_other_series), 4, contentItems)
                    contentItems.addAll(programSeasons)
                }
                if (relatedEpisodes.isNotEmpty()) {
                    CommonKotlin.addSectionHeader(getString(R.string.title_related_episode), 2, contentItems)
                    contentItems.addAll(relatedEpisodes)
                }
                // The banner is refreshed before the recommendation rows are appended, after
                // vodChatEnabled has been set by findEpisodeStatic2.
                if (stickyExternalEnabled)
                    updateBannerLayout()
                if (programRecommendation.isNotEmpty()) {
                    CommonKotlin.addSectionHeader(getString(R.string.txt_recommendation), 4, contentItems)
                    contentItems.addAll(programRecommendation)
                }
                if (externalServices.isNotEmpty()) {
                    contentItems.addAll(externalServices)
                }
                if (isTablet()) {
                    // The split layout applies on tablets at least 1024 dp wide or in landscape;
                    // e.g. [header, section, ep1, ep2] puts [header] in the main list and
                    // [section, ep1, ep2] in the side list.
                    if ((getScreenWidthDp() >= 1024 || resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                        && contentItems.isNotEmpty()) {
                        val mainItems = ArrayList(contentItems.subList(0, 1))
                        // In portrait, ExternalServices rows move from the side list to the main
                        // list below the header.
                        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                            for (content in contentItems) if (content is ExternalServices) mainItems.add(content)
                        }
                        mainAdapter?.setItems(mainItems, campaignTitle)
                        if (contentItems.size > 1) {
                            val sideItems = ArrayList(contentItems.subList(1, contentItems.size))
                            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                                for (content in contentItems) if (content is ExternalServices) sideItems.remove(content)
                            }
                            secondaryAdapter?.setItems(sideItems, campaignTitle)
                        }
                    } else {
                        mainAdapter?.setItems(contentItems, campaignTitle)
                    }
                } else {
                    mainAdapter?.setItems(contentItems, campaignTitle)
                }
                // The adapter's programId field receives the chat category, not the program id.
                mainAdapter?.programId = programCategory
                // The social media entry whose id equals the program id is attached, or null when
                // none matches.
                mainAdapter?.socialInfo = CommonKotlin.getSnsMediaList().find { it.id == programId }
                loadReactionSettings()
                // Analyticsに送信
                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.ITEM_ID, programId)
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "program")
                analytics?.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params)
                cancel()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }
    /**
     * Reads a recommendation cursor by column position (10 id, 3 title, 2 thumbnail) and tags each
     * row with count 4, so loadProgramData never treats it as a program header.
     */
    private fun parseRecommendations(recommendationItem: Cursor): List<DetailModel> {
        val list = ArrayList<DetailModel>()
        while (recommendationItem.moveToNext()) {
            val item = DetailModel()
            val id = recommendationItem.getString(10)
            val title = recommendationItem.getString(3)
            val thumbnail = recommendationItem.getString(2)
            item.id = id
            item.address = title
            item.imageUrl = thumbnail
            item.count = 4
            item.shortTitle = getString(R.string.txt_recommendation)
            list.add(item)
        }
        return list
    }
    /**
     * Pops the chat transaction first and removes the fragment and hides its container 500 ms
     * later; the coroutine is tied to the activity lifecycle, so the removal is dropped if the
     * activity is destroyed first.
     */
    private fun hideChatScreen() {
        if (chatFragment != null) {
            lifecycleScope.launch {
                supportFragmentManager.popBackStackImmediate()
                delay(500)
                removeChatFragment()
            }
        }
    }
    /**
     * Resets the chat state held here, which the next showChatFragment passes to a new
     * ChatFragment.
     */
    private fun loadVodChat() {
        lifecycleScope.launch(Dispatchers.IO) {
            launch {
                chatItems.clear()
            }
            launch {
                chatModel = null
            }
        }
    }
    /**
     * The toggle result arrives later through this activity's ImageCallback methods, which update
     * the views stored here.
     */
    private fun updateFavoriteUi(favariteImage: ImageView?, favoriteText: TextView?, programId: String, programTitle: String, isFavorite: Boolean, layoutSubscribe: ConstraintLayout?, holder: ProgramAdapter.ViewHolder?) {
        subscribeLayout   	 = layoutSubscribe
        favoriteImageView    = favariteImage
        favoriteTextView     = favoriteText
        favoriteHolder    	 = holder
        FavoriteFirestore.toggleFavorite(this, programId, programTitle, isFavorite, false, this)
    }
    /**
     * Toggles the chat panel: with no fragment it builds and shows one, otherwise it closes the
     * current one. Nothing happens when the program has no chat category.
     */
    private fun showChatFragment() {
        if (chatFragment == null) {
            val category = currentProgramCategory()
            if (category == "") return
            chatFragment               = ChatFragment.newInstance(category, CommonKotlin.vodChatUrl, false, "", "", "mEpisodeTitle", "mProgramId", "mProgramTitle", chatItems, chatModel)
            chatFragment?.setListener(chatCloseListener)
            chatFragment?.setLocation("program_detail")
            if (chatContainer != null) {
                thumbnailView?.let { chatFragment?.setThumbnail(it) }
            }
            // The transaction is added to the back stack under "chat_detail", so Back or
            // hideChatScreen pops it with the reverse animations.
            val fragmentId = R.id.fragment_chat_portrait
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_bottom, R.anim.exit_to_top, R.anim.enter_from_top, R.anim.exit_to_bottom)
                .addToBackStack("chat_detail")
                .replace(fragmentId, chatFragment!!)
                .commit()
            chatContainer?.visibility = View.VISIBLE
            chatContainer?.let { container ->
                val params: ConstraintLayout.LayoutParams
                // On wide tablets the panel is one third of the screen width with a 10 px top
                // margin; otherwise it spans the full width below the 16:9 thumbnail. For 1080 px
                // that gives 1080 * 9 / 16 + 10 = 617 px.
                if (isTablet()) {
                    val screenWidthDp = getScreenWidthDp()
                    params = container.layoutParams as ConstraintLayout.LayoutParams
                    if (screenWidthDp >= 1024 || resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        params.width = resources.displayMetrics.widthPixels / 3
                        params.topMargin = 10
                    } else {
                        val thumbHeight = (resources.displayMetrics.widthPixels * 9) / 16
                        params.width = resources.displayMetrics.widthPixels
                        params.topMargin = thumbHeight + 10
                    }
                } else {
                    val thumbHeight = (resources.displayMetrics.widthPixels * 9) / 16
                    params = container.layoutParams as ConstraintLayout.LayoutParams
                    params.width = resources.displayMetrics.widthPixels
                    params.topMargin = thumbHeight + 10
                }
                container.layoutParams = params
            }
        } else hideChatScreen()
        // This runs after the toggle in both branches; right after a close the fragment is still
        // set, because its removal is delayed.
        chatFragment?.setAnnouncement(chatTitle)
    }
    private fun currentProgramCategory(): String { return programCategory }
    /**
     * Records the opening time so that a pending close from an earlier submission does not hide
     * this popup, and captures the displayed rating as the previous value for submitRating.
     */
    private fun showRatingPopupView() {
        favoriteClickTime = System.currentTimeMillis()
        ratingVisible = true
        ratingLayoutUnder?.visibility = View.VISIBLE
        ratingPopupLayout?.visibility = View.VISIBLE
        showRatingView()
        hideThanksText()
        currentRating = ratingBar?.rating ?: 0f
    }
    private fun showRatingView() {
        ratingView?.visibility = View.VISIBLE
    }
    /**
     * Only one snackbar is visible at a time; the duration comes from the app config rather than
     * LENGTH_LONG, and the view gets 5 px more margin on the left, right and bottom, a custom
     * background and centered text.
     */
    private fun showSnackbar(sb_text: String) {
        snackbar?.let { if (it.isShown) it.dismiss() }
        snackbar = Snackbar.make(findViewById(R.id.ll_program_root), sb_text, Snackbar.LENGTH_LONG)
            .setDuration(AppConfigHelper.timeoutMillis)
        val view          = snackbar?.view
        val layoutParams  = view?.layoutParams as FrameLayout.LayoutParams
        layoutParams.setMargins(
            layoutParams.leftMargin + 5,
            layoutParams.topMargin,
            layoutParams.rightMargin + 5,
            layoutParams.bottomMargin + 5
        )
        view.layoutParams = layoutParams
        view.background   = ContextCompat.getDrawable(applicationContext, R.drawable.snackbar_background)
        (view.findViewById<View>(com.google.android.material.R.id.snackbar_text) as TextView).textAlignment = View.TEXT_ALIGNMENT_CENTER
        snackbar?.show()
    }
    private fun showThanksText() {
        thanksText?.visibility = View.VISIBLE
    }
    /**
     * Makes the player area visible only when a program header was built, then loads its image
     * into the thumbnail.
     */
    private fun showThumbnail(item: DetailModel) {
        playerContainer?.visibility = View.VISIBLE
        item.imageUrl?.let { loadThumbnail(thumbnailView, it) }
    }
    /**
     * Starts from the four reaction URLs in preferences and replaces each one with the category's
     * own value when that value is non-null and non-empty.
     */
    private fun loadReactionSettings() {
        CommonKotlin.reactionSmileUrl = preferences?.getString("reaction_smile_url", "") ?: ""
        CommonKotlin.reactionLoveUrl = preferences?.getString("reaction_love_url", "") ?: ""
        CommonKotlin.reactionSadUrl = preferences?.getString("reaction_sad_url", "") ?: ""
        CommonKotlin.reactionSurprisedUrl = preferences?.getString("reaction_surprised_url", "") ?: ""
        if (programCategory != "")
            CommonKotlin.vodChats.find { it.id == programCategory }?.let {
                it.reaction1?.let { v -> if (v != "") CommonKotlin.reactionSmileUrl = v }
                it.reaction2?.let { v -> if (v != "") CommonKotlin.reactionLoveUrl = v }
                it.reaction3?.let { v -> if (v != "") CommonKotlin.reactionSadUrl = v }
                it.reaction4?.let { v -> if (v != "") CommonKotlin.reactionSurprisedUrl = v }
            }
    }
    /**
     * Runs LiveTask and, when it calls back, checks the episodes_live table for a live broadcast
     * of this program; the list passed in is the one loadProgramData is filling.
     */
    private fun setEpisodesStatic(mainDetail: Episode, programName: String,
                                  episodes : ArrayList<Any>) {
        showProgress(true)
        LiveTask(this, object : ActionCallback {
            override fun onAction() {
                showProgress(false)
                // The callback can arrive after the user has left; the spinner is hidden first,
                // then nothing else is done on a destroyed activity.
                if (this@ProgramDetailActivity.isDestroyed) return
                val cursor = CatalogDbHelper.getInstance(applicationContext).readableDatabase
                    .rawQuery("SELECT * FROM episodes_live", null)
                if (cursor.count > 0) {
                    cursor.moveToFirst()
                    val endTime = AppConfigHelper.parseDate(cursor.getString(7))
                    val now = System.currentTimeMillis()
                    // The live episode belongs to this program and has not ended yet
                    val isLive = programName == cursor.getString(1) && endTime != 0L && endTime!! > now
                    if (isLive) {
                        mainDetail.isWatched = isLive
                        // While live, the cursor stays open and is held by the episode; it is
                        // closed only on the not-live branches.
                        mainDetail.cursorAlt = cursor
                        mainDetail.code = cursor.getString(4)
                        mainDetail.subtitle = cursor.getString(3)
                        mainDetail.title = cursor.getString(2)
                        mainDetail.url = cursor.getString(11)
                        mainDetail.note = programName
                        // The first row, normally the program header, is enabled for playback with
                        // the live episode id and stream URL, and the LIVE label is shown.
                        if (episodes.isNotEmpty()) {
                            val first = episodes[0]
                            if (first is DetailModel) {
                                first.isEnabled = isLive
                                first.episodeId = cursor.getString(2)
                                first.m3u8Url = cursor.getString(11)
                                liveTextView?.visibility = if (!isLive) View.GONE else View.VISIBLE
                            }
                        }
                        // The live episode goes right after the first row, and the adapter is
                        // given the list straight away, before the main load finishes.
                        episodes.add(1, mainDetail)
                        mainAdapter?.setItems(episodes, campaignTitle)
                    } else {
                        cursor.close()
                    }
                } else {
                    cursor.close()
                }
            }
        })
    }
    /**
     * Scans the ad cursor for a row whose column 9 lists this id among its comma-separated values;
     * the first match becomes the current episode and sets vodChatEnabled. Without a match an
     * empty Episode is returned and the flag stays false.
     */
    private fun findEpisodeStatic2(id: String): Episode {
        vodChatEnabled = false
        AdRepository.queryBodAds(this).use { cursor ->
            while (cursor.moveToNext()) {
                if (Util.splitList(cursor.getString(9), ",").contains(id)) {
                    vodChatEnabled = true
                    return Episode(cursor, Episode.Screen.PARAVI_BOD_DETAIL).apply {
                        note = id
                    }
                }
            }
        }
        return Episode()
    }
    /**
     * Maps a program id to the post id of the matching fan program, or to an empty string, and
     * stores it as the chat category.
     */
    private fun findProgramCategory(id: String?): String {
        val category = CommonKotlin.fanPrograms().find { it.programId == id }?.postId ?: ""
        programCategory = category
        return category
    }
    private fun getScreenWidthDp(): Int {
        // The width in pixels is divided by the display density: at 420 dpi 1080 px gives 411 dp.
        // At 480 dpi 1440 px gives 480 dp.
        return if (resources.displayMetrics.densityDpi != 0) (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toInt() else 0
    }
    /**
     * Hides the popup, the layer under it, the thanks text and the stars; clearing ratingVisible
     * also stops the star listener from submitting.
     */
    private fun hideRatingPopupView() {
        ratingVisible = false
        ratingLayoutUnder?.visibility = View.GONE
        ratingPopupLayout?.visibility = View.GONE
        hideThanksText()
        hideRatingView()
    }
    private fun hideRatingView() {
        ratingView?.visibility = View.INVISIBLE
    }
    private fun hideThanksText() {
        thanksText?.visibility = View.INVISIBLE
    }
    /**
     * Sends nothing when no program id is known or the stars were put back on the rating the popup
     * opened with.
     */
    private fun submitRating(previous: Float, newRating: Float, listener: RatingListener) {
        if (programId != "" && previous != newRating) {
            ProgramRatingStore.getInstance().submitRating(this, programId, previous, newRating, listener)
        }
    }
    private fun initBannerLayout() {
        bannerContainer = findViewById(R.id.banner_layout)
        bannerContainer?.visibility = View.GONE
    }
    /**
     * Binds the rating views and ends with the popup hidden, so it starts closed until
     * onRatingOpened shows it.
     */
    private fun initRatingViews() {
        ratingLayoutUnder 	= findViewById(R.id.rating_layout_under)
        ratingPopupLayout   = findViewById(R.id.rating_popup)
        thanksText       	= findViewById(R.id.tv_thanks)
        ratingView       	= findViewById(R.id.rating_view)
        ratingBar       	= findViewById(R.id.rating_bar)
        ratingPopupLayout?.setOnTouchListener { _, _ ->
            popupDismissArmed = false
            false
        }
        // A touch outside the popup closes it unless the popup itself was touched
        ratingLayoutUnder?.setOnTouchListener { _, _ ->
            Handler(Looper.getMainLooper()).postDelayed({
                if (popupDismissArmed) hideRatingPopupView()
                popupDismissArmed = true
            }, 200L)
            false
        }
        // The star index is ignored; only the selected value is passed on as a float.
        ratingBar?.setRatingChangedListener(object: RatingChangedListener {
            override fun onRatingChanged(index: Int, rating: Int) { onRatingChanged(rating.toFloat()) }
        })
        hideRatingPopupView()
    }
    /**
     * Loads this user's stored rating for the program into the bar (column 1 parsed as a float),
     * or 0 when none exists, and tells the rating store whether one exists.
     */
    private fun resetUserRating() {
        val cursor = CommonKotlin.queryUserRating(this, programId)
        ratingBar?.rating = 0f
        val count = cursor?.count ?: 0
        if (count > 0) {
            ProgramRatingStore.getInstance().setHasRating(true)
            cursor?.moveToFirst()
            ratingBar?.let {
                it.rating = (cursor?.getString(1)?.toFloat() ?: 0f)
            }
        } else {
            ProgramRatingStore.getInstance().setHasRating(false)
        }
        cursor?.close()
    }
    /**
     * Builds the program header from the programs row and the program's genres; when no row
     * matches, finish is requested and the header keeps default values.
     */
    private fun loadProgramByIdStatic(id: String) : DetailModel {
        val detailModel       = DetailModel()
        val readableDatabase  = CatalogDbHelper.getInstance(this).readableDatabase
        readableDatabase.query("programs", arrayOf(
            "title", "overview", "thumbnail", "site", "oa_info", "share_url", "type", "tvchannel", "logo"
        ), "program_id = ?", arrayOf(id), null, null, "title ASC", null).use { cursor ->
            if (!cursor.moveToFirst()) {
                finish()
            }
            // The type column is read in its own try, so a failure there leaves type as an empty
            // string while the other fields are still read.
            var type: String? = ""
            try {
                type = cursor.getString(6)
            } catch (e: Exception) {
            }
            try {
                if (cursor.getString(3) != null) {
                    detailModel.cityName = cursor.getString(3)
                }
                detailModel.id             = id
                detailModel.name           = type
                detailModel.address        = cursor.getString(0)
                // The catalog title is also stored in programTitle, which rating analytics report.
                programTitle               = cursor.getString(0)
                detailModel.phone          = cursor.getString(7)
                detailModel.description    = cursor.getString(1)
                detailModel.imageUrl       = cursor.getString(2)
                detailModel.url            = cursor.getString(3)
                detailModel.website        = cursor.getString(4)
                detailModel.fax            = cursor.getString(8)
                detailModel.count          = 0
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        readableDatabase.query("program_genres", arrayOf("genre"), "program_id = ?", arrayOf(id), null, null, null, null).use { cursor ->
            val builder = StringBuilder()
            // Genres are joined in cursor order with a separator between entries; e.g. "A" and "B"
            // give "A", separator, "B", with none before the first entry.
            while (cursor.moveToNext()) {
                if (builder.isNotEmpty()) {
                    builder.append("\u30fb")
                }
                builder.append(cursor.getString(0))
            }
            detailModel.genres = builder.toString()
        }
        return detailModel
    }
    /**
     * Returns the program's episodes whose streaming end time is still in the future, one per
     * mdas_id; any query error leaves the list empty.
     */
    private fun loadEpisodes(programId: String) : ArrayList<Episode> {
        val contentValues = ArrayList<Episode>()
        val readableDatabase = CatalogDbHelper.getInstance(this).readableDatabase
        try {
            // The LEFT JOIN adds play history matched by episode id or mdas id, and the duration
            // column prefers the length detected during playback over the catalog duration.
            val cursor = readableDatabase.query(
                "programs JOIN episodes ON programs.program_id = episodes.program_id LEFT JOIN play_history ON play_history.program_id = episodes.program_id AND (play_history.episode_id = episodes.episode_id OR play_history.episode_id = episodes.mdas_id)",
                arrayOf(
                    "episodes.episode_id",
                    "episodes.title",
                    "episodes.streaming_end_date",
                    "episodes.thumbnail",
                    "episodes.streaming_start_ts",
                    "episodes.streaming_end_ts",
                    "coalesce(play_history.detected_length, episodes.duration) AS duration",
                    "play_history.position",
                    "programs.type",
                    "episodes.oa_start_date",
                    "programs.title",
                    "episodes.episode_number",
                    "episodes.mdas_id"
                ),
                "episodes.program_id = ? AND episodes.streaming_end_ts > CAST(? AS INTEGER)",
                arrayOf(programId, System.currentTimeMillis().toString()),
                "episodes.mdas_id",
                null,
                "Case WHEN programs.type = 'ikkyo' THEN episodes.episode_number END ASC," +
                        "Case WHEN programs.type = 'ikkyo' THEN episodes.streaming_start_ts END ASC," +
                        "Case WHEN programs.type != 'ikkyo' THEN episodes.streaming_start_ts END DESC",
                null
            )
            // Programs of type 'ikkyo' are ordered by episode number and then by start time,
            // ascending; all others by start time, newest first. Each CASE yields NULL for the
            // other type, so only one key takes effect.
            cursor.use {
            if (cursor.count > 0) {
                while (cursor.moveToNext()) {
                    val episode = Episode(cursor, Episode.Screen.EPISODE_DETAIL)
                    episode.note = programId
                    // Only the final row is marked as selected.
                    episode.isSelected = cursor.isLast
                    contentValues.add(episode)
                }
            }
            }
        } catch (e: Exception) {}
        return contentValues
    }
    /**
     * Both the loading placeholder and the error image are place_holder, scaled with fit and
     * center crop to the view's size.
     */
    private fun loadThumbnail(image: ImageView?, url: String?){
        Picasso.get().load(url).placeholder(R.drawable.place_holder).fit().centerCrop().error(R.drawable.place_holder).into(image)
    }
    /**
     * Removes the fragment, clears the reference so the next tap creates a new panel, and hides
     * the container; when no fragment exists it does nothing.
     */
    private fun removeChatFragment() { chatFragment?.let { supportFragmentManager.beginTransaction().remove(it).commit()
        chatFragment    = null
        chatContainer?.visibility = View.GONE
    } }
    /**
     * Ratings are only logged and submitted while the popup is open; resetUserRating sets the bar
     * before ratingVisible becomes true.
     */
    private fun onRatingChanged(newRating: Float) {
        if (ratingVisible) {
            logSelectRating((newRating).toInt().toString(), "program_detail")
            submitRating(currentRating, newRating, ratingListener)
        }
    }
    /**
     * The id logged here is the globally current program from onResume.
     */
    private fun logProgramView(programId: String?) {
        val map = HashMap<String, Any?>()
        map["content-type"] = "program"
        map["content-id"] = programId
        map["screen_type"] = "program_detail"
        AnalyticsEvents.logEventWithLocation(this, "view_program_detail", "program_detail", map, true)
    }
    private fun logSelectRating(value: String, location: String) {
        AnalyticsEvents.logNamedEvent(this, "select_rating_value", mapOf(
            "program-id" to programId,
            "program-title" to programTitle,
            "ratting_value" to value,
            "screen_type" to location,
            "location" to location
        ))
    }
    private fun setActionBarTitle(resource: Int) {
        val customView = supportActionBar?.customView
        customView?.findViewById<View>(R.id.logo)?.visibility  = View.GONE
        customView?.findViewById<View>(R.id.title)?.visibility = View.VISIBLE
        (customView?.findViewById<View>(R.id.title) as TextView).setText(resource)
        if (isTablet())
            (customView?.findViewById<View>(R.id.title) as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.text_size_large))
    }
    /**
     * true hides the action bar and the floating button; false shows both.
     */
    private fun setChromeVisible(visible: Boolean) {
        when (visible)
        {
            true -> {
                actionBar?.hide()
                fabButton?.visibility = View.GONE
            }
            false -> {
                actionBar?.show()
                fabButton?.visibility= View.VISIBLE
            }
        }
    }
    /**
     * Two-pane sizes: the left pane takes two thirds of the width and the side list one third. For
     * 1800 px the left pane is 1200 px, its thumbnail 1200 * 9 / 16 = 675 px, the list's top
     * margin 685 px and the side list 600 px wide.
     */
    private fun applyTabletLayout() {
        val layoutLeft = findViewById<View>(R.id.layout_left) as ConstraintLayout
        val leftParams = layoutLeft.layoutParams as ConstraintLayout.LayoutParams
        leftParams.width = resources.displayMetrics.widthPixels * 2 / 3
        layoutLeft.layoutParams = leftParams
        val thumbHeight = ((resources.displayMetrics.widthPixels * 2 / 3) * 9) / 16
        val listParams = recyclerView?.layoutParams as ConstraintLayout.LayoutParams
        listParams.topMargin = thumbHeight + 10
        recyclerView?.layoutParams = listParams
        val sideParams = sideRecyclerView?.layoutParams as ConstraintLayout.LayoutParams
        sideParams.width     = resources.displayMetrics.widthPixels / 3
        sideParams.topMargin = 10
        sideRecyclerView?.layoutParams = sideParams
        sideRecyclerView?.layoutManager      = LinearLayoutManager(this)
        sideRecyclerView?.visibility   		 = View.VISIBLE
        secondaryAdapter?.setScreenWidth(resources.displayMetrics.widthPixels / 3)
        // Both adapters get one third of the screen width as their item width.
        mainAdapter?.setScreenWidth(resources.displayMetrics.widthPixels / 3)
        sideRecyclerView?.adapter 			= secondaryAdapter
        // The same split as in loadProgramData is reapplied to the current items, so rotating
        // keeps the loaded content without a reload.
        if (contentItems.isNotEmpty()) {
            val mainItems = ArrayList(contentItems.subList(0, 1))
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                for (item in contentItems) if (item is ExternalServices) mainItems.add(item)
            }
            mainAdapter?.setItems(mainItems, campaignTitle)
            if (contentItems.size > 1) {
                val sideItems = ArrayList(contentItems.subList(1, contentItems.size))
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    for (item in contentItems) if (item is ExternalServices) sideItems.remove(item)
                }
                secondaryAdapter?.setItems(sideItems, campaignTitle)
            }
        }
        chatContainer?.let { container ->
            val params = container.layoutParams as ConstraintLayout.LayoutParams
            params.width     = resources.displayMetrics.widthPixels / 3
            params.topMargin = 10
            container.layoutParams = params
        }
    }

    /**
     * Places the list and the chat container 10 px below a full-width 16:9 thumbnail; for 1080 px
     * that is 607 + 10 = 617 px.
     */
    private fun applyThumbnailLayout() {
        var thumbHeight = (resources.displayMetrics.widthPixels * 9) / 16
        val params = recyclerView?.layoutParams as ConstraintLayout.LayoutParams
        thumbHeight += 10
        params.topMargin = thumbHeight
        recyclerView?.layoutParams = params
        chatContainer?.let { container ->
            val chatParams = container.layoutParams as ConstraintLayout.LayoutParams
            chatParams.width     = resources.displayMetrics.widthPixels
            chatParams.topMargin = thumbHeight
            container.layoutParams = chatParams
        }
    }

    /**
     * Tablets below 1024 dp in portrait use the phone layout with the side list hidden and all
     * items in the main list; otherwise the two-pane layout is used. A width of 0 dp counts as
     * narrow.
     */
    private fun applyLayoutForScreen() {
        val screenWidthDp = getScreenWidthDp()
        sideRecyclerView   = findViewById(R.id.rcv_program1)
        if (screenWidthDp < 1024 && resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            applyThumbnailLayout()
            val layoutLeft = findViewById<View>(R.id.layout_left) as ConstraintLayout
            val params = layoutLeft.layoutParams as ConstraintLayout.LayoutParams
            params.width     = resources.displayMetrics.widthPixels
            layoutLeft.layoutParams = params
            // In the single-pane case both adapters get half the screen width as their item width.
            secondaryAdapter?.setScreenWidth(resources.displayMetrics.widthPixels / 2)
            mainAdapter?.setScreenWidth(resources.displayMetrics.widthPixels / 2)
            mainAdapter?.setItems(contentItems, campaignTitle)
            sideRecyclerView?.visibility   		 = View.GONE
        } else {
            secondaryAdapter?.setDeviceWidth(screenWidthDp)
            applyTabletLayout()
        }
    }

    /**
     * Asks for POST_NOTIFICATIONS only while it is not granted: the adapter's own dialog is shown
     * when a rationale is due, otherwise the system prompt, whose answer goes to
     * onRequestPermissionsResult.
     */
    private fun requestNotificationPermission(holder: ProgramAdapter.ViewHolder, item: DetailModel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS"))
                mainAdapter?.showPermissionDialog(holder, item)
            else requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), permissionRequestCode)
        }
    }

    private fun onBackClick(view: View)                       { finish() }
    private fun onFabClick(view: View)                        { finish() }
    /**
     * Closing the sticky banner hides it and gives back the bottom space reserved for it on both
     * lists.
     */
    private fun onStickyCloseClick(view: View)     {
        val params = recyclerView?.layoutParams as ConstraintLayout.LayoutParams
        bannerContainer?.visibility = View.GONE
        params.bottomMargin = 0
        recyclerView?.layoutParams = params
        if (isTablet()) {
            val sideParams = sideRecyclerView?.layoutParams as ConstraintLayout.LayoutParams
            sideParams.bottomMargin = 0
            sideRecyclerView?.layoutParams = sideParams
        }
    }
    /**
     * Opens the service URL built from the current episode's broadcast date and note in an
     * external viewer; any exception, such as no app handling the URL, is only printed.
     */
    private fun onBannerClick(view: View) {
        try {
            val episode = currentEpisode
            if (episode != null && episode.broadcastDate != null) {
                AnalyticsEvents.logStartSvod(this, episode.id, episode.note, "program_detail", "", episode.url)
                val uri = Uri.parse(CommonKotlin.buildServiceUrl(episode.broadcastDate, episode.note))
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds the bottom banner from the current episode when vodChatEnabled is set, otherwise
     * hides it and removes the bottom margins from both lists.
     */
    private fun updateBannerLayout() {
        val listParams = recyclerView?.layoutParams as ConstraintLayout.LayoutParams
        bannerContainer?.removeAllViews()
        if (vodChatEnabled) {
            bannerContainer?.visibility   = View.VISIBLE
            val inflater = LayoutInflater.from(this)
            // A preference picks between the CTA layout, which has a close button and a button
            // label, and the thumbnail layout.
            val useCtaLayout = preferences?.getBoolean(getString(R.string.alternate_sticky_external_service), false)
                ?: false
            val bannerLayoutId =
                if (useCtaLayout) R.layout.cta_layout_bod_paravi_banner
                else R.layout.thumbnail_bod_paravi_banner_episode
            val bannerItem = inflater.inflate(bannerLayoutId, null)
            bindBannerItem(bannerItem, useCtaLayout)
            bannerContainer?.addView(bannerItem)
            // Wait for the banner to be laid out before reserving its height under the lists
            Handler(Looper.getMainLooper()).postDelayed( {
                val bannerHeight = bannerItem.height
                // Until the banner has a measured height, 78 dp converted to pixels is reserved
                // instead.
                listParams.bottomMargin = if (bannerHeight > 0) bannerHeight else AppConfigHelper.dpToPx(this, 78f).toInt()
                recyclerView?.layoutParams = listParams
                if (isTablet()) {
                    val sideParams = sideRecyclerView?.layoutParams as ConstraintLayout.LayoutParams
                    sideParams.bottomMargin = if (bannerHeight <= 0) AppConfigHelper.dpToPx(this, 78f).toInt() else bannerHeight
                    sideRecyclerView?.layoutParams = sideParams
                }
            }, 230)
        } else {
            bannerContainer?.visibility = View.GONE
            listParams.bottomMargin = 0
            recyclerView?.layoutParams = listParams
            if (isTablet()) {
                val sideParams = sideRecyclerView?.layoutParams as ConstraintLayout.LayoutParams
                sideParams.bottomMargin = 0
                sideRecyclerView?.layoutParams = sideParams
            }
        }
    }

    /**
     * Fills the banner from the current episode's fields; when the CTA layout is used, it also
     * sets the button label from preferences, keeping its space when the label is empty, and wires
     * the close button.
     */
    private fun bindBannerItem(bannerItem: View, stickyExternalServiceEnable: Boolean) {
        bannerItem.layoutParams   = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        val thumbnailView       = bannerItem.findViewById<View>(R.id.imgThumbnail) as AppCompatImageView
        val title               = bannerItem.findViewById<View>(R.id.tv_service_name) as AppCompatTextView
        val description         = bannerItem.findViewById<View>(R.id.tv_description) as AppCompatTextView
        val advertisementView   = bannerItem.findViewById<View>(R.id.tv_limitted) as TextView
        if (stickyExternalServiceEnable) {
            val ctaButton = bannerItem.findViewById<View>(R.id.cta_button_title) as TextView
            val close = bannerItem.findViewById<View>(R.id.close_btn) as ImageView
            val label = preferences?.getString("cta_button_title", "") ?: ""
            ctaButton.text  = CommonKotlin.textWithIcon(this, label, R.drawable.arrow_right_white)
            ctaButton.visibility   = if (label.isNotEmpty()) View.VISIBLE else View.INVISIBLE
            close.setOnClickListener(::onStickyCloseClick)
        }
        bannerItem.setOnClickListener(::onBannerClick)
        title.text                = currentEpisode?.url ?: ""
        description.text          = currentEpisode?.network ?: ""
        // The advertisement label is hidden when the episode's caption contains its note text.
        advertisementView.visibility     = if (currentEpisode?.caption?.contains(currentEpisode?.note.toString()) == true)
            View.GONE else View.VISIBLE
        val network = currentEpisode?.endTime
        // The endTime text is treated as a "|"-separated list with one trailing character; e.g.
        // "a|b|" drops the last character and splits into "a" and "b", and the first entry is
        // loaded as the thumbnail.
        val urls = network?.takeIf { it.isNotEmpty() }?.substring(0, network.length - 1)?.split(Regex("\\|"))?.toTypedArray()
        loadThumbnail(thumbnailView, urls?.get(0))
    }

}

/*
 * Shows a full, scrollable list of episodes for one home section and lets the user open, favorite
 * or pin them. Data is loaded in loadData on an IO coroutine each time the fragment becomes
 * visible, then pushed into the EpisodeListAdapter. A custom item-touch listener slides a row's
 * content_view left to reveal actions, sharing the swipedView, swiped and isRevealed flags with
 * onViewAttached and the click handler. Each user action is logged through AnalyticsEvents under
 * the location "<sectionName>_all". Arguments must come from create, and the adapter built in
 * onViewCreated must exist before onResume or onHiddenChanged call loadData.
 */
package jp.telrolix.vplayer.free.UI.ViewAll

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.telrolix.vplayer.free.Adapter.EpisodeListAdapter
import jp.telrolix.vplayer.free.CatalogDbHelper
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CancellableTask
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.FavoriteFirestore
import jp.telrolix.vplayer.free.Control.Logger
import jp.telrolix.vplayer.free.Control.NetworkUtils
import jp.telrolix.vplayer.free.Control.PreferenceStore
import jp.telrolix.vplayer.free.Interface.EpisodeListener
import jp.telrolix.vplayer.free.Interface.ImageCallback
import jp.telrolix.vplayer.free.Interface.SectionType
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.Model.Episode
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.UI.EpisodeDetail.EpisodeDetailActivity
import jp.telrolix.vplayer.free.UI.HomeSectionController
import jp.telrolix.vplayer.free.UI.home.MainViewModel
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.math.abs

/**
 * Acts as the adapter's EpisodeListener, so row clicks, favorite, pin and attach callbacks all
 * come back into this fragment.
 */
class ViewAllFragment : Fragment(), EpisodeListener {

    /**
     * Both references are cleared in onDestroyView, so every later use goes through a safe call.
     */
    private var recyclerView: RecyclerView? = null
    private var adapter: EpisodeListAdapter? = null

    fun getLogTag(): String = logTag

    /**
     * Set once a drag moves more than 7 px and cleared 150 ms after the finger lifts; while true,
     * onEpisodeSectionChanged ignores row clicks.
     */
    private var swiped = false

    /**
     * Runs from onViewCreated, so the adapter exists before the first loadData reaches
     * adapter?.apply.
     */
    private fun setupRecyclerView(binding: View) {
        recyclerView = binding.findViewById(R.id.rcv_viewing_list)
        recyclerView?.let { rv ->
            rv.layoutManager = LinearLayoutManager(rv.context)
            rv.setHasFixedSize(true)

            adapter = EpisodeListAdapter(rv.context).apply {
                setListener(this@ViewAllFragment)
            }
            rv.adapter = adapter

            // The touch listener only moves row content; it never consumes events, so scrolling
            // and clicks still reach the RecyclerView.
            rv.addOnItemTouchListener(createTouchListener())
        }
    }


    /**
     * True while onViewAttached animates a recycled row back to zero; it stops ACTION_MOVE from
     * dragging that row in the meantime.
     */
    private var isRevealed = false

    /**
     * Slides the last touched row back to closed, used before leaving for the detail screen.
     */
    private fun resetSwipedView() {
        swipedView?.animate()?.translationX(0f)?.setDuration(200)?.start()

    }

    /**
     * The content_view of the row under the latest ACTION_DOWN, or null when the touch landed
     * outside any row.
     */
    private var swipedView: View? = null

    /**
     * Gesture state is kept per listener instance, while the row being moved is kept in the
     * fragment field so other callbacks can reset it.
     */
    private fun createTouchListener(): RecyclerView.OnItemTouchListener {
        return object : RecyclerView.OnItemTouchListener {
            private var downView: View? = null
            private var startX = 0f
            private var startTranslation = 0f

            /**
             * Maximum leftward slide; on a screen of density 3 this is 450 px.
             */
            private val slideWidth = AppConfigHelper.dpToPxRounded(150, context).toFloat() // 150dp

            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                when (e.action) {
                    MotionEvent.ACTION_DOWN -> {
                        startX = e.x
                        // Null when the touch falls between rows, which leaves swipedView null and
                        // disables dragging for this gesture.
                        downView = rv.findChildViewUnder(e.x, e.y)
                        val contentView = downView?.findViewById<View>(R.id.content_view)

                        // Reset swipedView when a new touch starts — but only if different
                        if (swipedView != null && contentView != swipedView) {
                            swipedView?.animate()?.translationX(0f)?.setDuration(200)?.start()

                        }

                        swipedView = contentView
                        // Lets a drag continue from an already open row instead of jumping back to
                        // zero.
                        startTranslation = swipedView?.translationX ?: 0f
                        // Every new gesture starts unswiped, and edit mode is turned off in the
                        // adapter until a real drag begins.
                        isRevealed = false
                        swiped = false
                        adapter?.setEditMode(swiped)
                    }

                    MotionEvent.ACTION_MOVE -> {
                        if (!isRevealed && swipedView != null) {
                            val dx = e.x - startX
                            // A 7 px raw threshold separates a tap from a horizontal drag.
                            if (abs(dx) > 7) {
                                swiped = true
                                // If we moved enough, start sliding
                                rv.parent.requestDisallowInterceptTouchEvent(true)

                                // With a row open at -450 and a finger moving right by 100, newX
                                // is -350.
                                val newX = startTranslation + dx

                                // Limit sliding range: from 0f to -slideWidth
                                val clampedX = newX.coerceIn(-slideWidth, 0f)
                                swipedView?.translationX = clampedX
                                adapter?.setEditMode(swiped)
                            }
                        }
                    }

                    // Releases snap to the nearer end; with slideWidth 450 the threshold is -225,
                    // so -300 snaps to -450 and -200 snaps to 0.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // Snap to open or closed
                        if (swipedView != null && downView != null && swiped) {
                            val currentTranslation = swipedView?.translationX ?: 0f
                            val snap = if (currentTranslation < -slideWidth / 2) {
                                -slideWidth
                            } else {
                                0f
                            }

                            swipedView?.animate()?.translationX(snap)?.setDuration(200)?.start()
                        }
                        // The delay keeps swiped true long enough that a click delivered right
                        // after this release is still ignored by onEpisodeSectionChanged.
                        recyclerView?.postDelayed({
                            swiped = false
                        }, 150L)
                    }
                }
                // Returning false means onTouchEvent is never called, which is why it is empty.
                return false
            }

            override fun onTouchEvent(rvToolbar: RecyclerView, event: MotionEvent) {
                // Not needed
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
                // Not needed
            }
        }
    }

    private val logTag = "ViewAllFragment"

    /**
     * Recycled row views can keep an old translation, so any attached view that is still shifted
     * is animated back to zero.
     */
    override fun onViewAttached(view: View?) {
        // If this view is currently swiped, reset it
        if (view != null && view.translationX != 0f) {
            isRevealed = true
            view.animate()
                ?.translationX(0f)
                ?.setDuration(200)
                ?.withEndAction {
                    isRevealed = false
                    swiped = false
                    adapter?.setEditMode(swiped)
                }
                ?.start()

            // Rebinds all rows so their state matches the adapter again after the reset.
            adapter?.notifyDataSetChanged()
        }
    }

    private val viewModel: MainViewModel by viewModels()
    /**
     * Passed unchanged to every view-model query in loadData.
     */
    private val pageSize = -1

    /**
     * An isPin of false logs select_watch_later, and on Android 13 and above it may also show a
     * popup when AppConfigHelper reports notifications as disabled.
     */
    override fun onEpisodeFavoriteChanged(isPin: Boolean, item: Episode) {
        (context)?.let {
            trackWatchLater(it,item,isPin)
            if (!isPin && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (
                    AppConfigHelper.isNotificationEnabled(it)
                ) {
                    return
                }
                // NotificationCallback only logs whether the popup was opened or skipped.
                AppConfigHelper.showPermissionDialog(it, Dialog(it),"watch_later_list",true, NotificationCallback(it,item))
                AnalyticsEvents.logEpisodeEvent(it,item,"view_notification_watch_later_popup","watch_later_list")

            }
        }
    }
    /**
     * These keep their defaults when no arguments were given; loadGenreName skips the lookup when
     * genreId is -1.
     */
    private var genreType: Int = -1
    private var sectionName: String = ""
    private var genreName: String = ""
    private var genreId: Int = -1

    /**
     * The bundle keys must match the ones read in onCreate.
     */
    companion object {
        @JvmStatic
        fun create(type: Int, name: String, id: Int): ViewAllFragment {
            return ViewAllFragment().apply {
                arguments = Bundle().apply {
                    putInt("genre_type", type)
                    putString("section_name", name)
                    putInt("genre_id", id)
                }
            }
        }

    }
    /**
     * Arguments are read before loadGenreName because that lookup depends on genreId.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            genreType = it.getInt("genre_type", -1)
            sectionName = it.getString("section_name", "")
            genreId = it.getInt("genre_id", -1)
        }

        loadGenreName()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_play_history, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        // 清除RecyclerView引用
        recyclerView = null
        adapter = null
    }

    /**
     * Covers showing the fragment through hide/show, where onResume does not run again; onResume
     * covers the first display.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // Fragment变为可见时的处理
            setupBackButton()
            loadData(genreType)
        }
    }


    /**
     * Logs any exception thrown in the loadData coroutine, including one rethrown by await,
     * instead of letting it crash the app.
     */
    private inner class LoadErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Logger.error(logTag, "LoadData error: ${exception.message}")
        }
    }

    /**
     * Each call starts a new job tied to the view lifecycle, so it is cancelled when the view is
     * destroyed; it must not be called before a view exists.
     */
    private fun loadData(type: Int): Job {
        return viewLifecycleOwner.lifecycleScope.launch(LoadErrorHandler()) {
            // 所有数据加载IO
            val (favoriteIds, pinnedIds, data) =     async(Dispatchers.IO) {
                val favoriteMap = PreferenceStore.getProgramMap(context,false)
                val pinnedMap = PreferenceStore.getPinnedEpisodeMap(context)

                // Section types map to fixed genre names or to genreId queries; any type not
                // listed yields an empty list.
                val programs= when (type) {
                    HomeSectionController.sectionType7 -> viewModel.getAiringEpisodes(genreId, pageSize)
                    HomeSectionController.sectionType8 -> viewModel.getEpisodesByGenreName("ドラマ", pageSize)
                    HomeSectionController.sectionType9 -> viewModel.getEpisodesByGenreName("バラエティ", pageSize)
                    HomeSectionController.sectionType10 -> viewModel.getEpisodesByGenreName("報道・ドキュメンタリー", pageSize)
                    HomeSectionController.sectionType11 -> viewModel.getEpisodesByGenreName("アニメ", pageSize)
                    HomeSectionController.sectionType12 -> viewModel.getEpisodesByGenreName("スポーツ", pageSize)
                    HomeSectionController.sectionType17 -> viewModel.getIkkyoEpisodes(genreId, pageSize)
                    else -> if (type == HomeSectionController.sectionType23) { viewModel.getFollowedEpisodes(genreId, pageSize) }else{  emptyList() }
                }
                // Only the keys of the stored maps are passed on, as ID lists for marking rows.
                Triple(favoriteMap.keys.toList(), pinnedMap.keys.toList(), programs)
            }.await()

            // Ids are set before items, so rows are bound with their favorite and pinned state
            // already known.
            adapter?.apply {
                setFavoriteIds(favoriteIds)
                setPinnedIds(pinnedIds)
                setItems(data.toMutableList())
            }
        }
    }
    /**
     * Looks up the genre's display name on IO, using the fragment scope rather than the view
     * scope; if no row matches, genreName stays empty for analytics.
     */
    private fun loadGenreName() {
        if (genreId == -1) return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val dbHelper = CatalogDbHelper.getInstance(context)
                val db = dbHelper.readableDatabase

                db.query(
                    "genres",
                    arrayOf("name"),
                    "genre_id = ?",
                    arrayOf(genreId.toString()),
                    null,
                    null,
                    null
                ).use { c ->
                    if (c.moveToFirst()) {
                        // Written from the IO thread and later read in trackEpisodeSelect on the
                        // main thread.
                        genreName = c.getString(0)
                    }
                }
            } catch (e: Exception) {
                Logger.error(logTag, "Database error: ${e.message}")
            }
        }
    }

    /**
     * Replaces the activity's left action-bar button with a back arrow whose click calls the
     * activity's onBackPressed.
     */
    private fun setupBackButton() {
        (activity as MainActivity?)?.setLeftButton(R.drawable.arrow_left)

        val button = (activity as MainActivity?)?.supportActionBar?.customView?.findViewById<android.widget.ImageView>(R.id
            .btn_left) as ImageView

        button.setOnClickListener { v ->
            if (v == null) return@setOnClickListener
            if (v.id == R.id.btn_left) {
                (activity as MainActivity?)?.onBackPressed()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (!isHidden) {
            setupBackButton()
            loadData(genreType)
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView(view)
    }


    /**
     * Sends a "select" event whose location and screen_type are both "<sectionName>_all".
     */
    private fun trackEpisodeSelect(episode: Episode) {
        val params = HashMap<String, Any?>().apply {
            put("content-id", episode.getDescription())
            put("program-id", episode.getNote())
            put("episode-title", episode.getSubtitle())
            put("program-title", episode.getSeries())
            put("genre", genreName)
            put("screen_type", "${sectionName}_all")
        }
        AnalyticsEvents.logEventWithLocation(
            context,
            "select",
            "${sectionName}_all",
            params,
            false
        )
    }

    /**
     * Logs the user's choice in the watch-later notification popup: cancel logs a skip and execute
     * logs an open.
     */
    private class NotificationCallback(private val context: Context, private val episode: Episode) : CancellableTask {
        override fun cancel() {
            AnalyticsEvents.logEpisodeEvent(context, episode, "select_skip_notification_watch_later", "notification_watch_later_popup")
        }

        override fun execute() {
            AnalyticsEvents.logEpisodeEvent(context, episode, "select_open_notification_watch_later", "notification_watch_later_popup")
        }
    }

    /**
     * isPin true means the item is being removed, so the event is inverted to
     * unselect_watch_later; null text fields become empty strings.
     */
    private fun trackWatchLater(context: Context, item: Episode,isPin:Boolean) {
        val eventName = if (isPin) "unselect_watch_later" else "select_watch_later"
        sendWatchLaterEvent(
            context,
            eventName,
            item.getNote() ?: "",
            item.getSeries() ?: "",
            item.getSubtitle() ?: "",
            item.getDescription()
        )
    }

    private fun sendWatchLaterEvent(
        context: Context,
        eventName: String,
        programId: String,
        programTitle: String,
        episodeTitle: String,
        mDas: String?
    ) {
        // screen_type is fixed to "home" here, while the event location still uses the section
        // name.
        val params: HashMap<String, Any?> = hashMapOf(
            "program-id" to programId,
            "program-title" to programTitle,
            "episode-title" to episodeTitle,
            "screen_type" to "home",
            "episode-id" to (mDas ?: "")
        )

        AnalyticsEvents.logEventWithLocation(
            context,
            eventName,
            "${sectionName}_all",
            params,
            true
        )
    }
    override fun onEpisodeClicked(movie: Episode?) {
    }

    /**
     * Logs the subscription change with the inverted flag, then toggles the favorite remotely and
     * updates the local list when the callback arrives.
     */
    override fun onEpisodeWatchedChanged(movie: Episode, isFavorite: Boolean) {
        if (context == null) return

        val context = requireContext()
        AnalyticsEvents.logSubscriptionChange(
            requireContext(),
            movie.getNote(),
            !isFavorite,
            "${sectionName}_all",
            "home"
        )

        FavoriteFirestore.toggleFavorite(
            context,
            movie.getNote(),
            movie.getSeries() ?: "",
            isFavorite,
            false,
            object : ImageCallback {
                override fun loadEpisodeThumbnail(
                    link: String?,
                    toolbarTitle: String,
                    item: Episode?,
                    code: Int,
                    isGeneratedRequired: Boolean,
                    view: ImageView?,
                    isFavorite: Boolean
                ) {
                    // The callback can arrive after the fragment has detached, so requireContext
                    // is only used while a context exists.
                    if (this@ViewAllFragment.context != null) {
                        val fragmentContext = requireContext()
                        // This isFavorite is the callback's parameter and shadows the outer one,
                        // so the local list follows the result reported back.
                        if (isFavorite) {
                            PreferenceStore.addProgramToList(fragmentContext, movie.getNote(), false)
                        } else {
                            PreferenceStore.removeProgram(fragmentContext, movie.getNote(), false)
                        }
                    }
                }

                override fun loadImage(fileName: String?, imageView: ImageView?) {
                }
            }
        )

        // Only adding a favorite prompts for notifications, and only when they are off and
        // NetworkUtils.canRequestNotification allows it.
        if (isFavorite && !AppConfigHelper.isNotificationEnabled(context) && NetworkUtils.canRequestNotification(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                AppConfigHelper.requestNotificationPermission(context,"view_all")
            } else {
                AppConfigHelper.showPermissionRationale(context, "view_all")
            }
        }
    }

    /**
     * Ignores taps that end a swipe, then logs the selection, closes any open row, records
     * "watching" as the referrer and opens the detail screen.
     */
    override fun onEpisodeSectionChanged(movie: Episode?, sectionType: SectionType) {
        if(swiped){return}
        movie?.let {
            trackEpisodeSelect(movie)
            resetSwipedView()
            val intent = Intent(activity, EpisodeDetailActivity::class.java)
            // The episode's description is passed as the scheme-specific part of an "episode:"
            // URI.
            intent.data = Uri.fromParts("episode", movie.getDescription(), null)
            PreferenceManager.getDefaultSharedPreferences(requireContext())
                .edit()
                .putString("video_page_referrer", "watching")
                .apply()
            startActivity(intent)

        }

    }

}

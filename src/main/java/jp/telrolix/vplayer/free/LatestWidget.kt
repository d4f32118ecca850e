/*
 * Shows the newest streaming episodes in every placed instance of this home-screen widget, four
 * episodes per page. loadData first draws the episodes cached in WidgetStorage, or hides the list
 * container when the cache is empty. It then fetches the timeline in a background coroutine,
 * filters it with toEpisodeItems, saves the result and redraws all instances. Paging broadcasts
 * save a new page index for one instance and redraw only its slice, while the periodic broadcast
 * runs loadData again and reschedules itself. WidgetCommon.pageSize is shared static state that
 * the lifecycle callbacks recompute before drawing.
 */
package jp.telrolix.vplayer.free

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import jp.telrolix.vplayer.free.Widget.ProgramTimeLine
import jp.telrolix.vplayer.free.Widget.WidgetCommon
import jp.telrolix.vplayer.free.Widget.WidgetEpisode
import jp.telrolix.vplayer.free.retrofit.ApiService
import jp.telrolix.vplayer.free.retrofit.RetrofitProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class LatestWidget : AppWidgetProvider() {

    companion object {
        /**
         * The same value goes to both schedulePeriodicUpdate and cancelPeriodicUpdate, so the two
         * calls refer to the same schedule.
         */
        const val UPDATE_INTERVAL = 1000
    }

    /**
     * Pattern for the streaming start and end strings, which parseDateMillis reads in the device's
     * default time zone.
     */
    private val dateFormat = "yyyy-MM-dd HH:mm:ss"

    /**
     * Keeps episodes whose ikkyoflag is not true (null passes) and that are streaming now (start <
     * now < end). It sorts them newest start first, keeps at most 10 and maps null fields to empty
     * strings. An unparseable end date becomes 0, so that episode fails the end check and is
     * dropped. An unparseable start date also becomes 0, so it passes the start check and sorts
     * last.
     */
    private fun toEpisodeItems(programs: List<ProgramTimeLine>): List<WidgetEpisode> {
        val all = programs.flatMap { it.episodes }
        val now = System.currentTimeMillis()
        return all.filter { it.ikkyoflag != true }
            .filter { parseDateMillis(it.streaming_end_date) > now }
            .filter { parseDateMillis(it.streaming_start_date) < now }
            .sortedByDescending { parseDateMillis(it.streaming_start_date) }
            .take(10)
            .map { episode ->
                val program = programs.find { it.episodes.contains(episode) }
                WidgetEpisode(
                    thumbnail = episode.thumbnail?.firstOrNull() ?: "",
                    mDasId = episode.mdas_id ?: "",
                    streakId = episode.streaks_ref_id ?: "",
                    episodeTitle = episode.title ?: "",
                    programTitle = program?.title ?: ""
                )
            }
    }

    override fun onEnabled(context: Context) {
        // Recomputed here because pageSize is a shared static that later drawing calls depend on.
        WidgetCommon.pageSize = WidgetCommon.computePageSize(context, LatestWidget::class.java)
        loadData(context)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetCommon.pageSize = WidgetCommon.computePageSize(context, LatestWidget::class.java)
        loadData(context)
        // One periodic schedule is registered for each instance ID delivered in this update.
        appWidgetIds.forEach { appWidgetId ->
            WidgetCommon.schedulePeriodicUpdate(context, LatestWidget::class.java, UPDATE_INTERVAL, appWidgetId)
        }
    }

    override fun onDisabled(context: Context) {
        // Cancellation passes only the class and interval, not an instance ID, and runs when the
        // last instance is removed.
        WidgetCommon.cancelPeriodicUpdate(context, LatestWidget::class.java, UPDATE_INTERVAL)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // The platform signature makes these parameters nullable, and nothing is redrawn without a
        // context.
        if (context != null) {
            if (newOptions != null) {
                WidgetCommon.onAppWidgetOptionsChanged(context, newOptions)
            }

            val currentPage = WidgetStorage.getPage(context, appWidgetId)
            val episodes = WidgetStorage.getLatestEpisodes(context)
            // Each page shows four episodes
            val startIndex = minOf(currentPage * 4, episodes.size)
            // With 6 cached episodes and saved page 2, startIndex = min(8, 6) = 6 and endIndex =
            // min(10, 6) = 6. An out-of-range page therefore yields an empty slice instead of an
            // index exception.
            val endIndex = minOf(startIndex + 4, episodes.size)
            // toList copies the subList view, so the coroutine below holds its own list rather
            // than a view of the stored one.
            val currentPageItems = episodes.subList(startIndex, endIndex).toList()

            // Drawing is launched on the main dispatcher, so this callback returns before the
            // widget is redrawn.
            GlobalScope.launch(Dispatchers.Main) {
                if (appWidgetManager != null) {
                    WidgetCommon.updateAppWidget(
                        context,
                        LatestWidget::class.java,
                        appWidgetManager,
                        appWidgetId,
                        R.layout.latest_widget,
                        currentPage,
                        currentPageItems,
                    )
                }
            }
        }
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    /**
     * Handles paging, list item clicks and the periodic refresh broadcast of a widget instance.
     * ACTION_PERIODIC_UPDATE reloads the newest videos via loadData() and schedules the next update.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        // The base class dispatches the standard widget broadcasts (update, enable, disable,
        // options) before the custom actions below are checked.
        super.onReceive(context, intent)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        if (context != null && intent != null) {
            val appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )

            // Custom actions need a target instance, so broadcasts without an instance ID are
            // ignored here.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                when (intent.action) {
                    "PREV_PAGE", "NEXT_PAGE" -> {
                        // Update widget paging
                        GlobalScope.launch(Dispatchers.Main) {
                            updateWidgetInstance(context, appWidgetManager, appWidgetId, intent)
                        }
                    }
                    "ACTION_PERIODIC_UPDATE" -> {
                        // Refresh video data first, then re-schedule the repeating update
                        loadData(context)
                        // The schedule is renewed for this instance after every tick, so the
                        // refresh keeps repeating.
                        WidgetCommon.schedulePeriodicUpdate(context, LatestWidget::class.java, UPDATE_INTERVAL, appWidgetId)
                    }
                    "ACTION_LIST_ITEM_CLICK" -> {
                        WidgetCommon.launchEpisodeFromWidget(context, intent, "Newest")
                    }
                }
            }
        }
    }

    private fun loadData(context: Context) {
        // Cached episodes are drawn at once so that the widget has content while the network
        // request runs.
        val cached = WidgetStorage.getLatestEpisodes(context)
        if (cached.isNotEmpty()) {
            refreshAllWidgets(context, cached)
        } else {
            showSkeleton(context)
        }
        // If no Retrofit instance is available, apiService is null and the request lambda yields
        // null instead of calling getTimeline.
        val apiService = RetrofitProvider.getRetrofit(context)?.create(ApiService::class.java)
        // Filled by the child coroutine and read only after that coroutine is joined.
        val programs = mutableListOf<ProgramTimeLine>()
        CoroutineScope(Dispatchers.Default).launch {
            try {
                // The 20-second limit covers the fetch, the filtering and the save. Its
                // cancellation exception is caught by the catch block below.
                withTimeout(20_000) {
                    val timelineJob = launch {
                        WidgetCommon.safeApiCall {
                            apiService?.getTimeline(context.getString(R.string.default_timeline_url))
                        }?.programs?.let { programs.addAll(it) }
                    }
                    // Waiting here guarantees programs is complete before it is filtered.
                    timelineJob.join()
                    val episodeItems = toEpisodeItems(programs)
                    // An empty result leaves both the cache and the current display untouched,
                    // whether that is the old list or the hidden container.
                    if (episodeItems.isNotEmpty()) {
                        WidgetStorage.saveLatestEpisodes(context, episodeItems)
                        refreshAllWidgets(context, episodeItems)
                    }
                }
            } catch (e: Exception) {
                // Timeout or request failure: the widgets keep what they already show
            }
        }
    }

    private fun parseDateMillis(value: String?): Long {
        // Missing dates map to 0, which fails the end-date check in toEpisodeItems.
        if (value.isNullOrEmpty()) return 0L
        return try {
            // A new formatter is created on each call because SimpleDateFormat is not thread-safe
            // and this runs on background threads.
            val format = SimpleDateFormat(dateFormat, Locale.getDefault())
            format.timeZone = TimeZone.getDefault()
            format.parse(value)?.time ?: 0L
        } catch (e: Exception) {
            0L
        }
    }

    private suspend fun updateWidgetInstance(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        intent: Intent
    ) {
        val currentPage = WidgetStorage.getPage(context, appWidgetId)
        val receivedPage = WidgetCommon.nextPageIndex(currentPage, intent)
        // The new page is saved before drawing, so later refreshes from loadData draw this
        // instance on the same page.
        WidgetStorage.savePage(context, appWidgetId, receivedPage)
        // A zero second component is treated as not yet computed, for example when the shared
        // value has not been set since the process started.
        if (WidgetCommon.pageSize.second == 0) {
            WidgetCommon.pageSize = WidgetCommon.computePageSize(context, LatestWidget::class.java)
        }
        val episodes = WidgetStorage.getLatestEpisodes(context)
        // Each page shows four episodes
        val startIndex = minOf(receivedPage * 4, episodes.size)
        // The same clamping as in onAppWidgetOptionsChanged applies, so paging past the end shows
        // an empty page.
        val endIndex = minOf(startIndex + 4, episodes.size)
        val currentPageItems = episodes.subList(startIndex, endIndex).toList()
        WidgetCommon.updateAppWidget(
            context,
            LatestWidget::class.java,
            appWidgetManager,
            appWidgetId,
            R.layout.latest_widget,
            receivedPage,
            currentPageItems,
        )
    }

    private fun showSkeleton(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Lists every placed instance of this provider, so one call blanks all of them.
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, LatestWidget::class.java))
        try {
            val views = RemoteViews(context.packageName, R.layout.latest_widget)
            // Hiding the container leaves an empty frame until the first episode list is drawn.
            views.setViewVisibility(R.id.layout_container, View.GONE)
            appWidgetIds.forEach { appWidgetManager.updateAppWidget(it, views) }
        } catch (e: Exception) {
            // The skeleton is optional; failures are ignored
        }
    }

    /**
     * Renders the given episode list on every widget instance, each on its own saved page.
     * The widget updates are launched on Dispatchers.Main.
     */
    private fun refreshAllWidgets(context: Context, episodes: List<WidgetEpisode>) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, LatestWidget::class.java))
        // Each instance is drawn from its own saved page index over the same episode list.
        appWidgetIds.forEach { appWidgetId ->
            val currentPage = WidgetStorage.getPage(context, appWidgetId)
            // Each page shows four episodes
            val startIndex = minOf(currentPage * 4, episodes.size)
            val endIndex = minOf(startIndex + 4, episodes.size)
            val currentPageItems = episodes.subList(startIndex, endIndex).toList()

            // loadData reaches this method from the Default dispatcher, so each instance's redraw
            // is moved to the main dispatcher.
            GlobalScope.launch(Dispatchers.Main) {
                WidgetCommon.updateAppWidget(
                    context,
                    LatestWidget::class.java,
                    appWidgetManager,
                    appWidgetId,
                    R.layout.latest_widget,
                    currentPage,
                    currentPageItems,
                )
            }
        }
    }

}

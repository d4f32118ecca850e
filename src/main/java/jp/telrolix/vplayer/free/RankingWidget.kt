/*
 * Drives a home-screen widget that lists a video ranking in pages of four episodes. Each load
 * first paints the cached ranking, or hides the list container when nothing is cached. It then
 * fetches the timeline and the play counts in parallel, keeps the top ten play counts that match a
 * timeline episode, saves them and repaints every instance. The page number is stored per widget
 * id in WidgetStorage, and each render slices the stored episodes by page times four before
 * handing the slice to WidgetCommon.updateAppWidget.
 */
package jp.telrolix.vplayer.free

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import jp.telrolix.vplayer.free.retrofit.ApiService
import jp.telrolix.vplayer.free.retrofit.RetrofitProvider
import jp.telrolix.vplayer.free.Widget.ProgramTimeLine
import jp.telrolix.vplayer.free.Widget.VideoPlaycountResponse
import jp.telrolix.vplayer.free.Widget.VideoRankingItem
import jp.telrolix.vplayer.free.Widget.WidgetCommon
import jp.telrolix.vplayer.free.Widget.WidgetEpisode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class RankingWidget : AppWidgetProvider() {

    companion object {
        /**
         * The same code is used for scheduling and cancelling, so the cancel in onDisabled targets
         * the alarms set in onUpdate and on each periodic reload.
         */
        const val REQUEST_CODE = 1001 // ランキング用のリクエストコード
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetCommon.pageSize = WidgetCommon.computePageSize(context, RankingWidget::class.java)
        loadData(context)

        // One periodic update is scheduled for each widget id, all under REQUEST_CODE.
        for (id in appWidgetIds) {
            WidgetCommon.schedulePeriodicUpdate(context, RankingWidget::class.java, REQUEST_CODE, id)
        }
    }

    /**
     * Returns right after painting the cache, while the network work goes on in a detached
     * coroutine on Dispatchers.Default, so callers cannot wait for fresh data.
     */
    private fun loadData(context: Context) {
        // 🔹 まずキャッシュを即座に表示
        val cached = WidgetStorage.getRankingEpisodes(context)
        if (cached.isNotEmpty()) {
            updateAllInstances(context, cached)
        } else {
            showSkeleton(context)
        }

        // 🔹 APIでランキングデータ取得
        val retrofit = RetrofitProvider.getRetrofit(context)
        // This is null when getRetrofit returns null, in which case the timeline call below yields
        // null through the safe call and programs stays empty.
        val apiService = retrofit?.create(ApiService::class.java)

        // Both lists are filled by the two child jobs and are read only after both joins.
        val videoRankingItems = mutableListOf<VideoRankingItem>()
        val programs = mutableListOf<ProgramTimeLine>()

        CoroutineScope(Dispatchers.Default).launch {
            try {
                // If fetching and matching together exceed 20 seconds, both child jobs are
                // cancelled and the timeout exception is caught below, so the cached display stays
                // as it is.
                withTimeout(20_000) { // 🚩 20秒でタイムアウト
                    val timelineJob = launch {
                        WidgetCommon.safeApiCall {
                            apiService?.getTimeline(context.getString(R.string.default_timeline_url))
                        }?.let { resp ->
                            programs.addAll(resp.programs ?: emptyList())
                        }
                    }

                    val rankingJob = launch {
                        WidgetCommon.safeApiCall {
                            apiService!!.getVideoPlaycount(context.getString(R.string.ranking_url))
                        }?.let { resp ->
                            videoRankingItems.addAll(extractRankingItems(resp))
                        }
                    }

                    // 各ジョブが完了するまで待つ
                    timelineJob.join()
                    // Both joins are needed because matchEpisodes reads both lists, and without
                    // the timeline no ranking item can match.
                    rankingJob.join()

                    // ランキング上位10件
                    val topVideoRanking = videoRankingItems.take(10).toList()

                    // 表示用に整形
                    val rankingEpisodes = matchEpisodes(topVideoRanking, programs)

                    // An empty result, for example from failed calls or no matches, neither
                    // overwrites the cache nor repaints.
                    if (rankingEpisodes.isNotEmpty()) {
                        WidgetStorage.saveRankingEpisodes(context, rankingEpisodes)
                        updateAllInstances(context, rankingEpisodes)
                    }
                }
            } catch (e: Exception) {
                Log.e("Widget", "Load data timeout or error: ${e.message}")
            }
        }
    }

    /**
     * Each element of videos is a map whose first entry gives the video id and its data, and empty
     * maps are dropped. The result is sorted highest count first, so counts 5, 12, 8 become 12, 8,
     * 5.
     */
    private fun extractRankingItems(response: VideoPlaycountResponse): List<VideoRankingItem> {
        return response.videos.mapNotNull { videoMap ->
            val (videoId, data) = videoMap.entries.firstOrNull() ?: return@mapNotNull null
            VideoRankingItem(videoId, data.playcount)
        }.sortedByDescending { it.playcount }
    }

    private fun matchEpisodes(
        topRanking: List<VideoRankingItem>,
        programs: List<ProgramTimeLine>
    ): List<WidgetEpisode> {
        val rankingEpisodes = mutableListOf<WidgetEpisode>()
        topRanking.forEach { item ->
            val videoId = item.videoId
            // Items with no timeline episode are skipped rather than replaced from rank eleven
            // onward, so if seven of the top ten match, seven episodes are stored, still in
            // ranking order.
            val episode = programs.flatMap { it.episodes }.find { it.mdas_id == videoId } ?: return@forEach
            // The program is found by whichever program's episode list contains the match, and its
            // title falls back to an empty string when none does.
            val program = programs.find { it.episodes.contains(episode) }

            // Null fields become empty strings, and only the first thumbnail entry is used.
            rankingEpisodes.add(WidgetEpisode(
                episode.thumbnail?.firstOrNull() ?: "",
                episode.mdas_id ?: "",
                episode.streaks_ref_id ?:"",
                episode.title ?: "",
                program?.title ?: ""
            ))
        }
        return rankingEpisodes
    }

    private fun showSkeleton(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, RankingWidget::class.java))
        try {
            // RemoteViewsの作成
            val views = RemoteViews(context.packageName, R.layout.ranking_widget).apply {
                // Hiding the container is the placeholder shown while nothing has been cached yet.
                setViewVisibility(R.id.layout_container, View.GONE)
            }
            // Widgetを更新
            appWidgetIds.forEach {
                appWidgetManager.updateAppWidget(it, views)
            }

        } catch (e: Exception) {
            Log.e("Widget", "Error displaying skeleton: ${e.message}")
        }
    }

    /**
     * 各ウィジェットの現在のページに該当するエピソードを表示します。
     */
    private fun updateAllInstances(context: Context, episodes: List<WidgetEpisode>) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        appWidgetManager.getAppWidgetIds(ComponentName(context, RankingWidget::class.java)).forEach { appWidgetId ->
            val currentPage = WidgetStorage.getPage(context, appWidgetId)

            val page = currentPage * 4
            // Slices four items per page and clamps both ends to the list size: with ten episodes,
            // page 2 yields indices 8 and 9, and page 3 yields an empty list. toList copies the
            // slice out of the source list.
            val pageItems = episodes.subList(minOf(page, episodes.size), minOf(page + 4, episodes.size)).toList()
            // Each instance is rendered in its own launch on the IO dispatcher.
            GlobalScope.launch(Dispatchers.IO) {
                WidgetCommon.updateAppWidget(context, RankingWidget::class.java, appWidgetManager, appWidgetId, R.layout.ranking_widget, currentPage, pageItems)
            }
        }
    }

    /**
     * Forwards the new options, then repaints only this instance from the cache, without any
     * network call.
     */
    override fun onAppWidgetOptionsChanged(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetId: Int, newOptions: Bundle?) {
        context?.let { ctx ->
            newOptions?.let { WidgetCommon.onAppWidgetOptionsChanged(ctx, it) }

            val currentPage = WidgetStorage.getPage(ctx, appWidgetId)
            val episodes = WidgetStorage.getRankingEpisodes(ctx)
            val page = currentPage * 4
            val pageItems = episodes.subList(minOf(page, episodes.size), minOf(page + 4, episodes.size)).toList()
            CoroutineScope(Dispatchers.IO).launch {
                appWidgetManager?.let {
                    WidgetCommon.updateAppWidget(ctx, RankingWidget::class.java, it, appWidgetId, R.layout.ranking_widget, currentPage, pageItems)
                }
            }
        }
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }
    /**
     * Runs when the last instance of this widget is removed.
     */
    override fun onDisabled(context: Context) {
        WidgetCommon.cancelPeriodicUpdate(context, RankingWidget::class.java, REQUEST_CODE)
    }

    /**
     * Runs when the first instance is added, loading data before any periodic update exists.
     */
    override fun onEnabled(context: Context) {
        WidgetCommon.pageSize = WidgetCommon.computePageSize(context, RankingWidget::class.java)
        loadData(context)
    }

    @OptIn(DelicateCoroutinesApi::class)
    override fun onReceive(context: Context?, intent: Intent?) {
        // Calls super first so that standard widget broadcasts still reach onUpdate and the other
        // callbacks.
        super.onReceive(context, intent)
        val appWidgetManager = AppWidgetManager.getInstance(context)

        context?.let {
            // WidgetIdの取得。不正なIDは処理しない
            val appWidgetId = intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                ?: AppWidgetManager.INVALID_APPWIDGET_ID
            // Broadcasts without a valid widget id are ignored, including paging, item clicks and
            // periodic reloads.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return@let
            when (intent?.action) {
                "NEXT_PAGE", "PREV_PAGE" -> {
                    GlobalScope.launch(Dispatchers.IO) {
                        refreshWidget(context, appWidgetManager!!, appWidgetId, intent)
                    }
                }

                "ACTION_LIST_ITEM_CLICK" -> {
                    // 動画選択
                    WidgetCommon.launchEpisodeFromWidget(context, intent, "Ranking")
                }
                "ACTION_PERIODIC_UPDATE" -> {
                    loadData(context)
                    // Each periodic reload schedules the next one for this widget id.
                    WidgetCommon.schedulePeriodicUpdate(context, RankingWidget::class.java, REQUEST_CODE, appWidgetId)
                }
            }
        }
    }
    /**
     * Saves the new page before rendering, so that later repaints from onUpdate or option changes
     * show the same page.
     */
    private suspend fun refreshWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        intent: Intent
    ) {

        val currentPage = WidgetStorage.getPage(context, appWidgetId)
        val nextPage = WidgetCommon.nextPageIndex(currentPage, intent)
        WidgetStorage.savePage(context, appWidgetId, nextPage)
        // A zero first component is taken to mean the page size has not been computed in this
        // process yet.
        if ( WidgetCommon.pageSize.first == 0  ) {
            WidgetCommon.pageSize = WidgetCommon.computePageSize(context, RankingWidget::class.java)
        }
        val episodes = WidgetStorage.getRankingEpisodes(context)
        // Uses the same four-per-page slicing as the other renders, here with nextPage, so page 1
        // covers indices 4 through 7.
        val pageItems = episodes
            .subList(minOf(nextPage * 4, episodes.size), minOf((nextPage + 1) * 4, episodes.size))
            .toList()

        WidgetCommon.updateAppWidget(
            context,
            RankingWidget::class.java,
            appWidgetManager,
            appWidgetId,
            R.layout.ranking_widget,
            nextPage,
            pageItems
        )
    }
}

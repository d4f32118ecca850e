/*
 * Renders paged lists of episodes into home-screen app widgets and handles their page buttons,
 * item taps, hourly refresh alarms and thumbnail sizing. updateAppWidget builds one RemoteViews
 * per call from a layout holding up to four item slots. Its buttons and items send broadcasts back
 * to the given provider class, which then passes them to nextPageIndex or launchEpisodeFromWidget.
 * Thumbnails are fetched through Glide on the IO dispatcher at the pixel size in pageSize, which
 * is computed lazily from the widget options or set by onAppWidgetOptionsChanged. That size and
 * pageIndex live in the companion object, so every widget and provider that uses these helpers
 * shares them.
 */
package jp.telrolix.vplayer.free.Widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.BaseBundle
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

import java.io.IOException

import javax.net.ssl.SSLException

import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.RankingWidget
import jp.telrolix.vplayer.free.SplashActivity

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.Response

class WidgetCommon {
    companion object {
        /**
         * Page actions go into the broadcast intents built by setNavigationClick, and
         * nextPageIndex compares against the next-page action to choose the direction.
         */
        const val nextPageAction = "NEXT_PAGE"
        const val prevPageAction = "PREV_PAGE"
        const val periodicUpdateAction = "ACTION_PERIODIC_UPDATE"
        const val listItemClickAction = "ACTION_LIST_ITEM_CLICK"
        /**
         * One hour in milliseconds (3600 × 1000 = 3,600,000), used both as the first delay and as
         * the repeat period of the refresh alarm.
         */
        const private val updateIntervalMillis = 3600 * 1000L
        /**
         * Extra keys written by setItemClick and read back by launchEpisodeFromWidget, so both
         * sides must use the same constants.
         */
        const private val videoIdExtra = "video_id"
        const private val streakIdExtra = "streak_id"
        const val itemCount = 4
        /**
         * nextPageIndex changes this by one for each navigation broadcast, separately from the
         * clamped page value it returns.
         */
        var pageIndex = 0 // Widget bên ngoài 3 trang

        /**
         * Tints set on the page buttons through setButtonState.
         */
        val enabledColor = Color.parseColor("#CCCCCC")
        val disabledColor = Color.parseColor("#000000")

        /**
         * These slot lists are parallel and are indexed by item position 0..3, so each must hold
         * itemCount entries.
         */
        val itemLayoutIds = listOf(R.id.layout_item_1, R.id.layout_item_2, R.id.layout_item_3, R.id.layout_item_4)

        val thumbnailIds = listOf(R.id.imgThumbnail_1, R.id.imgThumbnail_2, R.id.imgThumbnail_3, R.id.imgThumbnail_4)

        val programTitleIds = listOf(R.id.program_title_1, R.id.program_title_2, R.id.program_title_3, R.id.program_title_4)
        private val episodeTitleIds = listOf(R.id.episode_title_1, R.id.episode_title_2, R.id.episode_title_3, R.id.episode_title_4)
        val rankingNumberIds =
            listOf(R.id.txt_ranking_number_1, R.id.txt_ranking_number_2, R.id.txt_ranking_number_3, R.id.txt_ranking_number_4)
        /**
         * Thumbnail target size in pixels as (width, height); a first value of 0 means it has not
         * been computed yet and triggers computePageSize.
         */
        var pageSize: Pair<Int, Int> = Pair(0, 0)

        suspend fun updateAppWidget(
            context: Context,
            providerClass: Class<*>,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            layoutId: Int,
            pg: Int,
            episodes: List<WidgetEpisode>
        ) {
            // Computed here on first use; if no widget instance exists yet, it stays (0, 0) and is
            // retried on the next call.
            if (pageSize.first == 0) {
                pageSize = computePageSize(context, providerClass)
            }
            // Lấy tối đa {itemCount} video
            val pageData = episodes.take(itemCount)

            // Xác định trạng thái các nút dựa vào pg
            val isPrevActive = (pg == 0)
            // Pages run 0..2, so each flag marks an edge page; there the matching button is
            // disabled and tinted with enabledColor.
            val isNextActive = (pg == 2)
            val prevColor = if (isPrevActive) enabledColor else disabledColor
            val nextColor = if (isNextActive) enabledColor else disabledColor

            // Tạo RemoteViews cho widget
            val views = RemoteViews(context.packageName, layoutId)
            // Shows the real content and hides the skeleton placeholder that the layout shows
            // before data arrives.
            views.setViewVisibility(R.id.layout_container, View.VISIBLE)
            views.setViewVisibility(R.id.skeleton_container, View.GONE)
            setButtonState(views, R.id.btn_prev, prevColor, !isPrevActive)
            setButtonState(views, R.id.btn_next, nextColor, !isNextActive)

            // Cập nhật text hiển thị số trang (ví dụ: "1/3")
            setPageIndicator(views, pg);
            // Both buttons use appWidgetId as the request code, but their intents carry different
            // actions, so they resolve to two separate PendingIntents.
            setNavigationClick(views, context, providerClass, appWidgetId, R.id.btn_next, nextPageAction)
            setNavigationClick(views, context, providerClass, appWidgetId, R.id.btn_prev, prevPageAction)
            // Runs before the loop because the loop only makes filled slots visible again.
            hideUnusedItems(views, pageData)

            // Cập nhật dữ liệu cho từng item (tối đa 4 item)
            for ((index, item) in pageData.withIndex()) {
                views.setViewVisibility(itemLayoutIds[index], View.VISIBLE)
                val dataIndex = index
                // Only the ranking widget shows rank badges.
                if (providerClass == RankingWidget::class.java) {
                    setRankingItem(views, pg, dataIndex)
                }
                // Suspends while the thumbnail is fetched, so the four images load one after
                // another and the widget is pushed only after all of them.
                updateImage(views, context, item, index, providerClass)
                views.setTextViewText(programTitleIds[index], item.programTitle)
                views.setTextViewText(episodeTitleIds[index], item.episodeTitle)
                // Spreads request codes by slot and page, e.g. widget 5, slot 2, page 1 gives 5 +
                // 2 + 10 = 17.
                val requestCode = appWidgetId + index + pg * 10
                setItemClick(views, context, providerClass, appWidgetId, requestCode, item, itemLayoutIds[index])
            }

            // Cập nhật widget lên màn hình
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Sends the tap back to the provider as a broadcast, and the provider reads the widget id
         * from EXTRA_APPWIDGET_ID.
         */
        private fun setNavigationClick(views: RemoteViews, context: Context, providerClass: Class<*>, appWidgetId: Int, buttonId: Int, action: String) {
            val navIntent = Intent(context, providerClass).apply {
                this.action = action
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
            // the widget id in it stays current.
            val navPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, navIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            views.setOnClickPendingIntent(buttonId, navPendingIntent)
        }

        /**
         * If loading fails, the thumbnail view keeps whatever image the layout defines.
         */
        private suspend fun updateImage(views: RemoteViews, context: Context, item: WidgetEpisode, index: Int, providerClass: Class<*>) {
            val thumbnailUrl = item.thumbnail
            val bitmap = withContext(Dispatchers.IO) {
                loadBitmap(context, thumbnailUrl, providerClass)
            }
            if (bitmap != null) {
                views.setImageViewBitmap(thumbnailIds[index], bitmap)
            }
        }

        /**
         * The episode ids put in as extras here are read back by launchEpisodeFromWidget when the
         * broadcast comes in.
         */
        private fun setItemClick(views: RemoteViews, context: Context, providerClass: Class<*>, appWidgetId: Int, requestCode: Int, item: WidgetEpisode, itemRoot: Int) {
            val clickIntent = Intent(context, providerClass).apply {
                action = listItemClickAction
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                putExtra(videoIdExtra, item.mDasId)
                putExtra(streakIdExtra, item.streakId)
                // Extras do not count when intents are matched, but the data URI does, so this
                // keeps item intents of different widgets apart.
                data = Uri.parse("widget://itemclick/$appWidgetId")
            }
            // Sử dụng requestCode duy nhất để đảm bảo PendingIntent được khởi tạo đúng
            val clickPendingIntent = PendingIntent.getBroadcast(context, requestCode, clickIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // The whole item root is the tap target, not just the thumbnail.
            views.setOnClickPendingIntent(itemRoot, clickPendingIntent)
        }

        /**
         * With two episodes, for example, remainingItemCount is 2 and slots 3 and 2 are hidden;
         * INVISIBLE keeps their space so the filled rows do not move.
         */
        private fun hideUnusedItems(views: RemoteViews, episodes: List<WidgetEpisode>) {
            // Nếu danh sách episodes có ít hơn 4 phần tử, ẩn các item tương ứng
            val remainingItemCount = itemCount - episodes.size
            // The loading spinner is hidden on every render, whatever the item count.
            views.setViewVisibility(R.id.progress_bar, View.GONE)

            for (i in 0 until remainingItemCount) {
                val itemIndex = itemCount - 1 - i  // Xác định viewIndex cần ẩn, từ cuối mảng đến đầu
                views.setViewVisibility(itemLayoutIds[itemIndex], View.INVISIBLE)
            }
        }

        private fun setPageIndicator(views: RemoteViews, pg: Int) {
            // The page count is fixed at three, so page 0 shows "1/3" and page 2 shows "3/3".
            val pageText = "${pg + 1}/3"
            views.setTextViewText(R.id.tv_page_indicator, pageText)
        }

        private fun setRankingItem(views: RemoteViews, pg: Int, dataIndex: Int) {
            // Rank continues across pages, e.g. page 1, slot 2 gives 1×4 + 2 + 1 = 7 and
            // background index 6.
            val rankNumber = pg * 4 + dataIndex + 1
            val background = getRankingBackground(pg * 4 + dataIndex)
            setRankBadge(views, rankNumber, background, rankingNumberIds[dataIndex])
        }

        private fun getRankingBackground(index: Int): Int {
            // Only the first three slots of page 0 (overall positions 0..2) get the first, second
            // and third badges; all others share one style.
            return when (index) {
                0 -> R.drawable.bg_number_ranking_first
                1 -> R.drawable.bg_number_ranking_second
                2 -> R.drawable.bg_number_ranking_third
                else -> R.drawable.bg_number_ranking_other
            }
        }

        private fun setRankBadge(views: RemoteViews, rankNumber: Int, backgroundRes: Int, ids: Int) {
            // One view takes both the badge background and the number text, so the rank id must
            // point to a TextView.
            views.setInt(ids, "setBackgroundResource", backgroundRes)
            views.setTextViewText(ids, rankNumber.toString())
        }

        private fun setButtonState(views: RemoteViews, buttonId: Int, color: Int, isEnabled: Boolean) {
            // These calls are resolved by method name on the target view, so it must have
            // setColorFilter(int) and setEnabled(boolean).
            views.setInt(buttonId, "setColorFilter", color)
            views.setBoolean(buttonId, "setEnabled", isEnabled)
        }

        private fun dpToPx(context: Context, dp: Int): Int {
            // Truncates toward zero, e.g. 18 dp at density 2.625 is 47.25, giving 47 px.
            return (dp * context.resources.displayMetrics.density).toInt()
        }

        // Portrait uses the max height, landscape the min height
        private fun getWidgetHeight(manager: AppWidgetManager, isPortrait: Boolean, widgetId: Int): Int {
            return getWidgetOption(
                manager,
                widgetId,
                if (isPortrait) AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT else AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
            )
        }

        private fun getWidgetOption(manager: AppWidgetManager, widgetId: Int, key: String): Int {
            val options: BaseBundle? = manager.getAppWidgetOptions(widgetId)
            // A null bundle or a missing key both give 0.
            return options?.getInt(key, 0) ?: 0
        }

        // Portrait uses the min width, landscape the max width
        private fun getWidgetWidth(manager: AppWidgetManager, isPortrait: Boolean, widgetId: Int): Int {
            return getWidgetOption(
                manager,
                widgetId,
                if (isPortrait) AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH else AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH
            )
        }

        private fun computeWidgetSize(context: Context, widgetId: Int, manager: AppWidgetManager): Pair<Int, Int> {
            // Orientation is read from the current configuration, so the same widget can measure
            // differently after a rotation.
            val orientation = context.resources.configuration.orientation
            val isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT
            val rawWidth = getWidgetWidth(manager, isPortrait, widgetId)
            val rawHeight = getWidgetHeight(manager, isPortrait, widgetId)
            // Widget options are in dp, so both sides are converted to pixels here.
            val width = dpToPx(context, rawWidth)
            val height = dpToPx(context, rawHeight)
            return Pair(width, height)
        }

        /**
         * Each widget instance of the provider overwrites the result, so the last one measured
         * decides the shared size, and no instances gives (0, 0).
         */
        fun computePageSize(context: Context, providerClass: Class<*>): Pair<Int, Int> {
            var size = Pair(0, 0)
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, providerClass)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

            for (widgetId in appWidgetIds) {
                val widgetSize = computeWidgetSize(context, widgetId, appWidgetManager)
                val widgetWidth = widgetSize.first
                val widgetHeight = widgetSize.second
                val paddingBottom = dpToPx(context, 18)
                val paddingTop = dpToPx(context, 20)

                // Takes away the top and bottom padding and splits the rest into four rows; e.g.
                // height 500 px at density 1 gives 462 / 4 = 115 px high and 16×115/9 = 204 px
                // wide.
                val availableHeight = widgetHeight - paddingTop - paddingBottom
                val segmentHeight = availableHeight / 4
                var imageHeight = segmentHeight
                var imageWidth = (16 * imageHeight) / 9

                // On tablet layouts the width is capped at half the widget; with width 300 the cap
                // is 150, so height = 150×9/16 = 84, minus 8 = 76, and width = 16×76/9 = 135.
                if (CommonKotlin.isTabletLayout()) {
                    val maxAllowedWidth = widgetWidth / 2
                    if (imageWidth > maxAllowedWidth) {
                        val imageWidthNew = maxAllowedWidth
                        imageHeight = imageWidthNew * 9 / 16
                        imageHeight -= dpToPx(context, 8)
                        imageWidth = 16 * imageHeight / 9
                    }
                }
                size = Pair(imageWidth, imageHeight)
            }
            return size
        }

        fun onAppWidgetOptionsChanged(ctx: Context, newOptions: Bundle) {
            // Uses the maximum height regardless of orientation and applies no tablet cap; e.g.
            // 300 dp at density 2 gives (600 − 40 − 36) / 4 = 131 high and 232 wide.
            val maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
            val h = (dpToPx(ctx, maxHeight) - dpToPx(ctx, 20) - dpToPx(ctx, 18)) / itemCount
            val w = (16 * h) / 9
            pageSize = Pair(w, h)
        }

        /**
         * Every path other than the first branch returns null, including any thrown Exception
         * except a CancellationException, which is rethrown.
         * Callers therefore see a failure and an absent body the same way.
         */
        suspend fun <T : Any> safeApiCall(call: suspend () -> Response<T>?): T? {
            return try {
                val response = call()
                // A call that yields no Response at all is treated like a failed one.
                if (response == null) return null
                if (response.isSuccessful) {
                    response.body()
                } else {
                    "HTTP error ${response.code()}"
                    null
                }
            } catch (e: SSLException) {
                "SSLException: ${e.message}"
                null
            } catch (e: IOException) {
                "Network error: ${e.message}"
                null
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation still spreads; it must come before the
                // Exception branch, which would otherwise catch it.
                throw e
            } catch (e: Exception) {
                "Unexpected error: ${e.message}"
                null
            }
        }

        // Xoá hẹn giờ update
        fun cancelPeriodicUpdate(context: Context, providerClass: Class<*>, requestCode: Int) {
            // Alarm intents are matched by action and request code, not extras, so this finds the
            // alarm set in schedulePeriodicUpdate without the widget id extra.
            val intent = Intent(context, providerClass).apply {
                action = periodicUpdateAction
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Works whether or not an alarm is pending, since the PendingIntent is created here if
            // none exists.
            alarmManager.cancel(pendingIntent)
        }

        // Đặt hẹn giờ cập nhật widget định kỳ
        fun schedulePeriodicUpdate(context: Context, providerClass: Class<*>, requestCode: Int, appWidgetId: Int) {
            val intent = Intent(context, providerClass).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                action = periodicUpdateAction
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Uses elapsed time since boot, so clock changes do not shift the schedule; the first
            // refresh is one hour from now.
            val triggerAtMillis = SystemClock.elapsedRealtime() + updateIntervalMillis
            // The wakeup type wakes the device to deliver, and the platform may deliver repeating
            // alarms inexactly.
            alarmManager.setRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAtMillis,
                updateIntervalMillis,
                pendingIntent
            )
        }

        fun nextPageIndex(index: Int, intent: Intent): Int {
            // Any action other than the next-page one counts as previous.
            var newPageIndex = if (intent.action == nextPageAction) index + 1 else index - 1
            pageIndex = if (intent.action == nextPageAction) pageIndex + 1 else pageIndex - 1
            // Clamped to the three pages, e.g. index 2 with next gives 3, which is returned as 2.
            if (newPageIndex < 0) newPageIndex = 0
            if (newPageIndex > 2) newPageIndex = 2
            return newPageIndex
        }

        /**
         * Blocks on future.get(), so it must run off the main thread; updateImage calls it on
         * Dispatchers.IO.
         */
        private fun loadBitmap(context: Context, url: String, providerClass: Class<*>): Bitmap? {
            return try {
                if (pageSize.first == 0) {
                    pageSize = computePageSize(context, providerClass)
                }
                val cornerRadius = AppConfigHelper.dpToPxRounded(5, context)
                val future = Glide.with(context.applicationContext)
                    .asBitmap()
                    .load(url)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .transform(CenterCrop(), RoundedCorners(cornerRadius))
                    .submit(pageSize.first, pageSize.second)
                val originalBitmap = future.get()
                // Returns a new immutable bitmap, separate from the one the Glide request
                // produced, for the RemoteViews to carry.
                originalBitmap.copy(Bitmap.Config.ARGB_8888, false)
            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure, including an interrupted or failed load, gives null and the slot
                // keeps its layout image.
                null
            }
        }

        fun launchEpisodeFromWidget(context: Context, intent: Intent, widgetType: String) {
            // data clicked
            val episodeID: String? = intent.getStringExtra(videoIdExtra)
            val streakID: String? = intent.getStringExtra(streakIdExtra)

            // launch splash
            val splashIntent = Intent(context, SplashActivity::class.java)
            // Needed because the context here is not an Activity, so the splash screen must start
            // in a new task.
            splashIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            splashIntent.putExtra("episodeID", episodeID)
            splashIntent.putExtra("streakID", streakID)

            // log events
            val params = hashMapOf("location" to "widget", "referrer" to widgetType, "episode-id" to episodeID) as Map<String, Any>
            AnalyticsEvents.logDynamicEvent(context, "select_episode", params)

            context.startActivity(splashIntent)
        }
    }
}

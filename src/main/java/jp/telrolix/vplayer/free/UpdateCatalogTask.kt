package jp.telrolix.vplayer.free

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.Logger
import jp.telrolix.vplayer.free.Interface.ActionCallback
import jp.telrolix.vplayer.free.Model.Announcement
import jp.telrolix.vplayer.free.Model.Campaign
import jp.telrolix.vplayer.free.response.AnnouncementDataResponse
import jp.telrolix.vplayer.free.response.CampaignResponse
import jp.telrolix.vplayer.free.retrofit.ApiService
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import org.json.JSONException
import java.io.IOException
import java.net.URL

open class UpdateCatalogTask(
    private val context: Context,
    private val listener: ActionCallback,
) {

    private val scope: CoroutineScope = MainScope()
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate
    private val job = Job()
    private val cache: HashMap<Long, String>? = null
    private var api: ApiService? = null
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private var state: UpdateState? = null

    @Throws(IOException::class)
    private suspend fun loadAnalytics() {
        // Analytics情報取得
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putBoolean("td_flag", true).apply()
        // Declared outside the try so the catch can report the URL. It stays empty if the failure
        // happens before assignment.
        var url_str = ""
        try {
            val base_url_str = AppConfigHelper.baseUrl + context.getString(R.string.analytics_url)
            // With the stub disabled, the resource path is prefixed with AppConfigHelper.baseUrl.
            // Otherwise the resource string alone is used as the URL.
            url_str = if (AppConfigHelper.isDisabledStub()) {
                base_url_str
            } else {
                context.getString(R.string.analytics_url)
            }
            val analytics_url = URL(url_str)
            val analytics_parser = AnalyticsParser(context)
            analytics_parser.parse(analytics_url.openStream())
        } catch (e: Exception) {
            // Parse failures report a fixed format message instead of the exception text. All
            // other failures report the message and print the stack trace.
            if (e is NumberFormatException ||
                e is JSONException ||
                e is MalformedJsonException ||
                e is JsonParseException
            ) {
                val msg: String = context.getString(R.string.json_error_format)
                val cat: String = context.getString(R.string.str_analytics)
                CommonKotlin.showError(msg, url_str, cat)
            } else {
                val msg: String = e.message.toString()
                val cat: String = context.getString(R.string.str_analytics)
                CommonKotlin.showError(msg, url_str, cat)
                e.printStackTrace()
            }
        }
    }

    @Throws(IOException::class)
    private suspend fun loadAnnouncement() {
        // Announcement情報取得
        try {
            val st = """{postarticles(where: { androidPlatform: true},stage:PUBLISHED) { id, title, slug, date, datatime, createdAt, coverImage { id, url }, body, keyWord, type, isAnnouncementSurvey, endDateTime}}"""
            val response = api?.getAnnouncements(st)
            // A non-200 status is reported here, but execution continues, and the response still
            // goes through unwrapResponse.
            if (response != null && response.code() != 200) {
                val errorBody = response.errorBody()
                val raw = errorBody?.source().toString()
                val baseUrl: String = context.resources.getString(R.string.graphcms_base_url)
                val cat: String = context.getString(R.string.str_announcement)
                CommonKotlin.showError(raw, baseUrl, cat)
            }
            val body: AnnouncementDataResponse? = CommonKotlin.unwrapResponse(response)?.body()
            val sss = body?.data?.entriesDetails
            if (sss != null) {
                // set createdAt to datatime if datatime is null
                for (ss in sss) {
                    // Missing dateTime falls back to createdAt before filtering and sorting, so
                    // the comparator below sees a date where createdAt exists.
                    if (ss.dateTime == null) {
                        ss.dateTime = ss.createdAt
                    }
                }
                // remove expired announcements
                val now = System.currentTimeMillis()
                val filtered: List<Announcement> = sss.filter { ss ->
                    // is expired endDateTime
                    val endDateTime = ss.endDateTime
                    // Announcements without endDateTime are always kept. One ending exactly at now
                    // is kept too, because the check is strict.
                    if (endDateTime != null &&
                        CommonKotlin.toMillis(endDateTime, CommonKotlin.dateFormatter()) < now
                    ) {
                        return@filter false
                    }
                    true
                }
                // newest first
                val sorted = filtered.toMutableList()
                // Comparing b to a gives descending order, newest first. A missing dateTime is
                // passed to toMillis as an empty string.
                sorted.sortWith { a, b ->
                    val tb = CommonKotlin.toMillis(b?.dateTime ?: "", CommonKotlin.dateFormatter())
                    val ta = CommonKotlin.toMillis(a?.dateTime ?: "", CommonKotlin.dateFormatter())
                    tb.compareTo(ta)
                }
                CommonKotlin.announcements = sorted.toMutableList()
            }
        } catch (e: Exception) {
            if (e is NumberFormatException ||
                e is JSONException ||
                e is MalformedJsonException ||
                e is JsonParseException
            ) {
                val msg: String = context.getString(R.string.json_error_format)
                val baseUrl: String = context.resources.getString(R.string.graphcms_base_url)
                val cat: String = context.resources.getString(R.string.str_announcement)
                CommonKotlin.showError(msg, baseUrl, cat)
            } else {
                Logger.info(TAG, "error = ${e.message}")
                val msg: String = e.message.toString()
                val baseUrl: String = context.resources.getString(R.string.graphcms_base_url)
                val cat: String = context.resources.getString(R.string.str_announcement)
                CommonKotlin.showError(msg, baseUrl, cat)
            }
        }
    }

    @Throws(IOException::class)
    private suspend fun loadCampaign() {
        // Campaign API情報取得
        var url_str = ""
        try {
            url_str = context.getString(R.string.campaign_url)
            val campaign: ArrayList<Campaign> = arrayListOf()
            val response = api?.getCampaign(url_str)
            val body: CampaignResponse? = response?.body()
            body?.campaigns?.let { campaign.addAll(it) }
            // The shared list is cleared before refilling, so only campaigns that pass the window
            // check remain. Any exception in the loop leaves it empty through setCampaigns in the
            // catch.
            CommonKotlin.campaignList().clear()
            for (c in campaign) {
                val now = System.currentTimeMillis()
                // Adding 1 ms makes the start exclusive. If start parses to 1000, startTime is
                // 1001, so a campaign is active when 1000 < now < end. A null date fails the `!!`
                // and the catch empties the whole list.
                val startTime = AppConfigHelper.parseDate(c.startDate)!! + 1L
                val endTime = AppConfigHelper.parseDate(c.endDate)!!
                if (now < endTime && startTime <= now) {
                    CommonKotlin.campaignList().add(c)
                }
            }
        } catch (e: Exception) {
            // On any failure the campaigns are replaced with an empty list, so no partially built
            // list is kept.
            CommonKotlin.setCampaigns(arrayListOf())
            val msg: String = e.message.toString()
            val cat = "campaign"
            CommonKotlin.showError(msg, url_str, cat)
            e.printStackTrace()
        }
    }

    @Throws(IOException::class)
    private suspend fun loadTimeline() {
        // Timeline情報取得
        var url_str = ""
        try {
            val timeline_json_url = prefs.getInt("timeline_json_url", 0)
            // Only the value 1 selects the dev URL. Any other value, including the default 0, uses
            // the production URL.
            url_str = if (timeline_json_url == 1) {
                // A null preference becomes "", which makes URL() throw. The catch then reports
                // that through its else branch.
                prefs.getString(
                    "dev_timeline_url",
                    context.getString(R.string.default_dev_timeline_url)
                ) ?: ""
            } else {
                prefs.getString(
                    "timeline_url",
                    context.getString(R.string.default_timeline_url)
                ) ?: ""
            }
            val timeline_url = URL(url_str)
            val timeline_parser = TimelineParser(context)
            timeline_parser.parse(timeline_url.openStream())
        } catch (e: Exception) {
            if (e is NumberFormatException ||
                e is JSONException ||
                e is MalformedJsonException ||
                e is JsonParseException
            ) {
                val msg = context.getString(R.string.json_error_format)
                val cat = context.getString(R.string.str_timeline)
                CommonKotlin.showError(msg, url_str, cat)
            } else {
                val msg = e.message.toString()
                val cat = context.getString(R.string.str_timeline)
                CommonKotlin.showError(msg, url_str, cat)
                e.printStackTrace()
            }
        }
    }

    class UpdateState

    companion object {

        private var cachedUrl: String? = null
        private var cachedKey: String? = null

        fun setFallbackUrl(value: String?) {
            cachedKey = value
        }

        fun setLatestUrl(value: String?) {
            cachedUrl = value
        }

        private const val TAG = "UpdateCatalogTask"
    }
}

package jp.telrolix.vplayer.free.Control

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.database.Cursor
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import jp.telrolix.vplayer.free.CatalogDbHelper
import jp.telrolix.vplayer.free.Model.Announcement
import jp.telrolix.vplayer.free.Model.Campaign
import jp.telrolix.vplayer.free.Model.Category
import jp.telrolix.vplayer.free.Model.ContentItem
import jp.telrolix.vplayer.free.Model.ExternalServices
import jp.telrolix.vplayer.free.Model.HomeSection
import jp.telrolix.vplayer.free.Model.ProgramEpisodes
import jp.telrolix.vplayer.free.Model.ProgramEpisodes2
import jp.telrolix.vplayer.free.Model.ProgramMediaDetail
import jp.telrolix.vplayer.free.Model.ProgramRating
import jp.telrolix.vplayer.free.response.ProgramGuideResponse
import com.example.example.ComingSoonProgram
import com.example.example.FanProgram
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 画面をまたいで共有する状態と共通処理
 */
object CommonKotlin {

    private const val TAG = "CommonKotlin"

    /** スプラッシュが起動済みか */
    @JvmField var launched = false

    /** 起動時に接続がなかったか */
    @JvmField var networkUnavailable = false

    /** 障害のお知らせ（タイトル、本文、サイトURL） */
    @JvmField var popupInfo: StringTriple? = null

    @JvmField var token: String? = null
    @JvmField var loginId: String? = null
    @JvmField var instanceId: String? = null

    /** MainActivity で表示中のフラグメント（分析用） */
    @JvmField var currentFragment: Fragment? = null
    @JvmField var viewAllType: String? = null
    @JvmField var isQuestionnaireShowing = false
    @JvmField var isHomeVisible = false
    @JvmField var isHomeTabVisible = false
    @JvmField var isHomeFeedVisible = false

    /** A questionnaire is open (set by the questionnaire screens) */
    @JvmField var questionnaireActive = false
    /** The program list / watch-later screen was opened from the home screen */
    @JvmField var fromHomeProgramList = false
    @JvmField var fromHomeWatchLater = false
    @JvmField var fcmToken: String? = null

    @JvmField var announcements: MutableList<Announcement> = ArrayList()
    private var campaigns: ArrayList<Campaign> = ArrayList()

    /** Catalogue data loaded at start-up (UpdateCatalogTask) */
    @JvmField var comingSoonPrograms: ArrayList<ComingSoonProgram> = ArrayList()
    @JvmField var vodChats: ArrayList<ProgramEpisodes2> = ArrayList()
    @JvmField var skipPrerollPrograms: ArrayList<String> = ArrayList()
    private var fanProgramList: ArrayList<FanProgram> = ArrayList()
    private var testThumbnailEpisodes: ArrayList<String> = ArrayList()
    private var relatedEpisodes: ArrayList<ProgramEpisodes> = ArrayList()
    private var seasons: ArrayList<Category> = ArrayList()
    private var externalServices: ArrayList<ExternalServices> = ArrayList()
    @JvmField var ratingList: ArrayList<ProgramRating> = ArrayList()
    private val updateCatalog = Bundle()
    private var homeSections: ArrayList<HomeSection> = ArrayList()
    private var serverTimeOffset = 0L
    private var keywords: ArrayList<String> = ArrayList()
    private var popularPerformers: ArrayList<String> = ArrayList()
    private var programMedias: List<ProgramMediaDetail> = ArrayList()
    private var tokyoGuide: ProgramGuideResponse? = null
    private var bsGuide: ProgramGuideResponse? = null
    private var bs4kGuide: ProgramGuideResponse? = null
    private var articles: ArrayList<ContentItem> = ArrayList()

    private var currentActivityName: String? = null
    private var programId: String? = null
    private var selectedPosition = -1
    private var tablet = false
    private var loading = false

    @JvmStatic
    fun setCurrentActivity(activity: Activity) {
        currentActivityName = activity.javaClass.simpleName
        tablet = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isTablet", false)
    }

    @JvmStatic
    fun getCurrentActivityName(): String? = currentActivityName

    /** The program whose page is open */
    val currentProgramId: String?
        get() = programId

    fun setCurrentProgramId(id: String) {
        programId = id
    }

    /** The selected row of a list (chat list on tablets) */
    fun setSelectedPosition(position: Int) {
        selectedPosition = position
    }

    fun getSelectedPosition(): Int = selectedPosition

    /** 保存されたタブレットフラグ */
    @JvmStatic
    fun isTablet(): Boolean = tablet

    @JvmStatic
    fun isTabletLayout(): Boolean = tablet

    fun setLoading(isLoading: Boolean) {
        loading = isLoading
    }

    fun fanPrograms(): ArrayList<FanProgram> = fanProgramList

    fun setFanPrograms(list: ArrayList<FanProgram>) {
        fanProgramList = list
    }

    fun setTestThumbnailEpisodes(list: ArrayList<String>) {
        testThumbnailEpisodes = list
    }

    fun setRelatedEpisodes(list: ArrayList<ProgramEpisodes>) {
        relatedEpisodes = list
    }

    fun setSeasons(list: ArrayList<Category>) {
        seasons = list
    }

    fun setExternalServices(list: ArrayList<ExternalServices>) {
        externalServices = list
    }

    fun setCampaigns(list: ArrayList<Campaign>) {
        campaigns = list
    }

    fun getCampaignList(): ArrayList<Campaign> = campaigns

    fun isValidAnnouncementId(id: String?): Boolean = id != null && announcements.any { it.id == id }

    /** 最新のお知らせ（日付の新しい順に並んでいる） */
    fun getLatestAnnouncement(): Announcement? = announcements.firstOrNull()

    fun getAnnouncements(): MutableList<Announcement> = announcements

    /** 起動経路のログ用パラメータ */
    fun buildLogParams(type: String, id: String, title: String, subTitle: String): HashMap<String, Any> {
        val params = HashMap<String, Any>()
        params["open_type"] = type
        params["open_id"] = id
        params["open_title"] = title
        params["open_sub_title"] = subTitle
        return params
    }

    /** ジャンル一覧（キー、並び順、表示名） */
    fun getGenreCursor(context: Context): Cursor =
        CatalogDbHelper.getInstance(context).readableDatabase.rawQuery(
            "SELECT genre_name, seq, key_genre FROM genres_order ORDER BY CAST(seq AS INTEGER)", null
        )

    /** 日付文字列をミリ秒に（解析できなければ 0） */
    fun toMillis(date: String, format: SimpleDateFormat): Long =
        try {
            format.parse(date)?.time ?: 0L
        } catch (e: Exception) {
            0L
        }

    fun dateFormatter(): SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.JAPAN)

    /** CMS dates (articles, announcements) share the announcement format */
    @JvmField val dateInputFormat: SimpleDateFormat = dateFormatter()

    fun oneDayMillis(): Long = 24L * 60 * 60 * 1000

    /** Cuts the text to the given number of lines with an ellipsis */
    fun ellipsize(lines: Int, view: TextView?) {
        view?.maxLines = lines
        view?.ellipsize = TextUtils.TruncateAt.END
    }

    fun <T> unwrapResponse(response: Response<T>?): Response<T>? = if (response?.isSuccessful == true) response else null

    /** 読み込みエラーを記録 */
    @JvmStatic
    fun logError(message: String, url: String, category: String) {
        Logger.error(TAG, "$category: $message ($url)")
    }

    @JvmStatic
    fun hideKeyboard(view: View?, context: Context?) {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    /** Opens an outside site in the browser */
    @JvmStatic
    fun openExternalSite(activity: Activity, url: String?) {
        if (url.isNullOrEmpty()) return
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            logError(e.message.toString(), url, "external_site")
        }
    }

    @JvmStatic
    fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    /** 動画プレビューを止めるか（設定値） */
    @JvmStatic
    fun shouldDisableVideoPreview(): Boolean = false

    fun isUpdateCatalog(): Bundle? = updateCatalog

    fun saveHomeSections(list: ArrayList<HomeSection>) {
        homeSections = list
    }

    fun hideProgress() {
        setLoading(false)
    }

    fun saveServerTimeOffset(offset: Long) {
        serverTimeOffset = offset
    }

    fun saveKeywords(list: ArrayList<String>) {
        keywords = list
    }

    fun setPopularPerformerList(list: ArrayList<String>) {
        popularPerformers = list
    }

    fun setProgramMedias(list: List<ProgramMediaDetail>) {
        programMedias = list
    }

    fun saveTokyoGuide(guide: ProgramGuideResponse?) {
        tokyoGuide = guide
    }

    fun saveBsGuide(guide: ProgramGuideResponse?) {
        bsGuide = guide
    }

    fun saveBs4kGuide(guide: ProgramGuideResponse?) {
        bs4kGuide = guide
    }

    fun setArticles(list: ArrayList<ContentItem>) {
        articles = list
    }

    // ---- episode detail and watch later ----

    fun getSnsMediaList(): List<ProgramMediaDetail> = programMedias

    fun getExternalServices(): ArrayList<ExternalServices> = externalServices

    /** The favourite count as shown: 12345 gives "12,345". */
    fun buildDurationText(count: Long): CharSequence = java.text.NumberFormat.getNumberInstance(Locale.US).format(count)

    private fun catalogDate(date: String?): java.util.Date? =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN).parse(date ?: "", java.text.ParsePosition(0))

    /** The time of a catalogue date: "2024-05-01 23:59:00" gives "23:59", an unreadable one "". */
    fun formatBroadcastEnd(date: String?): String =
        catalogDate(date)?.let { SimpleDateFormat("HH:mm", Locale.JAPAN).format(it) } ?: ""

    /** A chat time such as "5/1 21:30"; "" for none. */
    fun formatLocalDate(date: java.util.Date?): String =
        if (date == null) "" else SimpleDateFormat("M/d HH:mm", Locale.JAPAN).format(date)

    fun replaceQueryParam(url: String, from: String, to: String): String = url.replace(from, to)

    /** Shows the progress row only for a started episode (position in ms) and returns the date text. */
    fun formatEpisodeDate(positionMs: Long, lengthSec: Long, label: String?, progressLayout: View?): String {
        progressLayout?.visibility = if (positionMs > 0 && lengthSec > 0) View.VISIBLE else View.GONE
        return label ?: ""
    }

    /** Marks an episode that started streaming within a week, or that stops within a week. */
    fun updateEpisodeLabel(context: Context, dateView: TextView?, labelView: TextView?, startMs: Long, endMs: Long) {
        val now = System.currentTimeMillis()
        val week = 7 * oneDayMillis()
        val text = when {
            endMs > now && endMs - now < week -> context.getString(jp.telrolix.vplayer.free.R.string.label_ending_soon)
            startMs in 1..now && now - startMs < week -> context.getString(jp.telrolix.vplayer.free.R.string.label_new)
            else -> ""
        }
        labelView?.text = text
        labelView?.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    /** On tablets two rows share the width. */
    fun setupItemLayout(context: Context, itemView: View) {
        if (isTabletLayout()) {
            itemView.layoutParams = (itemView.layoutParams ?: android.view.ViewGroup.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT))
                .also { it.width = context.resources.displayMetrics.widthPixels / 2 }
        }
    }

    /** Logs a tap on an episode (Episode) or programme (DetailModel) row. */
    fun pushEvent(context: Context, item: Any, event: String, location: String) {
        val params = HashMap<String, Any>()
        if (item is jp.telrolix.vplayer.free.Model.Episode) {
            params["episode-id"] = item.description ?: ""
            params["episode-title"] = item.subtitle ?: ""
            params["program-title"] = item.series ?: ""
        } else if (item is jp.telrolix.vplayer.free.Model.DetailModel) {
            params["program-id"] = item.id ?: ""
            params["program-title"] = item.address ?: ""
        }
        AnalyticsEvents.logEventWithLocation(context, event, location, params, true)
    }

    /** The alarm request code of a watch-later episode. */
    fun getNotificationId(id: String): Int = id.hashCode()

    private fun expiryIntent(context: Context, code: Int, flags: Int): android.app.PendingIntent? =
        android.app.PendingIntent.getBroadcast(context, code,
            Intent().setClassName(context, "jp.telrolix.vplayer.free.Services.ItemExpirationReceiver"),
            flags or android.app.PendingIntent.FLAG_IMMUTABLE)

    fun isNotificationScheduled(context: Context, code: Int): Boolean =
        expiryIntent(context, code, android.app.PendingIntent.FLAG_NO_CREATE) != null

    fun cancelNotification(context: Context, alarmManager: android.app.AlarmManager, code: Int) {
        expiryIntent(context, code, android.app.PendingIntent.FLAG_NO_CREATE)?.let {
            alarmManager.cancel(it)
            it.cancel()
        }
    }

    /**
     * Whether the episode (by episode or mdas id) stops streaming within [minutes] from now, or is
     * unknown: then no expiry notice is scheduled for it.
     */
    fun isShowPopupWatchLater(context: Context, episodeId: String, mdasId: String, minutes: Int): Boolean {
        val end = watchLaterEnd(context, episodeId, mdasId) ?: return true
        return end.time - System.currentTimeMillis() <= minutes * 60_000L
    }

    /** The streaming end of an episode, looked up by its episode or mdas id. */
    fun watchLaterEnd(context: Context, episodeId: String, mdasId: String): java.util.Date? {
        val cursor = CatalogDbHelper.getInstance(context).readableDatabase.rawQuery(
            "SELECT streaming_end_date FROM episodes WHERE episode_id = ? OR mdas_id = ? OR episode_id = ? OR mdas_id = ?",
            arrayOf(episodeId, episodeId, mdasId, mdasId))
        cursor.use { return if (it.moveToFirst()) catalogDate(it.getString(0)) else null }
    }
}

package jp.telrolix.vplayer.free.Control

import android.app.Activity
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.Interface.EventAdapter
import com.treasuredata.android.TreasureData
import com.squareup.picasso.Picasso
import androidx.constraintlayout.helper.widget.Flow
import android.widget.ImageView
import android.view.ViewGroup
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

    /** The home section index the sync saved (id, name and home_index of each home section). */
    fun getHomeSections(): List<HomeSection> = homeSections

    @JvmField var ratingPrompted = false
    @JvmField var pendingPromptsShown = false
    /** Section whose view-all list was opened last. */
    @JvmField var viewAllSectionId = ""
    private var announcementClosed = false

    fun setAnnouncementClosed(closed: Boolean) {
        announcementClosed = closed
    }

    fun isAnnouncementClosed(): Boolean = announcementClosed

    fun findAnnouncement(id: String): Announcement? = announcements.firstOrNull { it.id == id }

    /** Position of the campaign whose slug is [slug], or null when no campaign has it. */
    fun findCampaignIndex(slug: String): Int? = campaigns.indexOfFirst { it.slugName == slug }.takeIf { it >= 0 }

    fun getCampaignCardWidth(): Int = getScreenWidth() * 2 / 3

    /** Server time minus elapsed realtime, in milliseconds. */
    fun getServerTimeOffset(): Long = serverTimeOffset

    /** Episodes whose thumbnail may be one other than the first (the saved thumbnail index applies). */
    fun getThumbnailContentIds(): List<String> = testThumbnailEpisodes

    /** Home rows of play history show at most 10 episodes. */
    fun shouldLimitHistory(): Boolean = true

    fun isSessionActive(): Boolean = TreasureData.getSessionId(null) != null

    fun refreshSession(context: Context) {
        TreasureData.startSession(context)
    }

    fun replaceQuery(url: String, query: String, replacement: String): String = url.replace(query, replacement)

    /** Swaps the last [extension] of [url] for [params], e.g. a.jpg with "?w=480" gives a?w=480. */
    fun appendImageParams(url: String, extension: String, params: String): String =
        if (url.endsWith(extension)) url.substring(0, url.length - extension.length) + params else url

    /** Shows the progress row once playback has begun; the date text is the episode label. */
    fun formatProgressText(position: Long, duration: Long, label: String?, progressLayout: View?): String {
        progressLayout?.visibility = if (position > 0 && duration > 0) View.VISIBLE else View.GONE
        return label ?: ""
    }

    /** "M月d日(E) HH:mm 放送" from the start time, and the end of streaming in the label. */
    fun bindBroadcastDate(context: Context, dateText: TextView?, labelText: TextView?, remindView: View?, startTs: Long, endTs: Long) {
        dateText?.text = SimpleDateFormat("M月d日(E) HH:mm", Locale.JAPAN).format(startTs)
        bindDateLabel(context, null, labelText, startTs, endTs)
    }

    /** "M/d HH:mmまで" from the end of streaming; the label reads NEW for a day after the start. */
    fun bindDateLabel(context: Context, dateText: TextView?, labelText: TextView?, startTs: Long, endTs: Long) {
        dateText?.text = context.getString(R.string.streaming_until, SimpleDateFormat("M/d HH:mm", Locale.JAPAN).format(endTs))
        val isNew = System.currentTimeMillis() - startTs in 0 until oneDayMillis()
        labelText?.visibility = if (isNew) View.VISIBLE else View.GONE
    }

    /** Minutes of [durationMs], e.g. 1440000 gives 24分. */
    fun setDurationText(view: TextView?, durationMs: Long) {
        view?.visibility = View.VISIBLE
        view?.text = view?.context?.getString(R.string.duration_minutes, durationMs / 60000)
    }

    fun applyItemMargin(context: Context, view: View) {
        val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val margin = AppConfigHelper.dpToPxRounded(4, context)
        params.setMargins(margin, params.topMargin, margin, params.bottomMargin)
        view.layoutParams = params
    }

    /** Sets the size of [view]; a value of -1 or less keeps that side. */
    fun setItemSize(view: View?, width: Int, height: Int) {
        val params = view?.layoutParams ?: return
        if (width >= 0) params.width = width
        if (height >= 0) params.height = height
        view.layoutParams = params
    }

    fun loadPreviewImage(context: Context, url: String?, view: ImageView) {
        if (!url.isNullOrEmpty()) Picasso.get().load(url).placeholder(R.drawable.place_holder).into(view)
    }

    /** One chip per popular performer in the section's flow; a tap searches the name. */
    fun setupPopularPerformer(view: View, context: Context, listener: EventAdapter?) {
        val flow = view.findViewById<Flow>(R.id.flow_popular_performer) ?: return
        val parent = flow.parent as ViewGroup
        val ids = popularPerformers.map { name ->
            val chip = TextView(context)
            chip.id = View.generateViewId()
            chip.text = name
            chip.setOnClickListener { listener?.onSearch(name) }
            parent.addView(chip)
            chip.id
        }
        flow.referencedIds = ids.toIntArray()
    }

    /** Campaign preview frames by episode id: the thumbnail URL, then the sprite frames (ScrubRange). */
    private val thumbnailMap = HashMap<String, ArrayList<Any>>()

    fun getThumbnailMap(): HashMap<String, ArrayList<Any>> = thumbnailMap

    /** Genre ids the user saved, as an SQL list such as (1,3); [cache] keeps it until cleared. */
    object StringListTypeToken {
        @JvmField val cache = HashMap<String, String>()

        fun toSqlInList(context: Context): String = cache.getOrPut("genres") {
            PreferenceStore.getGenreMap(context).keys.joinToString(",", "(", ")") { it.toInt().toString() }
        }
    }
}

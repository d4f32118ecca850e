package jp.telrolix.vplayer.free.Control

import android.app.Activity
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.Interface.EventAdapter
import com.treasuredata.android.TreasureData
import com.squareup.picasso.Picasso
import androidx.constraintlayout.helper.widget.Flow
import android.widget.ImageView
import android.view.ViewGroup
import android.app.AlarmManager
import android.app.Dialog
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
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
import jp.telrolix.vplayer.free.Model.InterestItem
import jp.telrolix.vplayer.free.Model.Postcode
import jp.telrolix.vplayer.free.UI.Questionaire.InterestFragment
import jp.telrolix.vplayer.free.UI.Questionaire.QuestionnaireApi
import jp.telrolix.vplayer.free.Model.Campaign
import jp.telrolix.vplayer.free.Model.Category
import jp.telrolix.vplayer.free.Model.ContentItem
import jp.telrolix.vplayer.free.Model.Episode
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
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.Date
import java.text.ParsePosition
import jp.telrolix.vplayer.free.Model.ItemChat
import com.google.firebase.firestore.ListenerRegistration
import android.os.Looper
import android.os.Handler
import android.app.AlertDialog
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import androidx.core.content.ContextCompat
import jp.telrolix.vplayer.free.Interface.ImageCallback
import jp.telrolix.vplayer.free.Model.DetailModel
import jp.telrolix.vplayer.free.Model.RatingModel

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

    /** Swaps the last [extension] of [url] for [params], e.g. a.jpg with "?w=480" gives a?w=480. */
    fun appendImageParams(url: String, extension: String, params: String): String =
        if (url.endsWith(extension)) url.substring(0, url.length - extension.length) + params else url

    /** Minutes of [durationMs], e.g. 1440000 gives 24分. */
    fun setDurationText(view: TextView?, durationMs: Long) {
        view?.visibility = View.VISIBLE
        view?.text = view?.context?.getString(R.string.duration_minutes, durationMs / 60000)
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

    /** Genre ids the user saved, as an SQL list such as (1,3); [cache] keeps it until the saved genres change. */
    object StringListTypeToken {
        @JvmField val cache = HashMap<String, String>()

        fun toSqlInList(context: Context): String = cache.getOrPut("genres") {
            PreferenceStore.getGenreMap(context).keys.joinToString(",", "(", ")") { it.toInt().toString() }
        }
    }
    /** 郵便番号の問い合わせ（アンケート送信時） */
    private var questionnaireApi: QuestionnaireApi? = null

    /** アンケートの郵便番号を問い合わせ、結果を listener に返す */
    fun submitQuestionnaire(context: Context?, birthDate: String?, postcode: String, gender: String, listener: QuestionnaireApi.QuestionnaireListener) {
        val ctx = context ?: return
        releaseResources()
        val api = QuestionnaireApi(ctx)
        api.setListener(listener)
        questionnaireApi = api
        api.fetchQuestionnaireDto(Postcode().apply { code = postcode })
    }

    /** アンケート画面を閉じたときに問い合わせを止める */
    fun releaseResources() {
        questionnaireApi?.clearListener()
        questionnaireApi?.job?.cancel()
        questionnaireApi = null
    }

    /** オンボーディングの興味カテゴリー選択画面。選んだ ID を interest_key に保存して onFinish を呼ぶ */
    fun createOnboardingFragment(context: Context, prefs: SharedPreferences, location: String, onFinish: () -> Unit): Fragment {
        val fragment = InterestFragment.newInstance()
        fragment.setListener(object : InterestFragment.Callback {
            override fun onItemsSelected(items: List<InterestItem>) {
                prefs.edit().putString("interest_key", items.joinToString(",") { it.id.toString() }).apply()
                AnalyticsEvents.logEventWithLocation(context, "complete_questionnaire_interest", location,
                    hashMapOf<String, Any>("screen_type" to location), true)
                onFinish()
            }

            override fun onNext() {
                onFinish()
            }
        })
        return fragment
    }
    /** The keyword feed (keyword_url) loaded at start-up */
    fun getKeywordList(): ArrayList<String> = keywords

    /** The popular-performer feed loaded at start-up */
    fun getPopularPerformers(): ArrayList<String> = popularPerformers
    /** 再生中のエピソード */
    @JvmField var currentEpisode: Episode? = null

    /** ジャンル名のジャンル ID（genres テーブル。なければ -1） */
    fun getGenreIdByName(context: Context, name: String): Int =
        CatalogDbHelper.getInstance(context).readableDatabase
            .rawQuery("SELECT genre_id FROM genres WHERE name = ?", arrayOf(name)).use {
                if (it.moveToFirst()) it.getInt(0) else -1
            }

    /** 画像 URL の marker（".jpg" など）の後ろにクエリを付ける */
    fun appendUrlQuery(url: String, marker: String, query: String): String = url.replace(marker, marker + query)

    fun replaceUrlParam(url: String, from: String, to: String): String = url.replace(from, to)

    fun setMargins(view: View?, left: Int, top: Int, right: Int, bottom: Int) {
        val params = view?.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        params.setMargins(left, top, right, bottom)
        view.layoutParams = params
    }

    /** タブレットではリストの行の左右に余白を付ける */
    fun adjustItemView(context: Context, view: View) {
        if (!isTabletLayout()) return
        val padding = DisplayUtils.dpToPx(context, 16f).toInt()
        view.setPadding(padding, view.paddingTop, padding, view.paddingBottom)
    }

    /** 放送日（oa_start_date）の表示 */
    fun formatInfoLabel(position: Long, duration: Long, onAirDate: String?, progress: View?): String {
        val millis = toMillis(onAirDate ?: "", AppConfigHelper.dateFormat)
        return if (millis > 0) SimpleDateFormat("M月d日(E)放送", Locale.JAPAN).format(millis) else ""
    }

    /** 配信開始から 1 日は「NEW」、終了まで 1 日を切ると「まもなく終了」 */
    fun applyDateStyle(context: Context, dateText: TextView?, labelText: TextView?, startTs: Long, endTs: Long) {
        val now = System.currentTimeMillis()
        val label = when {
            endTs - now in 0..oneDayMillis() -> "まもなく終了"
            now - startTs in 0..oneDayMillis() -> "NEW"
            else -> ""
        }
        labelText?.text = label
        labelText?.visibility = if (label.isEmpty()) View.GONE else View.VISIBLE
    }

    fun applyWatchingDateStyle(context: Context, dateText: TextView?, labelText: TextView?, remindTime: View?, startTs: Long, endTs: Long) {
        applyDateStyle(context, dateText, labelText, startTs, endTs)
        remindTime?.visibility = labelText?.visibility ?: View.GONE
    }

    private val guideTimeFormat = SimpleDateFormat("yyyyMMddHHmm", Locale.JAPAN)

    /** 番組表の日時（yyyyMMddHHmm。24時以降も可）をミリ秒に */
    fun parseMillis(dateTime: String): Long = toMillis(dateTime, guideTimeFormat)

    fun minutesBetween(start: String, end: String): Int = ((parseMillis(end) - parseMillis(start)) / 60000).toInt()

    fun resolveImageUrl(image: String, channel: String): String = image

    /** タブレットではダイアログを画面幅の 2/3 に */
    fun adjustDialog(dialog: Dialog?) {
        if (!isTabletLayout()) return
        dialog?.window?.setLayout(getScreenWidth() * 2 / 3, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /** 番組表の既定の日付（yyyyMMdd、5 時までは前日） */
    fun getDefaultDateTime(): String {
        val calendar = Calendar.getInstance()
        if (calendar.get(Calendar.HOUR_OF_DAY) < 5) calendar.add(Calendar.DATE, -1)
        return SimpleDateFormat("yyyyMMdd", Locale.JAPAN).format(calendar.time)
    }

    /** 地域（tokyo / bs / bs_4k）の番組表 */
    fun getGuide(area: String): ProgramGuideResponse? = when (area) {
        "tokyo" -> tokyoGuide
        "bs" -> bsGuide
        else -> bs4kGuide
    }

    /** 後で見るの期限通知のアラーム番号 */
    fun alarmCodeOf(episodeId: String): Int = episodeId.hashCode()

    private fun expirationAlarm(context: Context, code: Int): PendingIntent? = PendingIntent.getBroadcast(
        context, code, Intent().setClassName(context, "jp.telrolix.vplayer.free.Services.ItemExpirationReceiver"),
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
    )

    fun hasExpirationAlarm(context: Context, code: Int): Boolean = expirationAlarm(context, code) != null

    fun cancelExpirationAlarm(context: Context, alarmManager: AlarmManager, code: Int) {
        val alarm = expirationAlarm(context, code) ?: return
        alarmManager.cancel(alarm)
        alarm.cancel()
    }

    /** 日付だけの書式（カタログの日付文字列を読む） */
    @JvmField val DATE_FORMAT_DAY: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN)

    /** Chat ids the admin link opened: the VOD chat and the live chat an admin may moderate */
    @JvmField var lastSearchQuery = ""
    @JvmField var rankingIds = ""

    /** Tag of the streamer login dialog shown by the episode screen */
    const val streamerLoginDialogTag = "streamer_login"

    fun dialogTag(): String = "streamer_login_user_name"

    private var totalChatsListener: ListenerRegistration? = null
    private var reactionPending = false

    fun setTotalChatsListener(registration: ListenerRegistration?) {
        totalChatsListener?.remove()
        totalChatsListener = registration
    }

    fun hasPendingReaction(): Boolean = reactionPending

    fun setReactionPending(pending: Boolean) {
        reactionPending = pending
    }

    /** Reaction types as stored in the reaction_live table */
    fun reactionId1(): String = "1"
    fun reactionId2(): String = "2"
    fun reactionId3(): String = "3"
    fun reactionId4(): String = "4"

    /** Reaction count fields of a chat comment */
    fun reactionCountKey1(): String = "reaction_1"
    fun reactionCountKey2(): String = "reaction_2"
    fun reactionCountKey3(): String = "reaction_3"
    fun reactionCountKey4(): String = "reaction_4"

    /** "[1, 3]" (a stored reaction set) to its types */
    fun parseReactions(text: String?): MutableList<String> =
        text.orEmpty().trim('[', ']').split(",").map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()

    /** Shows the reaction counts of a comment and marks the user's own reactions */
    fun bindChatItem(context: Context, itemView: View, chat: ItemChat) {
        val mine = parseReactions(chat.userIcon)
        val counts = longArrayOf(chat.reaction_1, chat.reaction_2, chat.reaction_3, chat.reaction_4)
        val layouts = intArrayOf(R.id.layout_reaction_1, R.id.layout_reaction_2, R.id.layout_reaction_3, R.id.layout_reaction_4)
        val ids = arrayOf(reactionId1(), reactionId2(), reactionId3(), reactionId4())
        for (i in 0..3) {
            val layout = itemView.findViewById<View>(layouts[i]) ?: continue
            layout.findViewById<TextView>(R.id.tv_reaction_count)?.text = counts[i].toString()
            layout.isSelected = mine.contains(ids[i])
        }
    }

    /** Keeps a poster name to half of the shorter screen side */
    fun adjustNameWidth(context: Context, view: TextView, screenMinSize: Int) {
        if (screenMinSize > 0) view.maxWidth = screenMinSize / 2
    }

    fun formatTime(date: Date?): String = if (date == null) "" else SimpleDateFormat("HH:mm", Locale.JAPAN).format(date)

    fun formatExpandedTime(date: Date?): String = if (date == null) "" else SimpleDateFormat("M/d HH:mm", Locale.JAPAN).format(date)

    /** A catalogue date read with the given format, shown as a long Japanese date ("" if unreadable) */
    fun formatDate(text: String, format: SimpleDateFormat): String {
        val date = format.parse(text, ParsePosition(0)) ?: return ""
        return AppConfigHelper.formatDateLongJa(date)
    }

    /** A CMS date ("yyyy-MM-dd'T'HH:mm:ss"), or null */
    fun parseDate(text: String): Date? = dateFormatter().parse(text, ParsePosition(0))

    /** Opens the soft keyboard for the focused view after a delay */
    fun showKeyboardDelayed(context: Context, delayMs: Int) {
        Handler(Looper.getMainLooper()).postDelayed({
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        }, delayMs.toLong())
    }

    // ---- episode detail and watch later ----

    fun getExternalServices(): ArrayList<ExternalServices> = externalServices

    /** The favourite count as shown: 12345 gives "12,345". */
    fun buildDurationText(count: Long): CharSequence = java.text.NumberFormat.getNumberInstance(Locale.US).format(count)

    private fun catalogDate(date: String?): Date? =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN).parse(date ?: "", ParsePosition(0))

    /** The time of a catalogue date: "2024-05-01 23:59:00" gives "23:59", an unreadable one "". */
    fun formatBroadcastEnd(date: String?): String =
        catalogDate(date)?.let { SimpleDateFormat("HH:mm", Locale.JAPAN).format(it) } ?: ""

    /** A chat time such as "5/1 21:30"; "" for none. */
    fun formatLocalDate(date: Date?): String =
        if (date == null) "" else SimpleDateFormat("M/d HH:mm", Locale.JAPAN).format(date)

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

    /**
     * Whether the watch-later episode (by episode or mdas id) stops streaming within [minutes]
     * from now, or is unknown: then it has no expiry notice to keep.
     */
    fun setLaterEntry(context: Context, episodeId: String, mdasId: String, minutes: Int): Boolean {
        val end = watchLaterEnd(context, episodeId, mdasId) ?: return true
        return end.time - System.currentTimeMillis() <= minutes * 60_000L
    }

    /** The streaming end of an episode, looked up by its episode or mdas id. */
    fun watchLaterEnd(context: Context, episodeId: String, mdasId: String): Date? {
        val cursor = CatalogDbHelper.getInstance(context).readableDatabase.rawQuery(
            "SELECT streaming_end_date FROM episodes WHERE episode_id = ? OR mdas_id = ? OR episode_id = ? OR mdas_id = ?",
            arrayOf(episodeId, episodeId, mdasId, mdasId))
        cursor.use { return if (it.moveToFirst()) catalogDate(it.getString(0)) else null }
    }
    // Program detail and the episode lists

    @JvmField var currentRating: RatingModel? = null
    @JvmField var getGenreSearchList = false
    @JvmField var showPopupOnResume = false
    @JvmField var pendingFavoriteEpisode: Episode? = null
    @JvmField var pendingNotification: Episode? = null
    @JvmField var programDetailActive = false
    /** Whether the program's VOD chat opens with moderator rights. */
    @JvmField var vodChatUrl = false
    @JvmField var reactionSmileUrl = ""
    @JvmField var reactionLoveUrl = ""
    @JvmField var reactionSadUrl = ""
    @JvmField var reactionSurprisedUrl = ""

    fun getSnsMediaList(): List<ProgramMediaDetail> = programMedias

    /**
     * Adds a section title before the items of one kind: an Episode title row (kind 3) before
     * episodes (type 2), a DetailModel title row (count 3) before programs (type 4).
     */
    fun addSectionHeader(title: String, type: Int, items: ArrayList<Any>) {
        if (type == 4) {
            items.add(DetailModel().apply { count = 3; shortTitle = title })
        } else {
            items.add(Episode().apply { kind = 3; summary = title })
        }
    }

    /** The user's own rating of a program: columns program_id, rating_value. */
    fun queryUserRating(context: Context, programId: String): Cursor? =
        CatalogDbHelper.getInstance(context).readableDatabase
            .rawQuery("SELECT program_id, rating_value FROM ratings WHERE program_id = ?", arrayOf(programId))

    /** The label followed by the icon, drawn at the label's text size. */
    fun textWithIcon(context: Context, label: String, iconRes: Int): CharSequence {
        val builder = SpannableStringBuilder("$label  ")
        val icon = ContextCompat.getDrawable(context, iconRes) ?: return builder
        val size = (14 * context.resources.displayMetrics.scaledDensity).toInt()
        icon.setBounds(0, 0, size, size)
        builder.setSpan(ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), builder.length - 1, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    /** The partner service's page for a program; the program id is only logged by callers. */
    fun buildServiceUrl(serviceUrl: String?, programId: String?): String = serviceUrl ?: ""

    /** Asks to add the pending episode's program to the favourites; yes goes to the callback. */
    fun showFavoritePopup(activity: Activity, isUpcoming: Boolean, callback: ImageCallback, screenType: String) {
        val episode = pendingFavoriteEpisode ?: return
        AlertDialog.Builder(activity)
            .setMessage(R.string.favorite_popup_message)
            .setPositiveButton(R.string.favorite_button) { _, _ ->
                callback.loadEpisodeThumbnail(episode.note, episode.series, episode, 0, !isUpcoming, null, true)
            }
            .setNegativeButton(R.string.rating_to_do_after, null)
            .show()
    }

    fun loadImage(context: Context, url: String?, view: ImageView?) {
        if (view == null) return
        Picasso.get().load(if (url.isNullOrEmpty()) null else url).placeholder(R.drawable.place_holder)
            .error(R.drawable.place_holder).into(view)
    }

    private fun formatDuration(secs: Long): String = if (secs < 60) "${secs}秒" else "${secs / 60}分"

    fun setDuration(view: TextView?, millis: Long) {
        view?.text = formatDuration(millis / 1000)
    }

    /** "23:00" from "yyyy-MM-dd HH:mm:ss"; "" when it does not parse. */
    fun formatEndTime(endDate: String?): String {
        val date = AppConfigHelper.dateFormat.parse(endDate ?: "", ParsePosition(0)) ?: return ""
        return SimpleDateFormat("H:mm", Locale.JAPANESE).format(date)
    }

    /** Sets a view's size; a negative value keeps the layout constant (MATCH_PARENT, WRAP_CONTENT). */
    fun resizeView(view: View?, width: Int, height: Int) {
        val params = view?.layoutParams ?: return
        params.width = width
        params.height = height
        view.layoutParams = params
    }

    /** A card's width in the tablet layout: a third of the screen. */
    fun getThumbnailWidth(): Int = getScreenWidth() / 3
    /** Count handed to the announcement detail opened from the list */
    const val ANNOUNCEMENT_DETAIL = 0

    fun getArticles(): ArrayList<ContentItem> = articles

    /** A CMS date (GMT) shown as "yyyy.MM.dd" in local time; unreadable dates leave the view empty */
    fun bindDate(dateTime: String?, view: TextView?) {
        val format = dateFormatter()
        format.timeZone = TimeZone.getTimeZone("GMT")
        val date = format.parse(dateTime ?: "", ParsePosition(0))
        view?.text = if (date != null) SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN).format(date) else ""
    }

    /** The message a share sheet shows for the shared text */
    fun buildShareMessage(text: String): String = text
}

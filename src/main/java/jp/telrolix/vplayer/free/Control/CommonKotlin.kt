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
import android.app.AlertDialog
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.squareup.picasso.Picasso
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.Interface.ImageCallback
import jp.telrolix.vplayer.free.Model.DetailModel
import jp.telrolix.vplayer.free.Model.Episode
import jp.telrolix.vplayer.free.Model.RatingModel
import java.text.ParsePosition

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

    /** Puts the image parameters after the file suffix: "a.jpg" with "?w=320" gives "a.jpg?w=320". */
    fun appendImageParams(url: String?, suffix: String, params: String): String =
        (url ?: "").replace(suffix, suffix + params)

    fun replaceQueryParam(url: String, old: String, new: String): String = url.replace(old, new)

    /** A list row's thumbnail takes 2/5 of the screen width at 16:9. */
    fun setupItemLayout(context: Context, itemView: View) {
        val thumbnail = itemView.findViewById<View>(R.id.imgThumbnail) ?: return
        val width = context.resources.displayMetrics.widthPixels * 2 / 5
        val params = thumbnail.layoutParams
        params.width = width
        params.height = width * 9 / 16
        thumbnail.layoutParams = params
    }

    /**
     * Broadcast date and length of an episode row, e.g. "1月1日(月)放送分 30分". The progress
     * row shows only when a play position is stored.
     */
    fun formatEpisodeDate(position: Long, durationSecs: Long, onAirDate: String?, progressLayout: View?): String {
        progressLayout?.visibility = if (position > 0) View.VISIBLE else View.GONE
        val date = AppConfigHelper.dateFormat.parse(onAirDate ?: "", ParsePosition(0))
        val onAir = if (date != null) SimpleDateFormat("M月d日(E)放送分 ", Locale.JAPANESE).format(date) else ""
        return onAir + formatDuration(durationSecs)
    }

    /** "NEW" for an episode out for less than a day, "まもなく終了" for one ending within a day. */
    fun updateEpisodeLabel(context: Context, dateView: TextView?, labelView: TextView?, startTs: Long, endTs: Long) {
        val now = System.currentTimeMillis()
        val text = when {
            startTs in 1..now && now - startTs < oneDayMillis() -> context.getString(R.string.label_new)
            endTs > now && endTs - now < oneDayMillis() -> context.getString(R.string.label_end_soon)
            else -> ""
        }
        labelView?.text = text
        labelView?.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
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
}

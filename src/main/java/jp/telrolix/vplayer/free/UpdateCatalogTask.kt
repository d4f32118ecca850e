/*
 * Refreshes the app's catalog each time a task is built: it downloads JSON feeds and Retrofit
 * endpoints, writes some into SQLite tables through the nested JsonParser subclasses, and stores
 * the rest in CommonKotlin or SharedPreferences. Building the task calls loadDataFromUrl. That
 * runs loadAllData on Dispatchers.IO inside a main-thread scope backed by a SupervisorJob, then
 * saves notification read marks and calls the listener on the main thread. Loader groups run
 * concurrently, and most loaders catch and log their own errors through CommonKotlin.logError, so
 * one bad feed normally leaves the others running. Parsers share the database from CatalogDbHelper
 * and the companion's string buffers, and several of them clear their table as soon as they are
 * constructed.
 */
package jp.telrolix.vplayer.free

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.util.JsonReader
import android.util.JsonToken
import androidx.preference.PreferenceManager
import com.example.example.ComingSoonProgram
import com.example.example.FanProgram
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import javax.net.ssl.HttpsURLConnection
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.Logger
import jp.telrolix.vplayer.free.Control.StringTriple
import jp.telrolix.vplayer.free.Interface.ActionCallback
import jp.telrolix.vplayer.free.Model.Announcement
import jp.telrolix.vplayer.free.Model.Campaign
import jp.telrolix.vplayer.free.response.AnnouncementDataResponse
import jp.telrolix.vplayer.free.response.CampaignResponse
import jp.telrolix.vplayer.free.response.HomeSectionResponse
import jp.telrolix.vplayer.free.response.KeywordResponse
import jp.telrolix.vplayer.free.response.VodChatResponse
import jp.telrolix.vplayer.free.retrofit.ApiService
import jp.telrolix.vplayer.free.retrofit.RetrofitProvider
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response

/**
 * Downloads catalog data and stores it in [CommonKotlin].
 */
open class UpdateCatalogTask(mContext: Context, mListener: ActionCallback) {
    /**
     * Supplies resources, preferences, package info and the database helper to every loader and to
     * the inner parser classes.
     */
    private val context: Context
    /**
     * Its onAction runs on the main thread, because saveReadMarks is called from the coroutine
     * that loadDataFromUrl launches on Dispatchers.Main.
     */
    private val listener: ActionCallback

    /**
     * Null when RetrofitProvider returns no Retrofit instance. Most Retrofit-based loaders then
     * skip the request and store an empty list. loadKeyWords stores nothing, and loadCampaign
     * leaves the campaign list cleared.
     */
    private var apiService: ApiService?
    private val job: CompletableJob = SupervisorJob()
    /**
     * Because of the main dispatcher, the launched body, and with it saveReadMarks and the
     * listener, runs on the main thread. Only the async block in loadDataFromUrl moves the
     * downloads onto Dispatchers.IO.
     */
    private val scope: CoroutineScope = CoroutineScope(job + Dispatchers.Main)
    /**
     * This handler only logs. If loadAllData throws, await rethrows, saveReadMarks is skipped, and
     * listener.onAction is never called.
     */
    private val myExceptionHandler: CoroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        throwable.printStackTrace()
    }

    /**
     * Maps a notification id to the same id as text. NotificationParser fills it on an IO thread
     * during loadNotification, and saveReadMarks reads it on the main thread only after await, so
     * the two do not run at once within a refresh. A notification with no numeric id adds key null
     * with the value "null".
     */
    private val readMarkCache: HashMap<Long?, String>?
    private var updateState: UpdateState? = null

    /**
     * Default SharedPreferences. It is assigned before loadDataFromUrl because loadAllData,
     * ConfigParser and UpdateUserPropertyParser read and write it.
     */
    private val prefs: SharedPreferences

    /**
     * Carries no data; code here only checks, through getState, whether a value exists.
     * loadUpdateInfo leads to a non-null value both when the feed lists the installed versionName
     * and when the version check throws.
     */
    class UpdateState

    init {
        // Runs before the second init block, because init blocks run in declaration order. The !!
        // throws NullPointerException when isUpdateCatalog() returns null, so construction fails
        // before any download starts.
        CommonKotlin.isUpdateCatalog()!!.putInt("Update", 0)
    }

    init {
        this.context = mContext
        this.listener = mListener
        // getRetrofit may return null; the ?. operator then leaves apiService null instead of
        // throwing.
        val ret = RetrofitProvider.getRetrofit(mContext)
        apiService = ret?.create(ApiService::class.java)
        // Starts empty for every task, so read marks from earlier refreshes are not merged in.
        readMarkCache = HashMap()
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext)
        // The last step of construction, after every field the loaders read has been assigned.
        // Dispatchers.Main dispatches the launched body to the main thread's queue, so the body
        // does not run inside this call.
        loadDataFromUrl()
    }

    fun cancel() {
        // This cancels job as well, so a load in progress stops and listener.onAction is not called.
        scope.cancel()
    }

    /**
     * Exposes the task's scope, so callers can launch work that ends together with cancel().
     */
    fun getScope(): CoroutineScope {
        return scope
    }

    /**
     * Written from a background loader, so the value is only settled once the listener's onAction
     * has run.
     */
    fun getState(): UpdateState? {
        return updateState
    }

    /**
     * Returns the SupervisorJob behind scope; cancelling it ends scope the same way cancel() does.
     */
    fun getJob(): CompletableJob {
        return job
    }

    /**
     * Starts the whole refresh. The handler only logs, the body runs on the main thread, and the
     * network and database work runs in the async child on Dispatchers.IO. await suspends without
     * blocking the main thread until every group in loadAllData has ended.
     */
    fun loadDataFromUrl() {
        scope.launch(myExceptionHandler) {
            // Resets the shared status text and loading flag on the main thread before any
            // download begins.
            AppConfigHelper.statusText = ""
            CommonKotlin.setLoading(false)
            val res = async(Dispatchers.IO) {
                // The task is passed in so that loadAllData can reach the private loaders through
                // with(task).
                loadAllData(this@UpdateCatalogTask)
            }
            res.await()
            // Runs only after all groups have finished, so readMarkCache holds every notification
            // accepted in this run when it is serialised.
            saveReadMarks()
            // Here this is the launched coroutine's own scope, so only that finishing coroutine is
            // cancelled; the task's scope and job stay active.
            this.cancel()
        }
    }

    /**
     * Each group runs concurrently in its own child coroutine; the loads of a group run one after
     * another, so an exception from one skips the rest of its group. Returns when every group has
     * ended. genres_order is loaded before the genre feed that reads it, and the timeline before
     * the play counts that update its episodes.
     */
    private suspend fun loadAllData(task: UpdateCatalogTask) = coroutineScope {
        // Each launch below inherits Dispatchers.IO from the async block that called this
        // function, so the groups run on background threads.
        with(task) {
            launch { loadGenresOrder(); loadProgram(); loadRankings() }
            launch { loadUpdateInfo(); loadRemoteConfig() }
            launch { loadNotification() }
            launch { loadAnalytics(); loadAnnouncement(); loadCampaign() }
            launch { loadTimeline(); loadPlaycount(); loadEditorChoice(); loadRating(); loadProgramRating() }
            launch { loadLiveUrl(); loadIncident(); loadHomeSection() }
            launch { loadKeyWords(); loadComingSoonProgram(); loadFanProgram(); loadTestThumbnailEpisodes() }
            launch { loadOtherServices(); loadBodParaviAd(); loadPopularPerformers(); loadSponsorTab(); loadVodChat() }
            launch { loadRelatedEpisode(); loadSeason(); loadSkipPreroll(); loadSocialMedia() }
            // The instance info request is made only while this flag is true.
            // UpdateUserPropertyParser turns the flag off as soon as it opens a response object,
            // so later refreshes skip the request.
            launch {
                if (prefs.getBoolean("age_gender_property_upgrade_app", false)) {
                    loadInstanceInfo()
                }
            }
        }
    }

    /**
     * This runs once. After "save_notification" is true, the cache is never written again.
     * listener.onAction is called on every path.
     */
    fun saveReadMarks(){
        // Reads the default preferences directly; this is the same file that the prefs field
        // refers to.
        val isSaved = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("save_notification",false)
        if (!isSaved) {
            // An empty cache writes no JSON, yet the flag below is still set, so later runs skip
            // saving even when notifications arrive. Example: the cache {5:"5", 7:"7"} is written
            // by Gson as a JSON object with the keys "5" and "7".
            if (readMarkCache != null && readMarkCache.size > 0) {
                val gson = Gson()
                context?.let {
                    val json = gson.toJson(readMarkCache)
                    PreferenceManager.getDefaultSharedPreferences(it).edit()
                            .putString("mark_read_notification",json).apply()
                }
            }
            // apply() updates the in-memory value at once and writes to disk in the background, so
            // a second call in the same process already sees true.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("save_notification",true).apply()
        }
        listener.onAction()
    }

    /**
     * Called from AppVersionParser while it parses on an IO thread.
     */
    fun setState(state: UpdateState?) {
        updateState = state
    }

    /**
     * Sets td_flag to true first; AnalyticsParser then sets it back to false when the feed lists
     * the installed versionName or "all". If the download or the parse fails, the flag stays true.
     * When isDisabledStub() is true the path is appended to AppConfigHelper.baseUrl; otherwise the
     * resource string is used on its own.
     */
    @Throws(IOException::class)
    private suspend fun loadAnalytics() {
        // Analytics情報取得
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putBoolean("td_flag", true).apply()
        // Declared outside the try so the catch can log the URL; it is still "" if building it
        // throws.
        var url_str = ""
        try {
            val base_url_str = AppConfigHelper.baseUrl + context.getString(R.string.analytics_url)
            url_str = if (AppConfigHelper.isDisabledStub()) {
                base_url_str
            } else {
                context.getString(R.string.analytics_url)
            }
            val analytics_url = URL(url_str)
            val analytics_parser = AnalyticsParser(context)
            analytics_parser.readFrom(analytics_url.openStream())
        } catch (e: Exception) {
            // JSON and number-format errors are logged with the shared json_error_format message.
            // Every other exception logs its own message, which Kotlin turns into the text "null"
            // when absent, and prints a stack trace. Most loaders below follow the same split.
            if (e is NumberFormatException ||
                e is JSONException ||
                e is MalformedJsonException ||
                e is JsonParseException
            ) {
                val msg: String = context.getString(R.string.json_error_format)
                val cat: String = context.getString(R.string.str_analytics)
                CommonKotlin.logError(msg, url_str, cat)
            } else {
                val msg: String = e.message.toString()
                val cat: String = context.getString(R.string.str_analytics)
                CommonKotlin.logError(msg, url_str, cat)
                e.printStackTrace()
            }
        }
    }

    /**
     * Fetches posts through a query string, drops expired ones, sorts the rest newest first and
     * stores them in CommonKotlin.announcements.
     */
    @Throws(IOException::class)
    private suspend fun loadAnnouncement() {
        // Announcement情報取得
        try {
            // Asks for Android posts in the PUBLISHED stage, with the fields the Announcement
            // model reads, including the endDateTime used for expiry below.
            val st = """{postarticles(where: { androidPlatform: true},stage:PUBLISHED) { id, title, slug, date, datatime, createdAt, coverImage { id, url }, body, keyWord, type, isAnnouncementSurvey, endDateTime}}"""
            val response = apiService?.getAnnouncements(st)
            // A reply other than 200 is logged with its error body, but processing goes on with
            // whatever body unwrapResponse gives back.
            if (response != null && response.code() != 200) {
                val errorBody = response.errorBody()
                val raw = errorBody?.source().toString()
                val baseUrl: String = context.resources.getString(R.string.graphcms_base_url)
                val cat: String = context.getString(R.string.str_announcement)
                CommonKotlin.logError(raw, baseUrl, cat)
            }
            val body: AnnouncementDataResponse? = CommonKotlin.unwrapResponse(response)?.body()
            val sss = body?.data?.entriesDetails
            if (sss != null) {
                // set createdAt to datatime if datatime is null
                for (ss in sss) {
                    if (ss.dateTime == null) {
                        ss.dateTime = ss.createdAt
                    }
                }
                // remove expired announcements
                val now = System.currentTimeMillis()
                // Entries without endDateTime are kept. Example: with now at 5,000 ms, an end that
                // toMillis turns into 4,000 drops the entry, while 6,000 keeps it.
                val filtered: List<Announcement> = sss.filter { ss ->
                    // is expired endDateTime
                    val endDateTime = ss.endDateTime
                    if (endDateTime != null &&
                        CommonKotlin.toMillis(endDateTime, CommonKotlin.dateFormatter()) < now
                    ) {
                        return@filter false
                    }
                    true
                }
                // newest first
                val sorted = filtered.toMutableList()
                // Comparing tb with ta sorts in descending order, so times 100 and 200 give 200
                // first. An entry whose dateTime is null is timed from an empty string passed to
                // toMillis.
                sorted.sortWith { a, b ->
                    val tb = CommonKotlin.toMillis(b?.dateTime ?: "", CommonKotlin.dateFormatter())
                    val ta = CommonKotlin.toMillis(a?.dateTime ?: "", CommonKotlin.dateFormatter())
                    tb.compareTo(ta)
                }
                // Receives a fresh list. It is replaced only when an entries list came back;
                // otherwise the previous announcements stay.
                CommonKotlin.announcements = sorted.toMutableList()
            }
        } catch (e: Exception) {
            // Rethrowing lets coroutine cancellation pass through; otherwise the generic catch
            // below would absorb it and log it as an error.
            if (e is CancellationException) throw e
            if (e is NumberFormatException ||
                e is JSONException ||
                e is MalformedJsonException ||
                e is JsonParseException
            ) {
                val msg: String = context.getString(R.string.json_error_format)
                val baseUrl: String = context.resources.getString(R.string.graphcms_base_url)
                val cat: String = context.resources.getString(R.string.str_announcement)
                CommonKotlin.logError(msg, baseUrl, cat)
            } else {
                // Only this branch also writes to Logger before the shared logError call.
                Logger.info(TAG, "error = ${e.message}")
                val msg: String = e.message.toString()
                val baseUrl: String = context.resources.getString(R.string.graphcms_base_url)
                val cat: String = context.resources.getString(R.string.str_announcement)
                CommonKotlin.logError(msg, baseUrl, cat)
            }
        }
    }

    /**
     * Rebuilds the shared campaign list, keeping only campaigns whose period contains the current
     * time.
     */
    @Throws(IOException::class)
    private suspend fun loadCampaign() {
        // Campaign API情報取得
        var url_str = ""
        try {
            url_str = context.getString(R.string.campaign_url)
            val campaign: ArrayList<Campaign> = arrayListOf()
            val response = apiService?.getCampaign(url_str)
            val body: CampaignResponse? = response?.body()
            body?.campaigns?.let { campaign.addAll(it) }
            // Cleared before filtering, so a null apiService or null body leaves the list empty
            // rather than holding old campaigns.
            CommonKotlin.getCampaignList().clear()
            for (c in campaign) {
                val now = System.currentTimeMillis()
                // Adding 1 ms makes the start exclusive. Example: start 1,000 and end 2,000 accept
                // now from 1,001 to 1,999, and reject both 1,000 and 2,000. A null date from
                // parseDate makes !! throw, which ends in the catch below.
                val startTime = AppConfigHelper.parseDate(c.startDate)!! + 1L
                val endTime = AppConfigHelper.parseDate(c.endDate)!!
                if (now < endTime && startTime <= now) {
                    CommonKotlin.getCampaignList().add(c)
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Any failure, including a null date on a single campaign, ends here and passes an
            // empty list to setCampaigns.
            CommonKotlin.setCampaigns(arrayListOf())
            val msg: String = e.message.toString()
            val cat = "campaign"
            CommonKotlin.logError(msg, url_str, cat)
            e.printStackTrace()
        }
    }

    /**
     * Picks the timeline feed URL from preferences, and TimelineParser then refreshes the programs
     * and episodes tables. timeline_json_url equal to 1 selects the dev URL preference, and any
     * other value selects the normal one, each with a resource default.
     */
    @Throws(IOException::class)
    private suspend fun loadTimeline() {
        // Timeline情報取得
        var url_str = ""
        try {
            val timeline_json_url = prefs.getInt("timeline_json_url", 0)
            url_str = if (timeline_json_url == 1) {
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
            // A stored null becomes "", and URL("") throws MalformedURLException, which the catch
            // logs with its message.
            val timeline_url = URL(url_str)
            val timeline_parser = TimelineParser(context)
            // readFrom closes the stream when parsing ends, whether it succeeds or throws.
            timeline_parser.readFrom(timeline_url.openStream())
        } catch (e: Exception) {
            if (e is NumberFormatException ||
                e is JSONException ||
                e is MalformedJsonException ||
                e is JsonParseException
            ) {
                val msg = context.getString(R.string.json_error_format)
                val cat = context.getString(R.string.str_timeline)
                CommonKotlin.logError(msg, url_str, cat)
            } else {
                val msg = e.message.toString()
                val cat = context.getString(R.string.str_timeline)
                CommonKotlin.logError(msg, url_str, cat)
                e.printStackTrace()
            }
        }
    }

    /**
     * Action for download editor choice
     */
    private suspend fun loadEditorChoice() {
        // Downloads the editor choice list into the editor_choice table. Kotlin evaluates the
        // parser construction before the openStream argument, so the parser's init has already
        // emptied the table. A network failure therefore leaves editor_choice empty until a later
        // run succeeds.
        var url = ""
        try {
            val stubUrl = AppConfigHelper.baseUrl + this.context.getString(R.string.editor_choice)
            url = if (AppConfigHelper.isDisabledStub()) stubUrl else this.context.getString(
                R.string.editor_choice
            )
            val u: URL = URL(url)
            EditorChoiceParser(this.context).readFrom(u.openStream())
        } catch (e: Exception) {
            if (e is NumberFormatException || e is JSONException || e is MalformedJsonException || e is JsonParseException) {
                CommonKotlin.logError(
                    this@UpdateCatalogTask.context.getString(R.string.json_error_format),
                    url, this@UpdateCatalogTask.context.getString(R.string.str_editor_choice)
                )
            } else {
                CommonKotlin.logError(
                    e.message.toString(),
                    url, this@UpdateCatalogTask.context.getString(R.string.str_editor_choice)
                )
                e.printStackTrace()
            }
        }
    }

    /**
     * Action for download coming soon
     */
    private suspend fun loadComingSoonProgram() {
        // Resolved outside the try so the catch can always log it. A null apiService, response or
        // body stores an empty list, which replaces the old one.
        val url = context.getString(R.string.coming_soon_program)
        try {
            var programs = ArrayList<ComingSoonProgram>()
            apiService?.let { api ->
                val response = api.fetchComingSoonPrograms(url)
                programs = response?.body()?.comingSoonPrograms ?: ArrayList()
            }
            CommonKotlin.comingSoonPrograms = (programs)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            CommonKotlin.comingSoonPrograms =  ArrayList()
            CommonKotlin.logError(e.message.toString(), url, "ComingSoonProgram")
            e.printStackTrace()
        }
    }

    /**
     * Reads the comma-separated test thumbnail episodes from preferences
     */
    private suspend fun loadTestThumbnailEpisodes() {
        // Reads a comma-separated preference and makes no network request. Example: " 12, 34 " is
        // trimmed to "12, 34", split into "12" and " 34", and each piece trimmed, giving ["12",
        // "34"]. Empty pieces remain, so "12,,34" gives three entries with an empty middle one.
        val episodCsv =prefs.getString("test_thumbnail_episodes", "")?.trim() ?: ""
        // Cleared first so that a blank preference leaves an empty list rather than a previous
        // one.
        CommonKotlin.setTestThumbnailEpisodes(ArrayList())
        if (!episodCsv.equals("", true)) {
            val listEpisodes: List<String> = if (episodCsv.contains(",")) episodCsv.split(",") else listOf(episodCsv)
            CommonKotlin.setTestThumbnailEpisodes(ArrayList(listEpisodes.map{it.trim()}))
        }
    }

    /**
     * Action for download fan program
     */
    private suspend fun loadFanProgram() {
        // The fan_program_url preference overrides the resource URL. A stored value that is empty
        // or only whitespace falls back to the resource too.
        var url = prefs.getString(
            "fan_program_url",
            context.getString(R.string.fan_program)
        ) ?: context.getString(R.string.fan_program)
        try {
            if (url.trim().equals("")) url = context.getString(R.string.fan_program)
            var fanPrograms = ArrayList<FanProgram>()
            // Without apiService no request is made, and an empty list is stored.
            apiService?.let { api ->
                val response = api.fetchFanProgram(url)
                val programs = response?.body()
                fanPrograms = programs?.fanPrograms ?: ArrayList()
            }
            CommonKotlin.setFanPrograms(fanPrograms)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            CommonKotlin.setFanPrograms(ArrayList())
            CommonKotlin.logError(e.message.toString(), url, "Fan_Program")
            e.printStackTrace()
        }
    }

    /**
     * Action for download genre order
     */
    private suspend fun loadGenresOrder() {
        // Loads the ordered genre list into genres_order. GenreOrderParser clears that table in
        // its init before the stream is opened. After a failed download genres_order stays empty,
        // and GenreParser in loadProgram falls back to its built-in default names.
        var url = ""
        try {
            val stubUrl = AppConfigHelper.baseUrl + this.context.getString(R.string.genres_order)
            url = if (AppConfigHelper.isDisabledStub()) stubUrl else this.context.getString(
                R.string.genres_order
            )
            val u: URL = URL(url)
            GenreOrderParser(this.context).readFrom(u.openStream())
        } catch (e: Exception) {
            if (e is NumberFormatException || e is JSONException || e is MalformedJsonException || e is JsonParseException) {
                CommonKotlin.logError(
                    this@UpdateCatalogTask.context.getString(R.string.json_error_format),
                    url, this@UpdateCatalogTask.context.getString(R.string.str_genre)
                )
            } else {
                CommonKotlin.logError(
                    e.message.toString(),
                    url, this@UpdateCatalogTask.context.getString(R.string.str_genre)
                )
                e.printStackTrace()
            }
        }
    }

    /**
     * Action for download rating
     */
    private suspend fun loadRating() {
        // Downloads the rating feed. RatingParser replaces StringRegistry.items with the ids
        // listed under "program", and no database rows are written.
        var url = ""
        try {
            val stubUrl = AppConfigHelper.baseUrl + this.context.getString(R.string.check_rating)
            url = if (AppConfigHelper.isDisabledStub()) stubUrl else this.context.getString(
                R.string.check_rating
            )
            val u: URL = URL(url)
            RatingParser(this.context).readFrom(u.openStream())
        } catch (e: Exception) {
            if (e is NumberFormatException || e is JSONException || e is MalformedJsonException || e is JsonParseException) {
                CommonKotlin.logError(
                    this@UpdateCatalogTask.context.getString(R.string.json_error_format),
                    url, this@UpdateCatalogTask.context.getString(R.string.str_rating)
                )
            } else {
                CommonKotlin.logError(
                    e.message.toString(),
                    url,
                    this@UpdateCatalogTask.context.getString(R.string.str_rating)
                )
                e.printStackTrace()
            }
        }
    }

    /**
     * Chooses the home section URL in two steps and saves the fetched sections through
     * CommonKotlin.saveHomeSections. hideProgress is called only from the two catch blocks, not
     * after a successful save.
     */
    private suspend fun loadHomeSection() {
        var url = ""
        try {
            val homeSectionUrl = AppConfigHelper.baseUrl + context.getString(R.string.home_section_index)
            val defaultUrl = if (AppConfigHelper.isDisabledStub()) {
                homeSectionUrl
            } else {
                context.getString(R.string.home_section_index)
            }
            // The stored URL is only used when the second stub flag is off
            url = if (AppConfigHelper.isDisabledStubTwo()) {
                defaultUrl
            } else {
                prefs.getString("home_index_url", defaultUrl).toString()
            }

            // An empty home_index_url preference falls back to defaultUrl, which was chosen by the
            // first stub flag.
            if (url.isEmpty()) {
                url = defaultUrl
            }

            // The inner try handles request and parse errors, sorting them as the other loaders do
            // and hiding the progress indicator. The outer try covers URL selection.
            try {
                val response = CommonKotlin.unwrapResponse(apiService?.fetchHomeSection(url))

                // A missing or null body saves an empty list, which replaces any earlier sections.
                val list = (response?.body() as HomeSectionResponse?)?.homeSectionList ?: arrayListOf()
                CommonKotlin.saveHomeSections(list)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                CommonKotlin.apply {
                    val title = context.getString(R.string.str_home_section)
                    if (e is NumberFormatException
                        || e is JSONException
                        || e is MalformedJsonException
                        || e is JsonParseException
                    ) {
                        logError(context.getString(R.string.json_error_format), url, title)
                    } else {
                        Logger.info("UpdateCatalogTask", "error = " + e.message)
                        logError(e.message.toString(), url, title)
                    }

                }.also {
                    // apply returns CommonKotlin itself, so also calls hideProgress on the same
                    // object after the error is logged.
                    it.hideProgress()
                }
            }
        } catch (e: Exception) {
            CommonKotlin.apply {
                logError(e.message.toString(), url, context.getString(R.string.str_home_section))
                e.printStackTrace()
                hideProgress()
            }
        }
    }

    /**
     * Downloads the incident notice feed. NoticeParser may set CommonKotlin.popupInfo, and no
     * table is written.
     */
    private suspend fun loadIncident() {
        var url = ""
        try {
            val incidentUrl = AppConfigHelper.baseUrl + context.getString(R.string.incident_url)
            url = if (AppConfigHelper.isDisabledStub()) {
                incidentUrl
            } else {
                context.getString(R.string.incident_url)
            }
            NoticeParser(context).readFrom(URL(url).openStream())
        } catch (e: Exception) {
            CommonKotlin.apply {
                val title = context.getString(R.string.str_incident)
                if (e is NumberFormatException
                    || e is JSONException
                    || e is MalformedJsonException
                    || e is JsonParseException
                ) {
                    logError(context.getString(R.string.json_error_format), url, title)
                } else {
                    logError(e.message.toString(), url, title)
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Stores keywords and a server time offset, but only for a successful response; any other
     * status leaves both untouched. A thrown error stores an empty keyword list and leaves the
     * offset as it was.
     */
    private suspend fun loadKeyWords() {
        var url = ""
        try {
            url = if (AppConfigHelper.isDisabledStub()) {
                AppConfigHelper.baseUrl + context.getString(R.string.keyword_url)
            } else {
                context.getString(R.string.keyword_url)
            }

            val response = apiService?.fetchKeywords(url)
            if (response?.isSuccessful == true) {
                // headers().getDate parses the HTTP Date header and returns null when it is
                // missing or unreadable; the device clock is then used instead.
                val responseDate = response.headers().getDate("Date")
                val serverTime = responseDate?.time ?: System.currentTimeMillis()

                CommonKotlin.apply {
                    // Difference between server time and device uptime
                    val offset = serverTime - SystemClock.elapsedRealtime()
                    saveServerTimeOffset(offset)

                    val keywords = (response.body() as KeywordResponse?)?.keywords ?: arrayListOf()
                    saveKeywords(keywords)
                }
            }

        } catch (e: Exception) {
            if (e is CancellationException) throw e
            CommonKotlin.apply {
                saveKeywords(arrayListOf())
                logError(e.message.toString(), url, "Keyword")
                e.printStackTrace()
            }
        }
    }

    /**
     * live_url equal to 1 selects the dev stream URL preference, and any other value selects the
     * normal one, both with resource defaults. The ?: "" covers the whole if expression, and an
     * empty URL makes URL() throw into the catch.
     */
    private suspend fun loadLiveUrl() {
        var url = ""
        try {
            url = if (prefs.getInt("live_url", 0) == 1) {
                prefs.getString(
                    "dev_live_stream_url",
                    context.getString(R.string.default_dev_live_stream_url)
                )
            } else {
                prefs.getString(
                    "live_stream_url",
                    context.getString(R.string.default_live_stream_url)
                )
            } ?: ""

            // LiveParser clears the lives table while it is being constructed, before openStream
            // runs, so a failed download leaves lives empty.
            LiveParser(context).readFrom(URL(url).openStream())
        } catch (e: Exception) {
            CommonKotlin.apply {
                val title = context.getString(R.string.str_live)
                if (e is NumberFormatException
                    || e is JSONException
                    || e is MalformedJsonException
                    || e is JsonParseException
                ) {
                    logError(context.getString(R.string.json_error_format), url, title)
                } else {
                    logError(e.message.toString(), url, title)
                    e.printStackTrace()
                }
            }
        }
    }


    /**
     * Download and parse the notification data.
     */
    private suspend fun loadNotification() {
        // Downloads notifications into the notification table through NotificationParser, which
        // also fills readMarkCache for saveReadMarks. FirebasePerfUrlConnection.openStream opens
        // the stream so that Firebase Performance Monitoring can record the request.
        var urlStr = ""
        try {
            val stubUrl = AppConfigHelper.baseUrl + context.getString(R.string.notification_url)
            val path = context.getString(R.string.notification_url)
            urlStr = if (AppConfigHelper.isDisabledStub()) stubUrl else path
            val url = URL(urlStr)
            val stream = FirebasePerfUrlConnection.openStream(url)
            NotificationParser(context).readFrom(stream)
        } catch (e: NumberFormatException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_notification))
        } catch (e: JSONException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_notification))
        } catch (e: MalformedJsonException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_notification))
        } catch (e: JsonParseException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_notification))
        } catch (e: Exception) {
            CommonKotlin.logError(e.message.toString(), urlStr, context.getString(R.string.str_notification))
            e.printStackTrace()
        }
    }

    /**
     * Load Other Services data.
     */
    private suspend fun loadOtherServices() {
        // Fetches external services through Retrofit. A null at any step, or any error other than
        // cancellation, stores an empty list, so the previous set is replaced on every other path.
        var urlStr = ""
        try {
            urlStr = context.getString(R.string.other_services)
            val response = apiService?.fetchExternalServices(url = urlStr)?.body()
            val externalServices = response?.externalServices ?: arrayListOf()
            CommonKotlin.setExternalServices(externalServices)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            CommonKotlin.setExternalServices(arrayListOf())
            CommonKotlin.logError(e.message.toString(), urlStr, "other_services")
            e.printStackTrace()
        }
    }

    /**
     * Loads data for ParaviAd ad.
     */
    private suspend fun loadBodParaviAd() {
        // Here the stream is opened before ExternalServiceParser is constructed, so the
        // paravi_bod_ad table is cleared only after the connection succeeds; a failed open keeps
        // the old rows.
        var urlStr = ""
        try {
            val stubUrl = AppConfigHelper.baseUrl + context.getString(R.string.bod_paravi_ad_url)
            val path = context.getString(R.string.bod_paravi_ad_url)
            urlStr = if (AppConfigHelper.isDisabledStub()) stubUrl else path
            val url = URL(urlStr)
            val stream = FirebasePerfUrlConnection.openStream(url)
            ExternalServiceParser(context).readFrom(stream)
        } catch (e: NumberFormatException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_svod))
        } catch (e: JSONException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_svod))
        } catch (e: MalformedJsonException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_svod))
        } catch (e: JsonParseException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_svod))
        } catch (e: Exception) {
            CommonKotlin.logError(e.message.toString(), urlStr, context.getString(R.string.str_svod))
            e.printStackTrace()
        }
    }

    /**
     * Load Popular Performers.
     */
    private suspend fun loadPopularPerformers() {
        // getPerformers() supplies the list. A null at any step, or any error other than
        // cancellation, stores an empty list.
        var urlStr = ""
        try {
            urlStr = context.getString(R.string.popular_performers_url)
            val response = apiService?.fetchPopularPerformers(url = urlStr)?.body()
            val performers = response?.getPerformers() ?: arrayListOf()
            CommonKotlin.setPopularPerformerList(performers)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            CommonKotlin.setPopularPerformerList(arrayListOf())
            CommonKotlin.logError(e.message.toString(), urlStr, "popular_performer")
            e.printStackTrace()
        }
    }

    /**
     * Load Ratings.
     */
    private suspend fun loadProgramRating() {
        // The response body is itself the list of ratings. It replaces CommonKotlin.ratingList, or
        // an empty list takes its place when the body is missing or an error occurs. RatingParser
        // is separate from this and fills StringRegistry instead.
        var urlStr = ""
        try {
            urlStr = context.getString(R.string.rating_url)
            val ratings = apiService?.fetchRating(url = urlStr)?.body() ?: arrayListOf()
            CommonKotlin.ratingList = ratings
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            CommonKotlin.ratingList = arrayListOf()
            CommonKotlin.logError(e.message.toString(), urlStr, "rating")
            e.printStackTrace()
        }
    }

    /**
     * Download and parse the program data.
     */
    private suspend fun loadProgram() {
        // Downloads the genre feed into the genres and genre_programs tables through GenreParser,
        // which reads the genres_order rows written earlier in the same group. Both tables are
        // cleared only inside the parse transaction, so a failed download or parse keeps the old
        // rows.
        var urlStr = ""
        try {
            val stubUrl = AppConfigHelper.baseUrl + context.getString(R.string.program_url)
            val path = context.getString(R.string.program_url)
            urlStr = if (AppConfigHelper.isDisabledStub()) stubUrl else path
            val url = URL(urlStr)
            val stream = FirebasePerfUrlConnection.openStream(url)
            GenreParser(context).readFrom(stream)
        } catch (e: NumberFormatException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_program))
        } catch (e: JSONException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_program))
        } catch (e: MalformedJsonException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_program))
        } catch (e: JsonParseException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_program))
        } catch (e: Exception) {
            CommonKotlin.logError(e.message.toString(), urlStr, context.getString(R.string.str_program))
            e.printStackTrace()
        }
    }

    /**
     * Download and parse the ranking data into the rankings table.
     */
    private suspend fun loadRankings() {
        // The URL is built before the try, so a MalformedURLException here is not caught by this
        // method. When isDisabledStub() is false, the bare resource path replaces the
        // base-prefixed one.
        var urlStr = AppConfigHelper.baseUrl
        urlStr += context.getString(R.string.ranking_url)
        val path = context.getString(R.string.ranking_url)
        if (!AppConfigHelper.isDisabledStub()) urlStr = path
        val url = URL(urlStr)
        try {
            // rankings is emptied in its own committed transaction before the download, so a later
            // failure leaves the table empty. The inserts below run outside any transaction.
            val db = CatalogDbHelper.getInstance(context).readableDatabase
            db.beginTransaction()
            try {
                db.delete("rankings", null, null)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            val values = ContentValues()
            val inputStream = FirebasePerfUrlConnection.openStream(url)
            if (inputStream != null) {
                val isr = InputStreamReader(inputStream)
                val reader = BufferedReader(isr)
                var line: String? = ""
                var json = ""
                try {
                    // The lambda assigns line and returns it, which lets the loop test each
                    // readLine result for null. Lines are joined without separators; in valid JSON
                    // a newline can only be whitespace between tokens, so the text still parses.
                    while ({ line = reader.readLine(); line }() != null) {
                        json += line
                    }
                } finally {
                    inputStream.close()
                }

                // Expected shape: {"videos": [ { "<episode id>": { "<any key>": <count> } } ]}.
                // Every inner value is put into playcount, so with several keys the last one read
                // wins, and getString also turns a numeric count into text.
                val jsonObject = JSONObject(json)
                val videos = jsonObject.getJSONArray("videos")
                for (i in 0 until videos.length()) {
                    val vObj = videos.getJSONObject(i)
                    val keys = vObj.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val obj = vObj.getJSONObject(key)
                        val keys2 = obj.keys()
                        while (keys2.hasNext()) {
                            val key2 = keys2.next()
                            values.put("playcount", obj.getString(key2))
                        }
                        values.put("episode_id", key)
                        // values is reused for every row, so each insert carries the last
                        // playcount put and the current episode_id.
                        db.insert("rankings", null, values)
                    }
                }
            }
        } catch (e: NumberFormatException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_ranking))
        } catch (e: JSONException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_ranking))
        } catch (e: MalformedJsonException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_ranking))
        } catch (e: JsonParseException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), urlStr, context.getString(R.string.str_ranking))
        } catch (e: Exception) {
            CommonKotlin.logError(e.message.toString(), urlStr, context.getString(R.string.str_ranking))
            e.printStackTrace()
        }
    }


    /**
     * Replaces the related episodes through setRelatedEpisodes. A missing apiService, response or
     * list, or any error other than cancellation, stores an empty list.
     */
    @Throws(IOException::class)
    private suspend fun loadRelatedEpisode() {
        var url = ""
        try {
            url = context.getString(R.string.related_url)
            val resp = apiService?.getRelatedEpisodes(url)
            CommonKotlin.setRelatedEpisodes(resp?.body()?.relatedEpisodes ?: ArrayList())
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            CommonKotlin.setRelatedEpisodes(ArrayList())
            CommonKotlin.logError(e.message.toString(), url, "related_episode")
            e.printStackTrace()
        }
    }

    /**
     * Same pattern for seasons: the fetched list, or an empty one, goes to setSeasons.
     */
    @Throws(IOException::class)
    private suspend fun loadSeason() {
        var url = ""
        try {
            url = context.getString(R.string.season_url)
            val resp = apiService?.getSeasons(url)
            CommonKotlin.setSeasons(resp?.body()?.seasons ?: ArrayList())
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            CommonKotlin.setSeasons(ArrayList())
            CommonKotlin.logError(e.message.toString(), url, "season")
            e.printStackTrace()
        }
    }

    /**
     * Same pattern, assigning CommonKotlin.skipPrerollPrograms directly.
     */
    @Throws(IOException::class)
    private suspend fun loadSkipPreroll() {
        var url = ""
        try {
            url = context.getString(R.string.skip_preroll_url)
            val resp = apiService?.getSkipPrerollSettings(url)
            CommonKotlin.skipPrerollPrograms = resp?.body()?.skipPrerollPrograms ?: ArrayList()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            CommonKotlin.skipPrerollPrograms = ArrayList()
            CommonKotlin.logError(e.message.toString(), url, "Skip_Preroll_Program")
            e.printStackTrace()
        }
    }

    /**
     * The URL is resolved outside the try. getProgramsValue() supplies the list, and an empty list
     * is stored when anything is missing or fails.
     */
    private suspend fun loadSocialMedia() {
        val url = context.getString(R.string.social_url)
        try {
            val resp = apiService?.getProgramMedias(url)
            CommonKotlin.setProgramMedias(resp?.body()?.getProgramsValue() ?: ArrayList())
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            CommonKotlin.setProgramMedias(ArrayList())
            CommonKotlin.logError(e.message.toString(), url, "program-media")
            e.printStackTrace()
        }
    }

    /**
     * SponsorParser empties the sponsor table in its init, which runs before openStream, so a
     * failed download leaves no sponsor rows.
     */
    @Throws(IOException::class)
    private suspend fun loadSponsorTab() {
        var url = ""
        try {
            val displayed = AppConfigHelper.baseUrl + context.getString(R.string.sponsor_tab_url)
            val raw = context.getString(R.string.sponsor_tab_url)
            url = if (AppConfigHelper.isDisabledStub()) displayed else raw
            SponsorParser(context).readFrom(URL(url).openStream())
        } catch (e: Exception) {
            if (e is NumberFormatException || e is JSONException || e is MalformedJsonException || e is JsonParseException) {
                CommonKotlin.logError(context.getString(R.string.json_error_format), url, context.getString(R.string.str_tab))
            } else {
                CommonKotlin.logError(e.message.toString(), url, context.getString(R.string.str_tab))
                e.printStackTrace()
            }
        }
    }

    /**
     * Copies the configuration object into preferences through ConfigParser. Every error is logged
     * the same way with its message, without the JSON split used elsewhere. A value that stops
     * parsing halfway leaves the keys already committed.
     */
    @Throws(IOException::class)
    private suspend fun loadRemoteConfig() {
        val url = context.getString(R.string.test_remote_config_url)
        try {
            ConfigParser(context).readFrom(URL(url).openStream())
        } catch (e: Exception) {
            CommonKotlin.logError(e.message.toString(), url, "remote config")
            e.printStackTrace()
        }
    }

    /**
     * AppVersionParser sets updateState when the installed versionName is listed under "android".
     * Any failure, from opening the URL to parsing, also sets a new UpdateState, so getState is
     * non-null in both cases. Nothing is sent to logError here.
     */
    @Throws(IOException::class)
    private suspend fun loadUpdateInfo() {
        try {
            AppVersionParser(context).readFrom(URL(context.getString(R.string.update_url)).openStream())
        } catch (e: Exception) {
            updateState = UpdateState()
            e.printStackTrace()
        }
    }

    @Throws(IOException::class)
    private suspend fun loadPlaycount() {
        // The preference defaults to true. When it is false, no request is made and episodes keep
        // the view_count they already have.
        if (!prefs.getBoolean("playcount_display_enable", true)) return
        var url = ""
        try {
            val displayed = AppConfigHelper.baseUrl + context.getString(R.string.playcount_url)
            val raw = context.getString(R.string.playcount_url)
            url = if (AppConfigHelper.isDisabledStub()) displayed else raw
            PlaycountParser(context).readFrom(URL(url).openStream())
        } catch (e: Exception) {
            if (e is NumberFormatException || e is JSONException || e is MalformedJsonException || e is JsonParseException) {
                CommonKotlin.logError(context.getString(R.string.json_error_format), url, context.getString(R.string.str_playcount))
            } else {
                CommonKotlin.logError(e.message.toString(), url, context.getString(R.string.str_playcount))
                e.printStackTrace()
            }
        }
    }

    /**
     * Stores the vod chat list, or an empty list when the response is missing or any error other
     * than cancellation occurs.
     */
    private suspend fun loadVodChat() {
        var url = ""
        try {
            url = context.getString(ResourceIds.StringRes.vod_chat_url)
            val response: Response<VodChatResponse>? = apiService?.fetchVodChats(url)
            CommonKotlin.vodChats = response?.body()?.vodChats ?: ArrayList()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            CommonKotlin.vodChats = ArrayList()
            CommonKotlin.logError(e.message.toString(), url, "Vod_Chats")
            e.printStackTrace()
        }
    }

    /**
     * Requests details for the stored app instance id over HTTPS, sending the server key from
     * resources in the Authorization header. With a null instance id no request is made, but url
     * still holds the joined text for logging.
     */
    private suspend fun loadInstanceInfo() {
        var url = ""
        try {
            val iid = CommonKotlin.instanceId
            val serverKey = context.getString(ResourceIds.StringRes.cloud_server_key)

            // The URL is base text, then id, then "?details=true"; a null id puts the text "null"
            // in the middle.
            url = context.getString(ResourceIds.StringRes.information_app_instances_url) + iid + "?details=true"
            if (iid != null) {
                val urls = URL(url)
                // openConnection returns an HttpsURLConnection only for https URLs; any other
                // scheme fails this cast with ClassCastException, which the last catch logs.
                val connection = urls.openConnection() as HttpsURLConnection
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Authorization", "key=$serverKey")
                val infoParser = UpdateUserPropertyParser(context)
                // Reading inputStream sends the request, so the headers must be set before it;
                // they cannot change once the connection is made.
                infoParser.readFrom(connection.inputStream)
            }
        } catch (e: NumberFormatException) {
            CommonKotlin.logError(context.getString(ResourceIds.StringRes.json_error_format), url, context.getString(ResourceIds.StringRes.str_ageGenderProperty))
        } catch (e: JSONException) {
            CommonKotlin.logError(context.getString(ResourceIds.StringRes.json_error_format), url, context.getString(ResourceIds.StringRes.str_ageGenderProperty))
        } catch (e: MalformedJsonException) {
            CommonKotlin.logError(context.getString(ResourceIds.StringRes.json_error_format), url, context.getString(ResourceIds.StringRes.str_ageGenderProperty))
        } catch (e: JsonParseException) {
            CommonKotlin.logError(context.getString(ResourceIds.StringRes.json_error_format), url, context.getString(ResourceIds.StringRes.str_ageGenderProperty))
        } catch (e: Exception) {
            CommonKotlin.logError(e.message.toString(), url, context.getString(ResourceIds.StringRes.str_ageGenderProperty))
            e.printStackTrace()
        }
    }

    /**
     * Reads {"td": {"android": [versions]}} and turns td_flag off when an entry equals the
     * installed versionName or "all". As an inner class it uses the task's context, and it writes
     * nothing to the database.
     */
    private inner class AnalyticsParser constructor(context: Context?) : JsonParser(context) {
        @Throws(IOException::class)
        private fun parseAndroidArray(reader: android.util.JsonReader) {
            if (reader.peek() != android.util.JsonToken.BEGIN_ARRAY) {
                reader.skipValue()
                return
            }
            reader.beginArray()
            while (reader.hasNext()) {
                val vn = readString(reader)
                try {
                    // Looked up once per array entry; the variable named packageName holds the
                    // installed versionName. NameNotFoundException is only printed, and the entry
                    // is ignored.
                    val packageName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
                    if (TextUtils.equals(vn, packageName) || TextUtils.equals(vn, "all") ) {
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("td_flag", false).apply()
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }

            }
            reader.endArray()

        }

        @Throws(IOException::class)
        private fun parseTdObject(reader: android.util.JsonReader) {
            if (reader.peek() != android.util.JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                if (name == "android") {
                    parseAndroidArray(reader)
                } else {
                    reader.skipValue()
                }
            }
            reader.endObject()
        }

        @Throws(IOException::class)
        override fun parse(reader: android.util.JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                if (name == "td") {
                    parseTdObject(reader)
                } else {
                    reader.skipValue()
                }
            }
            reader.endObject()
        }

    }

    /**
     * Writes {"editor_choice": [ {program_id, tag}, ... ]} into editor_choice. The table is
     * cleared once in init, outside the parse transaction, and again inside it, so a failed parse
     * rolls back to the empty table left by init.
     */
    private class EditorChoiceParser constructor(context: Context?) : JsonParser(context) {

        init {
            database.beginTransaction()
            try {
                database.delete("editor_choice", null, null)
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }

        @Throws(IOException::class)
        private fun parseChoice(reader: android.util.JsonReader, n: Int) {
            if (reader.peek() != android.util.JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }
            reader.beginObject()
            val values = ContentValues()
            // seq is the position in the array and also counts skipped non-object entries. For
            // example, [object, 5, object] stores seq 0 and 2.
            values.put("seq", n)
            while (reader.hasNext()) {
                val name = reader.nextName()
                when (name) {
                    "program_id" -> {
                        values.put("program_id", readString(reader))
                    }
                    "tag" -> {
                        values.put("tag", readString(reader))
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            database.insert("editor_choice", null, values)
        }

        @Throws(IOException::class)
        private fun parseChoices(reader: android.util.JsonReader) {
            reader.beginArray()
            database.beginTransaction()
            try {
                database.delete("editor_choice", null, null)
                var index = 0
                while (reader.hasNext()) {
                    parseChoice(reader, index)
                    index++
                }
                reader.endArray()
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }

        @Throws(IOException::class)
        override fun parse(reader: android.util.JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                if (name == "editor_choice") {
                    parseChoices(reader)
                } else {
                    reader.skipValue()
                }
            }
            reader.endObject()
        }
    }

    /**
     * Builds the genres and genre_programs tables from {"genres": [...]}. Each genre's genre_id
     * comes from the position of its name among the genres_order names, and its programs are
     * stored under that id.
     */
    private class GenreParser constructor(context: Context?) : JsonParser(context) {
        private val genreContext: Context? = context

        /**
         * Returns the genre names in the order the query gives the rows; an empty genres_order
         * table gives the built-in defaults instead.
         */
        private fun loadGenreNames(): ArrayList<String> {
            var genreNames: ArrayList<String> = ArrayList()
            var cursor = database.query("genres_order", arrayOf("genre_name"), null, null, null, null, null, null)
            if (cursor.count > 0) {
                while (cursor.moveToNext()) {
                    genreNames.add(cursor.getString(0))
                }
            }
            cursor.close()
            if (genreNames.isEmpty()) {
                genreNames = defaultGenreNames()
            }
            return genreNames
        }

        /**
         * Fallback used only when genres_order has no rows, for example after a failed
         * loadGenresOrder.
         */
        private fun defaultGenreNames(): ArrayList<String> {
            val defaultNames = ArrayList<String>()
            defaultNames.add("すべて")
            defaultNames.add("ドラマ")
            defaultNames.add("バラエティ")
            defaultNames.add("報道・ドキュメンタリー")
            defaultNames.add("アニメ")
            defaultNames.add("スポーツ")
            return defaultNames
        }

        /**
         * genre_id starts as the array position and is replaced by the name's index in genreNames;
         * an unknown non-empty name is appended and takes the next index. Example: names [A, B]
         * and feed genres [B, X, A] give ids 1, 2 and 0, and the list grows to [A, B, X]. "name"
         * must come before "programs" in each object, because programs are stored with id as it is
         * when they are read.
         */
        @Throws(IOException::class)
        private fun parseGenre(reader: android.util.JsonReader, sequence: Int, genreNames: ArrayList<String>) {
            if (reader.peek() != android.util.JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }
            reader.beginObject()
            val values = ContentValues()
            var id = sequence
            while (reader.hasNext()) {
                val name = reader.nextName()
                if (name == "name") {
                    val genreName = readString(reader)
                    values.put("name", genreName)
                    if (genreName != null) {
                        if (genreNames.contains(genreName)) {
                            id = genreNames.indexOf(genreName)
                        } else if (genreName != "") {
                            id = genreNames.size
                            genreNames.add(genreName)
                        }
                    }
                } else if (name == "programs") {
                    parseGenrePrograms(reader, id)
                } else {
                    reader.skipValue()
                }
            }
            // Put after the loop, so the genre row gets the final id even when "programs" came
            // first.
            values.put("genre_id", id)
            reader.endObject()
            database.insert("genres", null, values)
        }

        /**
         * Both tables are cleared inside the transaction, so a failure anywhere in the array rolls
         * back to the previous rows. genreNames is loaded once and grows as new names appear.
         */
        @Throws(IOException::class)
        private fun parseGenres(reader: android.util.JsonReader) {
            reader.beginArray()
            database.beginTransaction()
            try {
                database.delete("genre_programs", null, null)
                database.delete("genres", null, null)
                val genreNames = loadGenreNames()
                var index = 0
                while (reader.hasNext()) {
                    parseGenre(reader, index, genreNames)
                    index++
                }
                reader.endArray()
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }

        /**
         * Stores one program row with its genre id and position. last_episode_streaming_start_date
         * is stored as epoch milliseconds from timestampOf, or null when it does not parse; the
         * on-air date stays as text.
         */
        @Throws(IOException::class)
        private fun parseGenreProgram(reader: android.util.JsonReader, genreId: Int, sequence: Int) {
            if (reader.peek() != android.util.JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }
            reader.beginObject()
            val values = ContentValues()
            values.put("genre_id", genreId)
            values.put("seq", sequence)
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "id" -> {
                        values.put("program_id", readString(reader))
                    }
                    "title" -> {
                        values.put("title", readString(reader))
                    }
                    "title_kana" -> {
                        values.put("title_kana", readString(reader))
                    }
                    "tvchannel" -> {
                        values.put("tvchannel", readString(reader))
                    }
                    "logo" -> {
                        values.put("logo", readString(reader))
                    }
                    "last_episode_streaming_start_date" -> {
                        val lastEpisodeStartDate = readString(reader)
                        if (lastEpisodeStartDate != null) {
                            values.put("last_episode_streaming_start_date", timestampOf(lastEpisodeStartDate))
                        }
                    }
                    "last_episode_onair_start_date" -> {
                        values.put("last_episode_onair_start_date", readString(reader))
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            database.insert("genre_programs", null, values)
        }

        /**
         * The sequence counts every array entry, including non-object ones that parseGenreProgram
         * skips.
         */
        @Throws(IOException::class)
        private fun parseGenrePrograms(reader: android.util.JsonReader, genreIndex: Int) {
            if (reader.peek() != android.util.JsonToken.BEGIN_ARRAY) {
                reader.skipValue()
                return
            }
            reader.beginArray()
            var index = 0
            while (reader.hasNext()) {
                parseGenreProgram(reader, genreIndex, index)
                index++
            }
            reader.endArray()
        }

        @Throws(IOException::class)
        override fun parse(reader: android.util.JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                if (name == "genres") {
                    parseGenres(reader)
                } else {
                    reader.skipValue()
                }
            }
            reader.endObject()
        }
    }


    // ///////////////////////////////////////////////////
    // Internal parser classes
    private class GenreOrderParser(context: Context?) : JsonParser(context) {
        /**
         * Clears genres_order when constructed, before the stream is read. parseEntries clears it
         * again inside its transaction, so a failed parse rolls back to an empty table.
         */
        init {
            database.beginTransaction()
            try {
                database.delete("genres_order", null, null)
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }

        /**
         * Each object in "genre" becomes a row with key_genre, genre_icon, genre_name and seq.
         * Non-object entries are skipped but still use up a seq value.
         */
        private fun parseEntry(reader: JsonReader, seq: Int) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }
            reader.beginObject()
            val values = ContentValues()
            values.put("seq", seq)
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "key_genre" -> values.put("key_genre", readString(reader))
                    "genre_icon" -> values.put("genre_icon", readString(reader))
                    "genre_name" -> values.put("genre_name", readString(reader))
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            database.insert("genres_order", null, values)
        }

        private fun parseEntries(reader: JsonReader) {
            reader.beginArray()
            database.beginTransaction()
            try {
                database.delete("genres_order", null, null)
                var seq = 0
                while (reader.hasNext()) {
                    parseEntry(reader, seq++)
                }
                reader.endArray()
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }

        /**
         * Only the top-level "genre" array is read; all other keys are skipped.
         */
        override fun parse(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "genre" -> parseEntries(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }
    }

    /**
     * Finds notices that target this device's Android release or "all" and stores the matching
     * title, message and url in CommonKotlin.popupInfo. Nothing is written to the database.
     */
    private inner class NoticeParser(context: Context?) : JsonParser(context) {
        /**
         * These belong to the parser, not to one notice. They are not reset between notices, so a
         * notice that lacks a key reuses the previous notice's value.
         */
        var title: String? = null
        var message: String? = null
        var url: String? = null
        var platform: String? = null

        private fun parseNotice(reader: JsonReader) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }
            // An error inside one notice is swallowed, and any fields or popupInfo already set
            // stay in place.
            try {
                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "title" -> title = readString(reader)
                        "message" -> message = readString(reader)
                        "url" -> url = readString(reader)
                        "target" -> parseTarget(reader)
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
            } catch (e: Exception) {
                // ignore
            }
        }

        /**
         * An error while reading the array ends it silently; popupInfo keeps whatever the notices
         * read before the error set.
         */
        private fun parseNotices(reader: JsonReader) {
            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                reader.skipValue()
                return
            }
            try {
                reader.beginArray()
                while (reader.hasNext()) {
                    parseNotice(reader)
                }
                reader.endArray()
            } catch (e: Exception) {
                // ignore
            }
        }

        /**
         * Only the "android" key of a notice's target is read.
         */
        private fun parseTarget(reader: JsonReader) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "android" -> parseAndroidTargets(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }

        /**
         * The popup is built from title, message and url as they stand when "target" is reached,
         * so those keys must come before "target" in each notice. Example: a release string R
         * matches an entry R or "all". A later matching notice replaces popupInfo, and no match
         * leaves it unchanged.
         */
        private fun parseAndroidTargets(reader: JsonReader) {
            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                reader.skipValue()
                return
            }
            reader.beginArray()
            while (reader.hasNext()) {
                platform = readString(reader)
                if (platform == "all" || platform == Build.VERSION.RELEASE) {
                    val notice = StringTriple()
                    CommonKotlin.popupInfo = notice
                    notice.second = message
                    notice.first = title
                    notice.third = url
                }
            }
            reader.endArray()
        }

        override fun parse(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "notice" -> parseNotices(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }
    }

    /**
     * Fills lives and episodes_live from {"lives": [...]}. init clears lives before the stream is
     * read, and parseLives clears both tables inside its transaction. A failed parse therefore
     * rolls back to an empty lives table and the previous episodes_live rows.
     */
    private class LiveParser(context: Context?) : JsonParser(context) {
        init {
            database.beginTransaction()
            try {
                database.delete("lives", null, null)
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }

        /**
         * Each episode row is stamped with startedAt and tied to the enclosing live's program id.
         * video_id may be a string or a whole number and is stored as text in episode_id.
         * Streaming dates keep the raw text plus a millisecond timestamp, which is null when the
         * text does not parse.
         */
        private fun parseLiveEntry(reader: JsonReader, programId: String, seq: Int) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }
            reader.beginObject()
            val values = ContentValues()
            values.put("updated_at", startedAt)
            values.put("program_id", programId)
            values.put("seq", seq)
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "title" -> values.put("title", readString(reader))
                    "thumbnail" -> values.put("thumbnail", parseThumbnail(reader))
                    "m3u8_url" -> values.put("m3u8_url", readString(reader))
                    "description" -> values.put("description", readString(reader))
                    "video_id" -> values.put("episode_id", readStringOrNumber(reader))
                    "live_chat_id" -> values.put("live_key_id", readString(reader))
                    "share_url" -> values.put("share_url", readString(reader))
                    "official_site_url" -> values.put("site", readString(reader))
                    "streaming_start_date" -> {
                        readString(reader)?.let { value ->
                            values.put("streaming_start_date", value)
                            values.put("streaming_start_ts", timestampOf(value))
                        }
                    }
                    "streaming_end_date" -> {
                        readString(reader)?.let { value ->
                            values.put("streaming_end_date", value)
                            values.put("streaming_end_ts", timestampOf(value))
                        }
                    }
                    "ssai_ad_flag" -> values.put("ssai_ad_flag", readBooleanAsInt(reader))
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            database.insert("episodes_live", null, values)
        }

        /**
         * parseLive always passes false for forkZero, so every live episode gets seq 0; a null
         * program id becomes "".
         */
        private fun parseLiveEntries(reader: JsonReader, programId: String?, forkZero: Boolean) {
            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                reader.skipValue()
                return
            }
            reader.beginArray()
            var seq = 0
            while (reader.hasNext()) {
                parseLiveEntry(reader, programId ?: "", if (forkZero) seq++ else 0)
            }
            reader.endArray()
        }

        /**
         * Joins an array into one string with a comma after every item, so ["x", "y"] gives
         * "x,y,". The shared latestUrl buffer is reset to null afterwards. An empty array gives
         * null, and a non-string item adds "null".
         */
        private fun parseGenreNames(reader: JsonReader): String? {
            return if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray()
                while (reader.hasNext()) {
                    latestUrl = if (latestUrl == null) readString(reader) + ","
                    else latestUrl + readString(reader) + ","
                }
                reader.endArray()
                latestUrl.also {
                    latestUrl = null
                }
            } else {
                readString(reader)
            }
        }

        /**
         * Joins an array the same way as parseGenreNames, through the same buffer.
         */
        private fun parseGenreIds(reader: JsonReader): String? {
            return if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray()
                while (reader.hasNext()) {
                    latestUrl = if (latestUrl == null) readString(reader) + ","
                    else latestUrl + readString(reader) + ","
                }
                reader.endArray()
                latestUrl.also {
                    latestUrl = null
                }
            } else {
                readString(reader)
            }
        }

        // top-level
        private fun parseLives(reader: JsonReader) {
            // Because both tables are cleared inside the transaction, the new rows replace the old
            // ones only when the whole array parses.
            reader.beginArray()
            database.beginTransaction()
            try {
                database.delete("lives", null, null)
                database.delete("episodes_live", null, null)
                while (reader.hasNext()) {
                    parseLive(reader)
                }
                reader.endArray()
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }

        /**
         * programId is taken from "id" as it is read, so "id" must come before "episodes" in each
         * live object; otherwise its episodes get an empty program id. genre is added after the
         * loop, so its position in the object does not matter.
         */
        private fun parseLive(reader: JsonReader) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }
            reader.beginObject()
            val values = ContentValues()
            var programId : String? = null
            var forkZero = false
            var genre: String? = null
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "id" -> {
                        values.put("id", readString(reader).also { programId = it })
                    }
                    "testing" -> values.put("testing", readBooleanAsInt(reader))
                    "title" -> values.put("title", readString(reader))
                    "onair_info" -> values.put("onair_info", readString(reader))
                    "official_site_url" -> values.put("site", readString(reader))
                    "genre" -> genre = parseGenreNames(reader)
                    "episodes" -> parseLiveEntries(reader, programId, forkZero)
                    else -> reader.skipValue()
                }
            }
            genre?.let { values.put("genre", it) }
            reader.endObject()
            database.insert("lives", null, values)
        }

        /**
         * Joins an array with a "|" after every item, so ["a", "b"] gives "a|b|", using the shared
         * fallbackUrl buffer. A single string is returned as it is.
         */
        private fun parseThumbnail(reader: JsonReader): String? {
            return if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray()
                while (reader.hasNext()) {
                    fallbackUrl = if (fallbackUrl == null) readString(reader) + "|"
                    else fallbackUrl + readString(reader) + "|"
                }
                reader.endArray()
                fallbackUrl.also {
                    fallbackUrl = null
                }
            } else {
                readString(reader)
            }
        }

        override fun parse(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "lives" -> parseLives(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }
    }

    /**
     * Base for every parser here. readFrom records startedAt, wraps the stream as UTF-8 JSON and
     * calls parse, then closes the reader, and with it the stream, even when parse throws. The
     * companion helpers skip a value of the wrong type and return null rather than throwing.
     */
    private abstract class JsonParser(context: Context?) {
        companion object {
            /**
             * One formatter is shared by all parsers across the concurrent groups.
             * SimpleDateFormat keeps state while parsing, so timestampOf locks it. Times are read
             * in the device's default time zone.
             */
            private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = TimeZone.getDefault() }

            /**
             * true gives 1 and false gives 0. Any other token, including a quoted "true", is
             * skipped and gives null.
             */
            fun readBooleanAsInt(reader: JsonReader): Int? {
                return if (reader.peek() == JsonToken.BOOLEAN) {
                    if (reader.nextBoolean()) 1 else 0
                } else {
                    reader.skipValue()
                    null
                }
            }

            /**
             * Only a JSON number token is accepted; a quoted number is skipped and gives null. A
             * fractional number makes nextLong throw NumberFormatException, which the loaders log
             * as a JSON error.
             */
            fun readLong(reader: JsonReader): Long? {
                return if (reader.peek() == JsonToken.NUMBER) {
                    reader.nextLong()
                } else {
                    reader.skipValue()
                    null
                }
            }

            /**
             * Works like readLong, but nextInt also throws NumberFormatException for numbers
             * outside the Int range.
             */
            fun readInt(reader: JsonReader): Int? {
                return if (reader.peek() == JsonToken.NUMBER) {
                    reader.nextInt()
                } else {
                    reader.skipValue()
                    null
                }
            }

            /**
             * A JSON null or any non-string token is skipped and gives null, so a number in a text
             * field is lost rather than converted.
             */
            fun readString(reader: JsonReader): String? {
                return if (reader.peek() == JsonToken.STRING) {
                    reader.nextString()
                } else {
                    reader.skipValue()
                    null
                }
            }

            /**
             * Parses with a ParsePosition, so a failure returns null with a warning instead of
             * throwing. Text after the matched pattern is ignored, because parse(String,
             * ParsePosition) does not require the whole string to be used.
             */
            @JvmStatic
            protected fun timestampOf(dateStr: String): Long? {
                val datePosition = ParsePosition(0)
                val parsedDate = synchronized(dateFormat) { dateFormat.parse(dateStr, datePosition) }
                return if (parsedDate != null) {
                    parsedDate.time
                } else {
                    Logger.warn("UpdateCatalogTask", "Failed to parse date: \"${dateStr}\"")
                    null
                }
            }

            /**
             * Both "123" and 123 become "123"; any other token is skipped and gives null.
             */
            fun readStringOrNumber(reader : JsonReader): String? {
                val token = reader.peek()
                return when (token) {
                    JsonToken.STRING -> reader.nextString()
                    JsonToken.NUMBER -> reader.nextLong().toString()
                    else -> {
                        reader.skipValue()
                        null
                    }
                }
            }
        }

        /**
         * Set at the start of each readFrom. TimelineParser and LiveParser stamp rows with it, and
         * TimelineParser compares episode times against it.
         */
        protected var startedAt: Long = 0
        protected var database: SQLiteDatabase

        init {
            // Parsers in different groups write to this database concurrently, each inside its own
            // transactions.
            database = CatalogDbHelper.getInstance(context).writableDatabase
        }

        fun readFrom(stream: InputStream?) {
            startedAt = System.currentTimeMillis()
            val reader = JsonReader(InputStreamReader(stream, "UTF-8"))
            try {
                parse(reader)
            } finally {
                reader.close()
            }
        }

        protected abstract fun parse(reader: JsonReader)
    }

    /**
     * Updates view_count on existing episodes rows and inserts nothing, so only episodes already
     * stored by the timeline are affected. Example: {"videos": {"E": {"playcount": 45}}} sets
     * view_count to 45 where episode_id or mdas_id is E.
     */
    private class PlaycountParser(context: Context?) : JsonParser(context) {
        @Throws(IOException::class)
        private fun updatePlaycount(reader: JsonReader, episodeId: String) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }

            reader.beginObject()
            val values = ContentValues()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "playcount" -> values.put("view_count", readLong(reader))
                    else -> reader.skipValue()
                }
            }
            reader.endObject()

            // An object without "playcount" leaves values empty and the row untouched. A
            // non-numeric playcount puts null, which clears view_count.
            if (values.size() > 0) {
                // mdas_id is matched as well, so a count keyed by either identifier reaches the
                // episode; a key matching several rows updates all of them.
                database.update("episodes", values, "episode_id = ? or mdas_id = ?", arrayOf(episodeId, episodeId))
            }
        }

        @Throws(IOException::class)
        private fun parseVideos(reader: JsonReader) {
            // All updates share one transaction, so a parse error partway through rolls back every
            // update from this feed.
            reader.beginObject()
            database.beginTransaction()
            try {
                while (reader.hasNext()) {
                    // 各エピソードの "id" は単なるそのキー
                    val episodeId = reader.nextName()
                    updatePlaycount(reader, episodeId)
                }
                reader.endObject()
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }

        @Throws(IOException::class)
        override fun parse(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "videos" -> parseVideos(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }

    }

    /**
     * Collects the "id" of each object under "program" into StringRegistry.items; a non-string id
     * is added as null.
     */
    private class RatingParser(context: Context?) : JsonParser(context) {
        @Throws(IOException::class)
        private fun parseRating(reader: JsonReader) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }

            reader.beginObject()
            val values = ContentValues()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "id" -> {
                        val episodeId = readString(reader)
                        values.put("id", episodeId)
                        StringRegistry.items.add(episodeId)
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }

        @Throws(IOException::class)
        private fun parseRatings(reader: JsonReader) {
            reader.beginArray()
            // A new list is assigned before reading, so ids from an earlier run do not remain.
            StringRegistry.items = ArrayList()
            while (reader.hasNext()) {
                parseRating(reader)
            }
            reader.endArray()
        }

        @Throws(IOException::class)
        override fun parse(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "program" -> parseRatings(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }
    }

    /**
     * Inserts notifications that are already published into the notification table and records
     * each stored id in readMarkCache. As an inner class it reaches the task's readMarkCache
     * directly.
     */
    private inner class NotificationParser(context: Context?) : JsonParser(context) {
        @Throws(IOException::class)
        private fun parseNotification(reader: JsonReader) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }
            try {
                reader.beginObject()
                val values = ContentValues()
                var nDate: String? = null
                var nTitle: String? = null
                var nId: Long? = null
                var thumbnail: String? = null
                var title: String? = null
                var content: String? = null
                // Notifications whose publish time is still in the future are not stored
                var skip = false
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "notification_date" -> nDate = readString(reader)
                        "notification_title" -> nTitle = readString(reader)
                        "id" -> nId = readLong(reader)
                        "thumbnail" -> thumbnail = readString(reader)
                        "title" -> title = readString(reader)
                        "notification_publish_time" -> try {
                            // The value is read before parsing, so the reader moves past it even
                            // when parsing fails. A local SimpleDateFormat in the default time
                            // zone is used. A publish time equal to or later than now sets skip,
                            // and an earlier one leaves it false. A null or unreadable value
                            // throws, is printed, and leaves skip as it was.
                            val notificationDate = readString(reader)
                            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            val date = dateFormat.parse(notificationDate)
                            val current = Date(System.currentTimeMillis())
                            skip = current <= date
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        "content" -> content = readString(reader)
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()

                if (!skip) {
                    values.put("notification_date", nDate)
                    values.put("notification_title", nTitle)
                    values.put("notification_id", nId)
                    values.put("thumbnail", thumbnail)
                    values.put("title", title)
                    values.put("content", content)

                    // Only accepted notifications are recorded, so saveReadMarks stores the ids of
                    // the notifications kept in this run.
                    readMarkCache?.put(nId, nId.toString())

                    database.insert("notification", null, values)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        @Throws(IOException::class)
        private fun parseNotifications(reader: JsonReader) {
            // Unlike most parsers here, nothing is deleted first and no transaction is used, so
            // each insert commits on its own.
            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                reader.skipValue()
                return
            }
            try {
                reader.beginArray()
                while (reader.hasNext()) {
                    parseNotification(reader)
                }
                reader.endArray()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        @Throws(IOException::class)
        override fun parse(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "notification" -> parseNotifications(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }
    }

    /**
     * Writes {"external_services": [...]} into paravi_bod_ad. The table is cleared in init and
     * again inside the parse transaction, so a failed parse rolls back to the empty table.
     */
    private class ExternalServiceParser(context: Context?) : JsonParser(context) {
        init {
            database.beginTransaction()
            try {
                database.delete("paravi_bod_ad", null, null)
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }

        @Throws(IOException::class)
        private fun parseService(reader: JsonReader) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }
            reader.beginObject()
            val values = ContentValues()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "description" -> values.put("description", readString(reader))
                    "annotation" -> values.put("annotation", readString(reader))
                    "install_subtitle" -> values.put("install_subtitle", readString(reader))
                    "id" -> values.put("id", readString(reader))
                    "name" -> values.put("name", readString(reader))
                    "service_url" -> values.put("service_url", readString(reader))
                    "install_title" -> values.put("install_title", readString(reader))
                    "logo" -> values.put("logo", readString(reader))
                    "programs" -> values.put("programs", readStringArray(reader))
                    "thumbnail_placeholder" -> values.put("thumbnail_placeholder", readString(reader))
                    "t_programs" -> values.put("t_programs", readStringArray(reader))
                    else -> reader.skipValue()
                }
            }
            reader.endObject()

            database.insert("paravi_bod_ad", null, values)
        }

        @Throws(IOException::class)
        private fun parseServices(reader: JsonReader) {
            reader.beginArray()
            database.beginTransaction()
            try {
                database.delete("paravi_bod_ad", null, null)
                while (reader.hasNext()) {
                    parseService(reader)
                }
                reader.endArray()
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }

        /**
         * Joins an array with a comma after each item, so ["a", "b"] gives "a,b,". An empty array
         * gives "", a non-array value is skipped and gives null, and a non-string item appends
         * "null".
         */
        @Throws(IOException::class)
        private fun readStringArray(reader: JsonReader): String? {
            val array = StringBuilder()
            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                reader.skipValue()
                return null
            }
            reader.beginArray()
            while (reader.hasNext()) {
                array.append(readString(reader))
                array.append(",")
            }
            reader.endArray()
            return array.toString()
        }

        @Throws(IOException::class)
        override fun parse(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "external_services" -> parseServices(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }
    }

    /**
     * Copies the "configuration" object into preferences, committing each key synchronously on the
     * IO thread. A flag becomes true only for the number 1, so 0, 2 or the string "1" all store
     * false. Counts read as Long are narrowed with toInt, and missing or non-numeric counts store
     * 0.
     */
    private inner class ConfigParser(context: Context?) : JsonParser(context) {
        @Throws(IOException::class)
        private fun parseConfig(reader: JsonReader) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "perf_disable" -> {
                        val useTimer = readInt(reader)
                        prefs.edit().putBoolean("perf_disable", useTimer != null && useTimer == 1).commit()
                    }
                    "forced_update_version" -> {
                        // A non-string value stores null for forced_update_version, and
                        // SharedPreferences treats putString with null as removing the key.
                        val code = readString(reader)
                        prefs.edit().putString("forced_update_version", code).commit()
                    }
                    "review_count" -> {
                        val count = readLong(reader)
                        prefs.edit().putInt("review_count_value", count?.toInt() ?: 0).commit()
                    }
                    "rating_period_seconds" -> {
                        val days = readLong(reader)
                        prefs.edit().putLong("rating_period_seconds", days ?: 0).commit()
                    }
                    "demographics_count" -> {
                        val count = readLong(reader)
                        prefs.edit().putInt("watched_episode_value", count?.toInt() ?: 0).commit()
                    }
                    "player_recommendation_enable" -> {
                        val enable = readInt(reader)
                        prefs.edit().putBoolean("player_recommendation_enable", enable != null && enable == 1).commit()
                    }
                    "audience_one_enable" -> {
                        val enable = readInt(reader)
                        prefs.edit().putBoolean("audience_one_enable", enable != null && enable == 1).commit()
                    }
                    "audience_one_url" -> {
                        val url = readString(reader)
                        prefs.edit().putString("audience_one_url", url).commit()
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }

        @Throws(IOException::class)
        override fun parse(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {

                    "configuration" -> parseConfig(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }
    }

    /**
     * Uses the same clear-then-insert steps for the sponsor table: init clears it, and
     * parseSponsors clears it again inside the transaction before inserting each sponsor object.
     */
    private class SponsorParser(context: Context?) : JsonParser(context) {
        init {
            database.beginTransaction()
            try {
                database.delete("sponsor", null, null)
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }

        @Throws(IOException::class)
        private fun parseSponsor(reader: JsonReader) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }
            reader.beginObject()
            val values = ContentValues()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "name" -> values.put("name", readString(reader))
                    "site" -> values.put("site", readString(reader))
                    "logo" -> values.put("logo", readString(reader))
                    "tab_name" -> values.put("tab_name", readString(reader))
                    "background_color" -> values.put("background_color", readString(reader))
                    else -> reader.skipValue()
                }
            }
            reader.endObject()

            database.insert("sponsor", null, values)
        }

        @Throws(IOException::class)
        private fun parseSponsors(reader: JsonReader) {
            reader.beginArray()
            database.beginTransaction()
            try {
                database.delete("sponsor", null, null)
                while (reader.hasNext()) {
                    parseSponsor(reader)
                }
                reader.endArray()
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }

        @Throws(IOException::class)
        override fun parse(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "sponsor" -> parseSponsors(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }
    }


    /**
     * Parses the instance details response, turns off age_gender_property_upgrade_app as soon as
     * the top-level object opens, and walks "rel" to find gender and birth keys.
     */
    private inner class UpdateUserPropertyParser(context: Context) : JsonParser(context) {
        override fun parse(reader: JsonReader) {
            reader.beginObject()

            // Turned off only after beginObject succeeds, so a body that is not a JSON object
            // leaves the flag set and the request runs again on the next refresh.
            prefs.edit()
                .putBoolean("age_gender_property_upgrade_app", false)
                .apply()
            while (reader.hasNext()) {
                if (reader.nextName() == "rel") {
                    parseRel(reader)
                } else reader.skipValue()
            }
            reader.endObject()
        }

        /**
         * Recurses into "topics", into every key starting with "dev-" and into every "birth_" key,
         * each call with its own gender and birth. The property is saved only when both are found
         * at the same level and register_birth_gender is true. Example: the keys "dev-gender_F"
         * and "birth_N" in one object give gender "2" and birth "N".
         */
        private fun parseRel(reader: JsonReader) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }
            reader.beginObject()

            var gender: String? = null
            var birth: String? = null
            while (reader.hasNext()) {
                val jsonName = reader.nextName()
                when {
                    jsonName == "topics" -> {
                        parseRel(reader)
                    }
                    jsonName.startsWith("dev-") -> {
                        if (jsonName == "dev-gender_M") {
                            gender = "1"
                        } else if (jsonName == "dev-gender_F") {
                            gender = "2"
                        }
                        parseRel(reader)
                    }
                    jsonName.startsWith("birth_") -> {
                        // Takes the text between the first and second underscore, so "birth_a_b"
                        // gives "a".
                        val dates = jsonName.split("_".toRegex())
                        birth = dates[1]
                        parseRel(reader)
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()

            if (prefs.getBoolean("register_birth_gender", false)) {
                if (gender != null && birth != null) {
                    jp.telrolix.vplayer.free.Control.Logger.debug("UpdateCatalogTask", "Update user property")
                    // Sets the Firebase Analytics user properties and keeps copies of both values
                    // in preferences.
                    val fa = FirebaseAnalytics.getInstance(context)
                    fa.setUserProperty("tx_birth_year", birth)
                    fa.setUserProperty("tx_gender", gender)
                    prefs.edit().putString("birth", birth).apply()
                    prefs.edit().putString("gender", gender).apply()
                }
            }
        }
    }

    /**
     * Reads the "android" array of version names and compares each with the installed versionName;
     * all other keys are skipped.
     */
    private inner class AppVersionParser(context: Context) : JsonParser(context) {
        override fun parse(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                if (reader.nextName() == "android") {
                    checkAppVersion(reader)
                } else reader.skipValue()
            }
            reader.endObject()
        }

        private fun checkAppVersion(reader: JsonReader) {
            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                reader.skipValue()
                return
            }
            reader.beginArray()
            while (reader.hasNext()) {
                val appVersion = readString(reader)
                try {
                    val pInfo =
                        context.packageManager.getPackageInfo(context.packageName, 0)
                    // setState runs once per array entry that equals the installed
                    // versionName. Duplicate entries notify more than once.
                    if (TextUtils.equals(appVersion, pInfo.versionName)) {
                        setState(UpdateState())
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }

            }
            reader.endArray()
        }


    }

    /**
     * Refreshes programs and episodes, and adds program_genres rows, from {"programs": [...]}.
     * Each row is stamped with startedAt, and stale rows are removed after the array, all within
     * one transaction.
     */
    private class TimelineParser(context: Context) : JsonParser(context) {
        override fun parse(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                val jsonName = reader.nextName()
                if (jsonName == "programs") {
                    parsePrograms(reader)
                } else reader.skipValue()
            }
            reader.endObject()
        }

        private fun parsePrograms(reader: JsonReader) {
            reader.beginArray()
            database.beginTransaction()
            try {
                while (reader.hasNext()) {
                    parseProgram(reader)
                }
                reader.endArray()
                // Every row written in this pass is stamped with the same startedAt. Deleting rows
                // with updated_at below it removes the programs and episodes that this feed no
                // longer lists.
                val whereValue = startedAt.toString()
                val whereArgs = arrayOf(whereValue)
                var whereClause = "updated_at < ?"
                database.delete("programs", whereClause, whereArgs)

                whereClause = "updated_at < ?"
                database.delete("episodes", whereClause, whereArgs)
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }

        /**
         * There is no peek check, so a non-object entry in "programs" makes beginObject throw,
         * which rolls back the whole timeline transaction. type and programId are passed to
         * parseEpisodes as they stand when "episodes" is reached, so both must come before it in
         * the object.
         */
        private fun parseProgram(reader: JsonReader) {
            var programId: String? = null
            var type: String? = null
            var genres: Array<String?>? = null

            reader.beginObject()

            val values = ContentValues()
            values.put("updated_at", startedAt)
            while (reader.hasNext()) {
                when (val jsonName = reader.nextName()) {
                    "share_url" -> {
                        values.put("share_url", readString(reader))
                    }
                    "id" -> {
                        programId = readString(reader)
                        values.put("program_id", programId)
                    }
                    "priority" -> {
                        values.put("priority", readInt(reader))
                    }
                    "logo" -> {
                        values.put("logo", parseThumbnail(reader))
                    }
                    "type" -> {
                        type = readString(reader)
                        values.put("type", type)
                    }
                    "site" -> {
                        values.put("site", readString(reader))
                    }
                    "genre" -> {
                        genres = parseGenres(reader)
                    }
                    "title" -> {
                        values.put("title", readString(reader))
                    }
                    "bc_playlist_id" -> {
                        values.put("bc_playlist_id", readString(reader))
                    }
                    "keywords" -> {
                        values.put("keywords", readString(reader))
                    }
                    "overview" -> {
                        values.put("overview", readString(reader))
                    }
                    "tvchannel" -> {
                        values.put("tvchannel", readString(reader))
                    }
                    "thumbnail" -> {
                        values.put("thumbnail", parseThumbnail(reader))
                    }
                    "copyright" -> {
                        values.put("copyright", readString(reader))
                    }
                    "onair_info" -> {
                        val str = readString(reader)
                        values.put("oa_info", str)
                    }
                    "episodes" -> {
                        // An "ikkyo" type marks every episode of this program through ikkyo_type.
                        parseEpisodes(reader, programId, "ikkyo" == type)
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()

            database.insert("programs", null, values)
            // Writes one program_genres row per genre, reusing value2 with only genre changed; a
            // non-string genre is inserted as null.
            if (genres != null) {
                val value2 = ContentValues().apply {
                    put("program_id", programId)
                }
                for (genre in genres) {
                    value2.put("genre", genre)
                    database.insert("program_genres", null, value2)
                }
            }
        }

        /**
         * Returns null for a non-array value, so no program_genres rows are written; an empty
         * array also writes none.
         */
        private fun parseGenres(reader: JsonReader): Array<String?>? {
            val ret: Array<String?>?
            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray()
                val generes = ArrayList<String?>()
                while (reader.hasNext()) {
                    val genre = readString(reader)
                    generes.add(genre)
                }
                reader.endArray()
                ret = generes.toTypedArray<String?>()
            } else {
                reader.skipValue()
                ret = null
            }
            return ret
        }

        /**
         * seq counts every array entry, including non-object entries that parseEpisode skips.
         */
        private fun parseEpisodes(reader: JsonReader, programId: String?, isIkkyo: Boolean) {
            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                reader.skipValue()
                return
            }
            reader.beginArray()
            var seq = 0
            while (reader.hasNext()) {
                parseEpisode(reader, programId, seq, isIkkyo)
                seq++
            }
            reader.endArray()
        }

        /**
         * Example with startedAt 10,000: an end timestamp of 9,000 or a start timestamp of 11,000
         * drops the episode, while start 9,000 with end 12,000 stores it. Stored rows carry
         * updated_at equal to startedAt, so the delete in parsePrograms keeps them.
         */
        private fun parseEpisode(reader: JsonReader, programId: String?, seq: Int, isIkkyo: Boolean) {

            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }

            // Episodes outside their streaming period are not stored.
            var skip = false

            reader.beginObject()

            val values = ContentValues()

            values.put("updated_at", startedAt)
            values.put("program_id", programId)
            values.put("seq", seq)
            values.put("ikkyo_type", if (isIkkyo) "ikkyo" else null)
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "cast" -> {
                        values.put("cast", readString(reader))
                    }
                    "dauc" -> {
                        values.put("dauc", readBooleanAsInt(reader))
                    }
                    "description" -> {
                        values.put("description", readString(reader))
                    }
                    "display_streaming_end_date" -> {
                        values.put("display_streaming_end_date", readBooleanAsInt(reader))
                    }
                    "duration" -> {
                        values.put("duration", readInt(reader))
                    }
                    "streaming_end_date" -> {
                        val str = readString(reader)
                        if (str != null) {
                            val ts = timestampOf(str)
                            values.put("streaming_end_date", str)
                            values.put("streaming_end_ts", ts)
                            // An episode whose end time is already past at startedAt is dropped. An
                            // unparseable date gives a null ts, which never causes a skip, but the
                            // raw string is still stored.
                            if (ts != null && ts < startedAt)
                                skip = true
                        }

                    }
                    "episode_number" -> {
                        values.put("episode_number", readInt(reader))
                    }
                    "ikkyoflag" -> {
                        // A non-boolean ikkyoflag stores 0 instead of null. readBooleanAsInt does
                        // not throw on a wrong type, so the catch only sees errors from the reader
                        // itself.
                        try {
                            val ikkyoflag = readBooleanAsInt(reader)
                            values.put("ikkyoflag", ikkyoflag ?: 0)
                        } catch (ex: Exception) {
                            jp.telrolix.vplayer.free.Control.Logger.debug("UpdateCatalogTask", "error=$ex")
                        }
                    }
                    "autoplay" -> {
                        values.put("autoplay", readBooleanAsInt(reader))
                    }
                    "mdas_id" -> {
                        values.put("mdas_id", readString(reader))
                    }
                    "recommend" -> {
                        values.put("recommend", readBooleanAsInt(reader))
                    }
                    "next_onair_start_date" -> {
                        val str = readString(reader)
                        values.put("next_oa_start_date", str)
                    }
                    "onair_start_date" -> {
                        val str = readString(reader)
                        values.put("oa_start_date", str)
                    }
                    "streaks_ref_id" -> {
                        values.put("streaks_ref_id", readString(reader))
                    }
                    "streaming_start_date" -> {
                        val str = readString(reader)
                        if (str != null) {
                            val ts = timestampOf(str)
                            values.put("streaming_start_date", str)
                            values.put("streaming_start_ts", ts)
                            // An episode whose start time is still after startedAt is dropped as
                            // well. Only a stored row receives episode_type "episode".
                            if (ts != null && ts > startedAt) {
                                skip = true
                            }
                        }
                    }
                    "vr_beacon_flag" -> {
                        values.put("vr_beacon_flag", readBooleanAsInt(reader))
                    }
                    "share_url" -> {
                        values.put("share_url", readString(reader))
                    }
                    "title" -> {
                        values.put("title", readString(reader))
                    }
                    "video_id" -> {
                        // A numeric video_id is stored as its decimal text, so episode_id holds
                        // text or null.
                        val str = readStringOrNumber(reader)
                        values.put("episode_id", str)
                    }
                    "thumbnail" -> {
                        values.put("thumbnail", parseThumbnail(reader))
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()

            if (!skip) {
                values.put("episode_type", "episode")
                database.insert("episodes", null, values)
            }
        }

        // An array of thumbnails is stored as one "|"-separated string.
        private fun parseThumbnail(reader: JsonReader): String? {
            // Example: ["a", "b"] gives "a|b|" with a trailing "|". The shared cachedUrl buffer is
            // set back to null afterwards, and an empty array gives null.
            val ret: String?
            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray()
                while (reader.hasNext()) {
                    cachedUrl = if (cachedUrl == null) readString(reader) + "|"
                    else cachedUrl + readString(reader) + "|"
                }
                reader.endArray()
                ret = cachedUrl
                cachedUrl = null
            } else {
                ret = readString(reader)
            }
            return ret
        }
    }
    /**
     * Holds the log tag and the string buffers used by the nested parsers. As companion state, a
     * single copy is shared by every task and every parser instance.
     */
    companion object {
        private const val TAG = "UpdateCatalogTask"

        /**
         * Buffer for TimelineParser.parseThumbnail; it is null between arrays.
         */
        private var cachedUrl: String? = null
        private var cachedKey: String? = null
        private var cachedValue: String? = null
        // Comma-joined buffer while reading a "genre" array
        private var latestUrl: String? = null
        // Pipe-joined buffer while reading a "thumbnail" array
        private var fallbackUrl: String? = null

        fun setFallbackUrl(value: String?) {
            cachedKey = value
        }

        fun setLatestUrl(value: String?) {
            cachedUrl = value
        }
    }
}

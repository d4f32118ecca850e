package jp.telrolix.vplayer.free.Control

import android.os.Bundle
import android.util.Log
import com.example.example.ComingSoonProgram
import com.example.example.FanProgram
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
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * App-wide state filled by the catalogue sync (UpdateCatalogTask, UpdateProgramGuideTask) and read by the screens.
 */
object CommonKotlin {
    private const val TAG = "CommonKotlin"

    var announcements: MutableList<Announcement> = ArrayList()
    private var campaigns: ArrayList<Campaign> = ArrayList()
    var comingSoonPrograms: ArrayList<ComingSoonProgram> = ArrayList()
    private var testThumbnailEpisodes: ArrayList<String> = ArrayList()
    private var fanPrograms: ArrayList<FanProgram> = ArrayList()
    private val updateCatalog = Bundle()
    private var homeSections: ArrayList<HomeSection> = ArrayList()
    private var serverTimeOffset = 0L
    private var keywords: ArrayList<String> = ArrayList()
    private var externalServices: ArrayList<ExternalServices> = ArrayList()
    private var popularPerformers: ArrayList<String> = ArrayList()
    var ratingList: ArrayList<ProgramRating> = ArrayList()
    private var relatedEpisodes: ArrayList<ProgramEpisodes> = ArrayList()
    private var seasons: ArrayList<Category> = ArrayList()
    var skipPrerollPrograms: ArrayList<String> = ArrayList()
    private var programMedias: List<ProgramMediaDetail> = ArrayList()
    var vodChats: ArrayList<ProgramEpisodes2> = ArrayList()
    var instanceId: String? = null
    private var loading = false
    /** The incident notice for this OS version (title, message, url), shown once by the splash. */
    var popupInfo: StringTriple? = null
    private var tokyoGuide: ProgramGuideResponse? = null
    private var bsGuide: ProgramGuideResponse? = null
    private var bs4kGuide: ProgramGuideResponse? = null
    private var articles: ArrayList<ContentItem> = ArrayList()

    /** A feed that could not be loaded or read: logged with its URL and the name of the data. */
    fun logError(message: String, url: String, category: String) {
        Log.w(TAG, "$category: $message ($url)")
    }

    /** The response when it succeeded, else null. */
    fun <T> unwrapResponse(response: Response<T>?): Response<T>? =
        if (response?.isSuccessful == true) response else null

    fun dateFormatter(): SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /** Epoch millis of a date string; 0 when it does not parse. */
    fun toMillis(date: String, format: SimpleDateFormat): Long =
        try {
            format.parse(date)?.time ?: 0L
        } catch (e: Exception) {
            0L
        }

    fun campaignList(): ArrayList<Campaign> = campaigns

    fun setCampaigns(list: ArrayList<Campaign>) {
        campaigns = list
    }

    fun setTestThumbnailEpisodes(list: ArrayList<String>) {
        testThumbnailEpisodes = list
    }

    fun setFanPrograms(list: ArrayList<FanProgram>) {
        fanPrograms = list
    }

    fun isUpdateCatalog(): Bundle? = updateCatalog

    fun saveHomeSections(list: ArrayList<HomeSection>) {
        homeSections = list
    }

    fun setLoading(value: Boolean) {
        loading = value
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

    fun setExternalServices(list: ArrayList<ExternalServices>) {
        externalServices = list
    }

    fun setPopularPerformerList(list: ArrayList<String>) {
        popularPerformers = list
    }

    fun setRelatedEpisodes(list: ArrayList<ProgramEpisodes>) {
        relatedEpisodes = list
    }

    fun setSeasons(list: ArrayList<Category>) {
        seasons = list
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
}

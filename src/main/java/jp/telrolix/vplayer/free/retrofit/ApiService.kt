/*
 * Declares the app's suspend HTTP calls, in two kinds. GraphQL queries are POSTed as a String
 * body, which RetrofitProvider's converter wraps as a JSON query, to the base URL. JSON feeds are
 * fetched with GET from a full URL passed by the caller. Each call returns Retrofit's Response, so
 * an HTTP error status comes back as a Response with a null body and does not throw. A network
 * failure is thrown from the suspend call.
 */
package jp.telrolix.vplayer.free.retrofit

import com.example.example.ComingSoonProgramResponse
import jp.telrolix.vplayer.free.Model.PopularPerformers
import jp.telrolix.vplayer.free.Model.PrerollSkipSettings
import jp.telrolix.vplayer.free.Model.ProgramMedias
import jp.telrolix.vplayer.free.Model.ProgramRating
import jp.telrolix.vplayer.free.Widget.ProgramListResponse
import jp.telrolix.vplayer.free.Widget.VideoPlaycountResponse
import jp.telrolix.vplayer.free.response.AnnouncementDataResponse
import jp.telrolix.vplayer.free.response.ArticleDataResponse
import jp.telrolix.vplayer.free.response.CampaignResponse
import jp.telrolix.vplayer.free.response.ExternalServicesResponse
import jp.telrolix.vplayer.free.response.FanProgramResponse
import jp.telrolix.vplayer.free.response.GraphCMSResponse
import jp.telrolix.vplayer.free.response.GuidesResponse
import jp.telrolix.vplayer.free.response.HomeSectionResponse
import jp.telrolix.vplayer.free.response.KeywordResponse
import jp.telrolix.vplayer.free.response.PostcodeResponse
import jp.telrolix.vplayer.free.response.ProgramGuideResponse
import jp.telrolix.vplayer.free.response.PromotionDataResponse
import jp.telrolix.vplayer.free.response.RelatedEpisodeResponse
import jp.telrolix.vplayer.free.response.SeasonResponse
import jp.telrolix.vplayer.free.response.SettingFaqResponse
import jp.telrolix.vplayer.free.response.SettingPersonalResponse
import jp.telrolix.vplayer.free.response.SettingPolicyResponse
import jp.telrolix.vplayer.free.response.VodChatResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The app's HTTP calls: JSON feeds by full URL (GET) and GraphQL queries to the CMS (POST to the
 * base URL; RetrofitProvider sends a String body as {"query": ...}).
 */
interface ApiService {

    // GraphQL (graphcms_base_url)
    @POST(".")
    suspend fun getAnnouncements(@Body query: String): Response<AnnouncementDataResponse>

    /**
     * The path "." resolves to the base URL's own directory, so every GraphQL method posts to the
     * same endpoint. Only the query text and the response type parsed differ.
     */
    @POST(".")
    suspend fun getArticles(@Body query: String): Response<ArticleDataResponse>

    /**
     * Parsed into the generic GraphCMSResponse rather than a campaign-specific type. The JSON feed
     * of campaigns is getCampaign below.
     */
    @POST(".")
    suspend fun queryCampaigns(@Body query: String): Response<GraphCMSResponse>

    /**
     * Same endpoint as the others, with the answer parsed as GuidesResponse.
     */
    @POST(".")
    suspend fun query(@Body query: String): Response<GuidesResponse>

    @POST(".")
    suspend fun getFaq(@Body query: String): Response<SettingFaqResponse>

    @POST(".")
    suspend fun getPolicy(@Body query: String): Response<SettingPolicyResponse>

    @POST(".")
    suspend fun getPersonal(@Body query: String): Response<SettingPersonalResponse>

    @POST(".")
    suspend fun getPromotion(@Body query: String): Response<PromotionDataResponse>

    // JSON feeds
    @GET
    suspend fun getCampaign(@Url url: String): Response<CampaignResponse>

    @GET
    suspend fun fetchComingSoonPrograms(@Url url: String): Response<ComingSoonProgramResponse>

    @GET
    suspend fun fetchFanProgram(@Url url: String): Response<FanProgramResponse>

    @GET
    suspend fun fetchHomeSection(@Url url: String): Response<HomeSectionResponse>

    @GET
    suspend fun fetchKeywords(@Url url: String): Response<KeywordResponse>

    @GET
    suspend fun fetchExternalServices(@Url url: String): Response<ExternalServicesResponse>

    @GET
    suspend fun fetchPopularPerformers(@Url url: String): Response<PopularPerformers>

    /**
     * The feed's top level is a JSON array, so it is read straight into a list of ProgramRating.
     */
    @GET
    suspend fun fetchRating(@Url url: String): Response<ArrayList<ProgramRating>>

    @GET
    suspend fun getRelatedEpisodes(@Url url: String): Response<RelatedEpisodeResponse>

    @GET
    suspend fun getSeasons(@Url url: String): Response<SeasonResponse>

    @GET
    suspend fun getSkipPrerollSettings(@Url url: String): Response<PrerollSkipSettings>

    @GET
    suspend fun getProgramMedias(@Url url: String): Response<ProgramMedias>

    @GET
    suspend fun fetchVodChats(@Url url: String): Response<VodChatResponse>

    @GET
    suspend fun getProgramGuide(@Url url: String): Response<ProgramGuideResponse>

    @GET
    suspend fun getTimeline(@Url url: String): Response<ProgramListResponse>

    @GET
    suspend fun getVideoPlaycount(@Url url: String): Response<VideoPlaycountResponse>

    /**
     * The code is appended as the query parameter "code". If the URL already carries a query
     * string, it is added after an "&".
     */
    @GET
    suspend fun getPostcode(@Url url: String, @Query("code") code: String): Response<PostcodeResponse>
}

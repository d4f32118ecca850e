/*
 * Builds one tappable home-screen item as a LinearLayout. The constructor picks a layout by mType
 * (program, banner, rating or episode), looks up that layout's child views, binds the constructor
 * data and installs a click listener. Binding copies ids and titles from the model into private
 * fields, loads a thumbnail through Picasso, and styles the date, progress and ranking views.
 * Click handlers read those same fields at click time to send an analytics event through
 * AnalyticsEvents, then notify the EventAdapter listener. View lookup must run before binding,
 * because every bind step writes through the nullable view fields. bind() reuses an existing item
 * for new data and positions, while the genre, position-x and section-name setters only change
 * later analytics logs.
 */
package jp.telrolix.vplayer.free.UI.home

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.squareup.picasso.Picasso
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Interface.EventAdapter
import jp.telrolix.vplayer.free.Model.Episode
import jp.telrolix.vplayer.free.Model.MediaRecord
import jp.telrolix.vplayer.free.Model.Program
import jp.telrolix.vplayer.free.Model.ContentRow
import jp.telrolix.vplayer.free.Model.ProgramRating
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.UI.HomeSectionController

/**
 * mType is fixed for the life of the item and chooses both the inflated layout and the bind path,
 * while mPosY and mPosition can change through bind(). mWidthItem is used directly as a
 * layout-params size, so it is in pixels. A value of 0 leaves the banner card height unchanged.
 */
class ItemHomeController(
    mContext: Context,
    private var data: Any?,
    private val listener: EventAdapter?,
    var mPosY: Int,
    var mPosition: Int,
    var mType:Int,
    val mWidthItem: Int
) : LinearLayout(mContext){

    private val context: Context = mContext
    private var episodeTitle: String? = ""
    private var programTitle: String? = ""
    private var sectionName: String = ""
    private var programId: String? = ""
    private var contentId: String? = ""
    private var episodeId: String? = ""
    /**
     * Holds the URL last handed to Picasso by bindProgram. A later bind skips the image load when
     * the incoming thumbnail string equals it.
     */
    private var lastImageUrl: String? = ""
    /**
     * Ranks 1 to 3 get their own badge backgrounds, and any rank above rankLimit is hidden.
     */
    private val rankFirst = 1
    private val rankSecond = 2
    private val rankThird = 3
    private val rankLimit = 10
    /**
     * Site URL passed to onSiteSelected and logged for banner items. bindProgram sets it to empty
     * for ContentRow data.
     */
    private var detailUrl: String = ""

    /**
     * Zero-based index into an episode's thumbnail list, read once from preferences in init. It
     * can be -1, which bindEpisode treats as 0.
     */
    private var episodeThumbIndex: Int = 0

    private var thumbnailView: AppCompatImageView? = null
    private var programTitleText: AppCompatTextView? = null
    private var episodeTitleView: AppCompatTextView? = null
    private var dateText: AppCompatTextView? = null
    private var labelText: AppCompatTextView? = null
    private var rankingNumberText: TextView? = null
    private var dividerView: View? = null
    private var progressBar: ProgressBar? = null
    private var durationText: AppCompatTextView? = null
    private var bannerCard: CardView? = null
    private var remindTimeView: View? = null
    private var progressLayout: View? = null
    private var mainItemView: View? = null
    private var ratingBar: RatingBar? = null
    private var totalRatingText: AppCompatTextView? = null
    /**
     * thumbnailIndex is the index used by the last episode bind. positionX and genreName are read
     * only by sendSelectLog.
     */
    private var thumbnailIndex = 0
    private var positionX = 0
    private var genreName = ""
    init {
        val mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext)
        // The stored value is treated as one-based: a stored 2 selects index 1, and the default 0
        // gives -1.
        episodeThumbIndex = mPrefs.getLong("episode_thumbnail_index", 0).toInt() - 1
        when (mType) {
            // Program and banner layouts bind through setupProgramClick and the rating layout
            // through setupRatingClick. Every other type uses the episode layout, which binds
            // through setupEpisodeClick or setupRecommendClick.
            HomeSectionController.RECOMMENDATION_LATEST, HomeSectionController.sectionType15 -> {
                val itemHome = LayoutInflater.from(mContext).inflate(
                    R.layout.item_home_program,
                    this, true
                )
                initProgramViews(itemHome)
            }
            HomeSectionController.sectionType21, HomeSectionController.sectionType20 -> {
                val itemView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_banner_search,
                    this, true
                )
                initBannerViews(itemView)
            }
            HomeSectionController.sectionType25 -> {
                val itemView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_home_rating,
                    this, true
                )
                initRatingViews(itemView)
            }
            else -> {
                val itemHome = LayoutInflater.from(mContext).inflate(
                    R.layout.item_new_home_watching,
                    this,true
                )
                // This section type reuses the episode layout but stretches it to the full screen
                // width in pixels, or to 0 if no display metrics are returned.
                if (mType == HomeSectionController.homeRatingSection) {
                    val rootView = itemHome.findViewById<View>(R.id.layout_episode)
                    val layoutParams = rootView.layoutParams
                    val displayMetrics = mContext.resources.displayMetrics
                    layoutParams.width = displayMetrics?.widthPixels ?: 0
                    rootView.layoutParams = layoutParams
                }
                initEpisodeViews(itemHome)
            }
        }
    }

    /**
     * The badge text is always the rank number, and a rank above 10 first gets the generic
     * background and is then hidden. Example: mPosition 0 gives rank 1 with the first-place
     * background, while mPosition 10 gives rank 11 and no visible badge.
     */
    private fun updateRankingBadge(rank: Int) {
        rankingNumberText?.visibility = View.VISIBLE
        rankingNumberText?.text = rank.toString()
        when (rank) {
            rankFirst -> rankingNumberText?.apply {
                background = context.getDrawable(R.drawable.bg_number_ranking_first)
            }
            rankSecond -> rankingNumberText?.apply {
                background = context.getDrawable(R.drawable.bg_number_ranking_second)
            }
            rankThird -> rankingNumberText?.apply {
                background = context.getDrawable(R.drawable.bg_number_ranking_third)
            }
            else -> {
                rankingNumberText?.apply {
                    background = context.getDrawable(R.drawable.bg_number_ranking_other)
                }
                if (rank > rankLimit) {
                    hideRankingNumber()
                }
            }
        }
    }

    /**
     * Model fields are copied under different names: title becomes contentId, description becomes
     * episodeId and note becomes programId. The click handler and logs send these copies.
     */
    private fun bindEpisode(episode: Episode) {

        // The first row (mPosY 0) shows no divider above it.
        if (mPosY == 0) {
            dividerView?.visibility = View.GONE
        } else {
            dividerView?.visibility = View.VISIBLE
        }

        if (CommonKotlin.isTabletLayout()) {
            fixItemWidth()
        }
        contentId = episode.title
        episodeId = episode.description
        programId = episode.note
        episodeTitle = episode.subtitle
        programTitle = episode.series
        // A null or empty code string skips the image load and leaves whatever thumbnail the view
        // already shows.
        episode.code?.takeIf { it.isNotEmpty() }?.let { thumbnailUrlString ->
            val urlArray = thumbnailUrlString.substring(0, thumbnailUrlString.length - 1).split(Regex("\\|"))
            if (urlArray.isNotEmpty()) {
                // The saved thumbnail index applies only to listed content ids
                thumbnailIndex = episodeThumbIndex
                if (!CommonKotlin.getThumbnailContentIds().contains(contentId)) {
                    thumbnailIndex = 0
                }
                // Guards against the -1 default and against lists shorter than the saved index.
                // For example, a saved index of 3 with two URLs falls back to the first URL.
                if (thumbnailIndex < 0 || thumbnailIndex >= urlArray.size) {
                    thumbnailIndex = 0
                }
                val replaceThumbnail =
                    CommonKotlin.replaceUrlParam(urlArray[thumbnailIndex], "?w=640", "?w=320")
                Picasso.get().load(replaceThumbnail).placeholder(R.drawable.place_holder)
                    .error(R.drawable.place_holder)
                    .into(thumbnailView)
            }
        }
        programTitleText?.text = programTitle
        episodeTitleView?.text = episodeTitle
        dateText?.text = CommonKotlin.formatInfoLabel(episode.duration, episode.publishedAt, episode.label, progressLayout)

        // Only homeRatingSection uses the watching-date style with the remind-time view. Other
        // types clear that background (resource 0 removes it) and reset the date colour before
        // applying the plain date style.
        if (mType == HomeSectionController.homeRatingSection) {
            CommonKotlin.applyWatchingDateStyle(context, dateText, labelText, remindTimeView, episode.createdAt, episode.updatedAt)
        } else {
            remindTimeView?.setBackgroundResource(0)
            dateText?.setTextColor(ContextCompat.getColor(context, R.color.color_gray_88))
            CommonKotlin.applyDateStyle(context, dateText, labelText, episode.createdAt, episode.updatedAt)
        }

        try {
            // With whole-number values, duration 500 and publishedAt 4 give 500*10 = 5000, then
            // 5000/4 = 1250, then 1250/100 = 12, so the bar shows 12. A ratio of 0 shows the
            // duration text instead, computed from publishedAt times 1000. A failed conversion or
            // division is caught and hides the bar.
            val ratio = episode.duration.toLong() * 10 / episode.publishedAt / 100
            if (ratio > 0) {
                progressBar?.visibility = View.VISIBLE
                durationText?.visibility = View.GONE
            } else {
                CommonKotlin.setDurationText(durationText, episode.publishedAt.toLong() * 1000)
                progressBar?.visibility = View.GONE
            }
            // Progress is set even when the bar is hidden, so a reused item always carries the
            // current value.
            progressBar?.progress = ratio.toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            progressBar?.visibility = View.GONE
        }

        // Only sectionType6 episode rows show a rank. Every other episode row hides the badge, so
        // a reused view does not keep an old number.
        if (mType == HomeSectionController.sectionType6) {
            val rank = mPosition + 1
            updateRankingBadge(rank)
        } else {
            hideRankingNumber()
        }
    }

    /**
     * Each supported model maps its own fields onto programId, programTitle, detailUrl and the
     * thumbnail string. Any other data type leaves those fields unchanged and the thumbnail string
     * empty, so no image is loaded.
     */
    private fun bindProgram(data: Any?, type: Int) {
        var thumbnailUrlString = ""

        when (data) {

            is Program -> {
                programId = data.getId()
                programTitle = data.getName()
                detailUrl = data.getSiteName()
                thumbnailUrlString = data.getThumbnailUrl()
            }
            is ContentRow -> {
                programId = data.watchNowTitle
                programTitle = data.thumbnail
                detailUrl = ""
                thumbnailUrlString = data.url
            }
            is MediaRecord ->{
                programId = data.endTime
                programTitle = data.subtitle
                detailUrl = data.name
                thumbnailUrlString = data.description
            }
        }
        // Banner types size the banner first and request a 480x270 image: type 21 appends
        // parameters after .jpg, and type 20 replaces 640x360. Other program types apply a 16:9
        // size and swap ?w=640 for ?w=320.
        if (thumbnailUrlString.isNotEmpty() && thumbnailUrlString != lastImageUrl) {
            val replaceThumbnail = if (type == HomeSectionController.sectionType21 || type == HomeSectionController.sectionType20) {
                setBannerHeight(mainItemView)
                if (type == HomeSectionController.sectionType21) {
                        CommonKotlin.appendImageParams(thumbnailUrlString, ".jpg", "?w=480&h=270&auto=compress,format")
                } else {
                    CommonKotlin.replaceUrlParam(thumbnailUrlString, "?w=640&h=360", "?w=480&h=270")
                }
            } else {
                applyThumbnailRatio(mainItemView)
                CommonKotlin.replaceUrlParam(thumbnailUrlString, "?w=640", "?w=320")
            }
            Picasso.get().load(replaceThumbnail).placeholder(R.drawable.place_holder)
                .error(R.drawable.place_holder)
                .into(thumbnailView)
            lastImageUrl = replaceThumbnail
        }
        // Only the banner layout looks up a title view. The program layout leaves programTitleText
        // null, so no title is bound there.
        if (type == HomeSectionController.sectionType21 || type == HomeSectionController.sectionType20) {
            programTitleText?.text = programTitle
        }
    }

    /**
     * Rating items always show a rank of mPosition + 1 and put the numeric rating on both the bar
     * and the text. A null rating leaves the bar unchanged and blanks the text.
     */
    private fun bindProgramRating(programRating: ProgramRating) {
        programId = programRating.id
        programTitle = programRating.title
        programRating.logo?.takeIf { it.isNotEmpty() }?.let { thumbnailUrlString ->
            val urlArray = thumbnailUrlString.substring(0, thumbnailUrlString.length - 1).split(Regex("\\|"))
            if (urlArray.isNotEmpty()) {
                // The full logo string is passed to appendImageParams with a 480x270
                // compressed-format request.
                val replaceThumbnail =
                    CommonKotlin.appendImageParams(
                        thumbnailUrlString,
                        ".jpg",
                        "?w=480&h=270&auto=compress,format"
                    )
                Picasso.get().load(replaceThumbnail).placeholder(R.drawable.place_holder)
                    .error(R.drawable.place_holder)
                    .into(thumbnailView)
            }
        }
        val rank = mPosition + 1
        updateRankingBadge(rank)
        programRating.rating?.let { ratingBar?.rating = it }
        totalRatingText?.text = programRating.rating?.toString() ?: ""
    }

    /**
     * Used for section type 4 rows. The title may wrap to two lines, the episode title view is
     * hidden, and the description goes into the date view. fit() sizes the image to the thumbnail
     * view's measured bounds.
     */
    private fun bindRecommend(recommendItem: ContentRow) {
        if (mPosY == 0) {
            dividerView?.visibility = View.GONE
        } else {
            dividerView?.visibility = View.VISIBLE
        }
        programId = recommendItem.watchNowTitle
        programTitle = recommendItem.thumbnail
        // A null or empty URL leaves whatever image the view already has.
        recommendItem.url?.let { thumbnailUrlString ->
            if (thumbnailUrlString.isNotEmpty()) {
                val replaceThumbnail = CommonKotlin.replaceUrlParam(thumbnailUrlString , "?w=640", "?w=320")
                Picasso.get().load(replaceThumbnail).fit()
                    .placeholder(R.drawable.place_holder)
                    .error(R.drawable.place_holder)
                    .into(thumbnailView)
            }
        }
        programTitleText?.text = programTitle
        programTitleText?.maxLines = 2
        episodeTitleView?.visibility = View.GONE
        dateText?.text = recommendItem.description
    }

    private fun hideRankingNumber() {
        rankingNumberText?.visibility = View.GONE
    }

    private fun initBannerViews(view: View) {
        thumbnailView = view.findViewById(R.id.image_banner)
        mainItemView = view.findViewById(R.id.ll_main_item)
        bannerCard = view.findViewById(R.id.image_banner_card)
        programTitleText = view.findViewById(R.id.tv_program_title)
        setupProgramClick(view, mType)
    }

    /**
     * The program layout looks up only the thumbnail and the main container. Title, divider and
     * badge fields stay null, and the safe calls in the bind code skip them.
     */
    private fun initProgramViews(view: View) {
        thumbnailView = view.findViewById(R.id.imgThumbnail)
        mainItemView = view.findViewById(R.id.ll_main_item)
        setupProgramClick(view, mType)
    }

    /**
     * adjustItemView runs after the lookups and before binding, so the rating data is bound into
     * the adjusted view.
     */
    private fun initRatingViews(view: View) {
        thumbnailView = view.findViewById(R.id.imgThumbnail)
        rankingNumberText = view.findViewById(R.id.txt_ranking_number)
        ratingBar = view.findViewById(R.id.program_rating)
        totalRatingText = view.findViewById(R.id.tv_total_rating)
        CommonKotlin.adjustItemView(context, view)
        setupRatingClick(view, mType)
    }

    /**
     * Looks up every view that the episode and recommend bind paths write to. All lookups must
     * finish before setup*Click, which binds immediately.
     */
    private fun initEpisodeViews(view: View) {
        mainItemView = view.findViewById(R.id.layout_episode)
        thumbnailView = view.findViewById(R.id.imgThumbnail)
        programTitleText = view.findViewById(R.id.tvProgramTitle)
        episodeTitleView = view.findViewById(R.id.tvEpisodeTitle)
        dateText = view.findViewById(R.id.tvDate)
        labelText = view.findViewById(R.id.tvLabel)
        progressBar = view.findViewById(R.id.progress)
        progressLayout = view.findViewById(R.id.ll_progress)
        dividerView = view.findViewById(R.id.view_div)
        rankingNumberText = view.findViewById(R.id.txt_ranking_number)
        durationText = view.findViewById(R.id.duraion)
        remindTimeView = view.findViewById(R.id.remind_time)
        // Recommend rows in section type 4 skip adjustItemView, unlike other episode-style rows.
        if (mType == HomeSectionController.sectionType4) {
            setupRecommendClick(view, mType)
        } else {
            CommonKotlin.adjustItemView(context, view)
            setupEpisodeClick(view, mType)
        }
    }

    /**
     * Phone-only. The item takes mWidthItem as its width, one device model gets a fixed 220 dp
     * height, and the card gets a 16:9 height, for example 180 px for a 320 px width.
     */
    private fun setBannerHeight(view: View?) {
        if (!CommonKotlin.isTabletLayout()) {
            CommonKotlin.setItemSize(view, mWidthItem, -1)
            if (Build.MODEL.contains("TB-8505X")) {
                val params = view?.layoutParams
                params?.height = AppConfigHelper.dpToPxXdpi(context, 220f)
                view?.layoutParams = params
            }
            bannerCard?.let {
                val params = it.layoutParams
                val itemHeight = mWidthItem * 9 / 16
                if (itemHeight > 0) {
                    params?.height = itemHeight
                }
                it.layoutParams = params
            }
        }
    }

    /**
     * Phone-only 16:9 sizing: an mWidthItem of 480 gives a height of 270.
     */
    private fun applyThumbnailRatio(view: View?) {
        if (!CommonKotlin.isTabletLayout()) {
            CommonKotlin.setItemSize(view, mWidthItem, mWidthItem * 9 / 16)
        }
    }

    /**
     * Tablet episode rows take the full screen width. If mainItemView is null, nothing is set.
     */
    private fun fixItemWidth() {
        val params = mainItemView?.layoutParams
        params?.let { it.width = CommonKotlin.getScreenWidth() }
        mainItemView?.layoutParams = params
    }

    /**
     * Program-level types (4, latest recommendation, 15, 25) log programId as the content id.
     * Episode types log episodeId as the content id, plus programId and episodeTitle. All fields
     * are read at click time, so they reflect the last bind and the last setter calls.
     */
    private fun sendSelectLog(type: Int) {
        val customParams = HashMap<String, Any?>()
        if (type == HomeSectionController.sectionType4 || type == HomeSectionController.RECOMMENDATION_LATEST || type == HomeSectionController.sectionType15 || type == HomeSectionController.sectionType25) {
            customParams["content-id"] = programId
        } else {
            customParams["content-id"] = episodeId
            customParams["program-id"] = programId
            customParams["episode-title"] = episodeTitle
        }
        customParams["program-title"] = programTitle
        customParams["section-name"] = sectionName
        customParams["position-x"] = positionX
        customParams["position-y"] = mPosY
        customParams["genre"] = genreName
        customParams["screen_type"] = "home"
        AnalyticsEvents.logEventWithLocation(context,
            "select",
            "home",
            customParams,
            false)
    }

    /**
     * Banner clicks log under one of two fixed section names. sectionType20 gets one name, and
     * every other banner type gets the other.
     */
    private fun sendSearchLog(type: Int, itemUrl: String) {
        val program = if (type == HomeSectionController.sectionType20) "biz" else "paravi"
        val customParams = HashMap<String, Any?>()
        customParams["section-name"] = program
        customParams["program-title"] = programTitle
        customParams["screen_type"] = "search_screen"
        customParams["program-url"] = itemUrl
        AnalyticsEvents.logEventWithLocation(context,
            "select_svod_program",
            "search_screen",
            customParams,
            true)
    }

    /**
     * data is a mutable property, so it must be cast explicitly after the is check.
     */
    private fun setupEpisodeClick(view: View, type: Int) {
        // Bind Episode Data
        if (data is Episode) {
            bindEpisode(data as Episode)
        }
        // Ids are read when the item is clicked, not captured here, so a later bind() changes what
        // the click sends. A null episodeId is sent as an empty string.
        view.setOnClickListener {
            handleEpisodeClick(type, it)
        }
    }

    private fun handleEpisodeClick(type: Int, view: View) {
        sendSelectLog(type)
        listener?.onItemClick(
            view,
            episodeId ?: "", mPosition, mType)
    }

    private fun setupProgramClick(view: View, type: Int) {
        // Bind Data
        if (data is Program || data is ContentRow || data is MediaRecord) {
            bindProgram(data, type)
        }
        view.setOnClickListener {
            handleProgramClick(type, it)
        }
    }

    /**
     * Banner types hand detailUrl to onSiteSelected and never call onItemClick. Other program
     * types report programId with the current position and type.
     */
    private fun handleProgramClick(type: Int, view: View) {
        if (type == HomeSectionController.sectionType21 || type == HomeSectionController.sectionType20) {
            sendSearchLog(type, detailUrl)
            listener?.onSiteSelected(detailUrl)
        } else {
            sendSelectLog(type)
            listener?.onItemClick(
                view,
                programId ?: "", mPosition, mType)
        }
    }

    private fun setupRatingClick(view: View, type: Int) {
        // Bind Data
        if (data is ProgramRating) {
            bindProgramRating(data as ProgramRating)
        }
        view.setOnClickListener {
            handleRatingClick(type, it)
        }
    }

    /**
     * Rating clicks log programId as the content id, because sectionType25 is one of the
     * program-level types in sendSelectLog.
     */
    private fun handleRatingClick(type: Int, view: View) {
        sendSelectLog(type)
        listener?.onItemClick(
            view,
            programId ?: "", mPosition, mType)
    }

    private fun setupRecommendClick(view: View, type: Int) {

        if (data is ContentRow) {
            bindRecommend(data as ContentRow)
        }
        view.setOnClickListener {
            handleRecommendClick(type, it)
        }
    }

    /**
     * Recommend clicks report programId, which bindRecommend took from watchNowTitle.
     */
    private fun handleRecommendClick(type: Int, view: View) {
        sendSelectLog(type)
        listener?.onItemClick(
            view,
            programId ?: "", mPosition, mType)
    }

    /**
     * Position fields are updated before binding because the divider, ranking badge and analytics
     * logs read mPosY and mPosition. A ContentRow always goes to bindRecommend here, while at
     * construction it can go to bindProgram.
     */
    fun bind(data: Any, posY: Int, position: Int) {
        this.data = data
        this.mPosY = posY
        this.mPosition = position
        // Data of any other type is stored in the data field, but nothing on screen changes.
        when (data) {
            is Program, is MediaRecord -> bindProgram(data, mType)
            is Episode -> bindEpisode(data)
            is ContentRow -> bindRecommend(data)
            is ProgramRating -> bindProgramRating(data)
        }
    }

    /**
     * These three setters only feed the analytics logs and have no effect on what is displayed.
     */
    fun setGenreName(genreName: String) {
        this.genreName = genreName
    }

    fun setPositionX(positionX: Int) {
        this.positionX = positionX
    }

    fun setSectionName(sectionName: String) {
        this.sectionName = sectionName
    }
}

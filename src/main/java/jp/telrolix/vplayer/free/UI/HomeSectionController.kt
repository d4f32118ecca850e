/*
 * Builds one section of the home screen as a LinearLayout: the constructor picks a layout by
 * section type, inflates it into itself and wires headers, recyclers, banners, campaign cards, the
 * live card or stamp icons through bindView and bindSection. The host then pushes data through the
 * matching set method, which stores it in items and passes it to whichever adapter was attached,
 * so each setter only works for the section types that built that adapter. Episode rows of
 * sectionType4 can also run a video preview: startVideoPreview loads media, videoCallback creates
 * a VideoPreviewRunnable that steps through thumbnails on previewHandler, and scrolling, new data
 * or detaching cancels it. Campaign and tab state is read from CommonKotlin.
 */
package jp.telrolix.vplayer.free.UI

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.MetricAffectingSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale

import jp.co.quarator.videoplayer.StreaksVideoManager
import jp.telrolix.vplayer.free.Adapter.HomeRecommendationAdapter
import jp.telrolix.vplayer.free.Adapter.MultipleEpisodeRatingAdapter
import jp.telrolix.vplayer.free.BrowserActivity
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.GAHelper
import jp.telrolix.vplayer.free.Control.NetworkUtils
import jp.telrolix.vplayer.free.Control.PreferenceStore
import jp.telrolix.vplayer.free.Interface.EventAdapter
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.Model.Announcement
import jp.telrolix.vplayer.free.Model.BannerSectionItem
import jp.telrolix.vplayer.free.Model.Campaign
import jp.telrolix.vplayer.free.Model.Category2
import jp.telrolix.vplayer.free.Model.ContentRow
import jp.telrolix.vplayer.free.Model.MostViewProgramData
import jp.telrolix.vplayer.free.Model.ProgramRating
import jp.telrolix.vplayer.free.Model.StampItem
import jp.telrolix.vplayer.free.Model.ViewState
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.UI.EpisodeDetail.EpisodeDetailActivity
import jp.telrolix.vplayer.free.UI.View.CenterSnapHelper
import jp.telrolix.vplayer.free.UI.View.LinearLayoutManagerWithSmoothScroller
import jp.telrolix.vplayer.free.UI.View.UrlClickMovementMethod

import kotlin.jvm.internal.Ref

/**
 * sectionType chooses both the inflated layout and the binding path; section supplies the header
 * name, id and icon and may be null, in which case the header texts stay as inflated.
 */
class HomeSectionController(
    private val mContext: Context,
    private val sectionType: Int,
    internal val listener: EventAdapter?,
    private val section: Category2?,
    private val flag: Boolean,
    private val mGenreName: String
) : LinearLayout(mContext) {

    /**
     * Id and title of the announcement last passed to setAnnouncementData; the tap handler logs
     * and records this id, and both stay empty until data arrives.
     */
    private var announcementContentId: String = ""
    private var announcementTitle: String = ""
    /**
     * Card layout codes passed as type1 to HomeRecommendationAdapter by
     * setupRecommendationRecycler.
     */
    private val ratingItemType = 1
    private val wideItemType = 2
    private val episodeItemType = 3
    private var programTitle: String? = ""
    private var episodeTitle: String? = ""
    private var contentId: String? = ""
    /**
     * Stays -1 until setGenreId is called; setEpisodeData hides view-all for any value other than
     * 0.
     */
    private var genreId: Int? = -1
    private var programId: String? = ""
    /**
     * sendSectionLog reports these fields; setBannerSectionData fills programId and sponsorName.
     */
    private var sponsorName: String? = ""
    /**
     * Main-thread handler for preview frames; VideoPreviewRunnable reposts itself here, and
     * onDetachedFromWindow clears every message it holds.
     */
    internal val previewHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Gap in milliseconds between preview frames, read by VideoPreviewRunnable.
     */
    internal val scrollDelayMs = 1000
    /**
     * Stays true until setVideoPreviewData has run once with previews enabled; the first call
     * previews item 0 and later calls preview the fully visible item.
     */
    private var firstLoad = true
    /**
     * The init block overwrites this from preferences with a fallback of 10; VideoPreviewRunnable
     * steps through frames up to this count.
     */
    internal var thumbnailCount: Int = 11
    /**
     * Holds only the ContentRow entries from setVideoPreviewData; preview lookups index it by
     * recycler position.
     */
    internal val recommendList: MutableList<ContentRow> = mutableListOf()
    /**
     * The last dataset given to the adapter, with nulls removed; the idle-scroll handler sends it
     * to MultipleEpisodeRatingAdapter again.
     */
    private val items: MutableList<Any> = mutableListOf()
    /**
     * Maps a stamp month (4–8) to its image view id and its filled drawable; updateStampCollect
     * sets the drawable for each collected month.
     */
    private val iconResources: Map<Int, Pair<Int, Int>> = mapOf(
        4 to Pair(R.id.ic_4th, R.drawable.stamp_4th),
        5 to Pair(R.id.ic_5th, R.drawable.stamp_5th),
        6 to Pair(R.id.ic_6th, R.drawable.stamp_6th),
        7 to Pair(R.id.ic_7th, R.drawable.stamp_7th),
        8 to Pair(R.id.ic_8th, R.drawable.stamp_8th)
    )
    /**
     * Maps a stamp month to the arrow view that marks the next month to collect.
     */
    private val arrowIdResources: Map<Int, Int> = mapOf(
        4 to R.id.arrow_up_4,
        5 to R.id.arrow_up_5,
        6 to R.id.arrow_up_6,
        7 to R.id.arrow_up_7,
        8 to R.id.arrow_up_8
    )
    private var mTouchSlop: Int? = ViewConfiguration.get(mContext).scaledTouchSlop
    /**
     * Always equal to sectionType, because nothing in this class reassigns it.
     */
    private var currentSectionType: Int = sectionType
    private var preferences: SharedPreferences? = PreferenceManager.getDefaultSharedPreferences(mContext)
    /**
     * Read once at construction from ff_video_preview_enable and gates every video preview, so a
     * later preference change only takes effect in a new section.
     */
    private var flag2: Boolean = preferences?.getBoolean("ff_video_preview_enable", false) ?: false

    var mBanner: ImageView? = null
    var mRoot: View? = null
    var mThumable: ImageView? = null
    var mTvProgramTitle: TextView? = null
    var mTvEpisodeTitle: TextView? = null
    var mLiveStartDateTxt: TextView? = null
    var mTvAnnouncementType: AppCompatTextView? = null
    var mTvAnnouncementTitle: AppCompatTextView? = null
    var mBtnAnnouncementClose: AppCompatImageView? = null
    private var livesRoot: View? = null
    private var liveView: View? = null
    /**
     * Passed together with firstVertical to setDataset on each idle scroll; this class keeps both
     * at 0.
     */
    private var firstHorizontal = 0
    private var firstVertical = 0
    private var mIsLiveComing = false
    private var viewAllView: View? = null
    private var campaignBackground: ImageView? = null
    private var campaignCard: CardView? = null
    private var watchNowButton: TextView? = null
    private var campaignDescriptionText: TextView? = null
    private var campaignTitleText: TextView? = null
    private var campaignLayout: View? = null
    /**
     * True while the episode row is being dragged or is settling.
     */
    private var scrolling = false
    /**
     * The preview chain currently scheduled, if any; removing it from previewHandler stops the
     * frames.
     */
    internal var pendingPreviewRunnable: Runnable? = null
    /**
     * Set by VideoPreviewRunnable while frames are running and cleared by every cancel path; read
     * through isPreviewRunning.
     */
    internal var previewRunning = false
    private var itemDecoration: RecyclerView.ItemDecoration? = null
    /**
     * Set by setLiveData; once set, bindRatingViews shows the live-active title whenever
     * AppConfigHelper.isInStreamWindow accepts the cursor.
     */
    private var liveCursor: Cursor? = null
    /**
     * The inflated layout root; setBannerProgramData does nothing while it is null, and banner
     * taps are attached to it.
     */
    private var sectionView: View? = null
    /**
     * The recycler the section built, or null for layouts without one; the data setters cast its
     * adapter, and that cast throws when the recycler is null.
     */
    internal var recyclerView: RecyclerView? = null
    private var multipleEpisodeRatingAdapter: MultipleEpisodeRatingAdapter? = null
    private var homeRecommendationAdapter: HomeRecommendationAdapter? = null
    /**
     * Set only by setupEpisodeRecycler; recommendation rows leave it null, so position queries
     * return 0 for them.
     */
    internal var mLayoutManager: LinearLayoutManagerWithSmoothScroller? = null

    /**
     * Kotlin runs initializers in declaration order, so every field above is set before binding
     * starts, while videoCallback below is not set yet; bindView does not use it.
     */
    init {
        // Replaces the field default of 11 with the stored preference, or with 10 when the
        // preference is missing.
        thumbnailCount = preferences?.getInt("video_preview_thumbnail_number", 10) ?: 10
        // Types without a layout of their own, sectionType4 and sectionType26 among them, share
        // the multiple-episode row layout.
        val layoutId = when (sectionType) {
            homeTopSection -> R.layout.item_home_announcement
            BANNER_IMAGE -> R.layout.item_home_banner
            LIVES -> R.layout.item_lives_new_layout
            sectionType16 -> R.layout.item_home_campaign
            sectionType22 -> R.layout.item_home_opt_out_page
            sectionType24 -> R.layout.popular_performer_layout
            sectionType27 -> R.layout.item_home_stamp
            else -> R.layout.layout_new_multiple_episode_rating
        }
        // Inflating with this as the root attaches the layout as children and returns this, so
        // sectionView is the controller itself.
        bindView(LayoutInflater.from(mContext).inflate(layoutId, this))
    }

    /**
     * Receives the result of the StreaksVideoManager load started by startVideoPreview.
     */
    private val videoCallback: StreaksVideoManager.LoadCallback = object : StreaksVideoManager.LoadCallback {
        override fun onLoaded(loaded: Boolean, mdasId: String, message: String?) {
            if (loaded) {
                // A successful load is dropped when NetworkUtils.shouldStopPreview asks for it,
                // and any chain still queued is cancelled too.
                if (NetworkUtils.shouldStopPreview()) {
                    pendingPreviewRunnable?.let {
                        previewHandler.removeCallbacks(it)
                        previewRunning = false
                    }
                    return
                }
                // The frame counter is boxed so the runnable can advance it across reposts; it
                // starts at frame 1.
                val frame = Ref.IntRef()
                frame.element = 1
                pendingPreviewRunnable = VideoPreviewRunnable(this@HomeSectionController, frame)
            }
            // After a failed load, only a runnable already held in the field is posted;
            // startVideoPreview clears that field before it loads.
            pendingPreviewRunnable?.let {
                previewHandler.postDelayed(it, 100L)
            }
        }
    }

    /**
     * Runs through post after layout, when the title's lineCount is known, and gives the
     * description the card height minus the title's lines. Example: a height of 300, a title
     * lineHeight of 40 with 2 lines and a description lineHeight of 22 give (300 − 80) / 22 = 10
     * lines by integer division.
     */
    private fun fitDescriptionLines(params: ViewGroup.LayoutParams?) {
        this.campaignTitleText?.let { textView ->
            textView.post {
                campaignDescriptionText?.let { textView2 ->
                    params?.let {
                        val maxLines = (params.height - (textView.lineHeight * textView.lineCount)) / textView2.lineHeight
                        campaignDescriptionText?.maxLines = maxLines
                    }
                }
            }
        }
    }

    /**
     * Unlike cancelPreview, this also drops the runnable reference, so the load callback starts
     * from an empty field.
     */
    private fun cancelPendingPreview() {
        this.pendingPreviewRunnable?.let { runnable ->
            previewHandler.removeCallbacks(runnable)
        }
        previewRunning = false
        pendingPreviewRunnable = null
    }

    /**
     * Builds the horizontal episode row backed by MultipleEpisodeRatingAdapter; its scroll
     * listener is where previews start and stop.
     */
    private fun setupEpisodeRecycler(view: View) {
        val isTablet = CommonKotlin.isTablet()
        bindRatingViews(view, false)
        firstVertical = 0
        recyclerView = view.findViewById<View>(R.id.multiple_episode_recycler_view) as RecyclerView
        mLayoutManager = LinearLayoutManagerWithSmoothScroller(context, LinearLayout.HORIZONTAL, false)
        multipleEpisodeRatingAdapter = MultipleEpisodeRatingAdapter(context, true, listener, currentSectionType)
        multipleEpisodeRatingAdapter?.section = section
        multipleEpisodeRatingAdapter?.genre = mGenreName
        // The first card starts selected, and each idle scroll updates the selection.
        multipleEpisodeRatingAdapter?.selectedPosition = 0
        recyclerView?.adapter = multipleEpisodeRatingAdapter
        recyclerView?.layoutManager = mLayoutManager
        recyclerView?.addItemDecoration(
            MultipleEpisodeRatingAdapter.EdgeItemDecoration(
                context,
                AppConfigHelper.dpToPxRounded(1, context),
                isTablet
            )
        )
        recyclerView?.setHasFixedSize(false)
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // When scrolling stops, the first fully visible card becomes the selected one and
                // the dataset is sent again, so the adapter redraws in its complete state.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrolling = false
                    multipleEpisodeRatingAdapter?.complete = true
                    // This is -1 when no card is fully visible and 0 when there is no layout
                    // manager.
                    multipleEpisodeRatingAdapter?.selectedPosition =
                        mLayoutManager?.findFirstCompletelyVisibleItemPosition() ?: 0
                    (this@HomeSectionController.recyclerView?.adapter as MultipleEpisodeRatingAdapter).setDataset(
                        items,
                        firstHorizontal,
                        firstVertical
                    )
                    // Only sectionType4 rows with previews enabled start a preview when the row
                    // goes idle.
                    if (currentSectionType == sectionType4 && flag2) {
                        val position = mLayoutManager?.findFirstCompletelyVisibleItemPosition()
                        // A null position counts as 0, and -1 skips the preview; for example,
                        // position 2 in a list of five previews recommendList[2].
                        if ((position == null || position != -1) && (position ?: 0) < recommendList.size) {
                            recommendList[position ?: 0].let {
                                val pageType = it.pageType
                                val genre = it.genre
                                // An empty pageType means there is no media to load; otherwise any
                                // running chain is stopped before the new load starts.
                                if (pageType.isNotEmpty()) {
                                    pendingPreviewRunnable?.let { runnable ->
                                        previewHandler.removeCallbacks(runnable)
                                        previewRunning = false
                                    }
                                    startVideoPreview(pageType, genre)
                                }
                            }
                        }
                    }
                    return
                }
                // Any movement stops the frame chain at once and marks the adapter incomplete,
                // redrawing every card.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    pendingPreviewRunnable?.let { runnable ->
                        previewHandler.removeCallbacks(runnable)
                        previewRunning = false
                    }
                    scrolling = true
                    multipleEpisodeRatingAdapter?.complete = false
                    multipleEpisodeRatingAdapter?.notifyDataSetChanged()
                }
            }
        })
        // On phones the cards also snap to the centre.
        if (!isTablet) {
            attachSnapHelper(recyclerView)
        }
    }

    /**
     * Maps each section type to its view wiring; the boolean passed to bindRatingViews decides
     * whether a view-all control is shown.
     */
    private fun bindSection(view: View) {
        when (sectionType) {
            homeTopSection -> bindAnnouncementViews()
            sectionType0 -> setupEpisodeRecycler(view)
            BANNER_IMAGE -> bindBannerViews()
            // Binds a header without view-all, then the live card views that setLiveData fills.
            LIVES -> {
                bindRatingViews(view, false)
                bindLiveViews()
            }
            // Rating rows; only homeRatingSection shows view-all.
            homeRatingSection, sectionType25 -> {
                bindRatingViews(view, currentSectionType == homeRatingSection)
                setupRecommendationRecycler(view, ratingItemType, currentSectionType)
            }
            // Wide-card rows; only RECOMMENDATION_LATEST and sectionType26 show view-all.
            sectionType20, sectionType21, sectionType15, RECOMMENDATION_LATEST, sectionType26, sectionType4 -> {
                bindRatingViews(view, sectionType == RECOMMENDATION_LATEST || sectionType == sectionType26)
                setupRecommendationRecycler(view, wideItemType, sectionType)
            }
            // Episode-card rows; every type here except sectionType5 and sectionType6 shows
            // view-all.
            sectionType23, sectionType8, sectionType9, sectionType10, sectionType11, sectionType12,
            sectionType17, sectionType7, sectionType5, sectionType6 -> {
                bindRatingViews(view,
                    currentSectionType != sectionType5 && currentSectionType != sectionType6)
                setupRecommendationRecycler(view, episodeItemType, sectionType)
            }
            sectionType16 -> {
                bindRatingViews(view, false)
                bindCampaignViews()
            }
            // For the opt-out row, bindRatingViews fills both the title and the linked
            // description.
            sectionType22 -> bindRatingViews(view, false)
            sectionType24 -> {
                bindRatingViews(view, false)
                CommonKotlin.setupPopularPerformer(view, context, listener)
            }
            // The stamp row only sizes its icons here; updateStampCollect fills them later.
            sectionType27 -> bindStampIcons(view)
        }
    }

    /**
     * Views are looked up from rootView; during construction this view has no parent, so rootView
     * is the controller itself.
     */
    private fun bindAnnouncementViews() {
        mTvAnnouncementType = rootView.findViewById(R.id.tv_type)
        mTvAnnouncementTitle = rootView.findViewById(R.id.tv_title)
        mBtnAnnouncementClose = rootView.findViewById(R.id.btn_close)
        // A tap logs the event, records the id as seen, then hides the banner for survey
        // announcements or opens MainActivity's settings for the id. mContext must be a
        // MainActivity here or the cast throws. An id that CommonKotlin cannot find gets only the
        // log and the record.
        rootView.setOnClickListener { view ->
            sendAnnouncementClickLog()
            PreferenceStore.addAnnouncementId(mContext, announcementContentId)
            val announcement = CommonKotlin.findAnnouncement(announcementContentId)
            if (announcement != null) {
                val survey = announcement.announcementSurvey
                if (survey != null && survey == true) {
                    setVisibility(View.GONE)
                } else {
                    (mContext as MainActivity).showSettings(true, announcementContentId)
                }
            }
        }
        // Closing marks announcements as closed in CommonKotlin and hides this section.
        mBtnAnnouncementClose?.setOnClickListener { view ->
            CommonKotlin.setAnnouncementClosed(true)
            setVisibility(View.GONE)
        }
    }

    private fun bindBannerViews() {
        mBanner = rootView.findViewById<View>(R.id.iv_banner) as ImageView
        mRoot = rootView.findViewById<View>(R.id.ll_banner_root) as LinearLayout
    }

    /**
     * The description and title texts exist only in the tablet layout, so they stay null on phones
     * and setCampaignData's calls on them do nothing.
     */
    private fun bindCampaignViews() {
        campaignBackground = rootView.findViewById<View>(R.id.background_image_campaign) as ImageView
        campaignCard = rootView.findViewById<View>(R.id.image_campaign_card) as CardView
        if (CommonKotlin.isTablet()) {
            campaignDescriptionText = rootView.findViewById<View>(R.id.tv_description) as TextView
            campaignTitleText = rootView.findViewById<View>(R.id.campaign_title) as TextView
        }
        watchNowButton = rootView.findViewById<View>(R.id.watch_now_btn) as TextView
        campaignLayout = rootView.findViewById<View>(R.id.campaign_layout) as View
    }

    private fun bindLiveViews() {
        livesRoot = rootView.findViewById<View>(R.id.ll_lives_root) as LinearLayout
        liveView = rootView.findViewById<View>(R.id.view_live) as LinearLayout
        mThumable = rootView.findViewById<View>(R.id.img_thumbnail) as ImageView
        mTvProgramTitle = rootView.findViewById<View>(R.id.tv_program_title) as TextView
        mTvEpisodeTitle = rootView.findViewById<View>(R.id.tv_episode_live) as TextView
        mLiveStartDateTxt = rootView.findViewById<View>(R.id.tv_episode_date) as TextView
    }

    /**
     * type1 picks the card layout and type2 is the section type; each call attaches a new adapter
     * and adds one decoration.
     */
    private fun setupRecommendationRecycler(view: View, type1: Int, type2: Int) {
        recyclerView = view.findViewById<View>(R.id.multiple_episode_recycler_view) as RecyclerView
        val layoutManager = LinearLayoutManagerWithSmoothScroller(context, LinearLayout.HORIZONTAL, false)
        homeRecommendationAdapter = HomeRecommendationAdapter(context, listener, type1, type2, mGenreName)
        homeRecommendationAdapter?.setSection(section)
        recyclerView?.adapter = homeRecommendationAdapter
        recyclerView?.layoutManager = layoutManager
        val dpToPx = AppConfigHelper.dpToPx(context, 1.0f).toInt()
        // The default is a 1dp edge spacing; the types listed below replace it with
        // ItemSpacingDecoration and remove the recycler's padding.
        itemDecoration = HomeRecommendationAdapter.EdgeSpacingDecoration(dpToPx, true)
        if (type2 == sectionType25 || type2 == RECOMMENDATION_LATEST || type2 == sectionType15 || type2 == sectionType20 || type2 == sectionType21) {
            val dpToPx2 = AppConfigHelper.dpToPx(context, 1.0f).toInt()
            itemDecoration = HomeRecommendationAdapter.ItemSpacingDecoration(dpToPx2, type2)
            recyclerView?.setPadding(0, 0, 0, 0)
        }
        itemDecoration?.let {
            recyclerView?.addItemDecoration(it)
        }
        recyclerView?.setHasFixedSize(false)
        attachSnapHelper(recyclerView)
    }

    private fun bindStampIcons(view: View) {
        val imageViews: List<ImageView> = listOf(
            view.findViewById(R.id.ic_4th),
            view.findViewById(R.id.ic_5th),
            view.findViewById(R.id.ic_6th),
            view.findViewById(R.id.ic_7th),
            view.findViewById(R.id.ic_8th)
        )
        val screenWidth = resources.displayMetrics.widthPixels
        val baseWidth = if (CommonKotlin.isTablet()) 584 else 375
        // Scales an icon 60 units wide against a base width of 375 on phones or 584 on tablets,
        // keeping a 60:65 shape. Example: a 1080px phone gives 60·1080/375 = 172 wide and
        // 172·65/60 = 186 high, both by integer division.
        val itemWidth = 60 * screenWidth / baseWidth
        val itemHeight = itemWidth * 65 / 60
        imageViews.forEach { imageView ->
            val params = imageView.layoutParams
            params.width = itemWidth
            params.height = itemHeight
            imageView.layoutParams = params
        }
    }

    /**
     * Fills the section header from section (title, reaction icon, optional hint and extended
     * title, opt-out text), then shows and wires the view-all control when isShowViewAll is true.
     * With a null section, only the view-all part runs.
     */
    private fun bindRatingViews(view: View, isShowViewAll: Boolean) {
        section?.let {
            val ivQuestionRecommendationView: ImageView
            val ratingTitleView: AppCompatTextView = view.findViewById(R.id.rating_title)
            val extendTitleView: AppCompatTextView = view.findViewById(R.id.extend_title)
            val imageView: AppCompatImageView = view.findViewById(R.id.reaction_icon)
            ivQuestionRecommendationView = view.findViewById<View>(R.id.question_recommendation) as ImageView
            extendTitleView.visibility = View.GONE
            ivQuestionRecommendationView.visibility = View.GONE
            // sectionType4 shows the question icon and sectionType25 shows the extended title;
            // every other type hides both.
            if (sectionType == sectionType4) {
                ivQuestionRecommendationView.visibility = View.VISIBLE
            } else if (sectionType == sectionType25) {
                extendTitleView.visibility = View.VISIBLE
            }
            val ratingTitle: CharSequence
            // While the live cursor is inside its stream window, the header shows the live-active
            // string instead of the section name.
            if (this.liveCursor != null && AppConfigHelper.isInStreamWindow(this.liveCursor!!)) {
                ratingTitle = mContext.getResources().getText(R.string.title_live_active)
            } else {
                ratingTitle = it.name ?: ""
            }
            ratingTitleView.text = ratingTitle
            // sectionType20 and sectionType21 indent the title by 16dp and restyle characters 15
            // to 22 (the end index 23 is exclusive) in gray with the notosansjp_regular font.
            if (sectionType == sectionType21 || sectionType == sectionType20) {
                val layoutParams = ratingTitleView.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.setMargins(
                    AppConfigHelper.dpToPx(context, 16.0f).toInt(),
                    0, 0, 0
                )
                ratingTitleView.layoutParams = layoutParams
                val createFromAsset = Typeface.create(
                    ResourcesCompat.getFont(
                        context,
                        R.font.notosansjp_regular
                    ), Typeface.NORMAL
                )
                val spannableStringBuilder = SpannableStringBuilder(ratingTitle)
                spannableStringBuilder.setSpan(
                    ForegroundColorSpan(
                        context.getResources().getColor(R.color.color_gray_88)
                    ), 15, 23, 33
                )
                spannableStringBuilder.setSpan(
                    CustomTypefaceSpan(createFromAsset), 15, 23, 33
                )
                ratingTitleView.text = spannableStringBuilder
            }
            it.iconResId?.let { iconResId -> imageView.setImageDrawable(context.getResources().getDrawable(iconResId.toInt())) }
            // On tablets the left margin is then reset to 26dp, replacing the 16dp set above.
            if (CommonKotlin.isTablet()) {
                val layoutParams2 = ratingTitleView.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams2.setMargins(
                    AppConfigHelper.dpToPx(context, 26.0f).toInt(),
                    0, 0, 0
                )
                ratingTitleView.layoutParams = layoutParams2
            }
            // Campaign headers show the campaign's short title instead.
            if (sectionType == sectionType16) {
                bindProgramName(it, ratingTitleView)
            } else if (sectionType == sectionType22) {
                // Each opt-out text comes from preferences and falls back to its string resource
                // when the preference is missing, null or blank.
                var title = mContext.getString(R.string.opt_out_page_title_txt)
                preferences?.let { title = it.getString("opt_out_page_title", mContext.getString(R.string.opt_out_page_title_txt)) ?: mContext.getString(R.string.opt_out_page_title_txt) }
                var description = mContext.getString(R.string.opt_out_page_description_txt)
                preferences?.let { description = it.getString("opt_out_page_description", mContext.getString(R.string.opt_out_page_description_txt)) ?: mContext.getString(R.string.opt_out_page_description_txt) }
                var name = mContext.getString(R.string.opt_out_page_name_txt)
                preferences?.let { name = it.getString("opt_out_page_name", mContext.getString(R.string.opt_out_page_name_txt)) ?: mContext.getString(R.string.opt_out_page_name_txt) }
                if (title.trim().isBlank()) {
                    title = mContext.getString(R.string.opt_out_page_title_txt)
                }
                if (description.trim().isBlank()) {
                    description = mContext.getString(R.string.opt_out_page_description_txt)
                }
                if (name.trim().isBlank()) {
                    name = mContext.getString(R.string.opt_out_page_name_txt)
                }
                ratingTitleView.text = title
                try {
                    var link = mContext.getString(R.string.opt_out_page_link_txt)
                    preferences?.let { link = it.getString("opt_out_page_link", mContext.getString(R.string.opt_out_page_link_txt)) ?: mContext.getString(R.string.opt_out_page_link_txt) }
                    if (link.trim().isBlank()) {
                        link = mContext.getString(R.string.opt_out_page_link_txt)
                    }
                    // The link name is wrapped in a coloured anchor and replaces the 「」
                    // placeholder in the description.
                    val str = "<font color=\"#e1387d\"><a href='" + link + "'>" + "「" + name + "」</a></font>"
                    val characterSequence = description.replace("「」", str)
                    val tvOptOutPage: AppCompatTextView = view.findViewById(R.id.tv_opt_out_page)
                    val spannableString = SpannableStringBuilder(characterSequence)
                    // If the description has no placeholder, indexOf returns -1 and setSpan
                    // throws, so the catch below leaves tv_opt_out_page unset.
                    val indexOf = spannableString.indexOf(str)
                    spannableString.setSpan(UnderlineSpan(), indexOf, str.length + indexOf, 0)
                    // On API 24 and later this uses the flags overload of Html.fromHtml, because
                    // the one-argument form is deprecated there.
                    tvOptOutPage.setText(if (Build.VERSION.SDK_INT >= 24) Html.fromHtml(spannableString.toString(), 0) else Html.fromHtml(spannableString.toString()))
                    // Link taps open BrowserActivity as a promotion page titled with the opt-out
                    // title.
                    tvOptOutPage.setMovementMethod(object : UrlClickMovementMethod() {
                        override fun onUrlClick(url: String) {
                            try {
                                val intent = Intent(mContext, BrowserActivity::class.java)
                                intent.putExtra("CONTENT_TYPE", "promotion")
                                intent.putExtra("ARG_TITLE", title)
                                intent.putExtra("ARG_LINK_WEB", Uri.parse(url).toString())
                                mContext.startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                e.printStackTrace()
                            }
                        }
                    })
                } catch (e2: Exception) {
                }
            }
        }
        // On phones, homeRatingSection uses view_all_layout as its tappable view-all; every other
        // case uses view_all.
        if (isShowViewAll) {
            viewAllView = view.findViewById(R.id.view_all)
            if (!CommonKotlin.isTablet() && sectionType == homeRatingSection) {
                viewAllView = view.findViewById(R.id.view_all_layout)
            }
            viewAllView?.setVisibility(View.VISIBLE)
            // Each type routes view-all to its own listener call, and in every case the section id
            // is recorded in CommonKotlin (empty when the section or its id is null).
            viewAllView?.setOnClickListener {
                if (sectionType == RECOMMENDATION_LATEST) {
                    listener?.onRefresh()
                } else if (sectionType == homeRatingSection) {
                    listener?.onVisibilityChanged(true)
                } else {
                    listener?.onPageChanged(section?.name, sectionType)
                }
                CommonKotlin.viewAllSectionId = section?.id ?: ""
            }
        }
    }

    /**
     * sectionType26 and sectionType4 always get the episode recycler with
     * MultipleEpisodeRatingAdapter, which the preview code and setVideoPreviewData cast to; every
     * other type goes through bindSection.
     */
    private fun bindView(view: View?) {
        sectionView = view
        view?.let {
            if (currentSectionType != sectionType26 && currentSectionType != sectionType4) {
                bindSection(it)
            } else {
                setupEpisodeRecycler(it)
            }
        }
    }

    private fun isLiveComing(): Boolean {
        return mIsLiveComing
    }

    /**
     * s1 is a row's pageType and s2 is its genre. Any queued chain and running thumbnails stop
     * before the load, and videoCallback takes over once StreaksVideoManager answers. The ad
     * template id is empty when it is not set.
     */
    private fun startVideoPreview(s1: String, s2: String) {
        cancelPendingPreview()
        StreaksVideoManager.stopThumbnails()
        var templateId = ""
        preferences?.let {
            templateId = it.getString("streaks_ad_template_id", "") ?: ""
        }
        val channelId = mContext.getString(R.string.streak_vc_channel_id)
        val policyKey = mContext.getString(R.string.streak_vc_policy_key)
        StreaksVideoManager.loadMedia(mContext, channelId, s2, policyKey, templateId, s1, videoCallback)
    }

    /**
     * Logged as select_info_banner at home when the announcement is tapped.
     */
    private fun sendAnnouncementClickLog() {
        val map: MutableMap<String, Any?> = HashMap()
        map["content-id"] = announcementContentId
        map["announcement-title"] = announcementTitle
        map["screen_type"] = "home"
        AnalyticsEvents.logEventWithLocation(context, "select_info_banner", "home", map, false)
    }

    /**
     * BANNER_IMAGE adds the sponsor name and LIVES adds the genre and programme fields; every call
     * reports position 0,0 and the home location.
     */
    private fun sendSectionLog(type: Int) {
        val map: MutableMap<String, Any?> = HashMap()
        if (type == BANNER_IMAGE) {
            map["sponsor-name"] = sponsorName
        } else if (type == LIVES) {
            map["genre"] = mGenreName
            map["content-id"] = contentId
            map["program-id"] = programId
            map["episode-title"] = episodeTitle
            map["program-title"] = programTitle
        }
        map["location"] = "home"
        map["section-name"] = section?.name ?: ""
        map["position-x"] = 0
        map["position-y"] = 0
        map["screen_type"] = "home"
        AnalyticsEvents.logSelectTopCarousel(mContext, map)
    }

    /**
     * A campaign tap logs two events: this one as select_campaign_banner, and
     * sendCampaignSelectLog as a top-carousel selection.
     */
    internal fun sendCampaignClickLog(campaign: Campaign) {
        val map: MutableMap<String, Any?> = HashMap()
        map["campaign-title"] = campaign.campaignTitle
        map["content-id"] = campaign.slugName
        map["page-type"] = campaign.pageType
        map["screen_type"] = "home"
        AnalyticsEvents.logNamedEvent(context, "select_campaign_banner", map)
    }

    internal fun sendCampaignSelectLog(campaign: Campaign) {
        val map: MutableMap<String, Any?> = HashMap()
        map["campaign-title"] = campaign.campaignTitle
        map["location"] = "home"
        map["content-id"] = campaign.slugName
        map["page-type"] = campaign.pageType
        map["screen_type"] = "home"
        AnalyticsEvents.logSelectTopCarousel(mContext, map)
    }

    /**
     * A missing id, or an index beyond the campaign list, leaves the title unchanged; a null or
     * empty shortTitle falls back to campaignTitle.
     */
    private fun bindProgramName(category: Category2, view: AppCompatTextView) {
        val sectionId = category.id
        val index: Int? = if (sectionId != null) CommonKotlin.findCampaignIndex(sectionId) else null
        if (index != null && index < CommonKotlin.getCampaignList().size) {
            val campaign = CommonKotlin.getCampaignList()[index]
            val shortTitle = campaign.shortTitle
            view.text = if (shortTitle == null || shortTitle == "") campaign.campaignTitle else shortTitle
        }
    }

    /**
     * Returns the position of the first fully visible card, -1 if there is none, and 0 before the
     * episode recycler exists.
     */
    fun getCurrentVideoPreviewId(): Int {
        return if (mLayoutManager != null) {
            mLayoutManager!!.findFirstCompletelyVisibleItemPosition()
        } else 0
    }

    fun getSectionType(): Int {
        return this.currentSectionType
    }

    /**
     * Returns that card's pageType from recommendList, or an empty string when no card is fully
     * visible or the position is out of range.
     */
    fun getVideoPreviewId(): String {
        var u = 0
        if (mLayoutManager != null) {
            u = mLayoutManager!!.findFirstCompletelyVisibleItemPosition()
        }
        return if (u != -1 && recommendList.isNotEmpty() && u < recommendList.size) recommendList[u].pageType else ""
    }

    /**
     * removeCallbacksAndMessages(null) drops everything posted through this instance's handler, so
     * a preview cannot keep running after the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        pendingPreviewRunnable?.let { runnable -> previewHandler.removeCallbacks(runnable) }
        previewHandler.removeCallbacksAndMessages(null)
        pendingPreviewRunnable = null
        super.onDetachedFromWindow()
    }

    /**
     * A null announcement changes nothing; a null or empty type keeps the previous type label.
     */
    fun setAnnouncementData(announcement: Announcement?) {
        if (announcement != null) {
            this.announcementContentId = announcement.id ?: ""
            this.announcementTitle = announcement.title ?: ""
            val type = announcement.type
            if (type != null && type != "") {
                mTvAnnouncementType?.setText(mContext.getString(R.string.view_count, type))
            }
            mTvAnnouncementTitle?.text = announcementTitle
        }
    }

    /**
     * Works only where setupRecommendationRecycler attached a HomeRecommendationAdapter; otherwise
     * the cast below throws.
     */
    fun setBannerProgramData(data: ViewState) {
        if (this.sectionView == null) {
            return
        }
        items.clear()
        items.addAll(data.items)
        (recyclerView?.adapter as HomeRecommendationAdapter).setData(data)
    }

    /**
     * Description holds the background colour and must be a string that Color.parseColor accepts,
     * since it throws on anything else.
     */
    fun setBannerSectionData(item: BannerSectionItem) {
        val imageUrl = item.ImageURL
        val backgroundColor = item.Description
        sponsorName = item.Name
        programId = item.Category
        mRoot?.setBackgroundColor(Color.parseColor(backgroundColor))
        // An empty ImageURL skips loading; after a successful load the banner switches to
        // wrap-content layout params.
        if (imageUrl != "") {
            Picasso.get().load(imageUrl).into(mBanner, object : Callback {
                override fun onError(e: Exception) {}
                override fun onSuccess() {
                    val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    params.gravity = 17
                    mBanner?.layoutParams = params
                }
            })
        }
        // A tap on the section logs the banner selection and opens Link with ACTION_VIEW; a null
        // Link does nothing.
        sectionView?.setOnClickListener { view1 ->
            val url = item.Link
            if (url != null) {
                try {
                    sendSectionLog(BANNER_IMAGE)
                    GAHelper.logBrandItemEvent(mContext, "banner_click", "home_screen", programId, sponsorName)
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    mContext.startActivity(intent)
                } catch (e2: ActivityNotFoundException) {
                    e2.printStackTrace()
                }
            }
        }
    }

    /**
     * Only sectionType16 responds; position must lie within CommonKotlin's campaign list, because
     * the only check is that the list is not empty.
     */
    fun setCampaignData(position: Int) {
        if (sectionType == sectionType16) {
            if (!CommonKotlin.getCampaignList().isEmpty()) {
                val campaign = CommonKotlin.getCampaignList()[position]
                val layoutParams: ViewGroup.LayoutParams? = campaignCard?.layoutParams
                var viewWidth: Int? = layoutParams?.width
                // Tablets take the width from CommonKotlin.getCampaignCardWidth and show the
                // description and title; phones keep the card's own layout width.
                if (CommonKotlin.isTablet()) {
                    viewWidth = CommonKotlin.getCampaignCardWidth()
                    campaignDescriptionText?.text = campaign.campaignDescription
                    campaignTitleText?.text = campaign.campaignTitle
                    if (layoutParams != null) {
                        layoutParams.width = viewWidth ?: 0
                        campaignCard?.layoutParams = layoutParams
                    }
                    fitDescriptionLines(layoutParams)
                }
                // The background image takes the card's width, and on tablets its height too; a
                // null width becomes 0.
                val layoutParams2: ViewGroup.LayoutParams? = campaignBackground?.layoutParams
                if (CommonKotlin.isTablet() && layoutParams2 != null) {
                    layoutParams2.height = layoutParams?.height ?: 0
                }
                layoutParams2?.width = viewWidth ?: 0
                campaignBackground?.setLayoutParams(layoutParams2)
                // An empty bannerImage skips Picasso, leaving whatever the image view already
                // shows.
                if (campaign.bannerImage != "") {
                    Picasso.get().load(campaign.bannerImage).placeholder(R.drawable.place_holder).error(R.drawable.place_holder).into(campaignBackground)
                }
                bindWatchNowButton(campaign)
                // A tap on the card goes through CampaignClickListener with the same position.
                campaignLayout?.setOnClickListener(CampaignClickListener(position, this))
            }
        }
    }

    /**
     * A null or empty watchNowTitle hides the button.
     */
    private fun bindWatchNowButton(campaign: Campaign) {
        if (campaign.watchNowTitle == null || campaign.watchNowTitle == "") {
            watchNowButton?.visibility = View.GONE
            return
        }
        watchNowButton?.visibility = View.VISIBLE
        watchNowButton?.text = campaign.watchNowTitle
    }

    /**
     * View-all is hidden for three or fewer episodes unless genreId is 0 or this is
     * homeRatingSection; sectionType23 then sets it by count alone. Example: with the default
     * genreId of -1, three episodes hide it, while four leave it as bindRatingViews set it.
     */
    fun setEpisodeData(episodes: List<*>) {
        if ((genreId == null || genreId != 0) && currentSectionType != homeRatingSection && episodes.size <= 3) {
            viewAllView?.visibility = View.GONE
        }
        if (sectionType == sectionType23) {
            viewAllView?.visibility = if (episodes.size > 3) View.VISIBLE else View.GONE
        }
        // items drops nulls, but the adapter receives the list unchanged.
        items.clear()
        items.addAll(episodes.filterNotNull())
        (recyclerView?.adapter as HomeRecommendationAdapter).setData(episodes)
    }

    fun setGenreId(genreId: Int) {
        this.genreId = genreId
    }

    fun setLiveComing(liveComing: Boolean) {
        mIsLiveComing = liveComing
        // Rebinds the header on this section's view so the live title reflects the current cursor.
        bindRatingViews(this, false)
    }

    /**
     * Fills the live card from the cursor HomeGenreFragment selects (episode id, programme title,
     * episode title, thumbnails, live id, end date, m3u8 URL, channel, start ms); a tap opens the live.
     */
    fun setLiveData(live: Cursor) {
        // Kept so bindRatingViews can switch the header to the live-active title; the columns are
        // read now, from the cursor's current row.
        liveCursor = live
        mTvProgramTitle?.text = live.getString(1)
        mTvEpisodeTitle?.text = live.getString(2)
        // Column 8 holds the start time in epoch milliseconds, shown as month/day and 24-hour time
        // followed by 〜.
        mLiveStartDateTxt?.text = SimpleDateFormat("M/d HH:mm〜", Locale.JAPANESE).format(live.getLong(8))
        // Column 3 may list several images separated by |, and only the first is loaded; for
        // example "a.jpg|b.jpg" gives "a.jpg".
        val thumbnail = live.getString(3)?.substringBefore("|")
        if (!thumbnail.isNullOrEmpty()) {
            Picasso.get().load(thumbnail).placeholder(R.drawable.place_holder).error(R.drawable.place_holder).into(mThumable)
        }
        // The URI is built once here from string values, so a tap opens EpisodeDetailActivity with
        // this row's data even if the cursor moves later.
        val uri = Uri.Builder().scheme("episode")
            .appendQueryParameter("episode", live.getString(0))
            .appendQueryParameter("pht", "0")
            .appendQueryParameter("isLive", "1")
            .appendQueryParameter("m3u8_url", live.getString(6))
            .appendQueryParameter("programId", live.getString(4))
            .build()
        liveView?.setOnClickListener {
            mContext.startActivity(Intent(mContext, EpisodeDetailActivity::class.java).setData(uri))
        }
    }

    /**
     * Both this method and setReactionData need the episode recycler's
     * MultipleEpisodeRatingAdapter.
     */
    fun setMostViewProgram(data: MostViewProgramData) {
        items.clear()
        items.addAll(data.relatedList)
        (recyclerView?.adapter as MultipleEpisodeRatingAdapter).setDataset(data.relatedList.toMutableList(), 0, 1)
    }

    fun setProgramData(programs: List<*>) {
        items.clear()
        items.addAll(programs.filterNotNull())
        (recyclerView?.adapter as HomeRecommendationAdapter).setData(programs)
    }

    /**
     * Ignored for every type except sectionType25.
     */
    fun setProgramRatingData(data: List<ProgramRating>) {
        if (sectionType == sectionType25) {
            items.clear()
            items.addAll(data)
            (recyclerView?.adapter as HomeRecommendationAdapter).setData(data)
        }
    }

    fun setReactionData(reactions: List<*>) {
        items.clear()
        items.addAll(reactions.filterNotNull())
        (recyclerView?.adapter as MultipleEpisodeRatingAdapter).setDataset(reactions.toMutableList(), 0, 1)
    }

    fun setSearchRecommendationData(recommends: List<*>) {
        items.clear()
        items.addAll(recommends.filterNotNull())
        (recyclerView?.adapter as HomeRecommendationAdapter).setData(recommends)
    }

    /**
     * Stores the ContentRow entries for preview lookups and gives the adapter the full list. With
     * previews enabled it then starts a preview for the selected tab only: item 0 on the first
     * call, and the first fully visible item after that.
     */
    fun setVideoPreviewData(recommends: List<*>, tabIndex: Int) {
        items.clear()
        recommendList.clear()
        val fArr: MutableList<ContentRow> = mutableListOf()
        recommends.forEach {
            if (it is ContentRow) {
                fArr.add(it)
            }
        }
        items.addAll(fArr)
        recommendList.addAll(fArr)
        (recyclerView?.adapter as MultipleEpisodeRatingAdapter).setDataset(recommends.toMutableList(), 0, 1)
        if (flag2) {
            // Example: a first call on the selected tab, with a ContentRow at index 0 whose
            // pageType is not empty, starts that row's preview; on any other tab nothing runs, but
            // firstLoad still turns false.
            if (firstLoad && tabIndex == NetworkUtils.getSelectedTabIndex()) {
                (recommends[0] as? ContentRow)?.let { contentRow ->
                    val s1 = contentRow.pageType
                    val s2 = contentRow.genre
                    if (s1.isNotEmpty()) {
                        pendingPreviewRunnable?.let { runnable ->
                            previewHandler.removeCallbacks(runnable)
                            previewRunning = false
                        }
                        startVideoPreview(s1, s2)
                    }
                }
            } else if (!firstLoad) {
                // -1 means no card is fully visible; a null layout manager counts as 0.
                val position = mLayoutManager?.findFirstCompletelyVisibleItemPosition()
                if (position != -1 && (position ?: 0) < recommends.size && tabIndex == NetworkUtils.getSelectedTabIndex()) {
                    val current = recommends[position ?: 0]
                    if (current is ContentRow) {
                        val s1 = current.pageType
                        val s2 = current.genre
                        if (s1.isNotEmpty()) {
                            pendingPreviewRunnable?.let { runnable ->
                                previewHandler.removeCallbacks(runnable)
                                previewRunning = false
                            }
                            startVideoPreview(s1, s2)
                        }
                    }
                }
            }
            // Reached only with previews enabled, so firstLoad stays true while previews are off.
            firstLoad = false
        }
    }

    /**
     * Marks the collected months from 4 to 8 with filled stamps, shows one arrow at the month to
     * collect next, and picks a status message. The current month is
     * CommonKotlin.getServerTimeOffset() plus elapsedRealtime, formatted as MM.
     */
    fun updateStampCollect(data: StampItem) {
        val simple = SimpleDateFormat("MM", Locale.JAPANESE)
        val currentTime = CommonKotlin.getServerTimeOffset() + SystemClock.elapsedRealtime()
        val currentMonth = simple.format(currentTime).toInt()
        val collectedMonths = data.listStamp
        val validCollectedMonths = collectedMonths.filter { it in 4..8 }
        val isAllCollected = validCollectedMonths.size == 5
        arrowIdResources.values.forEach { id ->
            rootView.findViewById<View>(id)?.visibility = View.INVISIBLE
        }
        validCollectedMonths.forEach { month ->
            iconResources[month]?.let { (iconId, drawableId) ->
                rootView.findViewById<ImageView>(iconId)?.setImageResource(drawableId)
            }
        }
        // Before month 4 the arrow sits on 4, and from month 8 on it sits on 8; a collected
        // current month moves it one month ahead, capped at 8. Example: month 6 with stamps [4, 6]
        // puts the arrow on 7 and, since 6 is collected, shows the next-month message.
        val targetMonth = when {
            currentMonth >= 8 -> 8
            currentMonth < 4 -> 4
            collectedMonths.contains(currentMonth) -> (currentMonth + 1).coerceAtMost(8)
            else -> currentMonth
        }
        // Five stamps within months 4 to 8 hide every arrow.
        if (!isAllCollected) {
            arrowIdResources[targetMonth]?.let { arrowId ->
                rootView.findViewById<View>(arrowId)?.visibility = View.VISIBLE
            }
        }
        val collectAllView: TextView = rootView.findViewById(R.id.stamp_collect_view)
        val isCurrentMonthCollected = collectedMonths.contains(currentMonth)
        // The season counts as finished after month 8, or in month 8 once its stamp is collected;
        // the count message then reports how many of months 4 to 8 were collected.
        val isSeasonFinished = currentMonth > 8 || (currentMonth == 8 && isCurrentMonthCollected)
        // Covers months 4 to 7 only; month 8 with its stamp counts as finished instead.
        val isCollectedThisMonth = currentMonth in 4 until 8 && isCurrentMonthCollected
        val message = when {
            isAllCollected -> context.getString(R.string.txt_stamp_collect_all_items)
            isSeasonFinished -> context.getString(R.string.txt_stamp_collect_items, validCollectedMonths.size)
            isCollectedThisMonth -> context.getString(R.string.txt_stamp_collect_next_month)
            else -> context.getString(R.string.txt_stamp_collect_empty)
        }
        collectAllView.text = message
    }

    fun isPreviewRunning(): Boolean {
        return this.previewRunning
    }

    /**
     * Redraws every card of whichever adapter is attached.
     */
    fun refreshAdapter() {
        this.recyclerView?.let {
            it.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Stops the chain but keeps the runnable reference, unlike cancelPendingPreview.
     */
    fun cancelPreview() {
        this.pendingPreviewRunnable?.let {
            previewHandler.removeCallbacks(it)
            previewRunning = false
        }
    }

    /**
     * Phones only; RECOMMENDATION_LATEST, sectionType15, sectionType20 and sectionType21 pass 2 to
     * CenterSnapHelper, and every other type passes 1.
     */
    private fun attachSnapHelper(view: RecyclerView?) {
        if (!CommonKotlin.isTablet()) {
            var i1 = 2
            if (!(sectionType == RECOMMENDATION_LATEST || sectionType == sectionType15 || sectionType == sectionType21 || sectionType == sectionType20)) {
                i1 = 1
            }
            CenterSnapHelper(i1).attachToRecyclerView(view)
        }
    }

    /** Applies a typeface to a span while keeping the paint's current style. */
    class CustomTypefaceSpan(val typeface: Typeface?) : MetricAffectingSpan() {

        /**
         * The new typeface keeps the style bits of the paint's current typeface, or 0 when the
         * paint has none; a null paint throws at the !! check.
         */
        private fun applyTypeface(paint: TextPaint?) {
            paint!!
            val style = paint.typeface?.style ?: 0
            paint.typeface = Typeface.create(typeface, style)
        }

        /**
         * Applied both when drawing and when measuring, so the measured widths match the drawn
         * glyphs.
         */
        override fun updateDrawState(paint: TextPaint?) {
            applyTypeface(paint)
        }

        override fun updateMeasureState(textPaint: TextPaint) {
            applyTypeface(textPaint)
        }
    }

    /**
     * Section type codes compared in init, bindSection and the setters; the host passes one of
     * them as sectionType.
     */
    companion object {
        val sectionType0 = 0
        val homeRatingSection = 1
        val BANNER_IMAGE = 2
        val LIVES = 3
        val sectionType4 = 4
        val sectionType5 = 5
        val sectionType6 = 6
        val sectionType7 = 7
        val sectionType8 = 8
        val sectionType9 = 9
        val sectionType10 = 10
        val sectionType11 = 11
        val sectionType12 = 12
        val homeTopSection = 13
        val RECOMMENDATION_LATEST = 14
        val sectionType15 = 15
        val sectionType16 = 16
        val sectionType17 = 17
        val sectionType20 = 20
        val sectionType21 = 21
        val sectionType22 = 22
        val sectionType23 = 23
        val sectionType24 = 24
        val sectionType25 = 25
        val sectionType26 = 26
        val sectionType27 = 27
    }
}

/*
 * Drives a search screen's RecyclerView, which mixes section headers, keyword history rows,
 * popular performer buttons, a weekday picker, recommendation and banner sections, result cards
 * and coming-soon programs in one list. Each item is a plain object whose class and one numeric
 * field give its view type. onCreateViewHolder maps that number to a layout, the holder's
 * setUpViews looks up the views that layout has, and onBindViewHolder fills them. Taps are logged
 * to analytics, start detail activities, open external sites, or are forwarded to the
 * ResultItemListener the host sets. setItems replaces the whole list, and clear detaches the list
 * and the listener for good.
 */
package jp.telrolix.vplayer.free.UI.search

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.example.example.ComingSoonProgram
import com.squareup.picasso.Picasso
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Interface.EventAdapter
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.Model.Category2
import jp.telrolix.vplayer.free.Model.ContentRow
import jp.telrolix.vplayer.free.Model.EpisodeSelection
import jp.telrolix.vplayer.free.Model.MediaRecord
import jp.telrolix.vplayer.free.Model.ViewState
import jp.telrolix.vplayer.free.ProgramDetailActivity
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.UI.EpisodeDetail.EpisodeDetailActivity
import jp.telrolix.vplayer.free.UI.HomeSectionController

/**
 * The context must be a MainActivity for the external-site paths to work, because those paths cast
 * it to MainActivity.
 */
class SearchAdapter(private val context: Context) :
    RecyclerView.Adapter<SearchAdapter.SearchViewHolder>() {

    /**
     * Nullable only so that clear can drop it. Once it is null, getItemCount reports 0 and
     * setItems can no longer refill it.
     */
    private var items: ArrayList<Any>? = ArrayList()
    private var listener: ResultItemListener? = null
    /**
     * Zero seeds the chain of view type numbers below, and it is also the kind of the program
     * header row. Items of unknown class fall back to RecyclerView's default type 0, so they are
     * treated the same way.
     */
    private val lastPosition = 0

    /**
     * The chain gives viewTypeProgram 1, viewTypeEpisode 2, viewTypeEpisodeDetail 3,
     * viewTypeKeyword 4, viewTypeRecommendation 5, viewTypeTitleSearch 6 and viewTypeBase 7. Items
     * built elsewhere must carry these same numbers, because getItemViewType returns their fields
     * unchanged.
     */
    private val viewTypeProgram = lastPosition + 1
    private val viewTypeEpisode = viewTypeProgram + 1
    private val viewTypeEpisodeDetail = viewTypeEpisode + 1
    private val viewTypeKeyword = viewTypeEpisodeDetail + 1
    private val viewTypeRecommendation = viewTypeKeyword + 1
    private val viewTypeTitleSearch = viewTypeRecommendation + 1
    private val viewTypeBase = viewTypeTitleSearch + 1

    /**
     * Offsets from viewTypeBase 7 give 18, 19, 20 and 21. They must stay distinct from every other
     * constant, because each when below matches on the first equal value.
     */
    private val viewTypeEpisodeAlt = viewTypeBase + 11
    private val viewTypeEpisodeRow = viewTypeBase + 12
    private val viewTypeProgramRow = viewTypeBase + 13
    private val viewTypeBodBanner = viewTypeBase + 14

    /**
     * Result cards show one title line for episode-detail results and two for program results. See
     * bindSearchItem and bindEpisodeDetails.
     */
    private val maxLinesTitle = 1
    private val maxLinesSubtitle = 2

    /**
     * These resolve to 8 through 13. Offset 4 (value 11) is the empty-search row, which has its
     * own layout but no binding.
     */
    private val viewTypeParaviBanner = viewTypeBase + 1
    private val viewTypeBanner = viewTypeBase + 2
    private val viewTypeEmpty = viewTypeBase + 3
    private val viewTypeEmptySearch = viewTypeBase + 4
    private val viewTypePopularTitle = viewTypeBase + 5
    private val viewTypePopularPerformer = viewTypeBase + 6

    /**
     * These resolve to 22, 23 and 24, followed by 25 for viewTypeKeywordAlt, 26 for the
     * coming-soon header and 27 for coming-soon program rows.
     */
    private val viewTypeBroadcastDayTitle = viewTypeBase + 15
    private val viewTypeBroadcastDay = viewTypeBase + 16
    private val viewTypeHistoryTitle = viewTypeBase + 17

    private val viewTypeKeywordAlt = viewTypeBase + 18

    private val viewTypeComingSoonTitle = viewTypeBase + 19

    private val viewTypeComingSoonProgram = viewTypeBase + 20

    /**
     * The see-more rows are 100 and 99. Their number is passed back to the host through
     * onPositionSelected, so it identifies which section to expand.
     */
    private val viewTypeSeeMore = viewTypeBase + 93
    private val viewTypeSeeMoreAlt = viewTypeBase + 92

    /**
     * Lazy, so the default preferences are only read the first time history is deleted or an
     * episode is opened.
     */
    private val preferences: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(context) }

    /**
     * Shared by every popular performer button. It logs the chosen name as the keyword, then hands
     * it to the host as a search term.
     */
    private val searchListener = object : EventAdapter() {
        override fun onSearch(str: String) {
            AnalyticsEvents.logNamedEvent(context, "select_popular_performer",
                hashMapOf<String, Any>(
                    "location" to "search",
                    "keyword" to str,
                    "section-name" to context.getString(R.string.title_popular_section)
                ))
            listener?.onClick(str)
        }
    }

    override fun onBindViewHolder(
        holder: SearchViewHolder,
        position: Int,
    ) {
        // Reads the live adapter position rather than the position argument. After clear, items is
        // null, so the null branch returns without binding.
        when (val item = items?.get(holder.adapterPosition)) {
            null -> return
            is EpisodeSelection -> {
                // For EpisodeSelection rows, selectedIndex is both the view type and the choice of
                // content. For example, 6 fills the keyword header title and 24 wires the
                // delete-all button.
                when (item.selectedIndex) {
                    viewTypeTitleSearch -> holder.titleView?.text =
                        context.getString(R.string.keyword_title_txt)

                    viewTypePopularTitle -> holder.titleView?.text =
                        context.getString(R.string.title_popular_section)

                    viewTypePopularPerformer -> {
                        hideTitleSection(holder)
                        // The performer buttons are rebuilt on every bind, after hideTitleSection
                        // has collapsed the layout's own title.
                        bindPopularSection(holder)
                    }

                    viewTypeHistoryTitle -> {
                        holder.titleView?.text = context.getString(R.string.history_title_txt)
                        holder.itemView.findViewById<TextView>(R.id.txt_delete_all).setOnClickListener {
                            onDeleteHistoryClicked(
                                it
                            )
                        }
                    }

                    viewTypeRecommendation -> {
                        // recommendationView exists only in holders created for type 5, which
                        // getItemViewType guarantees for this branch.
                        bindRecommendation(holder.recommendationView, item.episodes)
                    }

                    // Both keyword kinds show the stored key. The taps on these rows are handled
                    // by HistoryClickListener, which setUpViews attached when the holder was
                    // created.
                    viewTypeKeywordAlt, viewTypeKeyword -> holder.keywordView?.text = item.key
                }
            }

            is MediaRecord -> {
                // For MediaRecord rows, kind selects the case. Kinds 0, 2, 8, 9, 10 and 26 are
                // plain headers whose subtitle is set or blanked explicitly.
                when (item.kind) {
                    lastPosition -> {
                        holder.titleView?.text = context.getString(R.string.program_title_txt)
                        holder.subTitleView?.text = ""
                    }

                    viewTypeEpisode -> {
                        holder.titleView?.text = context.getString(R.string.episode_title_txt)
                        holder.subTitleView?.text = ""
                    }

                    viewTypeParaviBanner -> {
                        holder.titleView?.text =
                            context.getString(R.string.paravi_banner_title_txt)
                        holder.subTitleView?.text = context.getString(R.string.banner_sub_title_txt)
                    }

                    viewTypeBanner -> {
                        holder.titleView?.text = context.getString(R.string.bod_banner_title_txt)
                        holder.subTitleView?.text = context.getString(R.string.banner_sub_title_txt)
                    }

                    viewTypeEmpty -> {
                        holder.titleView?.text = context.getString(R.string.empty_title_txt)
                        holder.subTitleView?.text = ""
                    }

                    viewTypeComingSoonTitle -> {
                        holder.titleView?.text = context.getString(R.string.txt_coming_soon_program_title)
                        holder.subTitleView?.text = ""
                    }

                    // All four result kinds share one holder setup. bindItemByType then chooses
                    // which fields of MediaRecord feed the thumbnail and the texts.
                    viewTypeEpisodeRow, viewTypeEpisodeAlt, viewTypeProgram, viewTypeEpisodeDetail -> {
                        // The card is forced to full width here. Which other fields are filled
                        // depends on the kind.
                        holder.episodeLayout?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
                        holder.programTitleView?.text = item.subtitle
                        bindItemByType(item.kind, item, holder)
                        // The record is looked up again at tap time, so a recycled or moved holder
                        // opens whatever it shows now, not the record captured at bind time.
                        holder.itemView.setOnClickListener { (items?.getOrNull(holder.adapterPosition) as? MediaRecord)?.let { openSearchResult(it) } }
                    }

                    // See-more rows only report their own kind to the host.
                    viewTypeSeeMoreAlt, viewTypeSeeMore -> holder.itemView.setOnClickListener {
                        onSectionClicked(
                            item.kind,
                            it
                        )
                    }
                }
            }

            is ViewState -> {
                // bannerSection is created only by holders of type 20 or 21. A ViewState whose
                // count names another type therefore finds a null section and binds nothing.
                bindBanner(holder.bannerSection, item)
            }

            is Int -> {
                // Int items are bare view type numbers. Only 22, the weekday header, and 23, the
                // weekday picker, have bindings.
                if (item == viewTypeBroadcastDayTitle) {
                    holder.titleView?.text = context.getString(R.string.broadcast_day_title_txt)
                    holder.subTitleView?.text = ""
                } else if (item == viewTypeBroadcastDay) {
                    listOf<TextView>(
                        holder.itemView.findViewById(R.id.monday),
                        holder.itemView.findViewById(R.id.tuesday),
                        holder.itemView.findViewById(R.id.wednesday),
                        holder.itemView.findViewById(R.id.thursday),
                        holder.itemView.findViewById(R.id.friday),
                        holder.itemView.findViewById(R.id.saturday),
                        holder.itemView.findViewById(R.id.sunday),
                    ).forEach {
                        // Each weekday label gets its own listener, which passes its TextView so
                        // the tap can read that day's text.
                        it.setOnClickListener { view -> onBroadcastDayClicked(it, view) }
                    }
                }
            }

            is ComingSoonProgram -> {
                // ComingSoonProgram rows fill the title and on-air text. A tap hands the program
                // id to the host as a new query.
                holder.titleView?.text = item.title
                holder.dateView?.text = item.onairInfo
                holder.itemView.setOnClickListener { onComingSoonClicked(item, it) }
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): SearchViewHolder {
        val inflater = LayoutInflater.from(context)

        // Several view types share one layout, and any number not listed falls back to the keyword
        // row layout. setUpViews then leaves every view field null for such types.
        val layoutId = when (viewType) {
            lastPosition, viewTypeParaviBanner, viewTypeBanner, viewTypeEmpty, viewTypePopularTitle, viewTypeBroadcastDayTitle, viewTypeEpisode, viewTypeTitleSearch, viewTypeComingSoonTitle -> R.layout.item_title_search
            viewTypeKeywordAlt, viewTypeKeyword -> R.layout.item_keyword
            viewTypeProgram, viewTypeEpisodeDetail -> R.layout.item_search
            viewTypeEpisodeRow, viewTypeEpisodeAlt -> R.layout.banner_search
            viewTypeRecommendation, viewTypeProgramRow, viewTypeBodBanner -> R.layout.recommendation_item_search
            viewTypeBroadcastDay -> R.layout.layout_broadcast_day
            viewTypeHistoryTitle -> R.layout.item_title_history
            viewTypeSeeMore, viewTypeSeeMoreAlt -> R.layout.item_see_more_search
            viewTypeEmptySearch -> R.layout.item_empty_search
            viewTypePopularPerformer -> R.layout.popular_performer_layout
            viewTypeComingSoonProgram -> R.layout.item_coming_program
            else -> R.layout.item_keyword
        }
        return SearchViewHolder(inflater.inflate(layoutId, parent, false), viewType)
    }

    private fun bindPopularSection(holder: SearchViewHolder) {
        // The performer buttons are added at runtime. A Flow helper can only arrange views that
        // are children of the same ConstraintLayout, so each button is added to both.
        val flow = holder.itemView.findViewById<Flow>(R.id.flow_popular_performer)
        val constraintLayout = holder.itemView.findViewById<ConstraintLayout>(R.id.constraint_popular)
        // Holders are recycled, so the buttons from the previous bind are removed first. Without
        // this, each rebind would stack another full set of buttons.
        holder.popularViews.forEach {
            constraintLayout.removeView(it)
            flow.removeView(it)
        }
        holder.popularViews.clear()
        holder.popularIds.clear()
        for (item in CommonKotlin.getPopularPerformers()) {
            // Each button gets a generated id because Flow tracks its views by id.
            val view = LayoutInflater.from(context).inflate(R.layout.popular_item_layout, null)
            view.id = View.generateViewId()
            holder.popularIds.add(view.id)
            holder.popularViews.add(view)
            val btn_popular = view.findViewById<AppCompatTextView>(R.id.btn_popular)
            btn_popular.text = item
            btn_popular.setOnClickListener { onPopularClicked(it) }
            constraintLayout.addView(view, ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            ))
            flow.addView(view)
        }
        // Resets Flow's references to exactly the ids generated in this pass, in performer order.
        flow.setReferencedIds(holder.popularIds.toIntArray())
    }

    private fun onPopularClicked(view: View) {
        // The tapped view is the button itself, so its label is the performer name that gets
        // searched.
        searchListener.onSearch((view as AppCompatTextView).text.toString())
    }

    private fun hideTitleSection(holder: SearchViewHolder) {
        val title_section = holder.itemView.findViewById<View>(R.id.title_section_view)
        val popular_layout = holder.itemView.findViewById<ConstraintLayout>(R.id.popular_layout)
        // Zeroes the popular layout's top margin, so no gap is left where the hidden title used to
        // be.
        val layoutParams = popular_layout.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin = 0
        title_section.visibility = View.GONE
    }

    private fun onDeleteHistoryClicked(view: View) {
        // Removes the whole stored history under one key. onRefresh then lets the host rebuild the
        // list without the history rows.
        preferences.edit().remove("search_history").apply()
        AnalyticsEvents.logNamedEvent(context, "delete_history",
            hashMapOf<String, Any>(
                "location" to "search",
                "section-name" to context.getString(R.string.history_title_txt)
            )
        )
        listener?.onRefresh()
    }

    private fun onSectionClicked(
        viewType: Int,
        view: View,
    ) {
        // The view argument is unused. Only the section's view type number reaches the host.
        listener?.onPositionSelected(viewType)
    }

    private fun onBroadcastDayClicked(view: TextView, v: View) {
        AnalyticsEvents.logNamedEvent(context, "select_broadcast_day",
            hashMapOf<String, Any>(
                "location" to "search",
                "keyword" to view.text.toString(),
                "section-name" to context.getString(R.string.broadcast_day_title_txt),
                "screen_type" to "search"
            )
        )
        // Appends the suffix "曜日" to the tapped label. The second argument, true, is passed along
        // with the day to the host's onClick.
        listener?.onClick(view.text.toString() + "曜日", true)
    }

    private fun onComingSoonClicked(item: Any, view: View) {
        val item = item as ComingSoonProgram
        // A null id is sent as an empty string, so the host always receives a non-null query.
        listener?.onQueryChanged(item.id ?: "")
    }

    private fun openSearchResult(it: MediaRecord) {
        // Cases are matched by record kind. Each kind reads a different MediaRecord field as its
        // target: endTime for program cards, name for external links and series for episode-detail
        // cards.
        when (it.kind) {
            viewTypeProgram -> {
                listener?.onItemSelected(it)
                // Builds a URI with the scheme "program" and endTime as the scheme-specific part.
                // ProgramDetailActivity receives it as the intent data.
                context.startActivity(
                    Intent(
                        context,
                        ProgramDetailActivity::class.java,
                    ).setData(Uri.fromParts("program", it.endTime, null)))
            }

            viewTypeEpisodeRow, viewTypeEpisodeAlt -> {
                // Kind 19 is logged under the section id "biz" and kind 18 under the other section
                // id. Both kinds then open the record's name as a URL.
                val sectionId = if(it.kind == viewTypeEpisodeRow ) "biz" else "paravi"
                AnalyticsEvents.logEventWithLocation(context, "select_svod_program", "search_screen", hashMapOf<String, Any?>(
                    "section-name" to sectionId,
                    "program-title" to it.subtitle,
                    "program-url" to it.name,
                    "screen_type" to "search_screen",
                ), true)
                val url = it.name
                // An empty name skips the external launch, but the analytics event above is still
                // logged.
                if(url.isNotEmpty()) {
                    CommonKotlin.openExternalSite(context as MainActivity, url)
                }
            }

            viewTypeEpisodeDetail -> {
                listener?.onItemSelected(it)
                // The referrer is written before the activity starts, so it is already stored when
                // EpisodeDetailActivity is launched.
                preferences.edit().putString("video_page_referrer", "search")
                    .apply()
                context.startActivity(
                    Intent(
                        context,
                        EpisodeDetailActivity::class.java,
                    ).setData(Uri.fromParts("episode", it.series, null)))
            }
        }
    }

    private fun bindBanner(section: HomeSectionController?, data: ViewState?) {
        data?.let { section?.setBannerProgramData(it) }
        // The banner is shown only when data is non-null and has at least one item. A null or
        // empty ViewState collapses it.
        section?.visibility = if (data != null && data.items.size > 0) View.VISIBLE else View.GONE
    }

    private fun bindRecommendation(section: HomeSectionController?, list: List<ContentRow>) {
        section?.setSearchRecommendationData(list)
        // An empty recommendation list hides the section instead of leaving a blank block.
        section?.visibility = if (list.isNotEmpty()) View.VISIBLE else View.GONE
    }

    private fun bindSearchItem(item: MediaRecord, holder: SearchViewHolder) {
        holder.programTitleView?.maxLines = maxLinesTitle
        // Episode-detail cards show coverUrl as their episode title, limited to one line like the
        // program title above it.
        holder.episodeTitleView?.text = item.coverUrl
        holder.episodeTitleView?.maxLines = maxLinesTitle

        // formatInfoLabel builds the date text from duration, publishedAt and genre, and it also
        // receives the progress container.
        holder.dateView?.text =
            CommonKotlin.formatInfoLabel(item.duration, item.publishedAt, item.genre, holder.progressLayout)
        CommonKotlin.applyDateStyle(context, holder.dateView, holder.labelView, item.createdAt, item.updatedAt)
        // Progress is bound last, after the date text and date style are applied.
        bindProgress(item, holder)
    }

    private fun bindItemByType(
        viewType: Int,
        item: MediaRecord,
        holder: SearchViewHolder,
    ) {
        // Holders are pooled per view type, so settings made here for one kind, such as hiding the
        // episode title, never leak into cards of another kind.
        when (viewType) {
            viewTypeKeywordAlt, viewTypeProgram -> {
                loadThumbnail(item.description, holder)
                bindEpisodeDetails(item, holder)
            }

            viewTypeEpisodeDetail -> {
                loadThumbnail(item.url, holder)
                bindSearchItem(item, holder)
            }

            viewTypeEpisodeRow, viewTypeEpisodeAlt -> {
                // Kinds 18 and 19 show only a thumbnail and the program title set by the caller.
                loadThumbnail(item.description, holder)
            }
        }
    }

    private fun bindEpisodeDetails(item: MediaRecord, holder: SearchViewHolder) {
        holder.programTitleView?.maxLines = maxLinesSubtitle
        // Program cards hide the episode line and show coverUrl in the date slot instead.
        holder.episodeTitleView?.visibility = View.GONE
        holder.dateView?.text = item.coverUrl
    }

    private fun bindProgress(item: MediaRecord, holder: SearchViewHolder) {
        try {
            // Computed as duration times 10, divided by publishedAt, divided by 100. For example,
            // duration 500 and publishedAt 2 give 5000 / 2 = 2500, then 2500 / 100 = 25, so the
            // bar shows 25.
            val progress = item.duration * 10 / item.publishedAt / 100
            // A result of zero or less hides the bar.
            holder.progressBar?.visibility = if (progress > 0) View.VISIBLE else View.GONE
            holder.progressBar?.progress = progress.toInt()

        } catch (e: Exception) {
            e.printStackTrace()
            holder.progressBar?.visibility = View.GONE
        }
    }

    private fun loadThumbnail(
        url: String?,
        holder: SearchViewHolder,
    ) {
        // Null or empty URLs skip loading and show the placeholder instead.
        if (url != null && url.isNotEmpty()) {
            // appendUrlQuery receives the URL with ".jpg" and a 320 by 180 sizing query. Picasso
            // then shows the same placeholder while loading and on error.
            val fullImage = CommonKotlin.appendUrlQuery(url, ".jpg",
                "?w=320&h=180&auto=compress,format")
            Picasso.get().load(fullImage).placeholder(R.drawable.place_holder)
                .error(R.drawable.place_holder).into(holder.thumbnailView)
        } else {
            // Cancelling matters on recycled holders, because a load started for the previous item
            // could otherwise finish later and replace the placeholder.
            holder.thumbnailView?.let { Picasso.get().cancelRequest(it) }
            holder.thumbnailView?.setImageResource(R.drawable.place_holder)
        }
    }

    /**
     * Both the list and the listener are dropped. After this, the adapter reports no rows and
     * ignores taps.
     */
    fun clear() {
        items = null
        listener = null
    }

    fun setItems(list: ArrayList<Any>) {
        // Copies the elements into the adapter's own list, so later changes to the caller's list
        // have no effect until setItems is called again. Every row is then rebound.
        items?.clear()
        items?.addAll(list)
        notifyDataSetChanged()
    }

    fun setListener(listener: ResultItemListener?) {
        this.listener = listener
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        // Each supported class exposes its view type through a different field. Anything else
        // falls back to RecyclerView's default of 0.
        return when (val it = items?.get(position)) {
            is EpisodeSelection -> it.selectedIndex
            is MediaRecord -> it.kind
            is ViewState -> it.count
            is Int -> it
            is ComingSoonProgram -> it.type
            else -> super.getItemViewType(position)
        }
    }

    //Class holding item views
    inner class SearchViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {

        /**
         * All view fields start as null. setUpViews fills only those that the holder's layout
         * contains, which is why every use goes through a null-safe call.
         */
        var titleView: TextView? = null
        var subTitleView: TextView? = null
        var keywordView: TextView? = null
        var dateView: AppCompatTextView? = null
        var labelView: AppCompatTextView? = null
        var episodeTitleView: AppCompatTextView? = null
        var programTitleView: AppCompatTextView? = null
        var thumbnailView: AppCompatImageView? = null
        var progressBar: ProgressBar? = null
        var progressLayout: View? = null
        var cardView: View? = null
        var episodeLayout: View? = null
        var recommendationLayout: LinearLayout? = null
        var recommendationView: HomeSectionController? = null
        var bannerSection: HomeSectionController? = null
        /**
         * These two lists track the performer buttons added by bindPopularSection, so the next
         * bind can remove exactly those views.
         */
        val popularIds = ArrayList<Int>()
        val popularViews = ArrayList<View>()
        /**
         * Declared above the init block so that it is already initialized when setUpViews passes
         * it to HomeSectionController.
         */
        private val searchItemListener = SearchItemListener(this@SearchAdapter)


        init {
            setUpViews(viewType)
        }

        /**
         * Handles events raised inside the embedded HomeSectionController sections: site taps open
         * an external page and item taps open ProgramDetailActivity.
         */
        inner class SearchItemListener(private val adapter: SearchAdapter) : EventAdapter() {
            override fun onSiteSelected(url: String) {
                // Empty URLs are ignored. Any other URL needs the adapter's context to be a
                // MainActivity.
                if(url.isNotEmpty()) {
                    CommonKotlin.openExternalSite(adapter.context as MainActivity, url)
                }
            }

            override fun onItemClick(
                v: View,
                itemId: String,
                position: Int,
                type: Int,
            ) {
                // The item id becomes the scheme-specific part of a "program" URI, the same form
                // that openSearchResult builds for program cards.
                adapter.context.startActivity(
                    Intent(
                        adapter.context, ProgramDetailActivity::class.java,
                    ).setData(Uri.fromParts("program", itemId, null))
                )
            }
        }

        private fun setUpViews(viewType: Int) {
            // Header types get a title and a subtitle view, taken from the shared title layout.
            if (viewType == viewTypeTitleSearch || viewType == viewTypeEmpty || viewType == lastPosition || viewType == viewTypeParaviBanner || viewType == viewTypeBanner || viewType == viewTypePopularTitle || viewType == viewTypeBroadcastDayTitle || viewType == viewTypeEpisode || viewType == viewTypeComingSoonTitle) {
                titleView = itemView.findViewById(R.id.txt_item_title)
                subTitleView = itemView.findViewById(R.id.txt_item_sub_title)
            } else if (viewType == viewTypeHistoryTitle) {
                titleView = itemView.findViewById(R.id.txt_item_title)
            } else if (viewType == viewTypeKeywordAlt || viewType == viewTypeKeyword) {
                // The click listener is fixed once per holder, because it reads the keyword text
                // only at tap time.
                keywordView = itemView.findViewById(R.id.keyword_name)
                itemView.setOnClickListener(
                    HistoryClickListener(
                        viewType,
                        this@SearchAdapter,
                        this
                    )
                )
            } else if (viewType == viewTypeComingSoonProgram) {
                titleView = itemView.findViewById(R.id.title)
                dateView = itemView.findViewById(R.id.tvDate)
            } else if (viewType == viewTypeProgramRow || viewType == viewTypeBodBanner) {
                recommendationLayout = itemView.findViewById(R.id.recommendationLayout)
                // The section is built with its view type, and its title is chosen by that type,
                // followed by the banner subtitle string. It is attached once, when the holder is
                // created, and bindBanner later only feeds it data.
                bannerSection = HomeSectionController(
                    context,
                    viewType,
                    searchItemListener,
                    Category2("recommendation",
                        "${if (viewType == viewTypeBodBanner) context.getString(R.string.paravi_banner_title_txt) else context.getString(
                            R.string.bod_banner_title_txt)}${context.getString(R.string.banner_sub_title_txt)}",
                        null),
                    false,
                    ""
                )
                recommendationLayout?.addView(bannerSection)
            } else if (viewType == viewTypeRecommendation) {
                recommendationLayout = itemView.findViewById(R.id.recommendationLayout)
                // The recommendation section uses section type 15 with a fixed title and icon.
                // Like the banner, it is created once per holder and refilled on each bind.
                recommendationView = HomeSectionController(
                    context,
                    HomeSectionController.sectionType15,
                    searchItemListener,
                    Category2("recommendation",
                        "あなたにオススメ",
                        R.drawable.love),
                    false,
                    ""
                )
                recommendationLayout?.addView(recommendationView)
            } else if (viewType == viewTypeEpisodeRow || viewType == viewTypeEpisodeAlt || viewType == viewTypeProgram || viewType == viewTypeEpisodeDetail) {
                episodeLayout = itemView.findViewById(R.id.layout_episode)
                thumbnailView = itemView.findViewById(R.id.imgThumbnail)
                programTitleView = itemView.findViewById(R.id.tvProgramTitle)
                episodeTitleView = itemView.findViewById(R.id.tvEpisodeTitle)
                dateView = itemView.findViewById(R.id.tvDate)
                labelView = itemView.findViewById(R.id.tvLabel)
                progressBar = itemView.findViewById(R.id.progress)
                progressLayout = itemView.findViewById(R.id.ll_progress)
                cardView = itemView.findViewById(R.id.cardView)
                // CommonKotlin.adjustItemView receives the context and the card's root view, once
                // per holder.
                CommonKotlin.adjustItemView(context, itemView)
            }
        }

        inner class HistoryClickListener(
            private val viewType: Int,
            private val adapter: SearchAdapter,
            private val holder: SearchViewHolder,
        ) : View.OnClickListener {

            override fun onClick(view: View) {
                // Only history rows (type 25) log an analytics event. Both keyword kinds still
                // forward their text to the host.
                if(viewType == adapter.viewTypeKeywordAlt) {
                    AnalyticsEvents.logNamedEvent(adapter.context, "select_search_history",
                        hashMapOf<String, Any>(
                            "location" to "search",
                            "keyword" to holder.keywordView?.text.toString(),
                            "section-name" to adapter.context.getString(R.string.history_title_txt)
                        ))
                }
                // Reads the keyword as currently bound, so a recycled row sends the keyword it
                // displays now.
                adapter.listener?.onClick(holder.keywordView?.text.toString())
            }
        }

    }


}

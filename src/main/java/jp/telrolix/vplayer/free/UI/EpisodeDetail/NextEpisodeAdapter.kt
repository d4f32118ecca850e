/*
 * Shows an episode-detail screen as one RecyclerView list built from a mixed list of Episode,
 * DetailModel and ExternalServices objects. getItemViewType picks a view type from each item,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder hands the item to one bind
 * method per type. The content row hosts a MainEpisodeDetailController view, and the adapter keeps
 * the last one it created or refreshed in currentController. The chat, live-key and subtitle
 * setters forward their values to that controller. Ids such as videoId, mDasId, programId and
 * liveKeyId should be set before setData, because a controller reads them when it is built or
 * refreshed.
 */
package jp.telrolix.vplayer.free.UI.EpisodeDetail

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.database.Cursor
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import jp.telrolix.vplayer.free.CatalogDbHelper
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Model.ChatModel
import jp.telrolix.vplayer.free.Model.DetailModel
import jp.telrolix.vplayer.free.Model.Episode
import jp.telrolix.vplayer.free.Model.ExternalServices
import jp.telrolix.vplayer.free.Model.ItemChat

/**
 * The holder subtypes are inner classes, so their click handlers read this adapter's items and
 * listener directly.
 */
class NextEpisodeAdapter(mContext: Context) : RecyclerView.Adapter<NextEpisodeAdapter.BaseViewHolder>() {
    /**
     * Holds the rows in display order. It is replaced only through setData, and every bind and
     * click handler indexes into it after a bounds check.
     */
    private val items = ArrayList<Any>()

    private var listener: PlayerCallbacks? = null
    val chatComments = ArrayList<ItemChat>()
    var screenWidth = 0
    /**
     * Only one controller is tracked. After refreshContentViews runs over several children, this
     * points at the last child, so the forwarding setters reach that one controller only.
     */
    private var currentController: MainEpisodeDetailController? = null

    private val context: Context = mContext

    var useDbThumbnail = false

    var chatModel: ChatModel? = null

        set(value) {
            field = value
            // A null assignment is stored but not pushed to the controller, which keeps the model
            // it already had.
            if (field != null) {
                currentController?.setChatModel(value)
            }
        }

    /**
     * Unlike chatModel, every new key is forwarded, including an empty one.
     */
    var liveKeyId = ""
        set(value) {
            field = value
            currentController?.setChatId(value)
        }

    private var thumbnailPath = ""

    var programId = ""
    private var videoId = ""

    private var mDasId = ""

    var liveTimelineVisible = false

    fun setListener(listener: PlayerCallbacks?) {
        this.listener = listener
    }

    /**
     * A null path is stored as empty, so bindBanner skips loading a thumbnail.
     */
    fun setThumbnailPath(value: String?) {
        thumbnailPath = if (value == null)
            ""
        else
            value
    }

    fun setVideoId(value: String?) {
        videoId = if (value == null)
            ""
        else
            value
    }

    fun setMDasId(value: String?) {
        mDasId = if (value == null)
            ""
        else
            value
    }

    /**
     * The adapter keeps its own copy for controllers created later by bindNewContent, while the
     * existing controller receives the caller's list itself.
     */
    fun setChatComments(chatComments: ArrayList<ItemChat>) {

        this.chatComments.clear()
        this.chatComments.addAll(chatComments)
        if (currentController != null) {
            currentController!!.setChatComment(chatComments)
        }
    }

    /**
     * Replaces every row and redraws the whole list, since no finer change notification is
     * computed.
     */
    fun setData(data: List<Any>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    fun setEnableSubTitle(enabled: Boolean) {
        currentController?.setEnableSubTitle(enabled)
    }

    interface Listener {

        fun onEpisodeSelected(episode: Episode?)
        fun onEpisodeDetail(episode: Episode?)
    }

    /**
     * Each case casts to the holder class that onCreateViewHolder made for the same type number,
     * so the two tables must stay in step. A type with no case here is left unbound.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val index = position
        when (holder.itemViewType) {
            3 -> {
                bindTitle(holder as TitleViewHolder, index)
            }
            0 -> {
                bindContent(holder as ContentViewHolder, index)
            }
            1 -> {
                bindBanner(holder as BannerViewHolder, index)
            }
            6 -> {
                bindService(holder as ServiceViewHolder, index)
            }
            2 -> {
                bindEpisode(holder as EpisodeViewHolder, position)
            }
            4 -> {
                bindProgram(holder as ProgramViewHolder, index)
            }
        }
    }

    /**
     * The fallback EpisodeViewHolder covers any type number not listed, such as a DetailModel
     * whose count is 5. Such a row shows the raw layout, because onBindViewHolder has no case for
     * it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.new_episode_layout, parent, false)
        var baseViewHolder: BaseViewHolder = EpisodeViewHolder(view)
        when (viewType) {
            3 -> {
                val view1 = LayoutInflater.from(parent.context).inflate(R.layout.title_list_episode_detail, parent, false)
                baseViewHolder = TitleViewHolder(view1)
            }
            2 -> {
                val view1 = LayoutInflater.from(parent.context).inflate(R.layout.new_episode_layout, parent, false)
                baseViewHolder = EpisodeViewHolder(view1)
            }
            0 -> {
                val view1 = LayoutInflater.from(parent.context).inflate(R.layout.layout_episode_detail_content, parent, false)
                baseViewHolder = ContentViewHolder(view1)
            }
            1 -> {
                val view1 = LayoutInflater.from(parent.context).inflate(R.layout.thumbnail_bod_paravi_banner_episode_old, parent, false)
                baseViewHolder = BannerViewHolder(view1)
            }
            6 -> {

                val layoutExternalServices: Int
                // The orientation is read once, when the holder is created, so holders created
                // earlier keep their old layout until they are recreated.
                if (CommonKotlin.isTabletLayout() && context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    layoutExternalServices = R.layout.layout_external_services_item_portrail_tablet
                } else {
                    layoutExternalServices = R.layout.layout_external_services_item
                }
                val view1 = LayoutInflater.from(parent.context).inflate(layoutExternalServices, parent, false)
                baseViewHolder = ServiceViewHolder(view1)
            }
            4 -> {
                val view1 = LayoutInflater.from(parent.context).inflate(R.layout.new_episode_layout, parent, false)
                baseViewHolder = ProgramViewHolder(view1)
            }
        }
        return baseViewHolder
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Episodes supply their own kind, DetailModels their count, and ExternalServices always map to
     * 6. Any other object, and any position out of range, gets the default from super, which is 0.
     */
    override fun getItemViewType(position: Int): Int {
        val index = position
        var type: Int = super.getItemViewType(index)
        if (position < 0 || position >= items.size) {
            return type
        }
        val item: Any = items[position]
        if (item is Episode) {
            type = item.kind
        } else if (item is DetailModel) {
            // A null count becomes 0, the content type. bindContent ignores anything that is not
            // an Episode, so such a row stays empty.
            type = item.count ?: 0
        } else if (item is ExternalServices) {
            type = 6
        }
        return type
    }

    open inner class BaseViewHolder(view: View?) : RecyclerView.ViewHolder(view!!)

    /**
     * An item that is neither an Episode nor a DetailModel clears the label to null text.
     */
    private fun bindTitle(holder: TitleViewHolder, position: Int) {
        if (position < 0 || position >= items.size) {
            return
        }

        var title: String? = null
        val item: Any = items[position]
        if (item is Episode) {
            title = item.summary
        } else if (item is DetailModel) {
            title = item.shortTitle
        }

        holder.otherEpisodesLabel?.text = title
    }

    /**
     * Looks up the current programId in the local catalog database and returns the thumbnail
     * column of the first matching row. If no row matches, it returns an empty string, which makes
     * bindBanner skip loading.
     */
    private fun queryProgramThumbnail(): String {
        val helper = CatalogDbHelper.getInstance(context)
        val sqLiteDatabase = helper.readableDatabase
        val selectionArgs = arrayOf(programId)
        val cursor: Cursor = sqLiteDatabase.rawQuery("SELECT thumbnail FROM programs WHERE program_id = ?", selectionArgs)
        val thumbnailPath = if (cursor.count > 0) {
            cursor.moveToFirst()
            cursor.getString(0)
        } else {
            ""
        }
        cursor.close()
        return thumbnailPath
    }

    private fun bindBanner(holder: BannerViewHolder, position: Int) {
        if (position < 0 || position >= items.size) {
            return
        }

        val item: Any = items[position]
        if (item is Episode) {
            val annotation: String = item.caption
            val serviceName: String = item.name
            val description: String = item.description
            // useDbThumbnail decides whether the path comes from the database on every bind or
            // from the value given through setThumbnailPath.
            val path: String = if (useDbThumbnail) {
                queryProgramThumbnail()
            } else {
                this.thumbnailPath
            }
            val length = path.length
            if (length > 0) {
                // Drops the final character and keeps the text before the first pipe. For example,
                // "a.jpg|b.jpg|" becomes "a.jpg|b.jpg", then ["a.jpg", "b.jpg"], and "a.jpg" is
                // loaded.
                val thumbInfo = path.substring(0, path.length - 1).split("\\|".toRegex()).toTypedArray()
                val thumbnailPath1 = thumbInfo[0]

                val p = Picasso.get()
                p.load(thumbnailPath1).into(holder.thumbnail)
            }

            holder.annotation?.text = annotation
            holder.serviceName?.text = serviceName
            holder.description?.text = description
            holder.duration?.visibility = View.GONE
            // The limited label is hidden only for episodes whose tags include the current
            // programId.
            if (item.tags.contains(programId)) {
                holder.limitedLabel?.visibility = View.GONE
            } else {
                holder.limitedLabel?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Updates controllers that are already in a recycled holder instead of creating new ones.
     * Child i is paired with cursor row i. When the episode has no cursorAlt, only the ids, SNS
     * media and refreshViews are applied.
     */
    private fun refreshContentViews(episode: Episode?, holder: ContentViewHolder) {
        val count = holder.layout?.childCount?: 0
        val cursor1 = episode?.cursorAlt
        val watched = episode?.isWatched?: false
        for (i in 0 until count) {
            // The hard cast expects every child of the layout to be a controller, as
            // bindNewContent adds them. Any other view type would make the cast throw.
            currentController = holder.layout?.getChildAt(i) as MainEpisodeDetailController
            currentController?.setVideoId(videoId)
            currentController?.setMDasId(mDasId)
            val media = CommonKotlin.getSnsMediaList().firstOrNull { it.getIdValue() == programId }
            currentController?.setSnsMedia(media)
            currentController?.refreshViews()
            cursor1?.moveToPosition(i)
            cursor1?.let {
                // Calls onViewAttached when watched is true, and onPlay otherwise, on every
                // refresh. This happens before the controller gets its new cursor data.
                updateLiveState(watched, currentController!!)
                currentController?.setIsLive(watched)
                currentController?.setIdLiveTimelineVisible(liveTimelineVisible)
                currentController?.setData(it)
                currentController?.setSingleItem(items.size <= 1)
            }
        }
    }

    /**
     * The first bind of a holder creates its controller, and later binds of the same holder reuse
     * it. If the layout is null, the comparison with 0 fails and the refresh loop runs zero times.
     */
    private fun bindContent(holder: ContentViewHolder, position: Int) {
        if (position < 0 || position >= items.size) {
            return
        }

        val item: Any = items[position]
        if (item is Episode) {
            if (holder.layout?.childCount == 0) {
                bindNewContent(item, holder)
            } else {
                refreshContentViews(item, holder)
            }
        }
    }

    /**
     * Sizes the card and background image from the screen width, then loads the images and sets
     * the texts and the click action.
     */
    private fun bindService(holder: ServiceViewHolder, position: Int) {
        if (position < 0 || position >= items.size) {
            return
        }

        val item: Any = items[position]
        if (item is ExternalServices) {
            val cardViewLayoutParams: ViewGroup.LayoutParams? = holder.cardView?.layoutParams
            val bgImageLayoutParams: ViewGroup.LayoutParams? = holder.serviceIcon?.layoutParams
            // On a tablet layout, the width comes from the screenWidth field, which the caller
            // must set before binding. At its default of 0, the computed sizes become negative.
            val marginWidth = AppConfigHelper.dpToPxXdpi(context, 16f)
            val scrWidth: Int
            scrWidth = if (CommonKotlin.isTabletLayout()) {
                screenWidth
            } else {
                context.resources.displayMetrics.widthPixels
            }
            // Multiplication comes before each integer division. For example, width 1080 with a
            // margin of 48 gives 1032 × 226 / 343 = 679, the height is 679 × 112 / 226 = 336, and
            // the logo width below is 679 × 115 / 343 = 227.
            val width = (scrWidth - marginWidth) * 226 / 343
            val height =  width * 112 / 226
            bgImageLayoutParams?.width = width
            bgImageLayoutParams?.height = height
            holder.serviceIcon?.layoutParams = bgImageLayoutParams
            cardViewLayoutParams?.height = height
            holder.cardView?.layoutParams = cardViewLayoutParams
            // The logo is sized and loaded only for a non-blank logo. Otherwise the holder
            // keeps whatever a previous bind put there.
            if (item.logo != null && item.logo?.trim() != "") {
                val serviceIconLayoutParams: ViewGroup.LayoutParams? =holder.logo?.layoutParams
                serviceIconLayoutParams?.width = width * 115 / 343
                holder.logo?.layoutParams = serviceIconLayoutParams
                loadImage(holder.logo, item.logo)
            }
            // A null thumbnail passes this check as well, because null never equals "".
            if (!item.thumbnail?.trim().equals("")) {
                loadImage(holder.serviceIcon, item.thumbnail)
            }
            holder.serviceDescription?.text = item.description
            if (item.sectionName != null && item.sectionName != "") {
                holder.sectionName?.text = item.sectionName
                holder.sectionName?.visibility = View.VISIBLE
            } else {
                holder.sectionName?.visibility =View.GONE
            }
            // The handler captures the bind-time position and reads items again when clicked. The
            // analytics event is logged before the view intent starts. Only
            // ActivityNotFoundException is caught, so a device with no app for the URL just logs
            // the stack trace.
            holder.itemView.setOnClickListener {
                try {
                    val item = items[position]
                    if (item is ExternalServices) {
                        val eventAttrs = hashMapOf<String, Any?>(
                                "location" to "episode-detail",
                                "section_name" to item.sectionName,
                                "program-id" to item.getSubtitle(),
                                "program-title" to item.getTitle(),
                                "episode-id" to item.getCode(),
                                "screen_type" to "episode_detail",
                                "episode-title" to item.getUrl()
                        )
                        AnalyticsEvents.logDynamicEvent(context,"select_good_banner", eventAttrs)
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item.serviceUrl))
                        context.startActivity(intent)
                    }
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Shows the placeholder drawable while loading and also on error, so a failed load never
     * leaves an old image in a recycled holder.
     */
    private fun loadImage(serviceIcon: ImageView?, url: String?) {
        val p = Picasso.get()
        p.load(url).placeholder(R.drawable.place_holder).error(R.drawable.place_holder).into(serviceIcon)
    }

    /**
     * A DetailModel row uses the address as its title and the email field as a pipe-separated
     * thumbnail path.
     */
    private fun bindProgram(holder: ProgramViewHolder, position: Int) {
        if (position < 0 || position >= items.size) {
            return
        }

        val item: Any = items[position]
        if (item is DetailModel) {
            // An enabled item hides the divider, and a disabled one shows it.
            if (item.isEnabled) {
                holder.divider?.visibility = View.GONE
            } else {
                holder.divider?.visibility = View.VISIBLE
            }
            holder.programTitle?.text = item.address
            holder.programTitle?.maxLines = 2
            val path = item.email
            if (!path.isNullOrEmpty()) {
                // Takes the first pipe segment, as in bindBanner, then passes it to
                // replaceUrlParam with "?w=640" and "?w=320" before loading.
                val thumbInfo = path.substring(0, path.length - 1).split("\\|".toRegex()).toTypedArray()
                val thumbnailPath = CommonKotlin.replaceUrlParam(thumbInfo[0], "?w=640", "?w=320")

                val p = Picasso.get()

                p.load(thumbnailPath).placeholder(R.drawable.place_holder).error(R.drawable.place_holder).into(holder.thumbnail)
            }
        }
    }

    /**
     * Fills an episode row with its title, an optional series line, an info label, a thumbnail and
     * a progress bar.
     */
    private fun bindEpisode(holder: EpisodeViewHolder, position: Int) {
        if (position < 0 || position >= items.size) {
            return
        }

        val item = items[position]
        if (item is Episode) {

            if (item.isSelected) {
                holder.divider?.visibility = View.GONE
            } else {
                holder.divider?.visibility = View.VISIBLE
            }
            holder.episodeTitle?.text = item.subtitle
            // A new item shows the series line and limits the episode title to one line. Other
            // items hide the series line and allow two.
            var biggerTextSize = 2
            var visibility = View.GONE
            if (item.isNew) {
                holder.programTitle?.text = item.series
                biggerTextSize = 1
                visibility = View.VISIBLE
            }
            holder.episodeTitle?.maxLines = biggerTextSize
            holder.programTitle?.visibility = visibility
            // formatInfoLabel also receives progressLayout, so it can change that view along with
            // building the label text.
            holder.date?.text = CommonKotlin.formatInfoLabel(item.duration, item.publishedAt, item.label, holder.progressLayout)
            CommonKotlin.applyDateStyle(context, holder.date, holder.label, item.createdAt, item.updatedAt)

            val path = item.code
            if (!path.isNullOrEmpty()) {
                // Uses the same strip-last-character and first-pipe-segment rule as the other
                // thumbnails, with the "?w=640" to "?w=320" replacement.
                val thumbnailPath = path.substring(0, path.length - 1).split("\\|".toRegex()).toTypedArray()[0]
                val url = CommonKotlin.replaceUrlParam(thumbnailPath, "?w=640", "?w=320")

                val p = Picasso.get()
                p.load(url).placeholder(R.drawable.place_holder).error(R.drawable.place_holder).into(holder.thumbnail)
            }
            if (item.duration != 0L) {
                holder.progressBar?.visibility = View.VISIBLE
            } else {
                holder.progressBar?.visibility = View.GONE
            }
            // Uses whole-number Long arithmetic. For example, duration 36000 with publishedAt 3600
            // gives 360000 / 3600 = 100, then 100 / 100 = 1. The progress is still set when the
            // bar is hidden.
            val playTime = item.duration * 10 / item.publishedAt / 100
            holder.progressBar?.progress = playTime.toInt()
        }
    }

    /**
     * Builds a controller for an empty content holder, passes it the adapter's current ids, chat
     * state and SNS media, then adds it to the holder's layout.
     */
    private fun bindNewContent(episode: Episode?, holder: ContentViewHolder) {
        val watched = episode?.isWatched ?: false
        // Needs both the episode and its cursorAlt to be non-null, or the !! throws.
        currentController = MainEpisodeDetailController(context, episode?.cursorAlt!!, watched, liveKeyId, videoId, mDasId)
        currentController?.setListener(listener)
        currentController?.setVideoId(videoId)
        currentController?.setMDasId(mDasId)
        currentController?.setChatModel(chatModel)
        currentController?.setChatComment(chatComments)
        val media = CommonKotlin.getSnsMediaList().firstOrNull { it.getIdValue() == programId }
        currentController?.setSnsMedia(media)
        // Runs before the controller is attached to the layout, so the listener sees the
        // controller before it has a parent.
        updateLiveState(watched, currentController!!)
        currentController?.setSingleItem(items.size <= 1)
        // At creation, the timeline visibility is set only for watched episodes, while
        // refreshContentViews sets it for every controller that has cursor data.
        if (watched) {
            currentController?.setIdLiveTimelineVisible(liveTimelineVisible)
        }

        holder.layout?.addView(currentController)
    }

    /**
     * Chooses between the two listener callbacks based on the watched flag. With no listener set,
     * nothing happens.
     */
    private fun updateLiveState(watched: Boolean, controller: MainEpisodeDetailController) {
        if (watched) {
            listener?.onViewAttached(controller)
        } else {
            listener?.onPlay()
        }
    }

    /**
     * The ll_main view is cast without a null check, so a layout without that id throws here.
     */
    inner class ContentViewHolder(itemView: View) : BaseViewHolder(itemView) {

        var layout: LinearLayout?

        init {
            layout = itemView.findViewById<View>(R.id.ll_main) as LinearLayout
        }
    }

    /**
     * Holds the banner views. Its click handler uses adapterPosition at click time, so it follows
     * later moves of the row.
     */
    inner class BannerViewHolder(itemView: View) : BaseViewHolder(itemView) {

        var thumbnail: AppCompatImageView?
        var annotation: TextView?
        var serviceName: TextView?
        var description: TextView?
        var duration: TextView?
        var limitedLabel: TextView?

        init {
            thumbnail = itemView.findViewById<AppCompatImageView>(R.id.imgThumbnail)
            annotation = itemView.findViewById<View>(R.id.icon_annotation) as TextView?
            serviceName = itemView.findViewById<View>(R.id.tv_service_name) as TextView?
            description = itemView.findViewById<View>(R.id.tv_description) as TextView?
            duration = itemView.findViewById<View>(R.id.duration) as TextView?
            limitedLabel = itemView.findViewById<View>(R.id.tv_limitted) as TextView?

            // Handle click
            itemView.setOnClickListener {
                // adapterPosition is negative while the holder has no position, and the bounds
                // check also covers a list that shrank since the last bind.
                if (adapterPosition < 0 || adapterPosition >= items.size) {
                    return@setOnClickListener
                }
                val item: Any = items[adapterPosition]
                if (item is Episode) {
                    listener?.onMovieSelected(item)
                }
            }
        }
    }

    /**
     * Holds the views of an episode row. Its click handler reports the episode to the listener and
     * then pushes a "select_episode" event.
     */
    inner class EpisodeViewHolder(itemView: View) : BaseViewHolder(itemView) {

        var thumbnail: ImageView?
        var progressBar: ProgressBar?
        var programTitle: AppCompatTextView?
        var episodeTitle: AppCompatTextView?
        var date: AppCompatTextView?
        var label: AppCompatTextView?
        var divider: View?
        var progressLayout: View?

        init {
            thumbnail = itemView.findViewById<AppCompatImageView>(R.id.imgThumbnail)
            progressBar = itemView.findViewById<View>(R.id.progress) as ProgressBar?
            programTitle = itemView.findViewById<View>(R.id.tvProgramTitle) as AppCompatTextView?
            episodeTitle = itemView.findViewById<View>(R.id.tvEpisodeTitle) as AppCompatTextView?
            date = itemView.findViewById<View>(R.id.tvDate) as AppCompatTextView?
            label = itemView.findViewById<View>(R.id.tvLabel) as AppCompatTextView?
            divider = itemView.findViewById(R.id.view_div)
            progressLayout = itemView.findViewById(R.id.ll_progress)
            // Adjusts the item view once, when the holder is created, not on each bind.
            CommonKotlin.adjustItemView(context, itemView)

            // Handle click
            itemView.setOnClickListener {
                if (adapterPosition < 0 || adapterPosition >= items.size) {
                    return@setOnClickListener
                }
                val item = items[adapterPosition]
                if (item is Episode) {
                    listener?.onMovieSelected(item)
                    CommonKotlin.pushEvent(context, item, "select_episode", "episode detail")
                }
            }
        }
    }

    /**
     * Works like EpisodeViewHolder for DetailModel rows, and pushes "select_program" on click.
     */
    inner class ProgramViewHolder(itemView: View) : BaseViewHolder(itemView) {

        var thumbnail: ImageView?
        var programTitle: AppCompatTextView?
        var divider: View?

        init {
            thumbnail = itemView.findViewById<AppCompatImageView>(R.id.imgThumbnail)
            programTitle = itemView.findViewById<View>(R.id.tvProgramTitle) as AppCompatTextView?
            divider = itemView.findViewById(R.id.view_div)

            CommonKotlin.adjustItemView(context, itemView)

            // Handle click
            itemView.setOnClickListener {
                if (adapterPosition < 0 || adapterPosition >= items.size) {
                    return@setOnClickListener
                }
                val item: Any = items[adapterPosition]
                if (item is DetailModel) {
                    listener?.onMovieSelected(item)
                    CommonKotlin.pushEvent(context, item, "select_program", "episode detail")
                }
            }
        }
    }


    /**
     * Has no click handler of its own, because bindService sets one on each bind.
     */
    inner class ServiceViewHolder(itemView: View) : BaseViewHolder(itemView) {
        var cardView: CardView?
        var serviceIcon: AppCompatImageView?
        var logo: AppCompatImageView?
        var serviceDescription: AppCompatTextView?
        var sectionName: AppCompatTextView?

        init {
            cardView = itemView.findViewById<View>(R.id.cardView_overlay) as CardView?
            serviceIcon = itemView.findViewById<View>(R.id.icon_service) as AppCompatImageView?
            logo = itemView.findViewById<View>(R.id.logo_service) as AppCompatImageView?
            serviceDescription = itemView.findViewById<View>(R.id.service_description) as AppCompatTextView?
            sectionName = itemView.findViewById<View>(R.id.tv_section_name) as AppCompatTextView?

        }
    }

    /**
     * Holds the single label that bindTitle fills.
     */
    inner class TitleViewHolder(itemView: View) : BaseViewHolder(itemView) {

        var otherEpisodesLabel: TextView?

        init {
            otherEpisodesLabel = itemView.findViewById<View>(R.id.other_episodes) as TextView?
        }
    }
}

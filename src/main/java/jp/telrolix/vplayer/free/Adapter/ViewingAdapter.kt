/*
 * Binds a mixed list of Episode rows and EmptyState placeholders to a RecyclerView, picking one of
 * three layouts per item and styling each episode row by the current SectionType. Items come in
 * through setItems, getItemViewType maps each one to a layout, and bindItem fills the row and
 * wires click, long-click and pin handlers that report to the optional EpisodeListener. Selection
 * state is pushed in from outside with setCheckedState and read on each bind and click, keyed by
 * Episode.description. Pins are kept in pinnedIds, mirrored to PreferenceStore and logged as
 * watch-later analytics events.
 */
package jp.telrolix.vplayer.free.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.PreferenceStore
import jp.telrolix.vplayer.free.Interface.EpisodeListener
import jp.telrolix.vplayer.free.Interface.SectionType
import jp.telrolix.vplayer.free.Model.EmptyState
import jp.telrolix.vplayer.free.Model.EmptyType
import jp.telrolix.vplayer.free.Model.Episode
import jp.telrolix.vplayer.free.R

class ViewingAdapter(
    private val context: Context,
    private var sectionType: SectionType,
) : RecyclerView.Adapter<ViewingAdapter.BaseViewHolder>() {

    var listener: EpisodeListener? = null

    /**
     * Episode descriptions pinned through the pin button while this adapter lives; bindItem reads
     * it to pick the pin icon and onPinClick toggles entries.
     */
    private val pinnedIds: MutableList<String> = ArrayList()
    private var selectionMode = false
    /**
     * A non-null value for an episode's description marks that row checked; a null map leaves
     * every row unchecked.
     */
    private var checkedIds: HashMap<String, String>? = HashMap()
    private var items: MutableList<Any> = ArrayList()
    private var rankingViewType = 0
    private val emptyViewType = 1
    private val episodeViewType = 2

    /**
     * The view!! throws if a null view is passed.
     */
    open inner class BaseViewHolder(view: View?) : RecyclerView.ViewHolder(view!!)

    /**
     * Used for all three view types; the empty-state layouts lack most of these ids, so those
     * fields stay null and every use below goes through ?.
     */
    inner class EpisodeViewHolder(view: View?, viewType: Int) : BaseViewHolder(view) {
        var episodeLayout: View? = null

        var thumbnail: AppCompatImageView? = null
        var programTitle: AppCompatTextView? = null
        var episodeTitle: AppCompatTextView? = null
        var dateText: AppCompatTextView? = null
        var labelText: AppCompatTextView? = null
        var progressBar: ProgressBar? = null
        var progressLayout: View? = null
        var divider: View? = null
        var rankingNumber: TextView? = null
        var checkImage: ImageView? = null
        var cardView: CardView? = null
        var remindTime: View? = null
        var favoriteImage: ImageView? = null
        var pinned = false

        init {
            if (view != null) {
                episodeLayout = view.findViewById(R.id.layout_episode)
                thumbnail = view.findViewById(R.id.imgThumbnail)
                programTitle = view.findViewById(R.id.tvProgramTitle)
                episodeTitle = view.findViewById(R.id.tvEpisodeTitle)
                dateText = view.findViewById(R.id.tvDate)
                labelText = view.findViewById(R.id.tvLabel)
                progressBar = view.findViewById(R.id.progress)
                progressLayout = view.findViewById(R.id.ll_progress)
                divider = view.findViewById(R.id.view_div)
                rankingNumber = view.findViewById(R.id.txt_ranking_number)
                checkImage = view.findViewById(R.id.img_check)
                cardView = view.findViewById(R.id.cardView)
                remindTime = view.findViewById(R.id.remind_time)
                favoriteImage = view.findViewById(R.id.img_favorite)

                // Only episode rows get their size adjusted; empty-state rows keep their layout as
                // inflated.
                if (viewType == episodeViewType) {
                    CommonKotlin.adjustItemView(context, view)
                }
            }
        }
    }

    private fun bindItem(viewHolder: EpisodeViewHolder?, position: Int) {
        viewHolder?.let { holder ->
            if (position == 0) {
                holder.divider?.visibility = View.GONE
            } else {
                holder.divider?.visibility = View.VISIBLE
            }

            holder.episodeLayout?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT

            val item = items[position]

            // EmptyState rows stop here, with only the divider and width applied.
            if (item !is EmptyState && item is Episode) {
                val episodeTitle = item.subtitle
                val programTitle = item.series
                var resizeImage: String? = item.code

                // When code is non-empty, its ?w=640 parameter is swapped for ?w=320 before
                // loading, and Picasso fits the image to the thumbnail, showing place_holder while
                // loading and on error; a null or empty code skips the load.
                resizeImage?.let {
                    var regex = "\\|"
                    if (it.isNotEmpty() && it.substring(0, it.length - 1).split(Regex(regex), limit = 0).isNotEmpty()) {
                        resizeImage = CommonKotlin.replaceUrlParam(it, "?w=640", "?w=320")

                        Picasso.get()
                            .load(resizeImage)
                            .fit()
                            .placeholder(R.drawable.place_holder)
                            .error(R.drawable.place_holder)
                            .into(holder.thumbnail)
                    }
                }

                holder.programTitle?.text = programTitle
                holder.episodeTitle?.text = episodeTitle
                holder.dateText?.text = CommonKotlin.formatInfoLabel(item.duration, item.publishedAt, item.label, holder.progressLayout)

                // Both branches set background, text colour and date style, so a recycled holder
                // never keeps another section's look: WATCHING and RANKING get the watching
                // background and white text, every other section a cleared background and gray
                // text.
                if (sectionType == SectionType.WATCHING ||
                    sectionType == SectionType.RANKING
                ) {
                    holder.remindTime?.background = ContextCompat.getDrawable(context, R.drawable.bg_remind_time_watching_item)
                    holder.dateText?.setTextColor(ContextCompat.getColor(context, R.color.white))
                    CommonKotlin.applyWatchingDateStyle(
                        context,
                        holder.dateText,
                        holder.labelText,
                        holder.remindTime,
                        item.createdAt,
                        item.updatedAt
                    )
                } else {
                    holder.remindTime?.setBackgroundResource(0)
                    holder.dateText?.setTextColor(ContextCompat.getColor(context, R.color.color_gray_88))
                    CommonKotlin.applyDateStyle(context, holder.dateText, holder.labelText, item.createdAt, item.updatedAt)
                }

                try {
                    // For example duration 300 and publishedAt 2 give 3000 / 2 = 1500, then 1500 /
                    // 100 = 15, which shows the progress layout with 15 as the bar value; a result
                    // of 0 or less hides the layout.
                    val percent = ((item.duration * 10L) / item.publishedAt) / 100

                    if (percent > 0) {
                        holder.progressLayout?.visibility = View.VISIBLE
                    } else {
                        holder.progressLayout?.visibility = View.GONE
                    }
                    holder.progressBar?.progress = percent.toInt()
                } catch (e: Exception) {
                    e.printStackTrace()
                    holder.progressLayout?.visibility = View.GONE
                }

                // In selection mode the check icon takes the place of the card's 16dp left margin;
                // otherwise the icon is hidden and the margin restored.
                val margins = if (selectionMode) {
                    holder.checkImage?.visibility = View.VISIBLE
                    0
                } else {
                    holder.checkImage?.visibility = View.GONE
                    AppConfigHelper.dpToPx(context, 16f).toInt()
                }

                CommonKotlin.setMargins(holder.cardView, margins, 0, 0, 0)

                if (checkedIds?.get(item.description) != null) {
                    holder.checkImage?.setImageResource(R.drawable.list_check_on)
                } else {
                    holder.checkImage?.setImageResource(R.drawable.list_ckeck_off)
                }

                // Both handlers capture the bound position; every change to items goes through
                // notifyDataSetChanged, which rebinds the rows and so refreshes the captured
                // value.
                holder.episodeLayout?.setOnClickListener {
                    onItemClick(position, holder, it)
                }

                holder.episodeLayout?.setOnLongClickListener {
                    onItemLongClick(position, it)
                }

                // The pin button appears only in the LATEST section, and its icon follows whether
                // pinnedIds holds this episode's description.
                var isShow = sectionType == SectionType.LATEST
                holder.favoriteImage?.visibility = if (isShow) View.VISIBLE else View.GONE

                var id = item.description
                holder.favoriteImage?.setOnClickListener {
                    onPinClick(holder, id, item, it)
                }
                var imageRes = if (pinnedIds.contains(id)) R.drawable.pin_circle else R.drawable.un_pin_circle
                holder.favoriteImage?.setImageDrawable(ContextCompat.getDrawable(context, imageRes))
            }
        }
    }

    /**
     * Reports the tapped episode with the section, then, outside RANKING, re-reads checkedIds to
     * redraw the check icon, so a change the listener makes to the map handed to setCheckedState
     * shows at once without a full rebind.
     */
    private fun onItemClick(position: Int, holder: EpisodeViewHolder, v: View) {
        val item = items[position]

        if (item is Episode) {
            listener?.onEpisodeSectionChanged(item, sectionType)

            if (sectionType == SectionType.RANKING) return
            val imageRes = if (checkedIds?.get(item.description) != null) {
                R.drawable.list_check_on
            } else {
                R.drawable.list_ckeck_off
            }
            holder.checkImage?.setImageResource(imageRes)
        }
    }

    /**
     * Calls onEpisodeClicked only outside RANKING and LATEST, and always returns false, so the
     * long click is never reported as consumed.
     */
    private fun onItemLongClick(position: Int, v: View): Boolean {
        val item = items[position]

        if (item is Episode) {
            if (sectionType == SectionType.RANKING || sectionType == SectionType.LATEST) {

            } else {
                listener?.onEpisodeClicked(item)
            }
        }
        return false
    }

    /**
     * The pin state comes from pinnedIds: the listener is told the state before the change, then
     * the list and PreferenceStore are updated, the event logged and the icon swapped.
     */
    private fun onPinClick(holder: EpisodeViewHolder, id: String?, item: Episode, v: View) {
        holder.pinned = !holder.pinned
        val hasPinned = pinnedIds.contains(id)

        var imageRes: Int
        listener?.onEpisodeFavoriteChanged(hasPinned, item)
        if (hasPinned) {
            imageRes = R.drawable.un_pin_circle
            pinnedIds.remove(id)
            PreferenceStore.unpinEpisodes(context, item.title, id)
        } else {
            // A null id throws at this !! when pinning.
            pinnedIds.add(id!!)
            imageRes = R.drawable.pin_circle
            PreferenceStore.pinEpisode(context, id)
        }

        // The action reflects the state before the tap, so unpinning logs unselect_watch_later and
        // pinning select_watch_later; a missing note, series or subtitle is sent as an empty
        // string.
        val action = if (hasPinned) "unselect_watch_later" else "select_watch_later"
        val programId = item.note ?: ""
        val programTitle = item.series ?: ""
        val episodeTitle = item.subtitle ?: ""
        logWatchLaterEvent(context, action, programId, programTitle, episodeTitle, id!!)
        holder.favoriteImage?.setImageDrawable(ContextCompat.getDrawable(context, imageRes))
    }

    private fun logWatchLaterEvent(
        context: Context,
        eventName: String,
        programId: String,
        programTitle: String,
        episodeTitle: String,
        episodeId: String?
    ) {
        // Every event carries screen_type my_list and is sent under the watch_later_list location;
        // a null episode id becomes an empty string.
        val params = mapOf(
            "program-id" to programId,
            "program-title" to programTitle,
            "episode-title" to episodeTitle,
            "screen_type" to "my_list",
            "episode-id" to (episodeId ?: "")
        )

        AnalyticsEvents.logEventWithLocation(
            context,
            eventName,
            "watch_later_list",
            params,
            true
        )
    }

    /**
     * Keeps the caller's map reference rather than a copy, and rebinds every row so icons and
     * margins match the new mode.
     */
    fun setCheckedState(selectionMode: Boolean, checkedIds: HashMap<String, String>?) {
        this.selectionMode = selectionMode
        this.checkedIds = checkedIds
        notifyDataSetChanged()
    }

    /**
     * Returns null for EmptyState rows; a position outside the list throws.
     */
    fun getEpisode(position: Int): Episode? {
        var episode: Episode? = null

        val item = items[position]

        if (item is Episode) {
            episode = item
        }

        return episode
    }

    fun getCurrentSectionType(): SectionType = sectionType

    /**
     * Does not notify, so rows pick up the new section only when they are next bound.
     */
    fun setCurrentSectionType(type: SectionType) {
        sectionType = type
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // The cast always holds because onCreateViewHolder only ever creates EpisodeViewHolder.
        bindItem(holder as EpisodeViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // Unknown view types fall back to the episode layout.
        val layoutId = when (viewType) {
            rankingViewType -> R.layout.item_play_history_empty
            emptyViewType -> R.layout.item_watch_later_empty
            episodeViewType -> R.layout.item_new_home_watching
            else -> R.layout.item_new_home_watching
        }

        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return EpisodeViewHolder(view, viewType)
    }

    fun removeItem(position: Int) {
        items.removeAt(position)
        notifyDataSetChanged()
    }

    /**
     * Copies the given items into the adapter's own list; pinnedIds is cleared only when the new
     * list is non-empty, so passing an empty list keeps the current pins.
     */
    fun setItems(listMovies: MutableList<Any>) {
        items.clear()
        items.addAll(listMovies)

        if (listMovies.isNotEmpty()) {
            pinnedIds.clear()
        }

        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * A RANKING EmptyState gives the ranking empty layout, other EmptyState types the watch-later
     * empty layout and an Episode the episode row; anything else gets the default 0, which equals
     * rankingViewType and so also shows the ranking empty layout.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]

        return if (item is EmptyState) {
            when (item.type) {
                EmptyType.RANKING -> rankingViewType
                else -> emptyViewType
            }
        } else if (item is Episode) {
            episodeViewType
        } else {
            super.getItemViewType(position)
        }
    }
}

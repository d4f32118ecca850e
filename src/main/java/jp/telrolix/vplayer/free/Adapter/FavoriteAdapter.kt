/*
 * Shows a list of Episode and EmptyState entries in a RecyclerView. Every change to the list, the
 * selection mode or the check map ends in notifyDataSetChanged, so all rows rebind. Binding reads
 * the check map to choose each row's check icon and left margin, and reads the section type to
 * decide whether the favorite toggle is shown. Row clicks, long clicks and favorite taps go
 * through companion helpers that update adapter state and report to the listener.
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
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.DisplayUtils
import jp.telrolix.vplayer.free.Interface.EpisodeListener
import jp.telrolix.vplayer.free.Interface.SectionType
import jp.telrolix.vplayer.free.Model.Episode
import jp.telrolix.vplayer.free.Model.EmptyState
import jp.telrolix.vplayer.free.ResourceIds

class FavoriteAdapter(private val context: Context, sectionType: SectionType) : RecyclerView.Adapter<FavoriteAdapter.BaseViewHolder>() {
    private val emptyViewType = 0

    private val episodeViewType = 1

    private val items: MutableList<Any?> = mutableListOf<Any?>()

    var listener: EpisodeListener? = null

    private var selectionMode = false

    /**
     * Keys are row titles: note for kind 7 episodes, otherwise description. A row counts as
     * checked when its key is present. The values are never read here, and a null map means no row
     * is checked.
     */
    private var checkedMap : HashMap<String, String>? = HashMap()

    var sectionType : SectionType = sectionType

    init {
        checkedMap = HashMap()
        this.sectionType = sectionType
    }

    companion object {

        /**
         * Notifies the listener first, then in the FAVORITE section rereads the check state. The
         * icon therefore reflects any change the listener made to the same map instance passed to
         * updateCheckState. The key here is chosen by kindCode, while bindEpisode chooses it by
         * kind.
         */
        private fun handleItemClick(adapter: FavoriteAdapter, position: Int, holder: EpisodeViewHolder, view: View) {
            if (adapter.items[position] !is Episode) return

            adapter.listener?.onEpisodeSectionChanged(adapter.items[position] as Episode, adapter.sectionType)

            if (adapter.sectionType == SectionType.FAVORITE) {
                val item = adapter.items[position]
                val key = if(item is Episode && item.kindCode == 7) item.note else if(item is Episode) item.description else null
                val isChecked = adapter.checkedMap?.get(key)

                if (isChecked != null) {
                    holder.checkImage.setImageResource(ResourceIds.DrawableRes.list_check_on)
                } else {
                    holder.checkImage.setImageResource(ResourceIds.DrawableRes.list_ckeck_off)
                }
            }
        }

        /**
         * Returning false leaves the long press unconsumed, so the row's click listener can still
         * run when the touch ends.
         */
        private fun handleItemLongClick(adapter: FavoriteAdapter, position: Int, view: View): Boolean {
            if (adapter.sectionType == SectionType.FAVORITE) {
                if (adapter.items[position] is Episode) {
                    adapter.listener?.onEpisodeClicked(adapter.items[position] as Episode)
                }
            }
            return false
        }

        /**
         * Toggles whether title is in favoriteTitles. For example, if "A" is absent, isSubscribed
         * is false, so "A" is added, the icon becomes favorite_icon and the listener receives
         * true. A second tap removes it and reports false.
         */
        private fun handleFavoriteClick(
            holder: FavoriteAdapter.EpisodeViewHolder,
            adapter: FavoriteAdapter,
            title: String?,
            item: Any,
            view: View
        ) {
            holder.selected = !holder.selected
            val isSubscribed = adapter.favoriteTitles.contains(title)

            if (isSubscribed) {
                adapter.favoriteTitles.remove(title)
            } else {
                adapter.favoriteTitles.add(title!!)
            }

            AnalyticsEvents.logSubscriptionChange(
                adapter.context,
                title,
                isSubscribed,
                "favorite_list",
                "my_list"
            )

            // The icon shows the new state, so it is the opposite of what isSubscribed held before
            // the toggle.
            holder.favoriteImage?.setImageDrawable(
                ContextCompat.getDrawable(
                    adapter.context,
                    if (isSubscribed) ResourceIds.DrawableRes.un_favorite_icon else ResourceIds.DrawableRes.favorite_icon
                )
            )

            adapter.listener?.onEpisodeWatchedChanged(item as Episode, !isSubscribed)
        }
    }

    /**
     * Holds note values. It persists across binds only in the RATING section, because bindEpisode
     * replaces it with an empty list on every bind in any other section.
     */
    private var favoriteTitles: MutableList<String> = mutableListOf()

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // The cast always holds, because onCreateViewHolder builds an EpisodeViewHolder for both
        // view types.
        bindEpisode(holder as EpisodeViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // Only the empty type gets the empty layout. Any other value uses the episode row layout.
        val layout = if (viewType == emptyViewType) {
            ResourceIds.LayoutRes.item_favorite_empty
        } else {
            ResourceIds.LayoutRes.item_new_home_watching
        }

        val view: View? = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return EpisodeViewHolder(view!!, viewType)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        // RecyclerView.Adapter's default view type is 0, the same as emptyViewType, so an item
        // that is neither EmptyState nor Episode is also inflated with the empty layout.
        return when (val item = items[position]) {
            is EmptyState -> emptyViewType
            is Episode -> episodeViewType
            else -> super.getItemViewType(position)
        }
    }

    private fun bindEpisode(holder: EpisodeViewHolder, position: Int) {
        val item = items[position]

        // Non-Episode rows are left exactly as inflated, with no listeners and no data.
        if (item is EmptyState) return
        if (item !is Episode) return

        // Only the first row hides its divider.
        if (position == 0) {
            holder.divider?.visibility = View.GONE
        } else {
            holder.divider?.visibility = View.VISIBLE
        }

        var title = item.description
        // Kind 7 rows get the upcoming background and label and use note as their check key. Their
        // date and thumbnail are not set here.
        if (item.kind == 7) {
            holder.maskView?.background = ContextCompat.getDrawable(context, ResourceIds.DrawableRes.upcoming_bg)
            holder.upcomingView?.visibility = View.VISIBLE
            title = item.note
        } else {
            holder.upcomingView?.visibility = View.GONE
            holder.maskView?.background = ContextCompat.getDrawable(context, ResourceIds.DrawableRes.new_item_border_bg)
            val date = item.subtitle
            holder.dateView?.text = date
            val code = item.code
            // A thumbnail load is started only for a non-empty code. fit() scales the image to the
            // ImageView's size, and the placeholder also serves as the error image.
            if (code?.isNotEmpty() == true) {
                val url = CommonKotlin.appendUrlQuery(code, ".jpg", "?w=320&h=180&auto=compress,format")
                Picasso.get()
                    .load(url).fit()
                    .placeholder(ResourceIds.DrawableRes.place_holder)
                    .error(ResourceIds.DrawableRes.place_holder)
                    .into(holder.thumbnail)
            }
        }

        holder.episodeLayout?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT

        val name = item.series
        holder.programTitle?.text = name
        holder.programTitle?.maxLines = 2

        holder.episodeTitle?.visibility = View.GONE


        holder.checkImage.visibility = if (selectionMode) View.VISIBLE else View.GONE

        // A null map or a missing key both show the unchecked icon.
        val isChecked = checkedMap?.get(title)
        if (isChecked != null) {
            holder.checkImage.setImageResource(ResourceIds.DrawableRes.list_check_on)
        } else {
            holder.checkImage.setImageResource(ResourceIds.DrawableRes.list_ckeck_off)
        }

        // In selection mode the card loses its left margin so the check icon fits. Otherwise it
        // gets 16 dp converted to pixels.
        val margin = if (selectionMode) {
            holder.checkImage.visibility = View.VISIBLE
            0
        } else {
            holder.checkImage.visibility = View.GONE
            DisplayUtils.dpToPx(context, 16F).toInt()
        }

        CommonKotlin.setMargins(holder.cardView, margin, 0, 0, 0)

        // The listener captures position at bind time. This stays correct only because every list
        // change calls notifyDataSetChanged, which rebinds all rows with fresh positions.
        holder.episodeLayout?.setOnClickListener {
           handleItemClick(this, position, holder, it)
        }

        // The favorite toggle is visible only in RATING. Other sections clear favoriteTitles here,
        // so their drawable below always resolves to un_favorite_icon.
        holder.favoriteImage?.visibility = if (sectionType == SectionType.RATING) View.VISIBLE else View.GONE
        if (sectionType != SectionType.RATING) {
            favoriteTitles = mutableListOf()
        }
        val note = item.note
        // note and item are captured per bind, so a recycled holder's listener always refers to
        // the episode it currently shows.
        holder.favoriteImage?.setOnClickListener {
            handleFavoriteClick(holder, this, note, item, it)
        }

        val drawableRes = if (note in favoriteTitles) {
            ResourceIds.DrawableRes.favorite_icon
        } else {
            ResourceIds.DrawableRes.un_favorite_icon
        }

        holder.favoriteImage?.setImageDrawable(ContextCompat.getDrawable(context, drawableRes))
        holder.episodeLayout?.setOnLongClickListener {
            handleItemLongClick(this, position, it)
        }
    }

    /**
     * position must be in 0 until size, or removeAt throws IndexOutOfBoundsException.
     */
    fun removeAt(position: Int) {
        items.removeAt(position)
        notifyDataSetChanged()
    }

    /**
     * position may equal size to append. Anything larger throws.
     */
    fun addAt(item: Episode, position: Int) {
        items.add(position, item)
        notifyDataSetChanged()
    }

    /**
     * Returns null for EmptyState or other non-Episode entries. An out-of-range position still
     * throws.
     */
    fun getEpisodeAt(position: Int): Episode? {
        return items[position] as? Episode
    }

    /**
     * The elements are copied into the adapter's own list, so later changes to listMovies do not
     * show up until setItems is called again.
     */
    fun setItems(listMovies: List<Any>) {
        items.clear()
        items.addAll(listMovies)
        notifyDataSetChanged()
    }

    /**
     * The map is kept by reference, not copied. Later changes the caller makes to it appear on the
     * next rebind.
     */
    fun updateCheckState(selectionMode: Boolean, checkedMap: HashMap<String, String>?) {
        this.selectionMode = selectionMode
        this.checkedMap = checkedMap
        notifyDataSetChanged()
    }

    open inner class BaseViewHolder(view: View?) : RecyclerView.ViewHolder(view!!)

    /**
     * Also built for the empty layout, which is why most views are nullable lookups. Only
     * episode-type rows get adjustItemView applied.
     */
    inner class EpisodeViewHolder(itemView: View, type: Int) : BaseViewHolder(itemView) {
        var episodeLayout = itemView.findViewById<View>(ResourceIds.IdRes.layout_episode)
        var thumbnail = itemView.findViewById<AppCompatImageView>(ResourceIds.IdRes.imgThumbnail)
        var programTitle: AppCompatTextView? = itemView.findViewById(ResourceIds.IdRes.tvProgramTitle)
        var episodeTitle: AppCompatTextView? = itemView.findViewById(ResourceIds.IdRes.tvEpisodeTitle)
        var dateView: AppCompatTextView? = itemView.findViewById(ResourceIds.IdRes.tvDate)
        var labelView: AppCompatTextView? = itemView.findViewById(ResourceIds.IdRes.tvLabel)
        var progressBar = itemView.findViewById<ProgressBar>(ResourceIds.IdRes.progress)
        var progressContainer = itemView.findViewById<View>(ResourceIds.IdRes.ll_progress)
        var divider = itemView.findViewById<View>(ResourceIds.IdRes.view_div)
        var cardView: View? = itemView.findViewById(ResourceIds.IdRes.cardView)
        val checkImage: ImageView  = itemView.findViewById(ResourceIds.IdRes.img_check)
        var maskView: View? = itemView.findViewById(ResourceIds.IdRes.img_mask)
        var upcomingView: TextView? = itemView.findViewById(ResourceIds.IdRes.tv_upcoming)
        var favoriteImage: ImageView? = itemView.findViewById(ResourceIds.IdRes.img_favorite)

        var selected: Boolean = false

        init {
            if (type == episodeViewType) {
                CommonKotlin.adjustItemView(context, itemView)
            }
        }
    }
}

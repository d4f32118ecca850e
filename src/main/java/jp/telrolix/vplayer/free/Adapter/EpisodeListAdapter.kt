/*
 * Shows the Episode entries of a mixed list as rows of the item_view_all layout, each with title
 * texts, a date label, a Picasso-loaded thumbnail, a progress bar and pin and favorite buttons.
 * setItems replaces the list and redraws it. setPinnedIds and setFavoriteIds fill the two shared
 * id sets that decide each row's icons. Rows read those sets only when bound, so the sets need to
 * be filled before the rows they affect are drawn. Each EpisodeViewHolder remembers the episode it
 * last bound. Its touch listeners, attached once, read that episode and the shared sets, toggle
 * them, save pins through PreferenceStore and report changes to the EpisodeListener given to
 * setListener.
 */
package jp.telrolix.vplayer.free.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.PreferenceStore
import jp.telrolix.vplayer.free.Interface.EpisodeListener
import jp.telrolix.vplayer.free.Interface.SectionType
import jp.telrolix.vplayer.free.Model.Episode
import jp.telrolix.vplayer.free.R

class EpisodeListAdapter(private val context: Context) : RecyclerView.Adapter<EpisodeListAdapter.BaseViewHolder>() {
    // 列表和相關資料
    private var items: List<Any> = ArrayList()
    /**
     * Ids of pinned rows, keyed by Episode.description; all holders share it and the pin button
     * changes it in place.
     */
    private val pinnedIds = mutableSetOf<String>()
    /**
     * Ids of favorite rows, keyed by Episode.note rather than description; the heart button
     * changes it in place.
     */
    private val favoriteIds = mutableSetOf<String>()
    private var labelCache = hashMapOf<String, String>()
    /**
     * Receives row clicks and pin or favorite changes; while it is null every event is dropped,
     * because each call goes through ?. .
     */
    private var listener: EpisodeListener? = null
    // 編輯模式相關屬性
    private var editMode = false

    // 設定編輯模式
    fun setEditMode(editMode: Boolean) {
        // Only stored, with no redraw, because the touch listeners read editMode at the moment of
        // ACTION_UP.
        this.editMode = editMode
    }

    // 設定列表值
    fun setItems(newItems: List<Any>) {
        this.items = newItems
        // Every visible row is rebound, which also reapplies the pin and favorite icons from the
        // current id sets.
        notifyDataSetChanged()
    }

    // 取得特定項目，如果是 Episode 則返回，否則返回 null
    fun getEpisode(position: Int): Episode? = when (val item = items[position]) {
        is Episode -> item
        else -> null
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // Every view type inflates item_view_all into an EpisodeViewHolder, so the cast in
        // onBindViewHolder always holds.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_view_all, parent, false)
        return EpisodeViewHolder(itemView, viewType)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // A position holding anything other than an Episode returns here without binding, so a
        // recycled holder keeps whatever it showed before.
        val episode = getEpisode(position) ?: return
        (holder as EpisodeViewHolder).bind(episode, position)
    }

    /*
        EpisodeViewHolder - 負責單個項目的 UI 呈現
    */
    inner class EpisodeViewHolder(itemView: View, viewType: Int) : BaseViewHolder(itemView) {
        // UI 元件
        private val dividerView: View? = itemView.findViewById<View>(R.id.view_div)
        private val titleTime: AppCompatTextView? = itemView.findViewById<AppCompatTextView>(R.id.tvProgramTitle)
        private val seriesName: AppCompatTextView? = itemView.findViewById<AppCompatTextView>(R.id.tvEpisodeTitle)
        private val lastTime: AppCompatTextView? = itemView.findViewById<AppCompatTextView>(R.id.tvDate)
        private val lastDate: AppCompatTextView? = itemView.findViewById<AppCompatTextView>(R.id.tvLabel)
        private val progressView: ProgressBar? = itemView.findViewById<ProgressBar>(R.id.progress)
        private val linearProgress: View? = itemView.findViewById<View>(R.id.ll_progress)
        private val imageThumbNail: AppCompatImageView? = itemView.findViewById<AppCompatImageView>(R.id.imgThumbnail)
        private val mainLayout: View? = itemView.findViewById<View>(R.id.content_view)
        private val imgPin: ImageView? = itemView.findViewById<ImageView>(R.id.img_pin)
        private val heartImg: ImageView? = itemView.findViewById<ImageView>(R.id.img_favorite_heart)
        private val btnPin: View? = itemView.findViewById<View>(R.id.pin_view)
        private val heartPin: View? = itemView.findViewById<View>(R.id.favorite_view)

        // 當前綁定的 Episode
        private var currentEpisode: Episode? = null
        private var currentDescription: String? = null

        init {
            // Runs once per holder, not once per bind, so the listeners cannot capture a fixed
            // episode; they find the row's data through currentEpisode at touch time.
            CommonKotlin.adjustItemView(context, itemView)
            attachTouchListeners()
        }

        // 綁定數據到 UI
        fun bind(episode: Episode, position: Int) {
            // Only the last row hides its divider: with 5 items, position 4 gets GONE and
            // positions 0 to 3 get VISIBLE.
            dividerView?.visibility =
                if (position == items.size - 1) View.GONE else View.VISIBLE
            currentDescription = episode.description
            // This must be set before any touch, because the pin and heart listeners return false
            // while it is null.
            currentEpisode = episode
            titleTime?.text = episode.series
            seriesName?.text = episode.subtitle
            // The label comes from CommonKotlin.formatInfoLabel, which also receives the progress
            // container view.
            val label = CommonKotlin.formatInfoLabel(episode.duration,
                episode.publishedAt,
                episode.getLabel(),
                linearProgress)
            lastTime?.text = label

            CommonKotlin.applyDateStyle(
                context,
                lastTime, lastDate,
                episode.createdAt,
                episode.updatedAt)

            // 加載縮圖
            episode.code?.let { url ->
                val modifiedUrl = CommonKotlin.replaceUrlParam(
                    url,
                    "?w=640",
                    "?w=320")
                // Runs only when code is non-null; otherwise the image view keeps whatever the
                // recycled holder last showed.
                Picasso.get()
                    .load(modifiedUrl)
                    .fit()
                    .placeholder(R.drawable.place_holder)
                    .error(R.drawable.place_holder)
                    .into(imageThumbNail)
            }

            // 計算進度
            val progress = if (episode.publishedAt > 0) {
                (episode.duration * 100) / episode.publishedAt
            } else {
                0L
            }
            // Progress is the whole-number percentage of duration over publishedAt. For example,
            // 30 and 120 give 30*100/120 = 25, and the bar shows. 1 and 300 truncate to 0, which
            // hides the bar, and a publishedAt of 0 does the same.
            linearProgress?.visibility =
                if (progress > 0) View.VISIBLE else View.GONE
            progressView?.progress = progress.toInt()

            // 更新按鈕圖標狀態
            updatePinIcon(currentDescription!!)
            // Pin state is looked up by description and favorite state by note, the same keys the
            // two buttons toggle.
            updateFavoriteIcon(episode.note)

            // 點擊項目
            mainLayout?.setOnClickListener { _ ->
                listener?.onEpisodeSectionChanged(
                    episode,
                    SectionType.VIEW_ALL
                )
            }
        }

        // updateFavoriteIcon
        private fun updateFavoriteIcon(programId: String) {
            val isFav = favoriteIds.contains(programId)
            // heart_white marks a favorite; heart_plus marks a row that is not a favorite.
            val icon = if (isFav) R.drawable.heart_white else R.drawable.heart_plus
            heartImg?.setImageResource(icon)
        }

        // updatePinIcon
        private fun updatePinIcon(mdasId: String) {
            val isPinned = pinnedIds.contains(mdasId)
            // un_pin_white shows on pinned rows and pin_white on unpinned ones.
            val icon = if (isPinned) R.drawable.un_pin_white else R.drawable.pin_white
            imgPin?.setImageResource(icon)
        }

        // 設定收藏與置頂按鈕的觸控事件
        private fun attachTouchListeners() {
            // 收藏按鈕
            heartPin?.setOnTouchListener { v, ev ->
                val episode = currentEpisode ?: return@setOnTouchListener false
                // Returning true on ACTION_DOWN claims the gesture, so ACTION_UP is delivered
                // here. Any other action returns false and is left to the view.
                when (ev.action) {
                    MotionEvent.ACTION_DOWN -> { /* 無需處理 */ }
                    MotionEvent.ACTION_UP -> {
                        // In edit mode the favorite state stays as it is, but onViewAttached and
                        // performClick still run.
                        if (!editMode) {
                            // 如果不是編輯模式，切換收藏狀態
                            val isFav = favoriteIds.contains(episode.note)
                            if (isFav) favoriteIds.remove(episode.note) else favoriteIds.add(episode.note)
                            updateFavoriteIcon(episode.note)
                            // Reports the new state: !isFav is true when the episode has just been
                            // added to favorites.
                            listener?.onEpisodeWatchedChanged(
                                episode,
                                !isFav
                            )
                        }
                        listener?.onViewAttached(mainLayout)
                        v.performClick()
                    }
                    else -> return@setOnTouchListener false
                }
                true
            }

            // 置頂按鈕
            btnPin?.setOnTouchListener { v, ev ->
                val episode = currentEpisode ?: return@setOnTouchListener false
                when (ev.action) {
                    MotionEvent.ACTION_DOWN -> { /* 無需處理 */ }
                    MotionEvent.ACTION_UP -> {
                        if (!editMode) {
                            // 如果不是編輯模式，切換 Pinned 狀態
                            val isPinned = pinnedIds.contains(episode.description)

                            // Unpinning passes the title as well as the description to
                            // PreferenceStore, while pinning passes only the description.
                            when(isPinned){
                                true -> {
                                    pinnedIds.remove(episode.description)
                                    // 解除置頂
                                    PreferenceStore.unpinEpisodes(context,
                                        episode.title, episode.description)

                                }
                                false -> {
                                    pinnedIds.add(episode.description)
                                    PreferenceStore.pinEpisode(context, episode.description)
                                }
                            }

                            updatePinIcon(episode.description)
                            // isPinned is the state before the toggle, so true here means the
                            // episode has just been unpinned, the opposite sense from the favorite
                            // callback.
                            listener?.onEpisodeFavoriteChanged(
                                isPinned,
                                episode
                            )
                        }
                        listener?.onViewAttached(mainLayout)
                        v.performClick()
                    }
                    else -> return@setOnTouchListener false
                }
                true
            }
        }

    }
    fun setListener(adsClickListener: EpisodeListener?) {
        listener = adsClickListener
    }

    /**
     * Replaces the set without notifying the adapter, so rows already on screen keep their icons
     * until they are rebound.
     */
    fun setPinnedIds(pinnedIds: List<String>) {
        this.pinnedIds.clear()
        this.pinnedIds.addAll(pinnedIds)
    }

    /**
     * Works like setPinnedIds for the favorite set, which is keyed by Episode.note.
     */
    fun setFavoriteIds(favoriteIds: List<String>) {
        this.favoriteIds.clear()
        this.favoriteIds.addAll(favoriteIds)
    }

    /**
     * The adapter's holder type; onCreateViewHolder only ever creates the EpisodeViewHolder
     * subclass.
     */
    open inner class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}

/*
 * Lays out program cards and day-title headers from a list of ProgramInfo, choosing the layout
 * from each item's index: 3 gives a header row and other values the card layout. Cards are sized,
 * show a thumbnail, title and favorite heart, and are fully bound only for index 1. Callers set
 * size, genre, preferences and an ImageCallback through setters, and bindProgram reads those
 * fields on every bind. A heart tap goes through updateFavoriteButton to onFavoriteClick. That
 * either hands the toggle to the ImageCallback, or updates the favorite count and state through
 * FavoriteFirestore and may show a one-time notification permission dialog. A card tap logs a
 * select analytics event with the genre and opens ProgramDetailActivity for that program.
 */
package jp.telrolix.vplayer.free.Adapter

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.FavoriteFirestore
import jp.telrolix.vplayer.free.Control.NetworkUtils
import jp.telrolix.vplayer.free.Control.PreferenceStore
import jp.telrolix.vplayer.free.Interface.ImageCallback
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.Model.ProgramInfo
import jp.telrolix.vplayer.free.ProgramDetailActivity
import jp.telrolix.vplayer.free.R

/**
 * Shows program cards and day-title headers in one list. Each row's view type is the value of its
 * item's index.
 */
class ProgramListAdapter(private val context: Context) : RecyclerView.Adapter<ProgramListAdapter.ProgramViewHolder>() {
    /**
     * The adapter's own copy of the data: setItems clears and refills it, so later changes to the
     * caller's list do not reach the adapter.
     */
    private val items: ArrayList<ProgramInfo> = ArrayList<ProgramInfo>()
    /**
     * Pixel size applied to every card row's item view; both stay 0 until setThumbnailSize is
     * called.
     */
    private var thumbnailWidth = 0
    private var thumbnailHeight = 0
    private var clickListener: OnItemClickListener? = null
    /**
     * Used only to record whether the notification popup has been shown; while it is null that
     * popup is skipped.
     */
    private var preferences: SharedPreferences? = null
    /**
     * Sent as the genre parameter of the select analytics event.
     */
    private var genre = ""

    /**
     * Takes the favorite toggle when AppConfigHelper.isDisabledStubTwo() is true, and is otherwise
     * passed on to FavoriteFirestore.checkAndAddFavorite.
     */
    private var listener: ImageCallback? = null

    private var spanCount = 1

    fun setSpanCount(value: Int){
        this.spanCount = value
    }

    fun setItems(data: ArrayList<ProgramInfo>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    fun setListener(listener: ImageCallback){
        this.listener = listener
    }

    fun setGenre(genre: String){
        this.genre = genre
    }

    /**
     * @param width - desired width in pixels
     * @param height - desired height in pixels
     */
    fun setThumbnailSize(width: Float, height: Float){
        // Float sizes are truncated, so 320.9 becomes 320.
        thumbnailHeight = height.toInt()
        thumbnailWidth = width.toInt()

    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.clickListener = listener
    }

    fun setPreferences(preferences: SharedPreferences){
        this.preferences = preferences
    }

    /**
     * Item index values that double as view types. Any index other than 3 inflates the card
     * layout, but onBindViewHolder binds data only for 1 and 3.
     */
    private val TYPE_ITEM = 1
    private val TYPE_DAY_TITLE = 3

    override fun getItemViewType(position: Int): Int {
        super.getItemViewType(position)
        val item = items[position]
        // The index is returned unchanged as the view type, so RecyclerView keeps headers and
        // cards in separate recycling pools.
        return item.index
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProgramViewHolder {
        val layoutId = when (viewType) {
            TYPE_DAY_TITLE -> {
                R.layout.item_day_title
            }
            else -> {
                R.layout.thumbnail_simple
            }
        }
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)

        return ProgramViewHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: ProgramViewHolder, position: Int) {
        val item = items[position]
        when (item.index) {
            TYPE_ITEM -> {
                // 設定 item 寬高，卡片高度依縮圖 16:9 比例
                holder.itemView.layoutParams.width = this.thumbnailWidth
                // Width and height come from setThumbnailSize and overwrite the inflated layout
                // params on every bind.
                holder.itemView.layoutParams.height = this.thumbnailHeight

                val cardView = holder.getCardView()
                if(cardView != null){
                    val params = cardView.layoutParams
                    if(params != null){
                        // The card height keeps a 16:9 ratio to the thumbnail width: a width of
                        // 320 gives 320*9/16 = 180.
                        params.height = this.thumbnailWidth * 9 / 16
                    }
                }


                // 綁定節目資料

                val logoUrl = item.logo ?: ""
                val programId = item.programId
                val title = item.title

                // The whole items list is passed along, so the click handler can look up the row
                // by its position at click time.
                bindProgram(
                    logoUrl,
                    holder,
                    programId,
                    title,
                    items
                )


            }
            TYPE_DAY_TITLE -> {
                // Headers get only their text, with no click or favorite handling.
                holder.getTitleDayView()?.text = item.title
            }
        }

    }



    override fun getItemCount(): Int = items.size

    inner class ProgramViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
        private var titleDayView: androidx.appcompat.widget.AppCompatTextView? = null
        private var thumbnailView: androidx.appcompat.widget.AppCompatImageView? = null
        private var infoTextView: androidx.appcompat.widget.AppCompatTextView? = null

        var isSelected: Boolean = false

        private var cardView: CardView? = null

        private var favoriteIcon: ImageView? = null


        fun getCardView(): CardView? {
            return this.cardView
        }
        fun getThumbnailView(): AppCompatImageView? {
            return this.thumbnailView
        }

        fun getInfoTextView(): AppCompatTextView? {
            return this.infoTextView
        }
        fun getTitleDayView(): AppCompatTextView? {
            return this.titleDayView
        }

        fun getFavoriteIcon(): ImageView? {
            return this.favoriteIcon
        }

        fun setCardView(cardView: CardView?) {
            this.cardView = cardView
        }

        fun setThumbnailView(thumbnailView: AppCompatImageView?) {
            this.thumbnailView = thumbnailView
        }

        fun setInfoTextView(infoTextView: AppCompatTextView?) {
            this.infoTextView = infoTextView
        }

        fun setTitleDayView(titleDayView: AppCompatTextView?) {
            this.titleDayView = titleDayView
        }

        fun setFavoriteIcon(favoriteIcon: ImageView?) {
            this.favoriteIcon = favoriteIcon
        }

        /**
         * Only the views of the row's own layout are looked up. Header holders keep null card,
         * thumbnail, text and favorite views, and card holders keep a null titleDayView, which is
         * why the getters return nullable values.
         */
        init {
            if (viewType == TYPE_DAY_TITLE) {
                this.titleDayView =
                    itemView.findViewById<androidx.appcompat.widget.AppCompatTextView>(
                        R.id.title_day_section)
            } else {

                this.cardView =
                    itemView.findViewById<androidx.cardview.widget.CardView>(
                        R.id.image_banner_card)

                this.favoriteIcon =
                    itemView.findViewById<android.widget.ImageView>(
                        R.id.tv_favorite)

                this.thumbnailView =
                    itemView.findViewById<androidx.appcompat.widget.AppCompatImageView>(
                        R.id.thumbnail)
                this.infoTextView = itemView.findViewById<androidx.appcompat.widget.AppCompatTextView>(

                    android.R.id.text1)

                // This lookup has no null check, so the card layout must contain tv_station_info;
                // it is hidden on every card.
                itemView.findViewById<androidx.appcompat.widget.AppCompatTextView>(
                    R.id.tv_station_info)
                    .setVisibility(
                        View.GONE
                    )
            }
        }


    }


    private fun bindProgram(
        logoUrl: String,
        holder: ProgramViewHolder,
        idValue: String?,
        titleValue: String?,
        v: Any
    ) {
        // 建立縮圖 URL 並載入
        if (logoUrl.isNotEmpty()) {
            // The logo URL goes through CommonKotlin.appendUrlQuery with the ".jpg" marker and a
            // fixed size and compression query.
            val modifiedUrl = CommonKotlin.appendUrlQuery(
                logoUrl,
                ".jpg",
                "?w=640&h=360&auto=compress,format")
            Picasso.get()
                .load(modifiedUrl)
                .placeholder(R.drawable.place_holder)
                .fit()
                .centerCrop()
                .error(R.drawable.place_holder)
                .into(holder.getThumbnailView())
        } else {
            // With no logo, any pending Picasso load into this recycled view is cancelled, so a
            // late image from an earlier row cannot replace the placeholder.
            holder.getThumbnailView()?.let {
                Picasso.get().cancelRequest(it)
                it.setImageResource(R.drawable.place_holder)
            }
        }

        // Looks up the favorite state by programId and wires up the heart; the title is passed in
        // the streaming-id position.
        updateFavoriteButton(context, idValue, titleValue, this.preferences, holder.getFavoriteIcon(), this.listener)


        // 顯示標題
        holder.getInfoTextView()?.text = titleValue


        // 點擊卡片 → 開啟詳細頁
        holder.itemView.setOnClickListener{

            // getLayoutPosition is read when the click happens, so the position matches the row as
            // it is laid out now, not as it was when bound.
            openProgramDetail(v, holder.getLayoutPosition())

        }
    }

    // 點擊介面
    interface OnItemClickListener {
        fun onItemClick(viewId: Int)
    }

    // 以 view id 分辨點擊
    private fun attachClickListener(view: View?) {
        view?.setOnClickListener { v ->
            clickListener?.onItemClick(v.id)
        }
    }


    private fun updateFavoriteButton(
        context: Context,
        programId: String?,
        steamingId: String?,
        preferences: SharedPreferences?,
        favoriteIcon: ImageView?,
        listener: ImageCallback?
    ) {
        // 先檢查節目是否已收藏
        val isFavorite = PreferenceStore.isProgramListed(context, programId, false)
        // Favorites get heart_pink tinted ws_accept_bg and the tag "favorite"; other programs get
        // heart_plus tinted color_gray_99 and the tag "unfavorite". onFavoriteClick reads that tag
        // to decide which way to toggle.
        if (isFavorite) {
            favoriteIcon?.setImageResource(R.drawable.heart_pink)
            favoriteIcon?.drawable?.setTint(
                ContextCompat.getColor(context, R.color.ws_accept_bg))
            favoriteIcon?.tag = "favorite"
        } else {
            favoriteIcon?.setImageResource(R.drawable.heart_plus)
            favoriteIcon?.drawable?.setTint(
                ContextCompat.getColor(context, R.color.color_gray_99))
            favoriteIcon?.tag = "unfavorite"
        }

        // 點按收藏按鈕的行為
        favoriteIcon?.setOnClickListener { v ->
            onFavoriteClick(context,
                "unfavorite",
                programId,
                preferences,
                steamingId,
                favoriteIcon,
                listener,
                v
            )
        }
    }

    /**
     * 收藏按鈕點擊處理
     */
    private fun onFavoriteClick(
        context: Context,
        unfavoriteTag: String,
        programId: String?,
        preferences: SharedPreferences?,
        steamingId: String?,
        favoriteIcon: ImageView?,
        listener: ImageCallback?,
        view: View
    ) {
        // 只允許執行一次的邏輯
        if (!AppConfigHelper.defaultFlag) return

        // Taps reach this point only while AppConfigHelper.defaultFlag is true. view is the heart
        // icon, so its tag is the one updateFavoriteButton set, and a tag equal to "unfavorite"
        // (ignoring case) means the tap adds the program.
        val tag = view.tag.toString()
        val delegated = AppConfigHelper.isDisabledStubTwo()
        // In the delegated case the ImageCallback gets the ids, a null, a 0 and the add or remove
        // direction, and nothing else happens here.
        if (delegated) {
            listener?.loadEpisodeThumbnail(programId,
                steamingId,
                null,
                0,
                false,
                favoriteIcon,
                tag.equals(unfavoriteTag, ignoreCase = true))
        } else {
            if (NetworkUtils.isNetworkAvailable(context)) {
                val isFavorite = tag.equals(unfavoriteTag, ignoreCase = true)
                // The count moves by +1 when adding and by -1 when removing. Both callbacks are
                // empty, so the outcome is not checked here.
                FavoriteFirestore.incrementFavoriteCount(programId, if (isFavorite) 1 else -1).addOnSuccessListener { _ -> }
                    .addOnFailureListener { _ -> }


                // 展示通知權限 Dialog（只顯示一次）
                if (Build.VERSION.SDK_INT >= 33
                    && !AppConfigHelper.isNotificationEnabled(context)
                    && tag.equals(unfavoriteTag, ignoreCase = true)
                    && preferences != null
                    && preferences.getBoolean("is_show_custom_notification_popup", true)) {
                    // The key is set to false before the dialog is shown, so the popup appears at
                    // most once. A missing key reads as true, so the first add on API 33 or above
                    // with notifications off qualifies.
                    preferences.edit()?.putBoolean("is_show_custom_notification_popup", false)?.apply()
                    AppConfigHelper.showPermissionDialog(
                        context,
                        Dialog(context),
                        "program_list",
                        false,
                        null)
                }

                // 新增或移除收藏
                FavoriteFirestore.checkAndAddFavorite(
                    context,
                    programId,
                    steamingId,
                    null,
                    0,
                    isFavorite,
                    favoriteIcon,
                    false,
                    listener)

                // 禁止再次點擊
                view.setEnabled(false)
                // Disables this heart and clears the shared flag, so no heart tap in this adapter
                // gets past the first check until the flag is true again.
                AppConfigHelper.defaultFlag = false
            } else {
                // 無連線時顯示提示
                (context as MainActivity).showSnackbar(
                    context.getString(if (tag.equals(unfavoriteTag, ignoreCase = true))
                        R.string.add_favorite_fail
                    else
                        R.string.remove_favorite_fail))
            }
        }
    }

    /**
     * 記錄選取事件
     */
    private fun logSelectEvent(programId: String?, genre: String, title: String?) {
        // Builds the analytics parameters; title and programId may still be empty strings when
        // openProgramDetail could not resolve the row.
        HashMap<String, Any?>().apply {
            put("program-title", title)
            put("content-id", programId)
            put("genre", genre)
            put("screen_type", "program_list")
        }.let {
            AnalyticsEvents.logEventWithLocation(
                context, "select", "program_list", it, true)
        }
    }

    /**
     * 顯示節目詳細頁 Activity，並記錄事件
     */
    private fun openProgramDetail(anies: Any, position: Int) {
        var programId: String? = ""
        var title: String? = ""

        // Accepts either a Cursor, read from columns 1 and 2 after moving to the position, or an
        // ArrayList of ProgramInfo. Any other type, an out-of-range index or a non-ProgramInfo
        // element leaves both values as empty strings, and the event is still logged and the
        // activity still started.
        when (anies) {
            is Cursor -> {
                anies.moveToPosition(position)
                programId = anies.getString(1)
                title = anies.getString(2)
            }
            is ArrayList<*> -> {
                if (position < anies.size) {
                    val item = anies[position]
                    if (item is ProgramInfo) {
                        programId = item.programId
                        title = item.title
                    }
                }
            }
        }

        // 記錄分析事件
        logSelectEvent(programId, genre, title)

        // 開啟節目詳細頁
        context.startActivity(Intent(context, ProgramDetailActivity::class.java).apply {
            // The program id becomes the scheme-specific part of a "program" Uri, so an id of abc
            // gives program:abc.
            data = Uri.fromParts("program", programId, null)
        })
    }
}

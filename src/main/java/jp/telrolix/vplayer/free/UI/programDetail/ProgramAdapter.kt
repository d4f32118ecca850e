package jp.telrolix.vplayer.free.UI.programDetail

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.NetworkUtils
import jp.telrolix.vplayer.free.Control.PreferenceStore
import jp.telrolix.vplayer.free.Model.DetailModel
import jp.telrolix.vplayer.free.Model.Episode
import jp.telrolix.vplayer.free.Model.ExternalServices
import jp.telrolix.vplayer.free.Model.ProgramMediaDetail
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.UI.EpisodeDetail.EpisodeDetailActivity
import jp.telrolix.vplayer.free.UI.Social.SocialMediaComponent
import jp.telrolix.vplayer.free.UI.chats.ChatManager

/**
 * The program detail list. Its items are the program header (DetailModel, count 0), section titles
 * (Episode kind 3, DetailModel count 3), episodes (Episode kind 2), the live episode (kind 0), the
 * partner-service banner (kind 1), other programs (DetailModel count 4) and external services.
 */
class ProgramAdapter(
    val context: Context,
    private val preferences: SharedPreferences?,
    private val analytics: FirebaseAnalytics?
) : RecyclerView.Adapter<ProgramAdapter.ViewHolder>() {

    interface Listener {
        fun onFavoriteToggled(favariteImage: ImageView?, favoriteText: TextView?, programId: String, programTitle: String,
                              isFavorite: Boolean, layoutSubscribe: ConstraintLayout?, holder: ViewHolder?)
        fun showAnnouncement(title: String)
        fun onProgramOpened(id: String?)
        fun showMessage(s: String)
        fun onNotifyConfirmed(holder: ViewHolder, item: DetailModel)
        fun onRatingOpened()
        fun onNotifyPermissionRequested(holder: ViewHolder, item: DetailModel)
        fun onChatButtonClicked()
    }

    private val items = ArrayList<Any>()
    private val favoriteHolders = ArrayList<ViewHolder>()
    private var campaignTitle: String? = null
    private var screenWidth = 0
    private var favoriteCount = 0L
    private var averageRating = 0f
    private var favoriteLoading = false
    var listener: Listener? = null
    /** The fan-program category of the program's chat; empty hides the chat button. */
    var programId = ""
    /** The pinned message id last seen by AnnouncementChatCallback. */
    var programName = ""
    var socialInfo: ProgramMediaDetail? = null
    var chatsController: ChatManager? = null
    var headerHolder: ViewHolder? = null

    fun setItems(newItems: ArrayList<Any>, campaignTitle: String?) {
        this.campaignTitle = campaignTitle
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun clearItems() {
        items.clear()
        headerHolder = null
        notifyDataSetChanged()
    }

    /** The width of the column this list fills; row thumbnails take 2/5 of it. */
    fun setScreenWidth(width: Int) {
        screenWidth = width
    }

    fun setDeviceWidth(widthDp: Int) = setScreenWidth((widthDp * context.resources.displayMetrics.density).toInt())

    fun setFavoriteCount(count: Long) {
        favoriteCount = count
        headerHolder?.favoriteCount?.text = count.toString()
    }

    fun updateFavoriteCount(holder: ViewHolder, count: Long) {
        favoriteCount = count
        holder.favoriteCount?.text = count.toString()
    }

    fun addFavoriteHolder(holder: ViewHolder) {
        if (!favoriteHolders.contains(holder)) favoriteHolders.add(holder)
        applyFavoriteStyle(holder, true)
    }

    fun removeFavoriteHolder(holder: ViewHolder) {
        favoriteHolders.remove(holder)
        applyFavoriteStyle(holder, false)
    }

    /** While a toggle is in flight further taps on the favourite button are dropped. */
    fun setFavoriteLoading(loading: Boolean) {
        favoriteLoading = loading
    }

    fun setFavoriteEnabled(enabled: Boolean) {
        headerHolder?.subscribeLayout?.isEnabled = enabled
    }

    fun setSubscribed(subscribed: Boolean) {
        headerHolder?.let { applyFavoriteStyle(it, subscribed) }
    }

    fun setAverageRating(rating: Float) {
        averageRating = rating
        headerHolder?.let { bindRating(it) }
    }

    /** Notifications are off: offers the system settings, where the listener sends the user. */
    fun showPermissionDialog(holder: ViewHolder, item: DetailModel) {
        AlertDialog.Builder(context)
            .setMessage(R.string.notify_permission_message)
            .setPositiveButton(R.string.open_settings) { _, _ -> listener?.onNotifyConfirmed(holder, item) }
            .setNegativeButton(R.string.rating_to_do_after, null)
            .show()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = when (val item = items[position]) {
        is DetailModel -> if (item.count == 0) 0 else if (item.count == 3) 1 else 2
        is Episode -> if (item.kind == 3) 1 else 2
        else -> 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(context)
        return when (viewType) {
            0 -> ViewHolder(inflater.inflate(R.layout.program_item, parent, false))
            1 -> ViewHolder(inflater.inflate(R.layout.title_list_program_detail, parent, false))
            else -> ViewHolder(inflater.inflate(R.layout.item_view_all, parent, false)).also { sizeThumbnail(it) }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (val item = items[position]) {
            is DetailModel -> when (item.count) {
                0 -> bindHeader(holder, item)
                3 -> holder.title?.text = item.shortTitle
                else -> bindRow(holder, item.address, null, item.imageUrl) { listener?.onProgramOpened(item.id) }
            }
            is Episode -> when (item.kind) {
                3 -> holder.title?.text = item.summary
                2 -> {
                    bindRow(holder, item.subtitle, item.series, item.code) { openEpisode(item) }
                    holder.date?.text = CommonKotlin.formatInfoLabel(item.duration, item.publishedAt, item.label, holder.progressLayout)
                    CommonKotlin.applyDateStyle(context, holder.date, holder.label, item.createdAt, item.updatedAt)
                }
                1 -> bindRow(holder, item.url, item.network, null) { openUrl(CommonKotlin.buildServiceUrl(item.broadcastDate, item.note)) }
                else -> bindRow(holder, item.subtitle, context.getString(R.string.txt_live), item.code) { openLive(item) }
            }
            is ExternalServices -> bindRow(holder, item.description, item.sectionName, item.thumbnail) { openUrl(item.serviceUrl ?: "") }
        }
    }

    private fun bindHeader(holder: ViewHolder, item: DetailModel) {
        headerHolder = holder
        holder.title?.text = item.address
        holder.genres?.text = item.genres
        holder.description?.text = item.description
        holder.favoriteCount?.text = favoriteCount.toString()
        applyFavoriteStyle(holder, PreferenceStore.isProgramListed(context, item.id, false))
        holder.subscribeLayout?.setOnClickListener { onFavoriteClick(holder, item) }
        bindRating(holder)
        holder.ratingButton?.setOnClickListener { listener?.onRatingOpened() }
        holder.chatButton?.visibility = if (programId != "") View.VISIBLE else View.GONE
        holder.chatButton?.setOnClickListener { listener?.onChatButtonClicked() }
        val media = socialInfo
        holder.socialMedia?.visibility = if (media != null) View.VISIBLE else View.GONE
        if (media != null) holder.socialMedia?.bind(item.id ?: "", item.address ?: "", media, null, null, "program_detail")
    }

    private fun bindRating(holder: ViewHolder) {
        holder.averageRating?.rating = averageRating
        holder.averageText?.text = if (averageRating > 0f) String.format("%.1f", averageRating) else ""
    }

    private fun bindRow(holder: ViewHolder, title: String?, subtitle: String?, thumbnail: String?, onClick: () -> Unit) {
        holder.title?.text = title
        holder.subtitle?.text = subtitle
        holder.date?.text = ""
        holder.label?.visibility = View.GONE
        holder.progressLayout?.visibility = View.GONE
        CommonKotlin.loadImage(context, thumbnail?.substringBefore('|'), holder.thumbnail)
        holder.itemView.setOnClickListener { onClick() }
    }

    private fun onFavoriteClick(holder: ViewHolder, item: DetailModel) {
        if (favoriteLoading) return
        if (!NetworkUtils.isNetworkAvailable(context)) {
            listener?.showMessage(context.getString(R.string.add_favorite_fail))
            return
        }
        val add = holder.subscribeLayout?.tag != "favorite"
        if (add && !AppConfigHelper.isNotificationEnabled(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listener?.onNotifyPermissionRequested(holder, item)
            else showPermissionDialog(holder, item)
        }
        favoriteLoading = true
        setFavoriteEnabled(false)
        listener?.onFavoriteToggled(holder.favoriteImage, holder.favoriteText, item.id ?: "", item.address ?: "", add,
            holder.subscribeLayout, holder)
    }

    private fun applyFavoriteStyle(holder: ViewHolder, favorite: Boolean) {
        holder.subscribeLayout?.tag = if (favorite) "favorite" else "unfavorite"
        holder.favoriteImage?.setImageResource(if (favorite) R.drawable.heart_pink else R.drawable.heart_plus)
        holder.favoriteText?.setText(if (favorite) R.string.un_favorite_button else R.string.favorite_button)
        holder.favoriteText?.setTextColor(ContextCompat.getColor(context, if (favorite) R.color.ws_accept_bg else R.color.white))
    }

    private fun sizeThumbnail(holder: ViewHolder) {
        val thumbnail = holder.thumbnail ?: return
        val width = (if (screenWidth > 0) screenWidth else context.resources.displayMetrics.widthPixels) * 2 / 5
        val params = thumbnail.layoutParams
        params.width = width
        params.height = width * 9 / 16
        thumbnail.layoutParams = params
    }

    private fun openEpisode(episode: Episode) {
        preferences?.edit()?.putString("video_page_referrer", "program")?.apply()
        val intent = Intent(context, EpisodeDetailActivity::class.java)
        intent.data = Uri.fromParts("episode", episode.title, null)
        intent.putExtra("campaignTitle", campaignTitle ?: "")
        context.startActivity(intent)
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.ITEM_ID, episode.title)
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "episode")
        analytics?.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
    }

    private fun openLive(episode: Episode) {
        preferences?.edit()?.putString("video_page_referrer", "program")?.apply()
        val uri = Uri.Builder().scheme("episode")
            .appendQueryParameter("episode", episode.title)
            .appendQueryParameter("pht", "0")
            .appendQueryParameter("isLive", "1")
            .appendQueryParameter("m3u8_url", episode.url)
            .appendQueryParameter("programId", episode.note)
            .build()
        context.startActivity(Intent(context, EpisodeDetailActivity::class.java).setData(uri))
    }

    private fun openUrl(url: String) {
        if (url.isNotEmpty()) context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** One holder for every row type; the views a layout lacks stay null. */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView? = view.findViewById(R.id.tvProgramTitle)
        val subtitle: TextView? = view.findViewById(R.id.tvEpisodeTitle)
        val date: TextView? = view.findViewById(R.id.tvDate)
        val label: TextView? = view.findViewById(R.id.tvLabel)
        val thumbnail: ImageView? = view.findViewById(R.id.imgThumbnail)
        val progressLayout: View? = view.findViewById(R.id.ll_progress)
        val genres: TextView? = view.findViewById(R.id.tv_genre)
        val description: TextView? = view.findViewById(R.id.tv_description)
        val subscribeLayout: ConstraintLayout? = view.findViewById(R.id.layout_subscribe)
        val favoriteImage: ImageView? = view.findViewById(R.id.img_icon_subscribe)
        val favoriteText: TextView? = view.findViewById(R.id.tv_notify_subscribe)
        val favoriteCount: TextView? = view.findViewById(R.id.tv_favorite_count)
        val averageRating: StarRatingLayout? = view.findViewById(R.id.rating_average)
        val averageText: TextView? = view.findViewById(R.id.tv_rating_average)
        val ratingButton: View? = view.findViewById(R.id.btn_rating)
        val chatButton: View? = view.findViewById(R.id.btn_chat)
        val socialMedia: SocialMediaComponent? = view.findViewById(R.id.sns_media_layout)
        var announcementNumber: TextView? = null
        var announcementTxt: TextView? = null
        var announcementLabel: TextView? = null
        var pinLayout: View? = null
        var pinMessageText: TextView? = null
        var pinTimeText: TextView? = null
    }
}

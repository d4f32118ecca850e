/*
 * Renders a chat message list in a RecyclerView, with clickable web links inside message text, an
 * optional link banner with thumbnail and date, pin styling, and four reaction buttons per row.
 * The owner fills the list through updateItems or updateItemsWithDiff and supplies analytics
 * context through setEpisodeInfo, chatId and location. Results of taps and long presses go back
 * through OnChatActionListener. Banner taps either open the link externally or, for the app's own
 * links, turn query parameters and path segments into extras on an Intent that starts a splash
 * activity.
 */
package jp.telrolix.vplayer.free.UI.chats

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import jp.telrolix.vplayer.free.VodApplication
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Model.ChatModel
import jp.telrolix.vplayer.free.Model.ItemChat
import jp.telrolix.vplayer.free.ProgramDetailActivity
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.SplashActivity
import jp.telrolix.vplayer.free.UI.EpisodeDetail.EpisodeDetailActivity

/**
 * The fields expanded and pinMode are read during binding, so changing them only affects rows
 * bound afterwards, unless the owner triggers a rebind.
 */
class ChatAdapter(val context: Context) : RecyclerView.Adapter<ChatAdapter.ChatViewHolder>() {
    /**
     * When true, rows show the expanded time format and the reaction bar, and when false both are
     * collapsed.
     */
    var expanded: Boolean = false
    private val items = ArrayList<ItemChat>()
    var chatModel: ChatModel? = null
    /**
     * The smaller of the screen's pixel width and height, or 0 when display metrics are
     * unavailable; it is passed to CommonKotlin.adjustNameWidth on every bind.
     */
    private val screenMinSize: Int
    /**
     * Long presses are only forwarded when this is true, and flagged items only get the pin
     * background when it is true.
     */
    var pinMode: Boolean = false
    /**
     * The hosts and scheme below decide which banner links are opened inside the app rather than
     * handed to an external viewer.
     */
    private val primaryHost = "video.tv-tokyo.co.jp"
    private val oneLinkHost = "vplayer.onelink.me"
    private val appScheme = "tx7player"
    /**
     * Query parameter names copied one to one into Intent extras by startLinkActivity;
     * campaignLinkKey and campaignLinkIdKey share the same text, so both write the same extra.
     */
    private val programIdKey = "programID"
    private val programGuideKey = "isProgramGuide"
    private val campaignLinkKey = "campaign_link_id"
    private val programListKey = "isProgramList"
    private val mdasIdKey = "mdasID"
    private val episodeIdKey = "episodeID"
    private val liveKey = "isLive"
    private val articleIdKey = "articleID"
    private val campaignLinkIdKey = "campaign_link_id"
    private val utmSourceKey = "utm_source"
    private val announcementIdKey = "announcementID"
    private val streamerKey = "isStreamer"
    private val adminKey = "isAdmin"
    private val phtKey = "pht"
    /**
     * The chatId field and the episode fields below are sent only as analytics parameters on link
     * taps and have no effect on rendering.
     */
    var chatId = ""
    private var episodeId = ""
    private var mdasId = ""
    private var episodeTitle = ""
    private var programId = ""
    private var programTitle = ""
    /**
     * Sent as the "location" analytics parameter; it defaults to the episode detail screen unless
     * the owner overwrites it.
     */
    var location = "episode_detail"

    var listener: OnChatActionListener? = null

    init {
        val displayMetrics = context.resources?.displayMetrics
        screenMinSize = Math.min(displayMetrics?.heightPixels ?: 0, displayMetrics?.widthPixels ?: 0)
    }

    /**
     * Every method has an empty default body, so an implementer overrides only the callbacks it
     * needs.
     */
    interface OnChatActionListener {
        fun onReactionSelected(view: View, position: Int) {}
        fun onItemBound(item: ItemChat, position: Int) {}
        fun onMessageLongClick(view: View, message: String) {}
    }

    /**
     * Returns true for the app scheme in any letter case, for the primary host itself, for any
     * subdomain of it (a host ending in "." plus the primary host), and for the one-link host. A
     * URI with no host and a different scheme returns false.
     */
    private fun isAppLink(uri: Uri): Boolean {
        if (uri.scheme.equals(appScheme, ignoreCase = true)) {
            return true
        }
        val host = uri.host ?: return false
        return host.equals(primaryHost, ignoreCase = true) ||
                host.endsWith(".$primaryHost", ignoreCase = true) ||
                host.equals(oneLinkHost, ignoreCase = true)
    }

    /**
     * Copies the recognised query values onto the Intent, derives ids from the URL path on the
     * primary host, starts the activity, then closes the current detail screen so that it is
     * replaced rather than stacked.
     */
    private fun startLinkActivity(data: Uri, intent: Intent) {
        val link = data.toString()

        // Each check is a substring test on the whole URL, so a key that appears anywhere (even in
        // the path or inside another value) triggers putExtra, and getQueryParameter then yields
        // null when it is not a real parameter.
        if (link.contains(programIdKey)) {
            intent.putExtra(programIdKey, data.getQueryParameter(programIdKey))
        }
        if (link.contains(programGuideKey)) {
            intent.putExtra(programGuideKey, data.getQueryParameter(programGuideKey))
        }
        if (link.contains(campaignLinkKey)) {
            intent.putExtra(campaignLinkKey, data.getQueryParameter(campaignLinkKey))
        }
        if (link.contains(programListKey)) {
            intent.putExtra(programListKey, data.getQueryParameter(programListKey))
        }
        if (link.contains(mdasIdKey)) {
            intent.putExtra(mdasIdKey, data.getQueryParameter(mdasIdKey))
        }
        // An episode link always carries the isLive extra as well, null if the link has none.
        if (link.contains(episodeIdKey)) {
            intent.putExtra(episodeIdKey, data.getQueryParameter(episodeIdKey))
            intent.putExtra(liveKey, data.getQueryParameter(liveKey))
        }
        if (link.contains(articleIdKey)) {
            intent.putExtra(articleIdKey, data.getQueryParameter(articleIdKey))
        }
        if (link.contains(liveKey)) {
            intent.putExtra(liveKey, data.getQueryParameter(liveKey))
        }
        if (link.contains(utmSourceKey)) {
            intent.putExtra(utmSourceKey, data.getQueryParameter(utmSourceKey))
        }
        if (link.contains(announcementIdKey)) {
            intent.putExtra(announcementIdKey, data.getQueryParameter(announcementIdKey))
        }
        if (link.contains(streamerKey)) {
            intent.putExtra(streamerKey, data.getQueryParameter(streamerKey))
        }
        if (link.contains(adminKey)) {
            intent.putExtra(adminKey, data.getQueryParameter(adminKey))
        }
        if (link.contains(phtKey)) {
            intent.putExtra(phtKey, data.getQueryParameter(phtKey))
        }
        if (link.contains(primaryHost)) {
            // Path segments after the host carry the program, campaign or episode id
            val stringArr = link.substringBefore("?").split("/".toRegex()).toTypedArray()
            if (stringArr.size > 3) {
                var programId = ""
                var mdasId = ""
                var campaignId = ""
                when {
                    stringArr.size == 4 -> {
                        programId = stringArr[3]
                    }
                    stringArr.size > 4 && stringArr.size < 6 -> {
                        if (link.contains("campaign")) {
                            campaignId = stringArr[4]
                        } else {
                            programId = stringArr[3]
                        }
                    }
                    stringArr.size > 5 -> {
                        val str = stringArr[5]
                        mdasId = str.split("\\.".toRegex()).toTypedArray()[0]
                    }
                }
                // These run after the query-parameter copies, so an id taken from the path
                // replaces the same extra taken from the query string.
                if (programId != "") {
                    intent.putExtra(programIdKey, programId)
                }
                if (mdasId != "") {
                    intent.putExtra(mdasIdKey, mdasId)
                }
                if (campaignId != "") {
                    intent.putExtra(campaignLinkIdKey, campaignId)
                }
            }
        }
        context.startActivity(intent)

        // Only the two detail activities are finished. Any other context stays in place beneath
        // the new activity.
        when (context) {
            is EpisodeDetailActivity -> {
                context.finish()
            }
            is ProgramDetailActivity -> {
                context.finish()
            }
        }
    }

    /**
     * Replaces the whole list and rebinds every row, without animations; use updateItemsWithDiff
     * for incremental changes.
     */
    fun updateItems(list: ArrayList<ItemChat>, model: ChatModel?) {
        items.clear()
        items.addAll(list)
        chatModel = model
        notifyDataSetChanged()
    }

    fun setEpisodeInfo(episodeId: String, mdasId: String, episodeTitle: String, programId: String, programTitle: String) {
        this.episodeId = episodeId
        this.episodeTitle = episodeTitle
        this.programId = programId
        this.programTitle = programTitle
        this.mdasId = mdasId
    }

    fun updateItemsWithDiff(list: List<ItemChat>) {
        // The diff must be computed before items is cleared, because the callback holds a
        // reference to this same list as its old list.
        val diffResult = DiffUtil.calculateDiff(ChatDiffCallback(items, list))
        items.clear()
        items.addAll(list)
        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * Two rows count as the same item only when name, message, creation seconds, flag, all four
     * reactions and icon all match. Any change in these fields is dispatched as a removal plus an
     * insertion, never as an in-place change.
     */
    class ChatDiffCallback(private val oldList: List<ItemChat>, private val newList: List<ItemChat>) : DiffUtil.Callback() {
        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        /**
         * Always true, so matched items never produce change notifications or a rebind.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return true
        }

        /**
         * The isEmpty guard returns false for an empty new list before any index is read.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

            return !newList.isEmpty() && oldList[oldItemPosition].user_name == newList[newItemPosition].user_name && oldList[oldItemPosition].message == newList[newItemPosition].message && (oldList[oldItemPosition].created_at?.seconds == newList[newItemPosition].created_at?.seconds) && (oldList[oldItemPosition].isFlagged == newList[newItemPosition].isFlagged) && (oldList[oldItemPosition].reaction_1 == newList[newItemPosition].reaction_1) && (oldList[oldItemPosition].reaction_2 == newList[newItemPosition].reaction_2) && (oldList[oldItemPosition].reaction_3 == newList[newItemPosition].reaction_3) && (oldList[oldItemPosition].reaction_4 == newList[newItemPosition].reaction_4) && oldList[oldItemPosition].userIcon == newList[newItemPosition].userIcon
        }

        /**
         * Delegates to the default, so no partial-bind payload is produced.
         */
        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
            return super.getChangePayload(oldItemPosition, newItemPosition)
        }
    }

    /**
     * Caches every view that onBindViewHolder touches, so each lookup happens once per inflated
     * row rather than on every bind.
     */
    class ChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var chatText: AppCompatTextView = itemView.findViewById(R.id.tv_chat)
        var nameText: AppCompatTextView = itemView.findViewById(R.id.tv_name)
        var timeText: AppCompatTextView = itemView.findViewById(R.id.tv_time)
        var pinLayout: RelativeLayout = itemView.findViewById(R.id.pin_layout)
        var announcementIcon: ImageView = itemView.findViewById(R.id.ic_announcement)
        var reactionsIcon: AppCompatImageView = itemView.findViewById(R.id.ic_reactions)
        var mainLayout: ConstraintLayout = itemView.findViewById(R.id.layout_main)
        var reaction1Layout: ConstraintLayout = itemView.findViewById(R.id.layout_reaction_1)
        var reaction2Layout: ConstraintLayout = itemView.findViewById(R.id.layout_reaction_2)
        var reaction3Layout: ConstraintLayout = itemView.findViewById(R.id.layout_reaction_3)
        var reaction4Layout: ConstraintLayout = itemView.findViewById(R.id.layout_reaction_4)
        var reactionView: View? = itemView.findViewById(R.id.reaction_view)
        var bannerLayout: ConstraintLayout = itemView.findViewById(R.id.web_banner)
        var thumbnailImage: AppCompatImageView = itemView.findViewById(R.id.imgThumbnail)
        var cardView: CardView = itemView.findViewById(R.id.cardView)
        var serviceTitleText: AppCompatTextView = itemView.findViewById(R.id.tv_service_title)
        var descriptionText: AppCompatTextView = itemView.findViewById(R.id.tv_description)
        var dateText: AppCompatTextView = itemView.findViewById(R.id.tv_date)

        /**
         * The banner starts hidden. onBindViewHolder shows it again only for rows whose fields
         * qualify.
         */
        init {
            bannerLayout.visibility = View.GONE
        }
    }

    /**
     * Plays the reaction animation on the icon inside the tapped reaction layout. The layout is
     * unclickable while the animation runs so repeated taps cannot start it again, and the
     * listener is told only when the animation ends.
     */
    private fun playReactionAnimation(holder: ChatViewHolder, view: View) {
        val animation = AnimationUtils.loadAnimation(VodApplication.getInstance(), R.anim.animation_reaction)
        val reactionIcon = view.findViewById<View>(R.id.ic_reaction) as AppCompatImageView
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                view.isClickable = false
            }

            // The position is read when the animation ends, not when the tap happened.
            override fun onAnimationEnd(animation: Animation) {
                listener?.onReactionSelected(view, holder.adapterPosition)
                view.isClickable = true
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        reactionIcon.startAnimation(animation)
    }

    /**
     * The main layout of the row bound at the tablet's selected position. It is only ever
     * assigned, never cleared, so it keeps the last such row.
     */
    var highlightedItemView: View? = null
        private set

    /**
     * Looks up the chat id at the current adapter position and hands it to the listener with the
     * row's main layout as anchor; on tablets it also records the position as selected.
     */
    private fun handleLongPress(adapterPosition: Int, holder: ChatViewHolder): Boolean {
        if (pinMode && adapterPosition != RecyclerView.NO_POSITION && adapterPosition != -1) {
            val chatId = items[adapterPosition].id
            if (CommonKotlin.isTabletLayout()) {
                CommonKotlin.setSelectedPosition(adapterPosition)
            }
            listener?.onMessageLongClick(holder.mainLayout, chatId)
        }
        // Returning false leaves the long click unconsumed, in both pin mode and normal mode.
        return false
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_chat, parent, false)
        return ChatViewHolder(view)
    }

    private fun setTextWithLinkSupport(view: TextView, fullText: String, onClick: (String) -> Unit) {
        val spannable = SpannableString(fullText)
        val linkMatcher = Patterns.WEB_URL.matcher(spannable)
        while (linkMatcher.find()) {
            val clickableSpan = spannable.toString()
            val linkSpan = clickableSpan.substring(linkMatcher.start(), linkMatcher.end())
            // The overridden onClick passes the matched substring to the callback instead of
            // letting URLSpan open its own URL.
            if (linkSpan.contains("http")) {
                spannable.setSpan(object : URLSpan(fullText) {
                    override fun onClick(widget: View) {
                        onClick(linkSpan)
                    }
                }, linkMatcher.start(), linkMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        view.text = spannable
        // Without LinkMovementMethod the TextView would not deliver clicks to the spans.
        view.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Logs one "select_link_comment" event built from the adapter's analytics fields and the
     * clicked URL.
     */
    private fun trackLinkSelection(clickedUrl: String, chatId: String, episodeId: String, episodeTitle: String, programId: String, programTitle: String) {
        val params: HashMap<String, Any> = HashMap()
        params["content-type"] = "vod_chat"
        params["content-id"] = chatId
        params["episode-id"] = episodeId
        params["episode-title"] = episodeTitle
        params["program-id"] = programId
        params["program-title"] = programTitle
        params["url"] = clickedUrl
        params["location"] = location
        AnalyticsEvents.logEvent2(context, "select_link_comment", params, true)
    }

    /**
     * Listeners are reassigned on every bind because holders are recycled, and they read
     * holder.adapterPosition when clicked, so a tap is credited to the row's current position.
     */
    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
        holder.mainLayout.setOnLongClickListener { handleLongPress(holder.adapterPosition, holder) }
        holder.chatText.setOnLongClickListener { handleLongPress(holder.adapterPosition, holder) }

        val chat = items[position]
        // Hidden items are still rendered but are not reported to onItemBound.
        if (!chat.isHidden)
            listener?.onItemBound(chat, position)

        CommonKotlin.bindChatItem(context, holder.itemView, chat)
        // Banner and text visibility are reset before the conditions below, since a recycled
        // holder keeps whatever the previous item set.
        holder.bannerLayout.visibility = View.GONE
        holder.chatText.visibility = View.VISIBLE
        chat.message?.let {
            setTextWithLinkSupport(holder.chatText, it) { clickedUrl ->
                try {
                    // The value passed as the episode id here is mdasId, not episodeId. Any
                    // failure to log or to start a viewer is caught and printed.
                    trackLinkSelection(clickedUrl, chatId, mdasId, episodeTitle, programId, programTitle)
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(clickedUrl))
                    context.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        holder.dateText.visibility = View.GONE

        // Because && binds before ||, the banner shows when source is non-empty and either
        // userTitle or subtitle is non-empty, or when userTitle and subtitle are both non-empty.
        // Example: source "x", userTitle "", subtitle "s" shows it; source "", userTitle "t",
        // subtitle "" does not.
        if (chat.source != "" && (chat.userTitle != "" || chat.subtitle != "") || chat.userTitle != "" && chat.subtitle != "") {
            // The thumbnail card is shown only for a source containing "https", with the
            // placeholder drawable used while loading and on error.
            if (chat.source != "" && chat.source.contains("https")) {
                holder.cardView.visibility = View.VISIBLE
                Picasso.get().load(chat.source).placeholder(R.drawable.place_holder).error(R.drawable.place_holder).into(holder.thumbnailImage)
            } else {
                holder.cardView.visibility = View.GONE
            }
            holder.bannerLayout.visibility = View.VISIBLE
            holder.serviceTitleText.text = chat.userTitle
            holder.descriptionText.text = chat.subtitle
            // When the message text equals chat.language, the text row is hidden and only the
            // banner remains.
            if (chat.language == chat.message) {
                holder.chatText.visibility = View.GONE
            }
            holder.serviceTitleText.maxLines = 2
            // A non-empty region adds a date line and limits the title to one line; otherwise the
            // title may take two lines.
            if (chat.region != "") {
                holder.dateText.visibility = View.VISIBLE
                holder.serviceTitleText.maxLines = 1
                holder.dateText.text = CommonKotlin.formatDate(chat.region, CommonKotlin.DATE_FORMAT_DAY)
            } else {
                holder.dateText.visibility = View.GONE
            }
        } else {
            holder.bannerLayout.visibility = View.GONE
        }

        // Handles a banner tap by opening chat.language: app links go to a splash activity through
        // startLinkActivity, and anything else goes to an ACTION_VIEW intent.
        fun setOnClickListener(view: View) {
            try {
                // The tap is logged before the link type is checked, so every banner tap is
                // recorded. Only ActivityNotFoundException is caught, and it is silently dropped.
                val uri = Uri.parse(chat.language)
                trackLinkSelection(chat.language, chatId, mdasId, episodeTitle, programId, programTitle)
                if (isAppLink(uri)) {
                    val intent = Intent()
                    val packageName = context.packageName
                    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    val appTasks = activityManager.appTasks
                    // Open the app's own links through the splash entry the current task was started from
                    if (appTasks[0].taskInfo.origActivity == null) {
                        intent.setClass(context, SplashActivity::class.java)
                    } else {
                        intent.component = ComponentName(packageName, "jp.telrolix.vplayer.free.SplashActivityNewIcon")
                    }
                    startLinkActivity(uri, intent)
                } else {
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    context.startActivity(intent)
                }
            } catch (e: ActivityNotFoundException) {
            }
        }
        // Set on every bind even when the banner is hidden, because it replaces the listener left
        // by the previous item.
        holder.bannerLayout.setOnClickListener { setOnClickListener(it) }
        CommonKotlin.adjustNameWidth(context, holder.nameText, screenMinSize)
        holder.nameText.text = chat.user_name.toString().trim()
        // Expanded mode uses the longer time format for the same created_at value.
        holder.timeText.text = if (expanded) CommonKotlin.formatExpandedTime(chat.created_at) else CommonKotlin.formatTime(chat.created_at)
        var backgroundResIcon = context.resources.getDrawable(R.drawable.ic_announcement_gray)
        var colorName = context.resources.getColor(R.color.color_announcement_date)
        var background: Drawable? = null
        // Grey icon, announcement date colour and no background are the defaults. Only a flagged
        // item in pin mode switches to the pin background with black text and icon.
        if (chat.isFlagged && pinMode) {
            background = context.resources.getDrawable(R.drawable.pin_background)
            colorName = context.resources.getColor(R.color.black)
            backgroundResIcon = context.resources.getDrawable(R.drawable.ic_announcement_black)
        }
        // The 7dp right padding depends only on the flag, not on pinMode; unflagged rows reset it
        // to 0 because the holder may be recycled.
        if (chat.isFlagged) {
            val padding = AppConfigHelper.dpToPx(context, 7F)
            holder.pinLayout.setPadding(
                    holder.pinLayout.paddingLeft,
                    holder.pinLayout.paddingTop,
                    padding.toInt(),
                    holder.pinLayout.paddingBottom
            )
        } else holder.pinLayout.setPadding(
                holder.pinLayout.paddingLeft,
                holder.pinLayout.paddingTop,
                0,
                holder.pinLayout.paddingBottom
        )
        holder.nameText.setTextColor(colorName)
        holder.announcementIcon.setImageDrawable(backgroundResIcon)
        holder.pinLayout.background = background
        // The reaction view is looked up as nullable, so the row layout may omit it.
        holder.reactionView?.let { it.visibility = if (expanded) View.VISIBLE else View.GONE }
        // The four reaction handlers are identical: skip detached rows, record the tablet
        // selection, then animate. The animation's end callback informs the listener.
        holder.reaction1Layout.setOnClickListener {
            if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                if (CommonKotlin.isTabletLayout()) {
                    CommonKotlin.setSelectedPosition(holder.adapterPosition)
                }
                playReactionAnimation(holder, it)
            }
        }
        holder.reaction2Layout.setOnClickListener {
            if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                if (CommonKotlin.isTabletLayout()) {
                    CommonKotlin.setSelectedPosition(holder.adapterPosition)
                }
                playReactionAnimation(holder, it)
            }
        }
        holder.reaction3Layout.setOnClickListener {
            if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                if (CommonKotlin.isTabletLayout()) {
                    CommonKotlin.setSelectedPosition(holder.adapterPosition)
                }
                playReactionAnimation(holder, it)
            }
        }
        holder.reaction4Layout.setOnClickListener {
            if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                if (CommonKotlin.isTabletLayout()) {
                    CommonKotlin.setSelectedPosition(holder.adapterPosition)
                }
                playReactionAnimation(holder, it)
            }
        }
        // Highlighting is recorded only on tablets, for the row whose position matches the shared
        // selected position.
        if (CommonKotlin.isTabletLayout() && position == CommonKotlin.getSelectedPosition())
            highlightedItemView = holder.mainLayout
    }

    override fun getItemCount() = items.size
}

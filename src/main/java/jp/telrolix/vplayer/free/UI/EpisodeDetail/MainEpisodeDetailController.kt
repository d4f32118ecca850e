/*
 * Shows the details of one episode as a LinearLayout, filled from one row of a database Cursor
 * that is laid out either as a live row or as an on-demand row. Building the view inflates the
 * layout, finds its child views and binds mCursor straight away through refreshCursor; setData
 * later swaps in a new row and binds again. Each bind reads fixed column indexes picked by
 * mIsLive, then sets up the subscribe block and, for live rows with a chat key, Firestore
 * listeners for the pinned message and the chat summary. Taps on pin, share, chat and rating go
 * out through the PlayerCallbacks set with setListener, and analytics go through AnalyticsEvents.
 * The overview can be collapsed or expanded, and overviewOpen carries that state from one bind to
 * the next.
 */
package jp.telrolix.vplayer.free.UI.EpisodeDetail

import android.app.AlarmManager
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestoreException

import java.text.NumberFormat
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import jp.telrolix.vplayer.free.ResourceIds
import jp.telrolix.vplayer.free.BrowserActivity
import jp.telrolix.vplayer.free.CatalogDbHelper
import jp.telrolix.vplayer.free.Component.SubscribeLayout
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CancellableTask
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.FavoriteFirestore
import jp.telrolix.vplayer.free.Control.PreferenceStore
import jp.telrolix.vplayer.free.ImageLoadCallbacks
import jp.telrolix.vplayer.free.Model.ChatModel
import jp.telrolix.vplayer.free.Model.ItemChat
import jp.telrolix.vplayer.free.Model.ProgramMediaDetail
import jp.telrolix.vplayer.free.UI.Social.SocialMediaComponent
import jp.telrolix.vplayer.free.UI.chats.ChatManager
import jp.telrolix.vplayer.free.UI.chats.ChatModelListener
import jp.telrolix.vplayer.free.UI.chats.DocumentListener

/**
 * mCursor must already sit on a row when this is built, because the init block binds it at once.
 * mIsLive picks which column layout is read, and an empty mLiveKeyId means no chat is shown.
 */
class MainEpisodeDetailController(
    private val mContext: Context,
    var mCursor: Cursor,
    var mIsLive: Boolean,
    var mLiveKeyId: String,
    val videoId: String?,
    val m_dasId: String?
) : LinearLayout(mContext) {
    /**
     * A ClickableSpan that hands its url to a listener in place of a URLSpan's own handling.
     * replaceUrlSpans puts these into the overview text. With a null listener a tap does nothing.
     */
    class UrlClickSpan(url: String, listener: UrlClickListener?) : ClickableSpan() {

        interface UrlClickListener {
            fun onUrlClick(url: String?)
        }

        private val url: String = url
        private val listener: UrlClickListener? = listener

        override fun onClick(widget: View) {
            listener?.onUrlClick(url)
        }

    }

    /**
     * These text fields hold the bound row's values so that analytics, the subscribe block and
     * social links can read them after binding. Each starts as an empty string.
     */
    private var programId: String = ""
    private var programName: String = ""
    private var genre: String = ""
    private var thumbnailUrl: String = ""
    private var programTitle: String = ""
    private var episodeTitle: String = ""
    private var episodeSubtitle: String = ""
    private var performers: String = ""
    private var streamingInfo: String = ""
    private var broadcaster: String = ""
    private var firstGenre: String = ""
    private var onairInfoText: String = ""
    /**
     * Holds the pin message id last seen from the live chat model, so the pinned comment is
     * fetched again only when that id changes. setChatId clears it when the chat id is cleared.
     */
    private var pinnedEpisodeId: String = ""
    private var unsubscribeDesc: String = ""
    private var unsubscribeTitle: String = ""
    private var subscribeDesc: String = ""
    private var subscribeTitle: String = ""
    /**
     * Set from column 27 of the bound row. setData compares against it to skip binding the same
     * episode twice.
     */
    private var currentEpisodeId: String = ""

    private var isPublic = false
    private var isNotified = false
    private var isRestricted = false
    private var isPinned = false
    private var rated = false
    private var durationMs: Long = 0
    private var overviewLineCount = 0

    /**
     * Changeable copies of the constructor ids. updatePinIcon and togglePin read both of them, and
     * the setters change them without rebinding.
     */
    private var videoIdValue: String? = null
    private var dasIdValue: String? = null
    /**
     * While true, bindVodCursor keeps the current programId instead of reading column 9.
     */
    private var keepProgramId = false
    private var imageLoaded = false

    /**
     * Owned by this view: setChatComment empties it and copies the caller's items into it, so
     * later changes to the caller's list do not reach it.
     */
    private var chatComments: ArrayList<ItemChat> = ArrayList()
    private var chatModel: ChatModel? = null
    private var prefs: SharedPreferences? = null
    private var linkUri: Uri? = null
    private var snsMedia: ProgramMediaDetail? = null

    /**
     * Built in init and passed to FavoriteFirestore and SubscribeLayout. It is separate from
     * listener, which is the outside callback set by setListener.
     */
    private var playerCallbacks: PlayerCallbacks? = null

    private var contentView: View? = null
    private var siteImageView: ImageView? = null
    private var episodeTitleView: TextView? = null
    private var programTitleView: AppCompatTextView? = null
    private var onairInfoTitle: TextView? = null
    private var subtitleView: TextView? = null
    private var siteIcon: ImageView? = null
    private var pinIcon: ImageView? = null

    /**
     * The database is opened on first use. Only queryLiveSite reads it, so rows that are not live
     * never open it.
     */
    private val dbLazy = lazy {
        CatalogDbHelper.getInstance(mContext).readableDatabase
    }
    private val mDb: SQLiteDatabase get() = dbLazy.value

    private var streamingEndDate: AppCompatTextView? = null
    private var viewPlayCount: AppCompatTextView? = null
    private var oaStartDate: AppCompatTextView? = null
    private var overview: AppCompatTextView? = null
    private var onairInfoView: TextView? = null
    private var emptyViewBottom: View? = null
    private var announcementNumber: TextView? = null
    private var announcement: AppCompatTextView? = null
    private var announcementText: TextView? = null
    /**
     * Public so that outside code can reach the pinned-message views. Both the chat listeners and
     * updateChat set them.
     */
    var pinLayout: RelativeLayout? = null
    var pinMessageText: TextView? = null
    var pinTimeText: TextView? = null
    private var chatLayout: ConstraintLayout? = null
    private var chatController: ChatManager? = null

    private var ratingButtonLayout: ConstraintLayout? = null
    private var showHideOverview: TextView? = null
    private var overviewLayout: ConstraintLayout? = null
    private var siteLayout: View? = null
    private var maskOverview: View? = null
    private var onairLayout: View? = null

    private var socialMedia: SocialMediaComponent? = null

    private var constraintLayout1: ConstraintLayout? = null
    private var layoutPin: ConstraintLayout? = null
    private var layoutShare: ConstraintLayout? = null

    private var subscribeLayout: SubscribeLayout? = null
    private var favoriteNumber: TextView? = null
    private var favoriteLayout: View? = null

    private var listener: PlayerCallbacks? = null
    private var liveTimelineLayout: ConstraintLayout? = null
    private var imageLoader: ImageLoadCallbacks? = null

    private var broadcastLayout: ConstraintLayout? = null

    /**
     * Kept across rebinds: setOverviewContent applies it again on every bind. A tap on a link in
     * the overview sets it to true, and resetOverviewOpen sets it back to false.
     */
    private var overviewOpen = false

    /**
     * The fields were already set to the same values where they are declared. This block does it
     * again before reading preferences.
     */
    init {
        currentEpisodeId = ""
        programId = ""
        programName = ""
        genre = ""
        thumbnailUrl = ""
        programTitle = ""
        episodeTitle = ""
        episodeSubtitle = ""
        performers = ""
        streamingInfo = ""
        broadcaster = ""
        firstGenre = ""
        onairInfoText = ""
        pinnedEpisodeId = ""
        unsubscribeDesc = ""
        unsubscribeTitle = ""
        subscribeDesc = ""
        subscribeTitle = ""
        chatComments = ArrayList()

        // The four subscribe button texts come from the default SharedPreferences when a value is
        // stored there, and from string resources otherwise.
        prefs = PreferenceManager.getDefaultSharedPreferences(context)

        unsubscribeDesc = prefs?.getString("unsubscribe_btn_description", mContext.getString(ResourceIds.StringRes.in_form_notify_subscribe)).toString()
        unsubscribeTitle = prefs?.getString("unsubscribe_btn_title", mContext.getString(ResourceIds.StringRes.notify_subscribe)).toString()
        subscribeDesc = prefs?.getString("subscribe_btn_description", mContext.getString(ResourceIds.StringRes.un_in_form_notify_subscribe)).toString()
        subscribeTitle = prefs?.getString("subscribe_btn_title", mContext.getString(ResourceIds.StringRes.un_notify_subscribe)).toString()

        // Inflating with this as the root attaches the layout to this view, which is why later
        // findViewById calls on this find its children.
        val constView = LayoutInflater.from(mContext).inflate(ResourceIds.LayoutRes.layout_new_episode_detail_content, this)
        contentView = constView

        videoIdValue = videoId
        dasIdValue = m_dasId

        // When onDurationChanged receives 0, favoriteLayout becomes INVISIBLE, which keeps its
        // space; any other value shows it with the text CommonKotlin.buildDurationText makes from
        // that value.
        playerCallbacks = object : PlayerCallbacks() {
            override fun onDurationChanged(durationMs: Long) {
                super.onDurationChanged(durationMs)
                favoriteLayout?.visibility = if (durationMs == 0L) View.INVISIBLE else View.VISIBLE
                val favoriteCount = CommonKotlin.buildDurationText(durationMs)
                favoriteNumber?.setText(favoriteCount, TextView.BufferType.SPANNABLE)
            }
        }

        // Must come last: bindViews calls refreshCursor, which needs contentView, the preference
        // texts and playerCallbacks to be set already.
        bindViews(contentView)
    }

    /**
     * Opens BrowserActivity with the linkUri text. When no link was bound it still opens, with an
     * empty string.
     */
    private fun openBrowser() {
        linkUri?.let { uri ->
            val command = if (uri.toString() != "") uri.toString() else ""
            openLink(command)
        } ?: openLink("")
    }

    /**
     * Only stores the id. The pin icon shows the change after the next updatePinIcon, from
     * refreshViews or a rebind.
     */
    fun setVideoId(videoId: String?) {
        this.videoIdValue = videoId
    }

    /**
     * The next setOverviewContent, on the next bind, then shows the overview collapsed.
     */
    fun resetOverviewOpen() {
        overviewOpen = false
    }

    fun setListener(listener: PlayerCallbacks?) {
        this.listener = listener
    }

    fun setMDasId(dasId: String?) {
        this.dasIdValue = dasId
    }

    /**
     * Does not rebind. The new value counts from the next refreshCursor, reloadChat or
     * setPlayerBuffer call.
     */
    fun setIsLive(isLive: Boolean) {
        this.mIsLive = isLive
    }

    /**
     * For rows that are not live, the timeline stays visible whatever is passed, because
     * setPlayerBuffer ORs in !mIsLive.
     */
    fun setIdLiveTimelineVisible(visible: Boolean) {
        setPlayerBuffer(visible)
    }

    /**
     * Removes the chat listeners but keeps the ChatManager. bindChat replaces it on the next live
     * bind.
     */
    fun stopChatUpdates() {
        chatController?.removeListeners()
    }

    fun releaseChat() {
        chatController?.removeListeners()
    }

    /**
     * The rating button's end margin follows the subtitle: 65dp while the subtitle shows and 30dp
     * while it is hidden, turned into pixels by dpToPxRounded. The cast needs the button's parent
     * to be a ConstraintLayout.
     */
    fun setEnableSubTitle(enable: Boolean) {
        if (enable) subtitleView?.visibility = VISIBLE
        else subtitleView?.visibility = GONE
        ratingButtonLayout?.let {
            val layoutParams = it.layoutParams
            if (layoutParams != null) {
                val params = layoutParams as ConstraintLayout.LayoutParams
                params.marginEnd = AppConfigHelper.dpToPxRounded(if (enable) 65 else 30, context)
                ratingButtonLayout?.layoutParams = params
            }
        }
    }

    /**
     * A non-empty id is only stored, and listeners attach on the next bindChat, for example from
     * reloadChat. An empty id hides the chat and clears pinnedEpisodeId, so a later chat fetches
     * its pin again.
     */
    fun setChatId(chatId: String) {
        mLiveKeyId = chatId
        if (chatId == "") {
            hideChatLayout()
            pinnedEpisodeId = ""
        }
    }

    /**
     * Reads the site column of the first episodes_live row for this episode id. It returns "" when
     * there is no row, when the value is null or empty, or when reading throws, and the finally
     * block always closes the cursor.
     */
    private fun queryLiveSite(episodeId: String): String {
        var site = ""
        val cursor = mDb.query("episodes_live", arrayOf("site"), "episode_id = ?", arrayOf(episodeId), null, null, null, null)
        try {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                val siteUrl = cursor.getString(0) ?: ""
                if (siteUrl != "") {
                    site = siteUrl
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor.close()
        }
        return site
    }

    private fun bindFavorite(rootView: View) {
        favoriteLayout = rootView.findViewById(ResourceIds.IdRes.favorite_layout)
        favoriteNumber = rootView.findViewById(ResourceIds.IdRes.favorite_number)
    }

    private fun hideChatLayout() {
        pinLayout?.visibility = GONE
        chatLayout?.visibility = GONE
    }

    /**
     * An empty chat key hides the chat. For rows that are not live the method returns and leaves
     * the chat views as they are. For live rows it removes the old manager's listeners first, so
     * that repeated binds do not add listeners on top of each other.
     */
    private fun bindChat() {
        if (mLiveKeyId == "") {
            chatLayout?.visibility = GONE
            return
        }
        if (mIsLive) {
            chatController?.removeListeners()
            chatController = ChatManager().apply {
                isLivestream = this@MainEpisodeDetailController.mIsLive
            }
            // Whether the pin document exists decides whether the whole chat layout is shown.
            chatController?.observePin(mLiveKeyId, object : DocumentListener() {
                override fun onDocument(docs: DocumentSnapshot) {
                    if (!docs.exists()) {
                        hideChatLayout()
                    } else {
                        chatLayout?.visibility = VISIBLE
                    }
                }
            })
            chatController?.observeChatModel(mLiveKeyId, object : ChatModelListener() {
                // Errors leave the views as they are.
                override fun onError(error: FirebaseFirestoreException) {
                }

                // An empty or null title falls back to the pin_message string. For example a title
                // "T" gives "T" followed by the message_announcment text; that full text goes both
                // to the announcement view and to listener.onTitleChanged.
                override fun onChat(newChatModel: ChatModel) {
                    announcementNumber?.text = newChatModel.totalChat.toString()
                    val titleChat: String
                    val announcementMessage: String
                    if (!(newChatModel.title == null || newChatModel.title == "")) {
                        titleChat = newChatModel.title
                        announcementMessage = newChatModel.title + mContext.getString(ResourceIds.StringRes.message_announcment)
                    } else {
                        titleChat = mContext.getString(ResourceIds.StringRes.pin_message)
                        announcementMessage = mContext.getString(ResourceIds.StringRes.pin_message) + mContext.getString(ResourceIds.StringRes.message_announcment)
                    }

                    this@MainEpisodeDetailController.announcementText?.text = titleChat
                    this@MainEpisodeDetailController.announcement?.text = announcementMessage
                    this@MainEpisodeDetailController.listener?.onTitleChanged(announcementMessage)

                    // A total of 0 hides the count badge.
                    announcementNumber?.visibility = if (newChatModel.totalChat == 0) View.GONE else View.VISIBLE

                    val pinId = newChatModel.pinMessageId
                    // The comment is fetched only when the pin id differs from the last one seen.
                    // The same id sent twice causes one fetch, and an empty id hides the pin row.
                    if (pinnedEpisodeId != pinId) {
                        pinnedEpisodeId = pinId
                        if (pinId != "" && mLiveKeyId != "") {
                            chatController?.fetchComment(mLiveKeyId, pinId, object : DocumentListener() {
                                override fun onDocument(docs: DocumentSnapshot) {
                                    // The pin row is hidden first and shown again only if the
                                    // comment document exists, so a deleted comment leaves it
                                    // hidden.
                                    pinLayout?.visibility = View.GONE
                                    if (docs.exists()) {
                                        pinLayout?.visibility = View.VISIBLE
                                        pinMessageText?.text = docs.get("message").toString()
                                        pinTimeText?.text = CommonKotlin.formatLocalDate(docs.getDate("created_at"))
                                    }
                                }
                            })
                        } else {
                            pinLayout?.visibility = View.GONE
                        }
                    }
                }
            })
        }
    }

    /**
     * Views are updated only once a chat model has arrived. Until then the comments are only
     * stored.
     */
    fun setChatComment(list: ArrayList<ItemChat>) {
        chatComments.clear()
        chatComments.addAll(list)
        if (chatModel != null) {
            updateChat(chatComments, chatModel!!)
        }
    }

    /**
     * A null model is stored but leaves the views as they are.
     */
    fun setChatModel(newChatModel: ChatModel?) {
        chatModel = newChatModel
        if (newChatModel != null) {
            updateChat(chatComments, chatModel!!)
        }
    }

    fun reloadChat() {
        bindChat()
    }

    /**
     * Skips the rebind when column 0 of the new row equals currentEpisodeId. Otherwise the new
     * cursor is bound in full.
     */
    fun setData(c: Cursor) {
        val id = c.getString(0) ?: ""

        if (id == currentEpisodeId) return

        mCursor = c
        refreshCursor()
    }

    /**
     * Order matters: the padding is applied again, the row is bound (which sets programId and the
     * titles), and only then do bindSubscribe and bindChat read those fields.
     */
    private fun refreshCursor() {
        onConfigurationChanged(mContext.resources.configuration)
        currentEpisodeId = mCursor.getString(27) ?: ""
        if (mIsLive) {
            val site = queryLiveSite(currentEpisodeId)
            bindLiveCursor(mCursor, site ?: "")
        } else {
            bindVodCursor(mCursor, CommonKotlin.DATE_FORMAT_DAY)
        }

        bindSubscribe()
        bindChat()
    }

    /**
     * Live column layout: 0 episode title, 1 overview, 2 genre list, 5 program name and title, 6
     * on-air info, 7 program id, 8 thumbnail, 9 link, 10 genre, 11 streaming info, 13 broadcaster,
     * 14 duration. The public, notified and restricted flags are always set to false for live
     * rows.
     */
    private fun bindLiveCursor(cursor: Cursor, site: String) {
        programId = cursor.getString(7) ?: ""
        programName = cursor.getString(5) ?: ""
        isPublic = false
        isNotified = false
        isRestricted = false

        genre = cursor.getString(10) ?: ""
        broadcaster = cursor.getString(13) ?: ""
        durationMs = cursor.getLong(14)
        updatePinIcon()

        setOverviewContent(cursor.getString(1) ?: "")
        setOnairInfoContent(cursor.getString(6) ?: "")
        programTitle = cursor.getString(5) ?: ""
        episodeTitle = cursor.getString(0) ?: ""

        streamingInfo = cursor.getString(11) ?: ""

        // A site found in episodes_live wins over column 9. With no site, a null column 9 leaves
        // no link.
        linkUri = if (site == "") {
            if (cursor.isNull(9)) {
                null
            } else {
                Uri.parse(cursor.getString(9) ?: "")
            }
        } else {
            Uri.parse(site)
        }

        if (cursor.getString(8) != null) {
            thumbnailUrl = cursor.getString(8) ?: ""
        }

        val genres = cursor.getString(2)
        if (!genres.isNullOrEmpty()) {
            // Drops the last character and keeps the text before the first '|'. For example
            // "news|sports|" becomes "news|sports" and then "news". A one-character value gives an
            // empty firstGenre.
            val trimmed = genres.substring(0, genres.length - 1)
            firstGenre = trimmed.split("\\|".toRegex()).toTypedArray()[0]
            if (!imageLoaded) {
                (imageLoader)?.loadImage(siteImageView, firstGenre)
            }
        }

        episodeTitleView?.text = episodeTitle
        programTitleView?.text = programTitle
        // Live rows hide the play count and the broadcast layout.
        viewPlayCount?.visibility = GONE
        broadcastLayout?.visibility = GONE

        episodeTitleView?.visibility = VISIBLE
        programTitleView?.visibility = VISIBLE
    }

    /**
     * An empty text hides the on-air block and its title. Longer text is cut to 1000 characters
     * plus "...", so 1500 characters become 1003.
     */
    private fun setOnairInfoContent(content: String) {
        onairInfoText = content
        var onairInfo = content

        if (onairInfo == "") {
            findViewById<View>(ResourceIds.IdRes.onair_layout).visibility = View.GONE
            onairInfoTitle?.visibility = View.GONE
        } else {
            if (onairInfo.length > 1000) {
                onairInfo = onairInfo.substring(0, 1000) + "..."
            }
            onairInfoView?.text = onairInfo
            run {
                val infoView = findViewById<TextView>(ResourceIds.IdRes.tv_onair_info)
                val infoTitle = findViewById<TextView>(ResourceIds.IdRes.tv_onair_info_title)
                infoTitle.visibility = if (onairInfo.isNotEmpty()) View.VISIBLE else View.GONE

                // lineCount is only right after layout, so it is read in a post to the view's
                // queue.
                infoView.post {
                    overviewLineCount = infoView.lineCount
                }
            }
        }
    }

    /**
     * Shows the timeline for every row that is not live, and for live rows only when visible is
     * true.
     */
    private fun setPlayerBuffer(visible: Boolean) {
        liveTimelineLayout?.let {
            it.visibility = if (!mIsLive || visible) View.VISIBLE else View.GONE
        }
    }

    /**
     * Live rows pass programName and on-demand rows pass programTitle. In live binds both come
     * from column 5.
     */
    private fun bindSubscribe() {
        subscribeLayout = findViewById(ResourceIds.IdRes.subscribe_layout)
        subscribeLayout?.setProgram(
            programId, if (mIsLive) programName else programTitle, "episode_detail", playerCallbacks
        )
    }

    /**
     * The episode counts as pinned when either id is a key in the stored pinned map; the icon then
     * shows the unpin image.
     */
    private fun updatePinIcon() {
        val vId = videoIdValue ?: ""
        val dId = dasIdValue ?: ""
        isPinned = isAnyPinned(mContext, vId, dId)
        if (isPinned) {
            pinIcon?.setImageResource(ResourceIds.DrawableRes.icon_unpin)
        } else {
            pinIcon?.setImageResource(ResourceIds.DrawableRes.pin)
        }
    }

    private fun isAnyPinned(context: Context, videoId: String, dasId: String): Boolean {
        val pinned = PreferenceStore.getPinnedEpisodeMap(context)
        // `or` on two Booleans is not short-circuit, so both keys are always looked up.
        return pinned.keys.contains(videoId) or pinned.keys.contains(dasId)
    }

    /**
     * On-demand column layout: 0 episode title, 1 overview, 5 streaming end, 7 program title, 8
     * on-air info, 9 program id, 11/18/21 flags (any non-zero value is true), 12 subtitle, 13
     * on-air start, 14 thumbnail, 17 link, 19 performers, 20 genre, 23 broadcast flag, 25
     * streaming info. The share and pin click listeners are set again on each bind.
     */
    private fun bindVodCursor(cursor: Cursor, format: SimpleDateFormat) {
        layoutShare = findViewById(ResourceIds.IdRes.layout_share)
        // The share area only asks the listener to pause.
        layoutShare?.setOnClickListener { pausePlayer() }
        layoutPin = findViewById(ResourceIds.IdRes.layout_pin)
        layoutPin?.setOnClickListener { togglePin() }

        programTitle = cursor.getString(7) ?: ""
        episodeTitle = cursor.getString(0) ?: ""
        episodeSubtitle = cursor.getString(12) ?: ""
        performers = cursor.getString(19) ?: ""
        streamingInfo = cursor.getString(25) ?: ""

        linkUri = if (cursor.isNull(17)) null else Uri.parse(cursor.getString(17) ?: "")

        programId = if (keepProgramId) programId else cursor.getString(9) ?: ""
        isPublic = cursor.getInt(11) != 0
        isNotified = cursor.getInt(18) != 0
        isRestricted = cursor.getInt(21) != 0
        genre = cursor.getString(20) ?: ""
        broadcastLayout?.visibility = VISIBLE

        updatePinIcon()

        // Needs the programId set just above, so it must come after that line.
        playerCallbacks?.let { FavoriteFirestore.fetchFavoriteCount(programId, it) }
        // performers was read from column 19 above; setOverviewContent appends it, so that read
        // must come first.
        setOverviewContent(cursor.getString(1) ?: "")
        setOnairInfoContent(cursor.getString(8) ?: "")

        if (cursor.getString(14) != null) {
            thumbnailUrl = cursor.getString(14) ?: ""
        }

        // Column 12 is read both as episodeSubtitle and as the program type. The value "ikkyo"
        // hides the on-air start date.
        val programType = cursor.getString(12) ?: ""
        episodeTitleView?.text = episodeTitle
        programTitleView?.text = programTitle
        if ("ikkyo" == programType) {
            oaStartDate?.visibility = View.GONE
        } else {
            val oaStartSource = cursor.getString(13)
            // DateFormat.parse with a ParsePosition returns null instead of throwing when the text
            // does not match, and a null date hides the view.
            val oaStart = format.parse(oaStartSource ?: "", ParsePosition(0))
            oaStartDate?.visibility = if (oaStart != null) View.VISIBLE else View.GONE

            if (oaStart != null) {
                oaStartDate?.text = "${AppConfigHelper.formatDateLongJa(oaStart)} 放送分"
            }
        }
        val streamingEndSource = cursor.getString(5)
        val endDate = format.parse(streamingEndSource ?: "", ParsePosition(0))
        // When the end date does not parse, the end-date text and the broadcast layout keep what
        // they had before (broadcastLayout was made visible above). When it does parse, only "1"
        // in column 23 shows the broadcast layout.
        if (endDate != null) {
            val formatted = AppConfigHelper.formatDateLongJa(endDate) + " " + CommonKotlin.formatBroadcastEnd(
                streamingEndSource
            )
            streamingEndDate?.text = "${formatted}まで配信予定"

            val value = cursor.getString(23) ?: ""
            val youtubeMode: Boolean = value == "1"
            broadcastLayout?.visibility = if (youtubeMode) View.VISIBLE else View.GONE
        }

        // getColumnIndex returns -1 when the column is missing, and then the count text is empty.
        // With Locale.US grouping, 12345 is shown as "12,345回視聴".
        val viewCountIdx = cursor.getColumnIndex("view_count")

        this@MainEpisodeDetailController.viewPlayCount?.text =
            if (viewCountIdx >= 0 && !cursor.isNull(viewCountIdx)) {
                NumberFormat.getNumberInstance(Locale.US).format(cursor.getInt(viewCountIdx)) + "回視聴"
            } else ""

        // With no stored value, the play count is shown.
        this@MainEpisodeDetailController.viewPlayCount?.visibility = if (prefs?.getBoolean("playcount_display_enable", true) ?: true) View.VISIBLE else View.GONE

        episodeTitleView?.visibility = View.VISIBLE
        programTitleView?.visibility = View.VISIBLE
    }

    private fun openLink(url: String) {
        val intent = Intent(mContext, BrowserActivity::class.java)
        intent.putExtra("ARG_LINK_WEB", url)
        mContext.startActivity(intent)
    }

    private fun pausePlayer() {
        listener?.onPause()
    }

    /**
     * The screen value is passed both as the location argument and as the screen_type parameter.
     */
    private fun logScreenEvent(context: Context, event: String, screen: String) {
        val params = hashMapOf<String, Any>("program-id" to programId,
            "program-title" to programTitle,
            "episode-title" to episodeTitle,
            "screen_type" to screen,
            "episode-id" to (dasIdValue ?: "")
        )
        AnalyticsEvents.logEventWithLocation(context, event, screen, params, true)
    }

    private fun logWatchLaterName(event: String) {
        val params = hashMapOf<String, Any>(
            "program-id" to programId,
            "program-title" to programTitle,
            "episode-title" to episodeTitle,
            "screen_type" to "episode_detail",
            "episode-id" to (dasIdValue ?: "")
        )
        AnalyticsEvents.logEventWithLocation(
            context,
            event,
            "episode_detail",
            params,
            true
        )
    }

    private fun logRating() {
        val params = hashMapOf<String, Any>(
            "program-id" to programId,
            "program-title" to programTitle,
            "location" to "episode_detail",
            "content-type" to "action"
        )
        AnalyticsEvents.logDynamicEvent(mContext, "select_rating", params)
    }

    /**
     * The event name depends on the live flag, and the episode id sent is dasIdValue.
     */
    private fun openChatLog(live: Boolean) {
        if (context != null) {
            val contentParams: MutableMap<String, Any> = HashMap()
            contentParams["program-title"] = programTitle
            contentParams["program-id"] = programId
            contentParams["episode-id"] = dasIdValue ?: ""
            contentParams["episode-title"] = episodeTitle

            val content = if (live) "select_live_chat_button" else "select_vod_chat_button"

            AnalyticsEvents.logEventWithLocation(context, content, "episode_detail", contentParams, true)
        }
    }

    /**
     * Decides from the stored pinned map, not from the icon. Before a pin, on API 33 and later,
     * when the AppConfigHelper checks fail and notifications are off, the permission dialog is
     * shown and its view is logged. The pin still goes ahead right away, whatever the dialog later
     * returns.
     */
    private fun togglePin() {
        val vId = videoIdValue ?: ""
        val dId = dasIdValue ?: ""
        val pinned = isAnyPinned(mContext, vId, dId)
        if (!pinned && Build.VERSION.SDK_INT >= 33 && !AppConfigHelper.isDisabledStubTwo() && !AppConfigHelper.isNotificationEnabled(
                context
            )
        ) {
            val dialog = Dialog(context)
            AppConfigHelper.showPermissionDialog(
                context, dialog,
                "episode_detail", java.lang.Boolean.TRUE, object : CancellableTask {
                    override fun execute() {
                        logScreenEvent(
                            context,
                            "select_open_notification_watch_later",
                            "notification_watch_later_popup"
                        )
                    }

                    override fun cancel() {
                        logScreenEvent(
                            context,
                            "select_skip_notification_watch_later",
                            "notification_watch_later_popup"
                        )
                    }
                }
            )
            logScreenEvent(context, "view_notification_watch_later_popup", "episode_detail")
        }

        // With no videoIdValue the alarm code is 0.
        val alarmCode = videoIdValue?.let { CommonKotlin.alarmCodeOf(it) } ?: 0
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        var changed: Boolean? = null

        // Unpinning passes both ids to PreferenceStore, and setLaterEntry is called with 6000. The
        // expiration alarm is cancelled only when it exists and setLaterEntry returned false; with
        // no videoIdValue, changed stays null and nothing is cancelled.
        if (pinned) {
            pinIcon?.setImageResource(ResourceIds.DrawableRes.pin)
            PreferenceStore.unpinEpisodes(mContext, videoIdValue ?: "", dasIdValue ?: "")
            (listener)?.onMessage(mContext.getString(ResourceIds.StringRes.deleted_from_later))
            logWatchLaterName("unselect_watch_later")
            videoIdValue?.let { vid -> changed = CommonKotlin.setLaterEntry(context, vid, dasIdValue ?: "", 6000) }
            val hasAlarm = CommonKotlin.hasExpirationAlarm(context, alarmCode)
            if (hasAlarm && changed == false) {
                CommonKotlin.cancelExpirationAlarm(context, alarmManager, alarmCode)
            }
        } else {
            // Pinning passes only dasIdValue to PreferenceStore, and setLaterEntry is called with
            // 0. A false result sends the alarm code to listener.onPositionChanged.
            pinIcon?.setImageResource(ResourceIds.DrawableRes.icon_unpin)
            PreferenceStore.pinEpisode(mContext, dasIdValue ?: "")
            (listener)?.onMessage(mContext.getString(ResourceIds.StringRes.add_later))
            logWatchLaterName("select_watch_later")
            videoIdValue?.let { vid -> changed = CommonKotlin.setLaterEntry(context, vid, dasIdValue ?: "", 0) }

            if (changed == false) {
                listener?.onPositionChanged(alarmCode)
            }
        }
    }


    /**
     * Views must be found before refreshCursor binds data into them. With a null contentView
     * nothing is bound.
     */
    private fun bindViews(contentView: View?) {
        contentView?.let {
            bindMainViews(contentView)
            bindFavorite(contentView)
            refreshCursor()
            emptyViewBottom = findViewById(ResourceIds.IdRes.empty_view_bottom)
        }
    }

    private fun bindMainViews(contentView: View) {
        // This 3sdp padding is replaced when refreshCursor calls onConfigurationChanged during the
        // same construction.
        setPaddingBottomForMainView(mContext.resources.getDimension(com.intuit.sdp.R.dimen._3sdp).toInt())
        constraintLayout1 = contentView.findViewById(ResourceIds.IdRes.constraint_layout_1)
        overview = contentView.findViewById(ResourceIds.IdRes.overview)
        streamingEndDate = contentView.findViewById(ResourceIds.IdRes.streaming_end_date)
        viewPlayCount = contentView.findViewById(ResourceIds.IdRes.view_play_count)
        oaStartDate = contentView.findViewById(ResourceIds.IdRes.oa_start_date)
        episodeTitleView = contentView.findViewById(ResourceIds.IdRes.episode_title)
        programTitleView = contentView.findViewById(ResourceIds.IdRes.program_title)
        subtitleView = contentView.findViewById(ResourceIds.IdRes.tv_subtitle)
        setEnableSubTitle(false)
        pinIcon = contentView.findViewById(ResourceIds.IdRes.img_pin)
        siteIcon = contentView.findViewById(ResourceIds.IdRes.img_site)

        showHideOverview = contentView.findViewById(ResourceIds.IdRes.show_hide_overview)
        overviewLayout = contentView.findViewById(ResourceIds.IdRes.overview_layout)
        siteLayout = contentView.findViewById(ResourceIds.IdRes.site_layout)

        maskOverview = contentView.findViewById(ResourceIds.IdRes.mask_overview)
        onairLayout = contentView.findViewById(ResourceIds.IdRes.onair_layout)
        onairInfoView = contentView.findViewById(ResourceIds.IdRes.tv_onair_info)
        chatLayout = contentView.findViewById(ResourceIds.IdRes.layout_chat)
        // The chat stays hidden until bindChat's pin listener or updateChat shows it.
        chatLayout?.visibility = GONE

        pinLayout = contentView.findViewById(ResourceIds.IdRes.pin_layout)
        pinMessageText = contentView.findViewById(ResourceIds.IdRes.pin_message_text)
        pinTimeText = contentView.findViewById(ResourceIds.IdRes.pin_time_text)
        announcementNumber = contentView.findViewById(ResourceIds.IdRes.tv_announcement_number)
        announcementText = contentView.findViewById(ResourceIds.IdRes.announcement_txt)
        announcement = contentView.findViewById(ResourceIds.IdRes.tv_announcement)
        // Logs the chat button event, then calls listener.onStop.
        chatLayout?.setOnClickListener {
            openChatLog(mIsLive)
            listener?.onStop()
        }
        siteIcon?.setOnClickListener {
            this@MainEpisodeDetailController.openBrowser()
        }

        this@MainEpisodeDetailController.socialMedia = contentView.findViewById(ResourceIds.IdRes.sns_media_layout)
        this@MainEpisodeDetailController.socialMedia?.visibility = View.GONE
        ratingButtonLayout = contentView.findViewById(ResourceIds.IdRes.rating_button_layout)
        // Each tap flips rated and sends the new value; from the start, the first tap sends true.
        ratingButtonLayout?.setOnClickListener {
            rated = !rated
            listener?.onBufferingChanged(rated)
            logRating()
        }
    }

    /**
     * Builds the overview text: the episode comment and then, when performers has non-blank text,
     * a blank-line separator, the title in bold gray at 1.08x size, another separator and the
     * performers in gray at 0.9x size.
     */
    private fun setOverviewText(
        episodeComment: String,
        overview: AppCompatTextView?,
        performerTitle: String,
        performers: String,
        episodeCommentColorArgb: Int,
        performersColorArgb: Int
    ) {
        var info = SpannableStringBuilder(episodeComment)
        // trim() makes a performers value of only spaces count as empty, so no performers section
        // is added.
        if (performers.trim().toString().isNotEmpty()) {
            val boldFont = ResourcesCompat.getFont(mContext, ResourceIds
                .FontRes.notosansjp_bold)
            val regularFont = ResourcesCompat.getFont(mContext, ResourceIds.FontRes.notosansjp_regular)


            val titlePerformers = SpannableStringBuilder(performerTitle)
            val length = titlePerformers.length

            val perform = SpannableStringBuilder(performers)

            val performLength = perform.length

            titlePerformers.setSpan(ForegroundColorSpan(ContextCompat.getColor(mContext, ResourceIds.ColorRes.color_gray_66)),
                0,
                length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            titlePerformers.setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            titlePerformers.setSpan(boldFont, 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            titlePerformers.setSpan(RelativeSizeSpan(1.08f),
                0,
                length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            perform.setSpan(ForegroundColorSpan(ContextCompat.getColor(mContext, ResourceIds.ColorRes.color_gray_66)),
                0,
                performLength,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            perform.setSpan(regularFont, 0, performLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            perform.setSpan(RelativeSizeSpan(0.9f), 0, performLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            info = info.append("\n \n").append(titlePerformers).append("\n \n").append(perform)
        }
        overview?.text = info
        // LinkMovementMethod is what lets taps on the ClickableSpans in the text reach them.
        overview?.movementMethod = LinkMovementMethod.getInstance()
        if (overview != null) {
            // Link spans in the text are swapped for UrlClickSpans. A tap sets overviewOpen to
            // true before the ACTION_VIEW activity starts, so the next bind shows the overview
            // expanded; a parse or start failure is caught and printed.
            overview.text = replaceUrlSpans(overview.text as Spanned, object : UrlClickSpan.UrlClickListener {
                override fun onUrlClick(url: String?) {
                    try {
                        val uri = Uri.parse(url)
                        overviewOpen = true
                        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        }
    }

    /**
     * Copies the text into a SpannableString and puts a UrlClickSpan over each URLSpan's range
     * with the same flags. The spans array is taken before the loop, so swapping spans does not
     * change what is iterated.
     */
    fun replaceUrlSpans(spanned: Spanned?, listener: UrlClickSpan.UrlClickListener?): Spannable? {
        val spannable = SpannableString(spanned)
        val spans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
        for (span in spans) {
            val start = spannable.getSpanStart(span)
            val end = spannable.getSpanEnd(span)
            val flags = spannable.getSpanFlags(span)
            spannable.removeSpan(span)
            spannable.setSpan(UrlClickSpan(span.url, listener), start, end, flags)
        }
        return spannable
    }

    /**
     * Landscape uses activity_vertical_margin as the bottom padding, and any other orientation or
     * a null config uses 0. refreshCursor also calls this directly on each bind.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        var paddingBottom = 0
        if (newConfig != null && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            paddingBottom = mContext.resources.getDimension(ResourceIds
                .DimenRes.activity_vertical_margin).toInt()
        }
        setPaddingBottomForMainView(paddingBottom)
    }

    override fun onDetachedFromWindow() {
        // The social media view is released before the view is detached.
        socialMedia?.release()
        super.onDetachedFromWindow()
    }

    /**
     * Only the bottom padding is set from the argument. Left, top and right are taken from
     * rootView, which is View.getRootView, not from contentView itself.
     */
    private fun setPaddingBottomForMainView(bottomPx: Int) {
        contentView?.setPadding(
            rootView.paddingLeft,
            rootView.paddingTop,
            rootView.paddingRight,
            bottomPx
        )
    }

    /**
     * An empty list returns before any view changes. Otherwise the count shown is the list size
     * and the title falls back as in bindChat.
     */
    private fun updateChat(commentList: ArrayList<ItemChat>, chatModel: ChatModel) {
        if (commentList.isEmpty()) return

        chatLayout?.visibility = VISIBLE
        val size = commentList.size
        announcementNumber?.text = size.toString()
        announcementNumber?.visibility = if (size == 0) View.GONE else View.VISIBLE

        val title = chatModel.title ?: ""
        var titleChat = title
        if (title.isEmpty()) {
            titleChat = mContext.getString(ResourceIds.StringRes.pin_message)
        }
        val announcementMessage = titleChat + mContext.getString(ResourceIds.StringRes.message_announcment)
        announcement?.text = announcementMessage
        this@MainEpisodeDetailController.announcementText?.text = titleChat
        this@MainEpisodeDetailController.listener?.onTitleChanged(announcementMessage)

        pinLayout?.visibility = View.GONE

        // Looks for the comment whose id matches the pin id and shows the first match. The time is
        // shown only when createdAtTime is above 0. No match, or a blank pin id, leaves the pin
        // row hidden.
        if (chatModel.pinMessageId.isNotEmpty() && !chatModel.pinMessageId.isBlank()) {
            for (itemChat in commentList) {
                if (itemChat.id == chatModel.pinMessageId) {
                    pinLayout?.visibility = View.VISIBLE
                    pinMessageText?.text = itemChat.message
                    pinTimeText?.visibility = View.GONE
                    if (itemChat.createdAtTime > 0) {
                        pinTimeText?.visibility = View.VISIBLE
                        pinTimeText?.text = CommonKotlin.formatLocalDate(itemChat.created_at)
                    }
                    return
                }
            }
        }
    }

    /**
     * Passes "出演者" as the performers heading. Each call applies the current overviewOpen again and
     * sets new click listeners that take the place of the old ones, so the toggle, the layout and
     * the text each flip the state.
     */
    private fun setOverviewContent(episodeComment: String) {
        setOverviewText(episodeComment, overview, "出演者", performers,
            0,
            3)


        setOverviewOpen(overviewOpen)

        showHideOverview?.setOnClickListener {
            setOverviewOpen(!overviewOpen)
        }

        overviewLayout?.setOnClickListener {
            setOverviewOpen(!overviewOpen)
        }

        overview?.setOnClickListener {
            setOverviewOpen(!overviewOpen)
        }
    }

    /**
     * Open: no line limit, mask hidden, on-air block shown only with text, social links shown when
     * any of the five values is not blank (for example only an Instagram value), site row shown,
     * toggle hidden. Closed: 3 lines with the mask and toggle shown, and the others hidden.
     */
    private fun setOverviewOpen(open: Boolean) {
        if (open) {
            overview?.maxLines = Int.MAX_VALUE
            maskOverview?.visibility = View.GONE
            onairLayout?.visibility = if (onairInfoText.isEmpty()) View.GONE else View.VISIBLE
            snsMedia?.let {
                val hasLinks = listOf(
                    it.getXValue(),
                    it.getInstagramValue(),
                    it.getTiktokValue(),
                    it.getFacebookValue(),
                    it.getLineValue()
                ).any { v -> !v.isNullOrBlank() }
                socialMedia?.visibility = if (hasLinks) View.VISIBLE else View.GONE
            } ?: run {
                socialMedia?.visibility = View.GONE
            }
            siteLayout?.visibility = View.VISIBLE
            showHideOverview?.visibility = View.GONE
        } else {
            overview?.maxLines = 3
            maskOverview?.visibility = View.VISIBLE
            onairLayout?.visibility = View.GONE
            socialMedia?.visibility = View.GONE
            siteLayout?.visibility = View.GONE
            showHideOverview?.visibility = View.VISIBLE
        }
        overviewOpen = open
    }


    /**
     * Hides the social view at once; the next setOverviewOpen decides whether it shows. It binds
     * with the current programId, titles and episode id, so it should be called after the row is
     * bound.
     */
    fun setSnsMedia(media: ProgramMediaDetail?) {
        this@MainEpisodeDetailController.snsMedia = media
        socialMedia?.visibility = View.GONE
        if (media != null) {
            socialMedia?.bind(programId, programTitle, media, currentEpisodeId, episodeTitle, "episode_detail")
        }
    }

    /** Redraws what may have changed while the row was away, such as the watch-later mark. */
    fun refreshViews() {
        updatePinIcon()
    }

    /** The only row of the list keeps room below it. */
    fun setSingleItem(single: Boolean) {
        setEmptyViewVisible(single)
    }

    /**
     * Shows the empty_view_bottom view when true and removes it when false.
     */
    fun setEmptyViewVisible(show: Boolean) {
        emptyViewBottom?.visibility = if (show) View.VISIBLE else View.GONE
    }

}

/*
 * Shows a chat panel for an episode or live stream. onCreate reads its settings from the fragment
 * arguments, onCreateView builds the comment box and list, and onResume subscribes through
 * ChatManager to Firestore chat snapshots when the chat is live. Each snapshot becomes a list of
 * ItemChat objects, merged with local reaction rows and with link metadata already loaded, marked
 * with the pinned message and handed to ChatAdapter. As rows are bound, the adapter calls back so
 * links in messages get a preview, either from the local catalog database for app links or from a
 * web page's Open Graph tags. A global layout listener tracks the keyboard, and snapshot listeners
 * are removed on pause and on destroy.
 */
package jp.telrolix.vplayer.free.UI.chats

import android.app.Dialog
import android.content.SharedPreferences
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.Layout
import android.text.Selection
import android.text.SpannableString
import android.text.TextWatcher
import android.util.Patterns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot

import jp.telrolix.vplayer.free.BaseFragment
import jp.telrolix.vplayer.free.CatalogDbHelper
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Model.Campaign
import jp.telrolix.vplayer.free.Model.ChatModel
import jp.telrolix.vplayer.free.Model.ItemChat
import jp.telrolix.vplayer.free.ProgramDetailActivity
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.UI.EpisodeDetail.EpisodeDetailActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jsoup.Jsoup

class ChatFragment : BaseFragment() {

    /**
     * Created in onCreate; every Firestore read and write in this class goes through it, and its
     * listeners are removed in onPause and onDestroy.
     */
    private var chatRepository: ChatManager? = null
    /**
     * Read from the arguments and then cleared in onCreate unless liveKeyId matches a CommonKotlin
     * value; it decides whether the comment box shows, whether the pin document is observed and
     * the adapter's pinMode.
     */
    private var isAdmin = false
    private var listener: ChatStateListener? = null
    private var thumbnail: AppCompatImageView? = null
    private var closeButton: AppCompatImageView? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: ChatAdapter? = null
    private var noCommentImage: AppCompatImageView? = null
    private var commentEditText: AppCompatEditText? = null
    private var postButton: AppCompatTextView? = null
    private var announcementView: AppCompatTextView? = null
    private var chatBoxLayout: RelativeLayout? = null
    private var tapView: View? = null
    private var popupDialog: Dialog? = null
    /**
     * Decides whether subscribeToChat observes anything and whether the comments passed in the
     * arguments are shown at once.
     */
    private var isLive = false
    /**
     * Once set by adjustCommentHeight it is not reset in this class, so the editor's max height is
     * fixed only the first time the cursor reaches maxLineCount.
     */
    private var maxHeightApplied = false
    /**
     * Holds the comment editor's height rather than the keyboard's; layoutListener sets it while
     * it is zero, and captureKeyboardHeight sets it while the keyboard is hidden.
     */
    private var keyboardHeight = 0
    /**
     * The last chat snapshot, kept so that pin changes and reaction callbacks can re-render
     * without a new query.
     */
    private var snapshot: QuerySnapshot? = null
    /**
     * Set by layoutListener from the visible window frame and read before hiding the keyboard or
     * capturing the editor height.
     */
    private var keyboardShown = false
    private var chatModel: ChatModel? = null
    private val tag: String = "ChatFragment"

    /**
     * Compared with the zero-based line index from getCurrentLine, so a value of 3 means the
     * cursor is on the fourth line.
     */
    private val maxLineCount = 3

    private var streamerName = ""
    private var episodeId = ""
    private var mdasId = ""
    private var episodeTitle = ""
    private var programId = ""
    private var programTitle = ""

    /**
     * This host, oneLinkDomain and appScheme send a message URL to parseCampaignLink instead of a
     * web fetch in handleUrlInMessage.
     */
    private val videoSiteDomain = "video.broadcaster.example"

    private val oneLinkDomain = "vplayer.onelink.me"

    private val appScheme = "tx7player"

    /**
     * These query parameter names are read only from links whose path contains /502Z/.
     */
    private val paramProgramId = "programID"

    private val paramMdasId = "mdasID"

    private val paramEpisodeId = "episodeID"

    private val paramIsLive = "isLive"

    private val paramCampaignLinkId = "campaign_link_id"

    /**
     * Seed comments from the arguments, shown only for non-live chats by initRecyclerView and
     * setChatModel.
     */
    private val comments: ArrayList<ItemChat> = ArrayList()
    /**
     * requireContext throws when the fragment is not attached; the first access is in onCreate,
     * which is after attach.
     */
    private val preferencesLazy: Lazy<SharedPreferences> = lazy { PreferenceManager.getDefaultSharedPreferences(requireContext()) }

    private val prefs: SharedPreferences
        get() = preferencesLazy.value

    /** Live ID for the current chat. */
    private var liveKeyId: String = ""

    /**
     * True until the first snapshot renders: that render jumps to the end without animation, later
     * renders scroll smoothly only if the list was already at the bottom, and onResume waits 200
     * ms while it is still true.
     */
    private var shouldScroll = true

    /**
     * Comes from the chat model or the pin document; markPinned compares it with each item id, and
     * togglePin unpins when the tapped id equals it.
     */
    private var pinnedMessageId: String = ""

    /**
     * The items currently rendered from live snapshots; showItemMenu and reshowReactionDialog
     * index it by adapter position, and showChatData copies old link metadata from it.
     */
    private val chatList: ArrayList<ItemChat> = ArrayList()

    /**
     * Set to false while a reaction request is in flight and back to true in its callback;
     * showItemMenu ignores taps while it is false.
     */
    private var reactionEnabled = true

    /**
     * initCommentBox copies this into the view, so a value set before the view exists is still
     * shown.
     */
    private var announcement: String = ""

    /**
     * Handed to the adapter in initRecyclerView, so setLocation must run before the view is
     * created.
     */
    private var location: String = "episode_detail"

    /** Handles text changes in the comment editor. */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // no-op
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // no-op
        }

        override fun afterTextChanged(s: Editable?) {
            // Runs after every edit: the send button state first, then the one-time height cap
            // once the cursor reaches maxLineCount.
            updateSendButton(s)
            adjustCommentHeight()
        }
    }

    /** Watches keyboard visibility to toggle extra views. */
    private val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val rootView = view ?: return
            // Record the comment box height once
            if (keyboardHeight == 0) {
                keyboardHeight = commentEditText?.height ?: 0
            }

            val visibleRect = Rect()
            rootView.getWindowVisibleDisplayFrame(visibleRect)
            val screenHeight = rootView.rootView.height
            // Whatever lies below the visible frame is taken as the keyboard; on a 2000 px tall
            // root with the visible bottom at 1200, the keypad is 800 px, above the 300 px
            // threshold (15%), so the keyboard counts as shown.
            val keypadHeight = screenHeight - visibleRect.bottom

            if (keypadHeight > screenHeight * 0.15) {
                if (!keyboardShown) {
                    keyboardShown = true
                }
                // tapView covers the chat while the keyboard is up, so a tap on it reaches
                // closeClickListener and hides the keyboard.
                tapView?.visibility = View.VISIBLE
            } else {
                if (keyboardShown) {
                    keyboardShown = false
                }
                tapView?.visibility = View.GONE
            }
        }
    }

    /** Closes the keyboard when tapping outside the input. */
    private val closeClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            // Acts only while layoutListener has the keyboard flagged as shown; otherwise the tap
            // is ignored.
            if (keyboardShown) {
                CommonKotlin.hideKeyboard(view, context)
            }
        }
    }

    /** Listener for adapter events specific to this fragment. */
    private val adapterListener: ChatAdapter.OnChatActionListener = object : ChatAdapter.OnChatActionListener {
        override fun onReactionSelected(view: View, position: Int) {
            // Reaction taps go through showItemMenu, which applies the reaction at once rather
            // than opening a menu.
            showItemMenu(view, position)
        }

        override fun onItemBound(itemChat: ItemChat, position: Int) {
            // Called as each row is bound, so link previews are resolved only for rows that get
            // displayed.
            handleUrlInMessage(itemChat, position)
        }

        /** Opens the pin/delete dialog for a message. */
        override fun onMessageLongClick(view: View, id: String) {
            super.onMessageLongClick(view, id)
            showDeleteDialog(view, id)
        }
    }

    /** Preserves metadata values between old and incoming chat items. */
    private fun preserveChatState(oldItemChats: ArrayList<ItemChat>, newItemChats: ArrayList<ItemChat>) {
        // Works on a copy of the old list and matches by user name, message, creation second and
        // pinned flag; the first match supplies the four preview fields.
        val oldItems = ArrayList(oldItemChats)
        if (newItemChats.isNotEmpty() && oldItems.isNotEmpty()) {
            for (newItem in newItemChats) {
                for (oldItem in oldItems) {
                    if (newItem.user_name == oldItem.user_name &&
                        newItem.message == oldItem.message &&
                        newItem.created_at?.seconds == oldItem.created_at?.seconds &&
                        newItem.isFlagged == oldItem.isFlagged
                    ) {
                        newItem.language = oldItem.language
                        newItem.userTitle = oldItem.userTitle
                        newItem.source = oldItem.source
                        newItem.subtitle = oldItem.subtitle
                        break
                    }
                }
            }
        }
    }

    /**
     * Called from the delete option in showDeleteDialog.
     */
    private fun requestDeleteComment(commentItemId: String) {
        deleteComment(commentItemId)
    }

    /**
     * delete a comment from chat
     */
    private fun deleteComment(commentId: String) {
        // Deletes the comment inside the chat identified by liveKeyId; the list changes when the
        // next snapshot arrives.
        chatRepository?.deleteComment(liveKeyId, commentId)
    }

    private fun extractFirstUrl(fullText: String): String {
        val str = SpannableString(fullText)
        val matcher = Patterns.WEB_URL.matcher(str)

        var firstUrl = ""
        while (matcher.find()) {
            firstUrl = str.toString().substring(matcher.start(), matcher.end())
            if (firstUrl.contains("http")) {// stop at the first match that carries a scheme
                break
            }
        }
        return firstUrl
    }

    /** Subscribes to chat snapshots and pinned message updates. */
    private fun subscribeToChat() {
        // Non-live chats subscribe to nothing, because their comments come from the arguments.
        if (isLive) {
            chatRepository?.isLivestream = isLive
            // Each snapshot replaces the cached one and re-renders the list; errors are dropped.
            chatRepository?.observeChats(liveKeyId, object : ChatListener() {
                override fun onSnapshot(snapshot: QuerySnapshot?) {
                    this@ChatFragment.snapshot = snapshot
                    showChatData(snapshot)
                }

                override fun onError(error: FirebaseFirestoreException) {
                    // Errors are ignored
                }
            })

            // Only admins follow the pin document, which supplies both the announcement text and
            // the pinned message id.
            if (isAdmin) {
                chatRepository?.observePin(liveKeyId, object : DocumentListener() {
                    override fun onDocument(docs: DocumentSnapshot) {
                        super.onDocument(docs)
                        // A missing field becomes the text "null" through the string template.
                        val idPinned = "${docs.get("pinned_message_id")}"
                        val titlePin = if (docs.get("title") != null) "${docs.get("title")}" else ""
                        context?.let {
                            setAnnouncement(
                                buildString {
                                    if (titlePin != "") {
                                        append(titlePin)
                                        append(
                                            it.getString(
                                                R.string.message_announcment
                                            )
                                        )
                                    } else {
                                        append(it.getString(R.string.pin_message))
                                        append(
                                            it.getString(
                                                R.string.message_announcment
                                            )
                                        )
                                    }
                                }
                            )
                        }
                        // Re-renders from the cached snapshot only when the pinned id actually
                        // changed, so repeated pin documents with the same id cause no redraw.
                        if (pinnedMessageId != idPinned) {
                            pinnedMessageId = idPinned
                            snapshot?.let { showChatData(it) }
                        }
                    }

                    override fun onError(error: FirebaseFirestoreException) {
                        super.onError(error)
                    }
                })
            }
        }
    }

    /**
     * Updates a [ItemChat] with program metadata.
     */
    private fun fillChatMetadata(itemChat: ItemChat, title: String, desc: String, image: String, url: String, oaStartDate: String) {
        // The item's fields are reused for a link preview: userTitle holds the title, subtitle the
        // description, source the image, language the link URL and region the air start date.
        itemChat.userTitle = title
        itemChat.subtitle = desc
        itemChat.source = image
        itemChat.language = url
        itemChat.region = oaStartDate
    }

    /**
     * With an mdas id the episode is found by a subquery on mdas_id, otherwise by episode_id;
     * parseCampaignLink reads columns 2 (title), 3 (thumbnail), 5 (air start) and 6 (program
     * title), and it closes the cursor.
     */
    private fun queryEpisodeCursor(mdasID: String, episodeID: String): Cursor {
        val db = CatalogDbHelper.getInstance(context).readableDatabase
        return db.query(
            "episodes JOIN programs ON episodes.program_id = programs.program_id",
            arrayOf(
                "episodes.episode_id",
                "episodes.program_id",
                "episodes.title",
                "episodes.thumbnail",
                "episodes.description",
                "episodes.oa_start_date",
                "programs.title"
            ),
            if (mdasID != "") "episodes.episode_id = (SELECT episode_id from episodes where mdas_id = ?)" else "episodes.episode_id = ?",
            if (mdasID != "") arrayOf(mdasID) else arrayOf(episodeID),
            null,
            null,
            null,
            null
        )
    }

    /**
     * parseCampaignLink reads column 0 (episode title), 1 (thumbnail) and 2 (live title) from this
     * cursor and closes it.
     */
    private fun queryLiveCursor(episodeID: String): Cursor {
        val db = CatalogDbHelper.getInstance(context).readableDatabase
        return db.query(
            "episodes_live, lives ON lives.id = episodes_live.program_id",
            arrayOf(
                "episodes_live.title",
                "episodes_live.thumbnail",
                "lives.title",
                "episodes_live.program_id",
                "episodes_live.episode_id",
                "episodes_live.streaming_end_date",
                "episodes_live.share_url",
                "episodes_live.m3u8_url",
                "episodes_live.streaming_start_ts"
            ),
            "episode_id = ?",
            arrayOf(episodeID),
            null,
            null,
            null,
            null
        )
    }

    /**
     * Returns the program's episodes whose streaming end is later than now in milliseconds,
     * grouped to one row per episode id and newest start first; the caller reads only the first
     * row: 0 thumbnail, 1 program title, 2 episode title.
     */
    private fun queryProgramCursor(mProgramID: String): Cursor {
        val db = CatalogDbHelper.getInstance(context).readableDatabase
        return db.query(
            "programs JOIN episodes ON programs.program_id = episodes.program_id LEFT JOIN play_history ON play_history.program_id = episodes.program_id AND (play_history.episode_id = episodes.episode_id OR play_history.episode_id = episodes.mdas_id) LEFT JOIN genre_programs ON genre_programs.program_id = episodes.program_id LEFT JOIN program_genres ON program_genres.program_id = episodes.program_id",
            arrayOf(
                "programs.thumbnail",
                "programs.title AS program_title",
                "episodes.title AS episode_title"
            ),
            "programs.program_id = ? AND episodes.streaming_end_ts > CAST(? AS INTEGER) ",
            arrayOf(mProgramID, System.currentTimeMillis().toString()),
            "episodes.episode_id",
            null,
            "episodes.streaming_start_ts DESC"
        )
    }

    private fun initCloseButton(view: View) {
        closeButton = view.findViewById(R.id.btn_close)
        // Closing is delegated to the listener; the fragment does not remove itself here.
        closeButton?.setOnClickListener { listener?.onClose() }
    }

    private fun initCommentBox(view: View) {
        postButton = view.findViewById(R.id.btn_post_comment)
        postButton?.setOnClickListener { sendComment() }
        commentEditText = view.findViewById(R.id.edt_post_comment)
        // Clicking the editor records its height before the keyboard opens and changes the layout.
        commentEditText?.setOnClickListener { captureKeyboardHeight() }
        commentEditText?.addTextChangedListener(textWatcher)
        // IME DONE runs an empty callback and returns false, so the editor's default handling of
        // the action still happens.
        commentEditText?.let { setEditorAction(it) { } }
        announcementView = view.findViewById(R.id.announcement_view)
        announcementView?.text = announcement
        chatBoxLayout = view.findViewById(R.id.layout_chat_box)
        // The comment box is shown only to admins in a live chat.
        chatBoxLayout?.visibility = if (isAdmin && isLive) View.VISIBLE else View.GONE
    }

    private fun initRecyclerView(view: View) {
        val context = context ?: return
        recyclerView = view.findViewById(R.id.rv_chat)
        recyclerView?.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(context)
        recyclerView?.layoutManager = layoutManager
        // With no item animator, diff updates redraw rows without animation.
        recyclerView?.itemAnimator = null
        adapter = ChatAdapter(context)
        adapter?.pinMode = isAdmin
        adapter?.listener = adapterListener
        adapter?.chatId = liveKeyId
        adapter?.location = location
        adapter?.setEpisodeInfo(episodeId, mdasId, episodeTitle, programId, programTitle)
        recyclerView?.adapter = adapter

        // Live chats start empty and fill from snapshots; otherwise the argument comments are
        // shown at once with the pinned one marked, and the list jumps to the last item
        // (scrollChat ignores -1 for an empty list).
        adapter?.expanded = isLive
        if (!isLive) {
            chatModel?.let { model ->
                markPinned(model.pinMessageId, comments)
            }
            adapter?.updateItems(comments, chatModel)
            scrollChat(false, comments.size - 1)
        }
    }

    private fun initNoCommentImage(view: View) {
        noCommentImage = view.findViewById(R.id.img_no_comment)
    }

    private fun initTapView(view: View) {
        tapView = view.findViewById(R.id.view_tap)
        tapView?.visibility = View.GONE
    }

    /**
     * With an empty adapter, itemCount - 1 is -1 and findLastCompletelyVisibleItemPosition returns
     * NO_POSITION (-1), so an empty list counts as being at the bottom; the cast relies on both
     * layout managers set in this class being LinearLayoutManager.
     */
    private fun isAtBottom(): Boolean {
        var isAtBottom = false
        if (recyclerView != null) {
            val manager = recyclerView?.layoutManager as LinearLayoutManager
            val lastPosition = manager.findLastCompletelyVisibleItemPosition()
            val itemCount = recyclerView?.adapter?.itemCount ?: 0
            isAtBottom = lastPosition >= itemCount - 1
        }
        return isAtBottom
    }

    private fun loadExternService(
        item: ItemChat,
        url: String,
        position: Int
    ) {
        // Fetch Open Graph metadata for the link preview
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // The page is fetched on the IO dispatcher, and the first content attribute of
                    // each og:title, og:image and og:description tag is written into the item
                    // along with the URL.
                    val document = Jsoup.connect(url)
                        .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.79 Safari/537.36 Edge/14.14393")
                        .get()
                    val title = document.select("meta[property=og:title]")
                    val img = document.select("meta[property=og:image]")
                    val desc = document.select("meta[property=og:description]")
                    item.language = url
                    if (!title.equals("")) {
                        item.userTitle = title.first()?.attr("content") ?: ""
                    }
                    if (!img.equals("")) {
                        item.source = img.first()?.attr("content") ?: ""
                    }
                    if (!desc.equals("")) {
                        item.subtitle = desc.first()?.attr("content") ?: ""
                    }
                    item.isHidden = true
                }
                // withContext has returned to the scope's main dispatcher here, so the adapter can
                // be refreshed; any exception skips this refresh, leaving fields already written
                // in place.
                adapter?.notifyItemChanged(position)
            } catch (e: Exception) {
                // The preview stays as it is when loading fails
            }
        }
    }

    private fun parseCampaignLink(
        message: String,
        itemChat: ItemChat,
        url: String
    ) {
        val parts = message.substringBefore("?").split("/").toTypedArray()
        var programId = ""
        var episodeId = ""
        var mid = ""
        var isLive = ""
        var campaignSlug = ""

        val campaigns: ArrayList<Campaign>
        try {
            // /smp/ links with five or six segments carry the program id at index 4; longer ones
            // carry an episode file at index 6, and its name before the first dot is used as the
            // mdas id.
            if (message.contains("/smp/")) {
                if (parts.size == 5 || parts.size == 6) {
                    programId = parts[4]
                } else if (parts.size > 6) {
                    val episode = parts[6]
                    mid = episode.split("\\.".toRegex()).toTypedArray()[0]
                }
            } else if (message.contains("/502Z/")) {
                val mUri = Uri.parse(message)
                programId = mUri.getQueryParameter(paramProgramId) ?: ""
                campaignSlug = mUri.getQueryParameter(paramCampaignLinkId) ?: ""
                mid = mUri.getQueryParameter(paramMdasId) ?: ""
                episodeId = mUri.getQueryParameter(paramEpisodeId) ?: ""
                isLive = mUri.getQueryParameter(paramIsLive) ?: ""
            } else {
                // Other links: four segments end in a program id; with five, index 4 is a campaign
                // slug when the URL contains "campaign", otherwise index 3 is the program id; with
                // more than five, index 5 is an episode file read like the /smp/ case.
                if (parts.size == 4) {
                    programId = parts[3]
                } else {
                    if (parts.size == 5) {
                        if (url.contains("campaign")) {
                            campaignSlug = parts[4]
                        } else {
                            programId = parts[3]
                        }
                    } else if (parts.size > 5) {
                        val episode = parts[5]
                        mid = episode.split("\\.".toRegex()).toTypedArray()[0]
                    }
                }
            }


            var cursor: Cursor? = null
            // Resolution order is program id first, then mdas or episode id, then campaign slug;
            // with none of these the item is left unchanged.
            if (programId == "") {
                if (mid == "" && episodeId == "") {
                    // Only a campaign whose slug matches and whose start and end times strictly
                    // enclose the current time fills the preview, and the first such campaign ends
                    // the search.
                    if (campaignSlug != "") {
                        campaigns = CommonKotlin.getCampaignList()
                        var k = 0
                        while (k < campaigns.size) {
                            val item = campaigns[k]
                            if (item.slugName == campaignSlug) {
                                val current = System.currentTimeMillis()
                                val startDate = AppConfigHelper.parseDate(item.startDate)
                                val endDate = AppConfigHelper.parseDate(item.endDate)
                                if (current > startDate && current < endDate) {
                                    val campaignItems = CommonKotlin.getCampaignList()
                                    val campaign = campaignItems[k]
                                    fillChatMetadata(
                                        itemChat,
                                        campaign.campaignTitle,
                                        campaign.campaignDescription,
                                        campaign.campaignImage,
                                        url,
                                        ""
                                    )
                                    return
                                }
                            }
                            k++
                        }
                    }
                    return
                }

                try {
                    // The live table is used only when isLive is exactly "1" and an episode id is
                    // present; otherwise the episode table is queried by mdas id or episode id.
                    if (isLive == "1" && episodeId != "") {
                        cursor = queryLiveCursor(episodeId)
                        if (cursor.count > 0) {
                            cursor.moveToFirst()
                            var img = ""
                            val imgLive = cursor.getString(1)
                            if (imgLive != null) {
                                // The live thumbnail column is read as a "|"-separated list with
                                // one trailing character: the last character is dropped and the
                                // first entry kept, so "a.jpg|b.jpg|" gives "a.jpg".
                                val str = imgLive.substring(0, imgLive.length - 1)
                                img = str.split("\\|".toRegex()).toTypedArray()[0]
                            }
                            val title = cursor.getString(0)
                            val sub = cursor.getString(2)
                            fillChatMetadata(itemChat, title, sub, img, url, "")
                        }
                    } else {
                        cursor = queryEpisodeCursor(mid, episodeId)
                        if (cursor.count > 0) {
                            cursor.moveToPosition(0)
                            val title = cursor.getString(6)
                            val sub = cursor.getString(2)
                            val img = cursor.getString(3)
                            val date = cursor.getString(5)
                            fillChatMetadata(itemChat, title, sub, img, url, date ?: "")
                        }
                    }
                } finally {
                    // The cursor is closed even when reading a column throws.
                    cursor?.close()
                }
            } else {
                try {
                    cursor = queryProgramCursor(programId)
                    if (cursor.count > 0) {
                        cursor.moveToPosition(0)
                        val title = cursor.getString(1)
                        val sub = cursor.getString(2)
                        val img = cursor.getString(0)
                        fillChatMetadata(itemChat, title, sub, img, url, "")
                    }
                } finally {
                    cursor?.close()
                }
            }
        } catch (e: Exception) {
            // Any parse or query error is printed, and the item keeps whatever fields were already
            // filled.
            e.printStackTrace()
        }
    }

    /** Updates the send button state depending on text input. */
    private fun updateSendButton(s: Editable?) {
        if (s == null) return
        // Whitespace-only text counts as blank, so it disables the button just like empty text.
        val enabled = s.isNotEmpty() && !s.isBlank()
        postButton?.isEnabled = enabled
        val color = resources.getColor(
            if (enabled) R.color.bottom_navigation_clicked else R.color.color_btn_send_comment
        )
        postButton?.setTextColor(color)
    }

    /** Applies the reaction chosen for a chat item. */
    private fun applyReaction(v: View, item: ItemChat) {
        // Prevent double taps while sending
        reactionEnabled = false
        // Maps the tapped reaction view to its reaction id; any other view id falls back to the
        // first reaction.
        val reactionId = when (v.id) {
            R.id.layout_reaction_1 -> CommonKotlin.reactionId1()
            R.id.layout_reaction_2 -> CommonKotlin.reactionId2()
            R.id.layout_reaction_3 -> CommonKotlin.reactionId3()
            R.id.layout_reaction_4 -> CommonKotlin.reactionId4()
            else -> CommonKotlin.reactionId1()
        }

        context?.let {
            // The item id defaults to an empty string when missing, and the item's current
            // userIcon goes along with the chosen reaction id.
            chatRepository?.toggleReaction(
                it,
                liveKeyId,
                item.id ?: "",
                item.userIcon,
                reactionId,
                object : ChatListener() {
                    // Re-renders from the cached chat snapshot, not the one passed in, and then
                    // allows reactions again.
                    override fun onSnapshot(snapshot: QuerySnapshot?) {
                        showChatData(this@ChatFragment.snapshot)
                        reactionEnabled = true
                    }
                }
            )
        }
    }

    /** Records the comment box height while the keyboard is hidden. */
    private fun captureKeyboardHeight() {
        // Skipped while the keyboard is up, so the stored value reflects the editor without the
        // keyboard.
        if (keyboardShown) return
        keyboardHeight = commentEditText?.height ?: 0
    }

    /**
     * Sets the action to run when IME_ACTION is performed.
     */
    private fun setEditorAction(editText: AppCompatEditText, callback: () -> Unit) {
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                callback()
                false
            } else false
        }
    }

    private fun togglePin(idComment: String) {
        // Pinning the already pinned message writes an empty id, which unpins it; pinnedMessageId
        // itself changes only when the pin document update arrives through subscribeToChat.
        val newPinId = if (pinnedMessageId == idComment) "" else idComment
        chatRepository?.updatePinnedMessage(liveKeyId, newPinId)
    }

    /** Marks pinned comment in the list. */
    private fun markPinned(pin: String, itemChats: ArrayList<ItemChat>) {
        // Each item's flag becomes whether its id equals pin, so an empty or unknown pin id clears
        // the flag on items with a real id.
        itemChats.forEach { it.isFlagged = it.id == pin }
    }

    /** Handles URL found in message and fetches metadata. */
    private fun handleUrlInMessage(itemChat: ItemChat, position: Int) {
        val message = itemChat.message ?: ""
        // Splits the message into whitespace-separated words; the first word whose extracted URL
        // matches the web pattern decides the preview, and later words are ignored.
        val parts = message.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }
        for (part in parts) {
            val extractedUrl = extractFirstUrl(part)
            if (Patterns.WEB_URL.matcher(extractedUrl).matches()) {
                // App links (site host, one-link host or app scheme) are resolved from local data,
                // while any other URL is fetched from the web.
                if (extractedUrl.contains(videoSiteDomain) ||
                    extractedUrl.contains(oneLinkDomain) ||
                    extractedUrl.contains(appScheme)
                ) {
                    parseCampaignLink(extractedUrl, itemChat, extractedUrl)
                } else {
                    loadExternService(itemChat, extractedUrl, position)
                }
                break
            }
        }
    }

    /** Scrolls chat list to given position. */
    private fun scrollChat(isSmooth: Boolean, position: Int) {
        // Negative positions, such as -1 from an empty list, are ignored.
        if (position < 0) return
        if (isSmooth) recyclerView?.smoothScrollToPosition(position)
        else recyclerView?.scrollToPosition(position)
    }

    private fun adjustCommentHeight() {
        val currentLine = getCurrentLine(commentEditText)
        // When the cursor reaches the fourth line, the editor's current height becomes its max
        // height, so further lines scroll inside the editor instead of growing it.
        if (currentLine == maxLineCount && commentEditText?.maxHeight != commentEditText?.height && !maxHeightApplied) {
            commentEditText?.maxHeight = commentEditText?.height ?: Int.MAX_VALUE
            maxHeightApplied = true
        }
    }

    /**
     * Returns the line the cursor is on, or -1 when it is unknown.
     */
    fun getCurrentLine(editText: AppCompatEditText?): Int {
        editText ?: return -1

        // Offset of the cursor in the editor currently
        val selectionOffset: Int = Selection.getSelectionStart(editText.text)

        // Layout of the EditText
        val layout: Layout? = editText.layout

        // Line number of the cursor
        return if (selectionOffset != -1 && layout != null) layout.getLineForOffset(selectionOffset) else -1
    }

    /** Sends the current comment text to Firestore. */
    private fun sendComment() {
        lifecycleScope.launch {
            // Only non-blank trimmed text is posted, under the streamer name from preferences,
            // with the admin flag as the moderator value and the current time.
            if (commentEditText?.text?.trim().toString().isNotEmpty() ?: false) {
                val newPost = ChatPost()
                    .withUserName(streamerName)
                    .withMessage(commentEditText?.text?.trim().toString())
                    .withModerator(isAdmin)
                    .withCreatedAt(Timestamp.now())

                val postMap = newPost.toMap()

                // No completion listener is passed; the new comment appears through the chat
                // snapshot subscription.
                chatRepository?.addComment(liveKeyId, postMap, null)

                commentEditText?.setText("")
                CommonKotlin.hideKeyboard(view, context)
                // After clearing the editor and hiding the keyboard, it waits 200 ms and then
                // jumps to the last adapter item.
                delay(200)
                scrollChat(false, adapter?.itemCount?.minus(1) ?: 0)
            }
        }
    }

    /** Shows the delete/pin dialog for a given message. */
    private fun showDeleteDialog(view: View, commentId: String) {
        context?.let { context ->
            popupDialog = Dialog(context)
            val inflater = LayoutInflater.from(context)
            val layout = RelativeLayout(context)
            val v2 = inflater.inflate(R.layout.delete_comment_layout, null)
            val deleteLay = v2.findViewById<RelativeLayout>(R.id.delete_layout)
            val background = v2.findViewById<View>(R.id.overlay_view)
            val pinLayout = v2.findViewById<RelativeLayout>(R.id.pin_layout)
            val pinTxt = v2.findViewById<TextView>(R.id.pin_txt)
            // Delete is hidden for non-live chats, and the pin label switches to the unpin text
            // when this comment is the pinned one.
            if (!isLive) {
                deleteLay.visibility = View.GONE
            }
            if (pinnedMessageId == commentId) {
                pinTxt.text = getString(R.string.un_pin_message_txt)
            }
            pinLayout.setOnClickListener {
                togglePin(commentId)
                popupDialog?.dismiss()
            }
            // Tapping the overlay outside the options dismisses the dialog without any action.
            background.setOnClickListener { popupDialog?.dismiss() }
            deleteLay.setOnClickListener {
                requestDeleteComment(commentId)
                popupDialog?.dismiss()
            }
            layout.addView(v2)
            popupDialog?.setContentView(layout)
            // A transparent background with no dimming keeps the chat visible behind the options.
            popupDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            popupDialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Tablet episode screens dock the dialog right at the list's width and full height;
            // tablet program screens dock it at the bottom with height = screen height − thumbnail
            // height − 37, e.g. 1600 − 400 − 37 = 1163 px, and skip sizing when no thumbnail is
            // set; phones use the list width at full height.
            if (CommonKotlin.isTabletLayout()) {
                if (context is EpisodeDetailActivity) {
                    popupDialog?.window?.setGravity(Gravity.RIGHT)
                    popupDialog?.window?.setLayout(
                        view.width,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                } else if (context is ProgramDetailActivity) {
                    popupDialog?.window?.setGravity(Gravity.BOTTOM)
                    thumbnail?.let { thumbnail ->
                        val displayMetrics = resources.displayMetrics
                        popupDialog?.window?.setLayout(
                            view.width,
                            displayMetrics.heightPixels - thumbnail.height - 37
                        )
                    }
                }
            } else {
                popupDialog?.window?.setLayout(
                    view.width,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            popupDialog?.show()
        }
    }

    /** Renders the chat list from a [QuerySnapshot]. */
    private fun showChatData(querySnapshot: QuerySnapshot?) {
        // A snapshot with documents renders in a coroutine; a missing or empty one shows the
        // empty-state image and clears the list at once.
        if (querySnapshot != null && querySnapshot.documents?.isNotEmpty() == true) {
            lifecycleScope.launch {
                // Local reaction rows for this chat are read first and the cursor is closed after
                // the adapter update.
                val liveReaction = context?.let { chatRepository?.queryReactions(it, liveKeyId) }
                noCommentImage?.visibility = View.GONE
                // The bottom state is read before the update, because afterwards the new last item
                // may be off screen.
                val isAtBottom = isAtBottom()

                val newItemChats: ArrayList<ItemChat> = ArrayList(mapDocuments(querySnapshot.documents, liveReaction))
                markPinned(pinnedMessageId, newItemChats)

                // Keep previously loaded metadata (source/subtitle/language/region) for the same message
                if (newItemChats.isNotEmpty() && chatList.isNotEmpty()) {
                    // Matches by message text alone and also copies region, so two equal messages
                    // both take the preview of the first matching old item.
                    for (newItem in newItemChats) {
                        for (old in chatList) {
                            if (newItem.message == old.message) {
                                newItem.language = old.language
                                newItem.userTitle = old.userTitle
                                newItem.source = old.source
                                newItem.subtitle = old.subtitle
                                newItem.region = old.region
                                break
                            }
                        }
                    }
                }

                chatList.clear()
                chatList.addAll(newItemChats)

                adapter?.updateItemsWithDiff(newItemChats)
                liveReaction?.close()
                var position = newItemChats.size - 1
                // On tablets with a pending reaction, the selected row is kept in view instead of
                // the last one.
                if (CommonKotlin.isTabletLayout() && CommonKotlin.hasPendingReaction()) {
                    position = CommonKotlin.getSelectedPosition()
                }
                if (shouldScroll) {
                    scrollChat(false, position)
                    shouldScroll = false
                } else if (isAtBottom) {
                    scrollChat(true, position)
                }
            }
        } else {
            noCommentImage?.visibility = View.VISIBLE
            chatList.clear()
            adapter?.updateItemsWithDiff(ArrayList())
        }
    }

    /** Converts Firestore documents to [ItemChat] list applying reactions. */
    private fun mapDocuments(documentSnapshots: List<DocumentSnapshot>, reactionLocal: Cursor?): List<ItemChat> {
        val items = ArrayList<ItemChat>()
        for (snapshot in documentSnapshots) {
            val data = snapshot.data
            // created_at and the four reaction counts are cast directly, so a document where they
            // are missing or of another type throws.
            val timestamp = data?.get("created_at") as Timestamp
            val date = timestamp.toDate()
            val id = snapshot.id
            // A missing message or user name becomes the text "null" through toString.
            val msg = data?.get("message").toString()
            val user = data?.get("user_name").toString()
            val r1 = data?.get("reaction_1") as Long
            val r2 = data?.get("reaction_2") as Long
            val r3 = data?.get("reaction_3") as Long
            val r4 = data?.get("reaction_4") as Long
            items.add(
                ItemChat(id, msg, user, r1, r2, r3, r4, date, "", 0)
            )
        }

      // The cursor is walked once, and each row whose first column equals an item id sets that
      // item's userIcon from the second column.
      reactionLocal?.let {
          while (it.moveToNext()) {
              items.forEach { item ->
                  if (it.getString(0).equals(item.id)) {
                      item.userIcon = it.getString(1)
                  }
              }
          }
      }
      return items
    }

    /** Indicates whether popup dialog is visible. */
    fun isDialogShowing(): Boolean {
        return popupDialog?.isShowing ?: false
    }

    /** Re-shows the reaction or delete dialog once the list has been laid out again. */
    fun reshowReactionDialog(isReactionDialogShowing: Boolean, isDeleteDialogShowing: Boolean) {
        // Installs a new layout manager whose completed layouts reopen the pending dialog; the
        // early returns leave the pending flag set, so a later layout pass can try again.
        recyclerView?.layoutManager = object : LinearLayoutManager(activity, VERTICAL, false) {
            override fun onLayoutCompleted(state: RecyclerView.State) {
                super.onLayoutCompleted(state)
                if (CommonKotlin.hasPendingReaction()) {
                    if (isReactionDialogShowing) {
                        val view = this@ChatFragment.adapter?.highlightedItemView ?: return
                        showItemMenu(
                            view,
                            CommonKotlin.getSelectedPosition()
                        )
                    } else {
                        if (!isDeleteDialogShowing) return
                        val view = this@ChatFragment.adapter?.highlightedItemView ?: return
                        val position = CommonKotlin.getSelectedPosition()
                        // Guards against the selected position falling outside the current
                        // snapshot list.
                        if (chatList.isEmpty() || position >= chatList.size) return
                        val id = chatList[position].id
                        this@ChatFragment.showDeleteDialog(view, id ?: "")
                    }
                    // Cleared only after a dialog was shown, so the dialog is restored once.
                    CommonKotlin.setReactionPending(false)
                }
            }
        }
    }

    /** Sets the listener notified when the chat opens, hides or closes. */
    fun setListener(listener: ChatStateListener?) {
        this.listener = listener
    }

    fun setLocation(location: String) {
        this.location = location
    }

    /** Sets the episode thumbnail view used when sizing dialogs. */
    fun setThumbnail(thumbnail: AppCompatImageView) {
        this.thumbnail = thumbnail
    }

    /** Updates the announcement text. */
    fun setAnnouncement(title: String) {
        announcement = title
        // An empty title falls back to the pin label plus the announcement suffix, which needs an
        // attached context; the view is updated if it exists, otherwise initCommentBox applies the
        // text later.
        if (title == "") {
            context?.let {
                announcement = it.getString(R.string.pin_message) + "" + it.getString(R.string.message_announcment)
            }
        }
        announcementView?.text = announcement
    }

    /** Applies the reaction tapped on a chat item. */
    fun showItemMenu(chatView: View, position: Int) {
        // The position indexes chatList, the list built from live snapshots, and an out-of-range
        // position throws.
        val chat = chatList.get(position)
        if (reactionEnabled) applyReaction(chatView, chat)
    }

    /** Sets the chat model and marks its pinned message. */
    fun setChatModel(model: ChatModel?) {
        // Seeds pinnedMessageId and refreshes the argument comments in the adapter if the view
        // already exists.
        chatModel = model
        chatModel?.let { model ->
            pinnedMessageId = model.pinMessageId
            markPinned(model.pinMessageId, comments)
            adapter?.updateItems(comments, chatModel)
        }
    }

    /** Closes the pop-up dialog if showing. */
    fun dismissDialog() {
        if (popupDialog?.isShowing == true) {
            popupDialog?.dismiss()
        }
    }

    /** Initializes all views after inflation. */
    private fun initView(view: View) {
        initCloseButton(view)
        initCommentBox(view)
        initRecyclerView(view)
        initNoCommentImage(view)
        initTapView(view)
        // Must run after initTapView, because it reads tapView.
        setClickListeners(view)
    }

    /** Binds click listeners for root views. */
    private fun setClickListeners(view: View) {
        tapView?.setOnClickListener(closeClickListener)
        // Tapping the chat root also closes the keyboard.
        view.setOnClickListener(closeClickListener)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // On tablet layouts a configuration change dismisses an open dialog; reshowReactionDialog
        // can reopen it after the next layout.
        if (CommonKotlin.isTabletLayout()) {
            if (popupDialog?.isShowing == true) {
                popupDialog?.dismiss()
            }
        }
        // Hide the keyboard when rotating to landscape.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && keyboardShown) {
            CommonKotlin.hideKeyboard(view, context)
            keyboardShown = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The argument keys read here match the ones written by newInstance.
        isLive = arguments?.getBoolean("is_live", false) ?: false
        liveKeyId = arguments?.getString("live_key_id") ?: ""
        isAdmin = arguments?.getBoolean("is_admin", false) ?: false
        streamerName = prefs.getString("streamer_name", "") ?: ""
        episodeId = arguments?.getString("episodeId") ?: ""
        mdasId = arguments?.getString("mdasId") ?: ""
        episodeTitle = arguments?.getString("episodeTitle") ?: ""
        programId = arguments?.getString("programId") ?: ""
        programTitle = arguments?.getString("programTitle") ?: ""

        chatModel = arguments?.getParcelable("chat-model")
        chatModel?.let { pinnedMessageId = it.pinMessageId }
        comments.clear()
        val items = arguments?.getParcelableArrayList<ItemChat>("comments")
        if (items != null) comments.addAll(items)
        // Admin rights are dropped unless liveKeyId equals CommonKotlin.lastSearchQuery for a
        // non-live chat or CommonKotlin.rankingIds for a live one.
        if ((!isLive && liveKeyId != CommonKotlin.lastSearchQuery) || (isLive && liveKeyId != CommonKotlin.rankingIds)) {
            isAdmin = false
        }
        chatRepository = ChatManager()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_chat, container, false)
        initView(view)
        // Registered on each view creation and removed in onDestroyView, so it never outlives the
        // view.
        view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        // onOpen fires each time the view is created; onHide and onClose follow in onDestroyView
        // and onDestroy.
        listener?.onOpen()
        return view
    }

    override fun onDestroy() {
        // Listeners are removed again in case destruction follows without a matching pause.
        chatRepository?.removeListeners()
        listener?.onClose()
        CommonKotlin.hideKeyboard(commentEditText, context)
        super.onDestroy()
    }

    override fun onDestroyView() {
        view?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        listener?.onHide()
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Snapshot listeners are detached on pause and attached again by subscribeToChat in
        // onResume.
        chatRepository?.removeListeners()
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            // The first resume waits 200 ms before subscribing while shouldScroll is still true.
            if (shouldScroll) {
                delay(200)
            }
            subscribeToChat()
        }
    }

    /**
     * Keys written here must stay in step with the ones read in onCreate; comments and model have
     * defaults for callers that have none.
     */
    companion object Factory {
        /**
         * Creates a [ChatFragment] with provided arguments.
         */
        fun newInstance(
            liveKeyId: String,
            isAdmin: Boolean,
            isLive: Boolean,
            episodeId: String,
            mdasId: String,
            episodeTitle: String,
            programId: String,
            programTitle: String,
            comments: ArrayList<ItemChat> = ArrayList(),
            model: ChatModel? = null
        ): ChatFragment {
            val fragment = ChatFragment()
            val bundle = Bundle()
            bundle.putString("live_key_id", liveKeyId)
            bundle.putBoolean("is_admin", isAdmin)
            bundle.putBoolean("is_live", isLive)
            bundle.putString("episodeId", episodeId)
            bundle.putString("mdasId", mdasId)
            bundle.putString("episodeTitle", episodeTitle)
            bundle.putString("programId", programId)
            bundle.putString("programTitle", programTitle)
            bundle.putParcelableArrayList("comments", comments)
            bundle.putParcelable("chat-model", model)
            fragment.arguments = bundle
            return fragment
        }
    }

}

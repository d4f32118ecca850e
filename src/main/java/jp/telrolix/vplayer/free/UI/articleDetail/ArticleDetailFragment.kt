/*
 * Shows one article, picked by the id in the fragment's arguments, in a scrolling detail screen.
 * The article HTML goes into a WebView, and the linked program and episode come from the local
 * catalog database. Share buttons and episode cards are wired in initView, which runs while the
 * view is created. bindArticle then fills the view after onViewCreated. Fields such as
 * programTitle, episodeTitle and contentId are set by the database loads and read later by the
 * binding, scroll, share and tracking code. A null contentId means no linked episode was found,
 * and the episode-related code checks it before acting.
 */
package jp.telrolix.vplayer.free.UI.articleDetail

import android.content.Intent
import android.content.res.Configuration
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.squareup.picasso.Picasso
import java.text.Format
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.regex.Pattern
import jp.telrolix.vplayer.free.BaseFragment
import jp.telrolix.vplayer.free.CatalogDbHelper
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.Model.ContentItem
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.ShareIntentBuilder
import jp.telrolix.vplayer.free.TrackingActivityChooserActivity
import jp.telrolix.vplayer.free.UI.EpisodeDetail.EpisodeDetailActivity
import jp.telrolix.vplayer.free.UI.View.CustomScrollView
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.NetworkUtils
import kotlin.jvm.JvmStatic

/**
 * A simple [Fragment] subclass.
 */
class ArticleDetailFragment : BaseFragment() {
    private var shareUrl: String? = null
    /**
     * Holds the episode's mdas_id from loadEpisode. It stays null until a matching episode row is
     * found, and handleScroll, openEpisodeDetail and loadEpisodeFromDb all check it before showing
     * or opening the episode.
     */
    private var contentId: String? = null

    private var shareButton: AppCompatImageView? = null
    private var facebookButton: AppCompatImageView? = null
    private var twitterButton: AppCompatImageView? = null
    private var lineButton: AppCompatImageView? = null

    private var article: ContentItem? = null
    private var bodyWebView: WebView? = null
    private var scrollView: CustomScrollView? = null
    private var episodeLayout: ConstraintLayout? = null
    private var topEpisodeLayout: ConstraintLayout? = null
    private var articleTitleView: AppCompatTextView? = null
    private var relatedVideoView: AppCompatTextView? = null
    private var programDetailTitleView: AppCompatTextView? = null
    private var dateView: AppCompatTextView? = null

    /**
     * Set only when the article carries a non-empty program id, otherwise it stays empty and is
     * logged that way by trackEpisodeSelect.
     */
    private var programId = ""
    private var thumbnailUrl: String? = ""
    private var episodeTitle: String? = ""
    private var programTitle: String? = ""

    private var articleId = ""

    companion object {
        @JvmStatic
        fun newInstance(articleId: String, isComeFromDeepLink: Boolean): ArticleDetailFragment {
            val fragment = ArticleDetailFragment()
            val args = Bundle()
            args.putString("article_id", articleId)
            args.putBoolean("isComeFromDeepLink", isComeFromDeepLink)
            fragment.arguments = args
            return fragment
        }
    }


    private fun loadEpisode(db: SQLiteDatabase, mdasID: String) {

        // The subquery maps the given mdas_id to an episode_id, and the join attaches that
        // episode's program title. Only columns 1, 2, 3 and 5 are read below; column 5 is the
        // mdas_id that becomes contentId.
        val cursor = db.query(
                "episodes JOIN programs ON episodes.program_id = programs.program_id",
                arrayOf("episodes.program_id", "programs.title", "episodes.title", "episodes.thumbnail", "episodes.episode_id", "episodes.mdas_id"),
                "episodes.episode_id = (SELECT episode_id from episodes where mdas_id = ?)",
                arrayOf(mdasID),
                null, null, null, null
        )

        // With no match the fields keep their earlier values, so contentId stays null and the
        // episode views stay hidden.
        if (cursor.count > 0) {
            cursor.moveToFirst()
            // This overwrites any title loadProgram set, because loadEpisodeFromDb calls
            // loadProgram first and this method second.
            programTitle = cursor.getString(1)
            episodeTitle = cursor.getString(2)
            thumbnailUrl = cursor.getString(3)
            contentId = cursor.getString(5)
        }

        cursor.close()
    }

    private fun loadProgram(db: SQLiteDatabase, programId: String) {
        val cursor = db.query("programs",
                arrayOf("programs.title"),
                "programs.program_id = ?",
                arrayOf(programId),
                null, null, null, null
        )

        if (cursor.count > 0) {
            cursor.moveToFirst()
            programTitle = cursor.getString(0)
        }

        cursor.close()
    }

    private fun findArticle(articleId: String): ContentItem? {
        for (item in CommonKotlin.getArticles()) {
            // The match is exact and case sensitive. The first article with this id wins, and null
            // is returned when the list has none.
            if (item.ids.equals(articleId, ignoreCase = false)) {
                return item
            }
        }
        return null
    }

    private fun loadEpisodeFromDb() {
        val db = CatalogDbHelper.getInstance(context).readableDatabase

        // The program lookup runs before the episode lookup, so when both exist the episode's
        // program title is the one kept.
        val programId = article?.programId
        if (programId != null && programId.isNotEmpty()) {
            this.programId = programId
            loadProgram(db, programId)
        }

        val episodeId = article?.episodeId
        if (episodeId != null && episodeId.isNotEmpty()) {
            loadEpisode(db, episodeId)
            // The cards are shown and bound only if loadEpisode found a row. The top card is bound
            // too, but handleScroll decides when it becomes visible.
            contentId?.let {
                relatedVideoView?.visibility = View.VISIBLE
                episodeLayout?.visibility = View.VISIBLE
                bindEpisodeView(episodeLayout!!)
                bindEpisodeView(topEpisodeLayout!!)
            }
        }
    }

    private fun bindDate() {
        val outputFormat: Format = SimpleDateFormat("yyyy.MM.dd")
        // A missing date is passed as an empty string. The result is shown as a four-digit year,
        // month and day joined by dots.
        dateView?.text = outputFormat.format(CommonKotlin.toMillis(article?.date ?: "", CommonKotlin.dateFormatter()))
    }

    private fun bindEpisodeView(view: View) {
        val thumbnailView = view.findViewById<View>(R.id.img_thumbnail) as AppCompatImageView
        val programNameView = view.findViewById<View>(R.id.tv_program_name) as AppCompatTextView
        val episodeTitleView = view.findViewById<View>(R.id.tv_episode_title) as AppCompatTextView

        // An empty or null thumbnail skips Picasso, so the image view keeps whatever it already
        // showed. A failed load falls back to the placeholder.
        if (thumbnailUrl != null && thumbnailUrl!!.isNotEmpty()) {
            Picasso.get().load(thumbnailUrl)
                    .placeholder(R.drawable.place_holder)
                    .fit().centerCrop()
                    .error(R.drawable.place_holder).into(thumbnailView)
        }
        programNameView.text = programTitle
        episodeTitleView.text = episodeTitle
    }

    /**
     * Swaps the in-page episode card for the pinned top card. Once the scroll offset reaches the
     * card's y position, the card is hidden and the top copy is shown. Above that point, the swap
     * back happens only while scrolling upward (scrollY below oldScrollY), so a small downward
     * move does not make the cards flicker.
     */
    private fun handleScroll(view: CustomScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        if (contentId != null) {
            if ((scrollView?.scrollY ?: 0).toFloat() >= (episodeLayout?.y ?: 0f)) {
                episodeLayout?.visibility = View.INVISIBLE
                topEpisodeLayout?.visibility = View.VISIBLE
            } else if ((scrollView?.scrollY ?: 0).toFloat() <= (episodeLayout?.y ?: 0f)) {
                if (scrollY < oldScrollY) {
                    episodeLayout?.visibility = View.VISIBLE
                    topEpisodeLayout?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * The store app is tried first through the market scheme. If no activity handles it, the
     * store's web page is opened with the same package id.
     */
    private fun openMarket(appPackageName: String?) {
        if (appPackageName != null) {
            try {
                startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName"))
                )
            } catch (e: android.content.ActivityNotFoundException) {
                startActivity(
                        Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                        )
                )
            }
        }
    }

    private fun openEpisodeDetail(view: View?) {
        if (contentId != null) {
            trackEpisodeSelect()
            // The episode screen is addressed by a URI whose scheme is "episode" and whose body is
            // the contentId.
            context?.startActivity(
                    Intent(context, EpisodeDetailActivity::class.java)
                            .setData(Uri.fromParts("episode", contentId ?: "", null))
            )
        }
    }

    /**
     * These listeners are created with the fragment and reused for every button, so onShareClick
     * tells the buttons apart by view id.
     */
    private val shareClickListener = View.OnClickListener { v -> onShareClick(v) }

    private val episodeClickListener = View.OnClickListener { v -> openEpisodeDetail(v) }

    private fun onShareClick(v: View?) {
        if (programTitle != null) {
            // shareUrl is null only before bindArticle has run. In that case the text omits the
            // link line.
            val shareText: String = if (shareUrl == null)
                programTitle + "\n" + "サンプル放送局の人気番組を無料配信中！『サンプル動画』"
            else
                programTitle + "\n" + "サンプル放送局の人気番組を無料配信中！『サンプル動画』" + "\n" + shareUrl

            var packageName: String? = null
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"

            // The tracking parameters are added straight onto the end of the text with a leading
            // ampersand. For example, the button with id btn_sns_fb yields
            // "...&utm_medium=facebook" and picks a fixed package, so shareToApp is used. The
            // plain share button keeps "common" and no package, so the chooser opens.
            var utmMedium = "&utm_medium=common"

            if (v != null) {
                if (v.id == R.id.btn_sns_fb) {
                    utmMedium = "&utm_medium=facebook"
                    packageName = "com.facebook.katana"
                } else if (v.id == R.id.btn_sns_twitter) {
                    utmMedium = "&utm_medium=twitter"
                    packageName = "com.twitter.android"
                } else if (v.id == R.id.btn_sns_line) {
                    utmMedium = "&utm_medium=line"
                    packageName = "jp.naver.line.android"
                }

                val fullText = "$shareText&utm_source=txvideo&utm_campaign=app$utmMedium"
                intent.putExtra(Intent.EXTRA_TEXT, fullText)

                // The final text is stored in NetworkUtils before any activity starts, so it is in
                // place when another component reads it.
                NetworkUtils.setShareText(fullText)

                if (packageName != null) {
                    shareToApp(intent, packageName)
                } else {
                    NetworkUtils.setShareMessage(CommonKotlin.buildShareMessage(fullText))
                    showShareChooser(intent)
                }

            } else {
                // With no clicked view, the common medium and the chooser are always used.
                val fullText = shareText + "&utm_source=txvideo&utm_campaign=app&utm_medium=common"
                intent.putExtra(Intent.EXTRA_TEXT, fullText)
                NetworkUtils.setShareText(fullText)
                NetworkUtils.setShareMessage(CommonKotlin.buildShareMessage(fullText))
                showShareChooser(intent)
            }

        }
    }

    private fun configureActivity() {
        (context as MainActivity).setTitleResource(R.string.empty)
        (context as MainActivity).updateBottomNavVisibility(true)
        (context as MainActivity).updateActionBarVisibility(false)
        trackViewArticle()
    }

    private fun shareToApp(shareIntent: Intent, appPackageName: String) {
        // The share is logged before the install check, so it is counted even when the user ends
        // up at the store.
        trackShare(appPackageName)
        if (NetworkUtils.isAppInstalled(context, appPackageName)) {
            shareIntent.setPackage(appPackageName)
            // The share is sent only if the app is installed and the package-restricted intent
            // resolves to an activity. Otherwise control falls through to openMarket.
            if (context?.packageManager != null && context?.packageManager?.let { shareIntent.resolveActivity(it) } != null) {
                startActivity(shareIntent)
                return
            }
        }
        openMarket(appPackageName)
    }

    private fun showShareChooser(shareIntent: Intent) {
        // An empty package name maps to the "other" media value in trackShare.
        trackShare("")
        NetworkUtils.setSharing(true)
        ShareIntentBuilder(requireContext())
                .setIntent(shareIntent)
                .setChooserActivity(TrackingActivityChooserActivity::class.java)
                .setChooserTitle(androidx.appcompat.R.string.abc_shareactionprovider_share_with)
                .startChooser()
    }

    /**
     * Changes only the first h2 whose class text lacks "entry_detail_outsite_title" into an h3,
     * then stops because of the break. Headings with that marker are skipped. Because
     * String.replace replaces every copy of the matched text, identical duplicate headings all
     * change together.
     */
    private fun replaceHeadings(body: String): String {
        var newBody = body
        val p = Pattern.compile("<h2 class=(.*?)</h2>")
        val m = p.matcher(body)
        while (m.find()) {
            val oldHeading = m.group(1)
            if (oldHeading!!.contains("entry_detail_outsite_title")) {
                continue
            }

            // The group covers everything from after "class=" up to the closing tag, so this
            // rebuilds the exact original heading text to search for.
            val newHeading = "<h2 class=$oldHeading</h2>"
            val newHeading2 = "<h3 class=$oldHeading</h3>"
            newBody = newBody.replace(newHeading, newHeading2)
            break
        }
        return newBody
    }

    private fun trackEpisodeSelect() {
        HashMap<String, Any?>()
            .also {
                it["article_id"] = article?.ids
                it["article-title"] = article?.title ?: ""
                it["program-id"] = programId
                it["program-title"] = programTitle ?: ""
                it["episode-title"] = episodeTitle  ?: ""
                it["content-id"] = contentId ?: ""
                it["screen_type"] = "article_detail"
            }
            .also { AnalyticsEvents.logEventWithLocation(context,
                    "select", "article_detail", it as HashMap<String, Any>, false) }
    }

    private fun trackShare(appPackageName: String) {
        // The checks run in order and use substring matching, so a package containing "line" but
        // none of the earlier words is reported as "line". An empty name yields "other".
        val media = when {
            appPackageName.contains("facebook") -> "facebook"
            appPackageName.contains("twitter") -> "twitter"
            appPackageName.contains("line") -> "line"
            else -> "other"
        }

        HashMap<String, Any?>()
            .also {
                it["content-type"] = "article"
                it["content-id"] = article?.ids
                it["media"] = media
            }
            .also {
                AnalyticsEvents.logEventWithLocation(context,
                        "select_share",
                        "article_detail",
                        it as HashMap<String, Any>,
                        true)
            }
    }

    private fun trackViewArticle() {
        HashMap<String, Any?>()
            .also {
                it["content-id"] = article?.ids
                it["article-title"] = article?.title ?: ""
                it["screen_type"] = "article_detail"
            }
            .also {
                AnalyticsEvents.logEventWithLocation(context,
                        "view_article_detail",
                        "", it as HashMap<String, Any>, true)
            }
    }

    private fun bindArticle() {
        // onCreate has already scheduled a back press when no article was found, so binding is
        // skipped.
        if (article == null) {
            return
        }

        // The order matters. The database loads must finish before programDetailTitleView reads
        // programTitle at the end.
        loadArticleBody()
        loadEpisodeFromDb()
        bindDate()

        // The share link is a resource prefix followed by the article's ids.
        shareUrl = context?.getString(R.string.https_onelink) +
                article?.ids

        programDetailTitleView?.text = programTitle
    }

    private fun loadArticleBody() {
        // Root-relative image sources such as src="/x.png" are made absolute with a host string
        // from resources. The HTML is loaded with a null base URL, so those paths would not point
        // at the site otherwise.
        val body = (article?.body?.replace("src=\"/", "src=\"" + context?.getString(R.string.https_banana) + "/") ?: "")

        val htmlData = (
                "<div>" +
                        "<style>" +
                        "img{width:100%; height:auto}" +
                        "</style> " +
                        replaceHeadings(body).replace("<small>INFORMATION</small>",
                                " <small style=\"color:rgb(156, 156, 156);\">INFORMATION</small>") +
                        "</div>")
        bodyWebView?.loadDataWithBaseURL(null, htmlData, "text/html", "utf-8", null)
    }

    /**
     * Called from onCreateView, which runs after onCreate has resolved article, so the title can
     * be set here. All four share buttons use the same listener.
     */
    private fun initView(view: View) {
        shareButton = view.findViewById<View>(R.id.btn_share) as AppCompatImageView
        facebookButton = view.findViewById<View>(R.id.btn_sns_fb) as AppCompatImageView
        twitterButton = view.findViewById<View>(R.id.btn_sns_twitter) as AppCompatImageView
        lineButton = view.findViewById<View>(R.id.btn_sns_line) as AppCompatImageView

        shareButton?.setOnClickListener(shareClickListener)
        facebookButton?.setOnClickListener(shareClickListener)
        twitterButton?.setOnClickListener(shareClickListener)
        lineButton?.setOnClickListener(shareClickListener)

        articleTitleView = view.findViewById(R.id.tv_article_title)
        relatedVideoView = view.findViewById(R.id.tv_watch_related_video)
        programDetailTitleView = view.findViewById(R.id.tv_program_detail_title)
        dateView = view.findViewById(R.id.tv_date)

        episodeLayout = view.findViewById(R.id.layout_article_episode)
        episodeLayout?.setOnClickListener(episodeClickListener)
        topEpisodeLayout = view.findViewById(R.id.layout_top_article_episode)
        topEpisodeLayout?.setOnClickListener(episodeClickListener)

        // The pinned top card is raised by three density-independent pixels, converted to pixels,
        // so it draws above the scrolled content.
        topEpisodeLayout?.elevation = AppConfigHelper.dpToPx(context, 3f)

        bodyWebView = view.findViewById(R.id.wv_body)
        // Nested scrolling lets the WebView pass its scroll to the enclosing CustomScrollView,
        // whose offset handleScroll watches.
        bodyWebView?.isNestedScrollingEnabled = true

        scrollView = view.findViewById(R.id.scrollView)
        scrollView?.setScrollViewListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            handleScroll(v, scrollX, scrollY, oldScrollX,
                    oldScrollY)
        }

        articleTitleView?.text = article?.title
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The current configuration is applied with the fragment's view once the activity exists.
        // onConfigurationChanged later re-applies it with the new values.
        context?.resources?.configuration?.let {
            applyConfiguration(it, view)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyConfiguration(newConfig, view)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.getString("article_id").let {
            articleId = it ?: ""
        }
        val isComeFromDeepLink = arguments?.getBoolean("isComeFromDeepLink") ?: false

        // This result gates the whole screen. bindArticle, onResume and onHiddenChanged all return
        // early while it is null.
        article = findArticle(articleId)

        // The back press does not stop this lifecycle. bindArticle, onResume and onHiddenChanged
        // each return early when article is null. It is posted: onCreate runs inside the
        // transaction that adds this fragment, and a pop can't run while that one executes.
        if (article == null) {
            val host = activity as MainActivity?
            android.os.Handler(android.os.Looper.getMainLooper()).post { host?.onBackPressed() }
        }

        // Only fragments opened from a deep link log a push selection, using the article id and
        // title, or an empty title when the article is missing.
        if (isComeFromDeepLink) {
            val snsMap: HashMap<String, Any?> = HashMap()
            val bundle = CommonKotlin.buildLogParams("article", articleId, article?.title ?: "", "")
            AnalyticsEvents.logSelectPush(context, bundle)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is not attached here. The container only supplies layout parameters.
        val view = inflater.inflate(R.layout.fragment_detail_article, container, false)
        initView(view)
        return view
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (article == null) return
        // Showing a hidden fragment again reconfigures the host bars and logs another article
        // view.
        if (!hidden) {
            configureActivity()
        }
    }

    override fun onResume() {
        super.onResume()
        if (article == null) return
        // A fragment resumed while hidden waits for onHiddenChanged before it configures the
        // activity.
        if (!isHidden) {
            configureActivity()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Binding happens after initView has assigned the view fields, so the WebView, date and
        // episode views exist by the time they are filled.
        bindArticle()
    }
}

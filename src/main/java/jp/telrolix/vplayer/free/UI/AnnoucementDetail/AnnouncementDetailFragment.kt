/*
 * Shows one announcement in detail. newInstance packs an id, a count and two origin flags into the
 * arguments, and onCreate reads them back. onCreateView picks the matching item from
 * CommonKotlin.announcements and binds the layout and action bar. onActivityCreated fills the
 * views with the cover image, type, date, title and a Markdown body rendered into a WebView,
 * applies padding and lays out the title. Each time the fragment becomes visible, it shows the
 * activity's bars and logs a view_info_detail event.
 */
package jp.telrolix.vplayer.free.UI.AnnoucementDetail

import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.squareup.picasso.Picasso

import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.PreferenceStore
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.Model.Announcement
import jp.telrolix.vplayer.free.R

import kotlin.math.abs

import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

class AnnouncementDetailFragment : Fragment() {

    /**
     * Controls whether the right button is shown, and together with isComeFromCampaign it sets the
     * screen_type used for logging.
     */
    private var isComeFromHome: Boolean = false
    /**
     * Only written into the action bar counter, which bindActionBar keeps hidden.
     */
    private var currentNewItemCount: Int = 0
    private var typeView: AppCompatTextView? = null
    private var titleView: AppCompatTextView? = null
    private var dateView: AppCompatTextView? = null
    private var thumbnailView: AppCompatImageView? = null
    private var contentLayout: View? = null
    private var btnLeft: ImageView? = null
    private var btnRight: ImageView? = null
    private var announcementNumberView: TextView? = null
    private var actionTitle: TextView? = null
    private var bodyWebView: WebView? = null
    private var actionBar: View? = null
    /**
     * Stays null when no item matches announcementId; onActivityCreated then stops after wiring
     * the back button.
     */
    private var announcement: Announcement? = null
    /**
     * Read from the "widthPixels" and "heightPixels" preferences and defaulting to 0, so with
     * nothing stored, applyConfiguration computes zero padding.
     */
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0
    private var isComeFromCampaign: Boolean = false
    private var announcementId: String = ""
    /**
     * Lazy because requireContext() throws before the fragment is attached; its first use is in
     * onActivityCreated.
     */
    private val preferences: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(requireContext()) }

    private fun initView(fragView: View?) {
        if (fragView != null) {
            actionBar = fragView.findViewById(R.id.action_bar)
            // Must run after the announcement is resolved in onCreateView, because bindActionBar
            // copies its title into the action bar.
            bindActionBar(actionBar)
            contentLayout = fragView.findViewById(R.id.ll_content)
            bodyWebView = fragView.findViewById(R.id.wv_body)
            bodyWebView?.isNestedScrollingEnabled = true
            typeView = fragView.findViewById(R.id.tv_type)
            titleView = fragView.findViewById(R.id.tv_title)
            dateView = fragView.findViewById(R.id.tv_date)
            thumbnailView = fragView.findViewById(R.id.img_thumbnail)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Set before the null check so the back button works even when no announcement was found.
        btnLeft?.setOnClickListener(this::onBackClick)
        if (announcement == null) return
        screenWidth = preferences.getInt("widthPixels", 0)
        screenHeight = preferences.getInt("heightPixels", 0)
        // An empty id is not recorded.
        if (announcementId != "") PreferenceStore.addAnnouncementId(context, announcementId)
        context?.resources?.configuration?.let {
            applyConfiguration(it)
        }
        btnRight?.setOnClickListener(this::onRightClick)
        val coverImageUrl = announcement?.coverImage?.get("url")
        if (coverImageUrl != null) {
            if (coverImageUrl.isNotEmpty()) {
                // Picasso skips both null and empty URLs; fit() scales the image to the
                // thumbnail's measured size, and the placeholder also stands in on load errors.
                Picasso.get().load(coverImageUrl).fit()
                        .placeholder(R.drawable.place_holder)
                        .error(R.drawable.place_holder)
                        .into(thumbnailView)
            }
        }
        if (announcement?.type != null && announcement?.type != "")
            // The type is formatted into a string resource and is left unset when null or empty.
            typeView?.text = context?.getString(R.string.view_count, announcement?.type)
        CommonKotlin.bindDate(announcement?.dateTime, dateView)
        titleView?.text = announcement?.title
        loadBody()

        // Inside run, visibility refers to btnRight, which bindActionBar made visible only when
        // coming from home, while view is the fragment's root. If btnRight was not found, the
        // title layout is skipped.
        btnRight?.run {
            view?.let { v ->
                layoutTitle(
                        v,
                        announcement?.title ?: "",
                        visibility == View.VISIBLE
                )
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Padding is reapplied with the stored width and height, not the new configuration's
        // sizes.
        applyConfiguration(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These keys must match those written in newInstance; missing values fall back to an empty
        // id, 0 and false.
        announcementId = arguments?.getString("announcement_id") ?: ""
        currentNewItemCount = arguments?.getInt("current_new_item_count") ?: 0
        isComeFromHome = arguments?.getBoolean("is_come_from_home") ?: false
        isComeFromCampaign = arguments?.getBoolean("is_come_from_campaign") ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_announcement_detail, container, false)
        // When coming from a campaign the item is matched by slug, otherwise by id. Both matches
        // use substring containment.
        announcement = if (isComeFromCampaign) findHomeAnnouncement() else findCampaignAnnouncement()
        initView(view)
        return view
    }

    /**
     * Covers show and hide transactions, where onResume does not run again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) updateChrome()
    }

    override fun onResume() {
        super.onResume()
        // The guard keeps a fragment that is resumed while hidden from updating bars or logging a
        // view.
        if (!isHidden) updateChrome()
    }

    private fun bindActionBar(actionBar: View?) {
        if (actionBar != null) {
            btnLeft = actionBar.findViewById(R.id.btn_left)
            btnRight = actionBar.findViewById(R.id.btn_right)
            actionTitle = actionBar.findViewById(R.id.title)
            actionTitle?.visibility = View.VISIBLE
            actionTitle?.text = announcement?.title

            announcementNumberView = actionBar.findViewById(R.id.tv_announcement_number)
            announcementNumberView?.visibility = View.GONE
            announcementNumberView?.text = currentNewItemCount.toString()
            // Only the right button's visibility depends on origin; the title is always shown.
            btnRight?.visibility = if (isComeFromHome) View.VISIBLE else View.GONE
        }
    }

    private fun onBackClick(view: View) {
        (activity as MainActivity).onBackPressed()
    }

    private fun onRightClick(view: View) {
        (activity as MainActivity).popToHome()
    }

    private fun applyConfiguration(newConfig: Configuration) {
        // The difference is halved before abs. For example, width 1080 and height 1920 give (1080
        // - 1920) / 2 = -420, so both sides get 420.
        val padding = abs((screenWidth - screenHeight) / 2)
        AppConfigHelper.applyOrientationPadding(null, newConfig, contentLayout, padding, padding)
    }

    private fun updateChrome() {
        (activity as MainActivity?)?.updateActionBarVisibility(true)
        (activity as MainActivity?)?.updateBottomNavVisibility(true)
        logScreenView()
    }

    private fun logScreenView() {
        // The same string is sent both as the location argument and as the screen_type parameter.
        val screenType = if (isComeFromHome || isComeFromCampaign) "home" else "info-menu"
        val params = hashMapOf<String, Any>()
        params["content-id"] = announcementId
        params["announcement-title"] = announcement?.title ?: ""
        params["screen_type"] = screenType
        AnalyticsEvents.logEventWithLocation(context, "view_info_detail", screenType, params, true)
    }

    private fun loadBody() {
        val body = announcement?.body
        val parser = Parser.builder().build()
        // commonmark turns the Markdown body into a node tree, which the renderer then turns into
        // an HTML fragment.
        val document = parser.parse(body)
        val renderer = HtmlRenderer.builder().build()
        val htmlContent = renderer.render(document)
        // Add viewport meta tag, responsive CSS for images, and font family
        val fullHtml = "<html><head><style>img { width: 100% !important; height: auto; } body { word-wrap: break-word; font-family: HiraginoSans-W3; font-size: 14px; margin: 0; padding: 10px; }</style><meta name='viewport' content='width=device-width, initial-scale=1.0'></head><body>$htmlContent</body></html>"
        // With a null base URL and history URL, the page loads from the string as UTF-8 text/html.
        bodyWebView?.loadDataWithBaseURL(null, fullHtml, "text/html", "utf-8", null)
    }

    private fun findHomeAnnouncement(): Announcement? {
        // Returns the first item whose slug contains the id. An empty id matches the first item
        // with a non-null slug, because every string contains "".
        return CommonKotlin.announcements.firstOrNull { it.slug?.contains(announcementId) == true }
    }

    private fun findCampaignAnnouncement(): Announcement? {
        // Same search as findHomeAnnouncement, but it tests the id field instead of the slug.
        return CommonKotlin.announcements.firstOrNull { it.id?.contains(announcementId) == true }
    }

    // Centers the title when it fits between the side buttons, otherwise anchors it to them
    private fun layoutTitle(rootView: View, text: String, shouldConstraintRight: Boolean) {
        val actionBar = rootView.findViewById<ConstraintLayout>(R.id.action_bar)
        val title = rootView.findViewById<TextView>(R.id.title)

        val constraintSet = ConstraintSet()
        constraintSet.clone(actionBar)

        val paint = title.paint
        // Measures with the title view's own paint, so the width reflects its font and size.
        val textWidth = paint.measureText(text)
        val screenWidth = resources.displayMetrics.widthPixels
        val leftIconWidth = AppConfigHelper.dpToPxRounded(45, context)
        // When the right button is hidden, its width counts as 0.
        val rightIconWidth = if (shouldConstraintRight) AppConfigHelper.dpToPxRounded(36, context) else 0
        val margin = AppConfigHelper.dpToPxRounded(5, context)

        val halfScreenForLeft = screenWidth / 2
        val halfScreenForRight = if (shouldConstraintRight) {
            halfScreenForLeft - rightIconWidth - margin
        } else {
            halfScreenForLeft
        }

        // Each half is the space from the screen centre to the icon edge, less the margin.
        val leftMax = halfScreenForLeft - leftIconWidth - margin
        val rightMax = halfScreenForRight

        // Doubling the smaller half keeps centred text clear of both icons. With width 1080 and
        // 45, 36 and 5 dp at 135, 108 and 15 px, leftMax = 540 - 135 - 15 = 390 and rightMax = 540
        // - 108 - 15 = 417, so the limit is 780. A 700 px title is centred, and a 900 px title is
        // anchored.
        val maxAllowedWidth = minOf(leftMax, rightMax) * 2

        if (textWidth <= maxAllowedWidth) {
            constraintSet.connect(R.id.title, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            constraintSet.connect(R.id.title, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            constraintSet.setMargin(R.id.title, ConstraintSet.START, 0)
            constraintSet.setMargin(R.id.title, ConstraintSet.END, 0)
        } else {
            // Anchoring to the buttons gives a long title the space between them instead of
            // letting it overlap.
            constraintSet.connect(R.id.title, ConstraintSet.START, R.id.btn_left, ConstraintSet.END)
            if (shouldConstraintRight) {
                constraintSet.connect(R.id.title, ConstraintSet.END, R.id.btn_right, ConstraintSet.START)
            } else {
                constraintSet.connect(R.id.title, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            }
            constraintSet.setMargin(R.id.title, ConstraintSet.START, margin)
            constraintSet.setMargin(R.id.title, ConstraintSet.END, margin)
        }
        // Keeps the title centred between whichever anchors were chosen.
        constraintSet.setHorizontalBias(R.id.title, 0.5f)
        // The cloned set replaces the action bar's current constraints.
        constraintSet.applyTo(actionBar)
    }

    companion object {
        @JvmStatic
        fun newInstance(
                announcementId: String,
                currentNewItemCount: Int,
                isComeFromHome: Boolean,
                isComeFromCampaign: Boolean
        ): AnnouncementDetailFragment {
            // The arguments bundle lets the values be read back in onCreate, including when the
            // fragment is recreated.
            val fragment = AnnouncementDetailFragment()
            val bundle = Bundle()
            bundle.putString("announcement_id", announcementId)
            bundle.putInt("current_new_item_count", currentNewItemCount)
            bundle.putBoolean("is_come_from_home", isComeFromHome)
            bundle.putBoolean("is_come_from_campaign", isComeFromCampaign)
            fragment.arguments = bundle
            return fragment
        }
    }
}

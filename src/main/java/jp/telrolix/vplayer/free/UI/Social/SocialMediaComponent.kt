package jp.telrolix.vplayer.free.UI.Social

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Model.ProgramMediaDetail
import jp.telrolix.vplayer.free.ResourceIds.IdRes
import jp.telrolix.vplayer.free.ResourceIds.LayoutRes

/**
 * Needs non-null attrs, so this view can only be created by inflating it from XML.
 */
class SocialMediaComponent @Suppress("unused") constructor(
    context: Context,
    attrs: AttributeSet,
) : ConstraintLayout(context, attrs) {

    private var xIcon: ImageView? = null
    private var instagramIcon: ImageView? = null
    private var tiktokIcon: ImageView? = null
    private var facebookIcon: ImageView? = null
    private var titleView: TextView? = null
    private var lineIcon: ImageView? = null

    private var mediaItem: ProgramMediaDetail? = null
    private var programId: String? = null
    private var programTitle: String? = null
    private var location: String? = null
    private var episodeId: String? = null
    private var episodeTitle: String? = null

    private val logTag = "SocialMediaComponent"

    /**
     * One listener is shared by every icon, and onIconClicked tells them apart by view id.
     */
    private val clickListener = OnClickListener { view ->
        onIconClicked(context, view) // Use the helper function
    }

    init {
        // Inflate the layout
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With attachToRoot set to true, the layout's children are added to this view, so
        // bindViews must run after this line to find them.
        inflater.inflate(LayoutRes.social_media_layout, this, true)
        bindViews() // Call consolidated binding method
    }

    private fun bindViews() {
        // Every icon starts hidden; only bind decides which ones show.
        xIcon = findViewById<ImageView>(IdRes.sns_x).apply { visibility = GONE }
        instagramIcon = findViewById<ImageView>(IdRes.sns_instagram).apply { visibility = GONE }
        tiktokIcon = findViewById<ImageView>(IdRes.sns_tiktok).apply { visibility = GONE }
        facebookIcon = findViewById<ImageView>(IdRes.sns_fb).apply { visibility = GONE }
        lineIcon = findViewById<ImageView>(IdRes.sns_line).apply { visibility = GONE }
        titleView = findViewById<TextView>(IdRes.sns_title) // Find the title view

        // Throws if the layout has no sns_title view.
        titleView!!.visibility = GONE 
    }

    private fun hideIcons() {
        val viewsToHide =
            listOf(xIcon, instagramIcon, tiktokIcon, facebookIcon, lineIcon, titleView)
        viewsToHide.forEach { it?.visibility = GONE }
    }

    // Binds the item's social media links
    fun bind(
        programId: String,
        programTitle: String,
        item: ProgramMediaDetail,
        episodeId: String?,
        episodeTitle: String?,
        location: String,
    ) {
        this.mediaItem = item
        this.programId = programId
        this.programTitle = programTitle
        this.location = location
        this.episodeId = episodeId
        this.episodeTitle = episodeTitle

        // bind can run more than once on the same view, so icons left visible by an earlier item
        // are cleared first.
        hideIcons() // Start by hiding all icons and the title

        // Check if any social media link exists
        val hasAnyLink = !item.x.isNullOrBlank() ||
                !item.instagram.isNullOrBlank() ||
                !item.tiktok.isNullOrBlank() ||
                !item.facebook.isNullOrBlank() ||
                !item.line.isNullOrBlank()

        // With no usable link, the title and all icons stay hidden.
        if (!hasAnyLink) {
            "No social media links found for item: ${item.id}. Hiding SocialMediaComponent."
            return // Don't show title or any icons if no links
        }

        // Show icons for available links
        val socialLinks = listOf(
            item.x to xIcon,
            item.instagram to instagramIcon,
            item.tiktok to tiktokIcon,
            item.facebook to facebookIcon,
            item.line to lineIcon
        )

        // The title is shown as soon as one link is non-blank, and only icons with a non-blank
        // link get the click listener.
        socialLinks.forEach { (urlValue, iconView) ->
            if (!urlValue.isNullOrBlank()) {
                iconView?.visibility = VISIBLE
                titleView?.visibility = VISIBLE
                iconView?.setOnClickListener(clickListener)
            }
        }
    }

    // Helper to determine package and the specific URL value for tracking
    private fun onIconClicked(context: Context, view: View) {
        // A click before bind, or after release, does nothing.
        val item = mediaItem ?: return // Should not happen if bind was called correctly

        // Each icon id maps to an app package and that item's link. Any other id gives nulls, so
        // the blank check below skips the click.
        val (appPackage, specificUrlValue) = when (view.id) {
            IdRes.sns_x -> Pair("com.twitter.android", item.x)
            IdRes.sns_instagram -> Pair("com.instagram.android", item.instagram)
            IdRes.sns_tiktok -> Pair("com.zhiliaoapp.musically", item.tiktok)
            IdRes.sns_fb -> Pair("com.facebook.katana", item.facebook)
            IdRes.sns_line -> Pair("jp.naver.line.android", item.line)
            else -> Pair(null, null)
        }

        // Determine content type based on clicked view ID
        val contentType = when (view.id) {
            // These strings are sent as "content-type", so keep them matched to the ids above.
            IdRes.sns_x -> "x"
            IdRes.sns_instagram -> "instagram"
            IdRes.sns_tiktok -> "tiktok"
            IdRes.sns_fb -> "facebook"
            IdRes.sns_line -> "line"
            else -> ""
        }

        // A blank link is neither tracked nor opened.
        if (!specificUrlValue.isNullOrBlank()) {
            // Track the selection event first
            trackSelection(
                context = context,
                url = specificUrlValue, // Use the specific URL for the clicked item
                contentType = contentType, // Use content type based on clicked icon
                programTitle = programTitle,
                programId = programId,
                episodeId = episodeId,
                episodeTitle = episodeTitle,
                location = location
            )
            // Then launch the app or open URL
            launchAppOrOpenUrl(context, appPackage, specificUrlValue)
        }
    }

    private fun trackSelection(
        context: Context,
        url: String,
        contentType: String,
        programTitle: String?,
        programId: String?,
        episodeId: String?,
        episodeTitle: String?,
        location: String?,
    ) {
        // Null values become empty strings, so these keys are always sent.
        val params = hashMapOf<String, Any>(
            "program-id" to (programId ?: ""),
            "program-title" to (programTitle ?: ""),
            "content-type" to contentType, // Will be "x", "instagram", etc.
            "url" to url, // Specific URL clicked
            "location" to (location ?: "")
        )
        // Episode keys are only added when present, so program-level items send no episode fields.
        episodeId?.let { params["episode-id"] = it }
        episodeTitle?.let { params["episode-title"] = it }

        // Logged before launching, so the event is recorded even if no app or browser can open the
        // link.
        AnalyticsEvents.logEventWithLocation(
            context,
            "select_social_media",
            "",
            params,
            true
        )
    }

    /**
     * When the app is installed, it opens on its main screen and the link is not passed to it. The
     * link is only used when the app can't be launched.
     */
    private fun launchAppOrOpenUrl(context: Context, appPackage: String?, url: String?) {
        // Try launching the app first using the package name
        if (!appPackage.isNullOrBlank()) {
            try {
                // Returns null when the package isn't installed or isn't visible to this app,
                // which falls through to the browser.
                val intent = context.packageManager.getLaunchIntentForPackage(appPackage)
                if (intent != null) {
                    intent.addCategory(Intent.CATEGORY_LAUNCHER) // Ensure it launches the app
                    context.startActivity(intent)
                    return // Success
                }
            } catch (e: Exception) {
                "Failed to launch app ${appPackage} directly. Falling back to web URL."
            }
        }

        // Fallback to opening the URL in a browser
        openUrl(context, url)
    }

    // Helper function to open URLs in a browser
    private fun openUrl(context: Context, url: String?) {
        try {
            // Any failure, such as no app handling the link, is caught, so the click then does
            // nothing.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            "Failed to open web URL: $url"
        }
    }

    /**
     * Clears the item and icon references, so later clicks return early and bind leaves the icons
     * alone. titleView is kept.
     */
    fun release() {
        mediaItem = null
        val viewsToClean =
            listOf(xIcon, instagramIcon, tiktokIcon, facebookIcon, lineIcon)
        viewsToClean.forEach {
            it?.setOnClickListener(null)
            // Clear the image
            it?.setImageDrawable(null)
        }

        // Clear references to views
        xIcon = null
        instagramIcon = null
        tiktokIcon = null
        facebookIcon = null
        lineIcon = null
    }
}

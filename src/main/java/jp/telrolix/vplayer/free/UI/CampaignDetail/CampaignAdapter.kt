/*
 * Renders a campaign detail screen as one RecyclerView list that mixes a campaign hero image,
 * genre sections, a service banner and rich content blocks (headings, paragraphs, images, buttons
 * and bullet lists). setItems replaces the list and the section title. getItemViewType then picks
 * an integer row type from each item's runtime class, plus its level, button type or cursor
 * position. onCreateViewHolder inflates the layout for that type, CampaignViewHolder looks up only
 * that layout's views, and onBindViewHolder fills them. Clicks either open a URL with ACTION_VIEW
 * or, for campaign links to known hosts, relaunch the app's splash activity with deep-link extras
 * taken from the URL.
 */
package jp.telrolix.vplayer.free.UI.CampaignDetail

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Interface.ContentBlock
import jp.telrolix.vplayer.free.Interface.RichTextPart
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.Model.Banner
import jp.telrolix.vplayer.free.Model.Campaign
import jp.telrolix.vplayer.free.Model.GenreCursor
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.SplashActivity

/**
 * The items are held as Any, so the row type, layout, holder fields and bind branch are all
 * derived from each item's runtime class. The view-type numbers must stay in step across
 * getItemViewType, onCreateViewHolder and CampaignViewHolder's init.
 */
class CampaignAdapter(val context: Context) : RecyclerView.Adapter<CampaignAdapter.CampaignViewHolder>() {

    protected val TAG = CampaignAdapter::class.java.simpleName

    /**
     * Row type codes. CampaignViewHolder repeats the same numbers in its own constants and reads 4
     * directly from here, so a new code needs a layout in onCreateViewHolder and a matching lookup
     * branch in the holder's init.
     */
    private val viewTypeCampaign = 1
    private val viewTypeSectionFirst = 2
    private val viewTypeSectionSecond = 3
    private val viewTypeCampaignBanner = 4
    private val viewTypeHeading1 = 5
    private val viewTypeHeading2 = 6
    private val viewTypeHeading3 = 7
    private val viewTypeHeading6 = 8
    private val viewTypeParagraph = 9
    private val viewTypeParagraphBold = 10
    private val viewTypeImage = 11
    private val viewTypeButtonPrimary = 12
    private val viewTypeButtonSecond = 13
    private val viewTypeBullet = 14
    /**
     * Section title passed to CampaignSection.bindGenre for genre rows; it is replaced together
     * with the items in setItems.
     */
    private var title: String? = null

    /**
     * The adapter's own list: setItems copies the caller's elements into it, so later changes to
     * the caller's list are not seen until setItems is called again.
     */
    private val items = ArrayList<Any>()

    /**
     * Clears before adding, so each call fully replaces the content. The full-change notification
     * makes every visible row re-bind.
     */
    fun setItems(items: List<Any>, title: String) {
        this.items.clear()
        this.items.addAll(items)
        this.title = title
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // RecyclerView's default view type is 0. Any item that matches no branch below, such as a
        // heading of level 4 or 5 or a GenreCursor with position 3, keeps 0, gets the default
        // campaign_item layout and is not filled by any bind branch.
        var viewType = super.getItemViewType(position)
        val item = items[position]
        if (item is Campaign) {
            viewType = viewTypeCampaign
        } else if (item is GenreCursor) {
            // Only the first genre section gets its own type; positions 1 and 2 share another.
            // Both types use the same section layout in onCreateViewHolder.
            when (item.position) {
                0 -> {
                    viewType = viewTypeSectionFirst
                }
                1, 2 -> viewType = viewTypeSectionSecond
            }
        } else if (item is Banner) {
            viewType = viewTypeCampaignBanner
        } else if (item is ContentBlock.Heading) {
            // Only heading levels 1, 2, 3 and 6 have layouts; other levels fall back to type 0.
            when (item.level) {
                1 -> viewType = viewTypeHeading1
                2 -> viewType = viewTypeHeading2
                3 -> viewType = viewTypeHeading3
                6 -> viewType = viewTypeHeading6
            }
        } else if (item is ContentBlock.Paragraph) {
            viewType = viewTypeParagraph
        } else if (item is ContentBlock.Image) {
            viewType = viewTypeImage
        } else if (item is ContentBlock.Button) {
            // Exact string match: any other type value, including null, is rendered as the
            // secondary button.
            viewType =
                    if (item.type == "primary") {
                        viewTypeButtonPrimary
                    } else {
                        viewTypeButtonSecond
                    }
        } else if (item is ContentBlock.BulletList) {
            viewType = viewTypeBullet
        }


        return viewType
    }

    /**
     * Each holder has only the views of its own type looked up; every other field is null. This is
     * why branches use safe calls or return early when a view is missing.
     */
    override fun onBindViewHolder(holder: CampaignViewHolder, @SuppressLint("RecyclerView") position: Int) {
        val item = items[position]
        when (holder.itemViewType) {
            viewTypeCampaign -> {
                if (item is Campaign) {
                    loadImage(holder.backgroundImage, item.campaignImage)

                    // The listener reads items at the bind-time position when it is clicked. It
                    // opens the link only if that slot still holds a Campaign, with isThumbnail
                    // true so the main-thumbnail site is preferred.
                    holder.backgroundImage?.setOnClickListener {
                        val item1 = items[position]
                        if (item1 is Campaign) {
                            openCampaignLink(item1, true)
                        }
                    }
                }

            }

            viewTypeHeading1 -> {
                // The return leaves the whole bind, not just this branch, when the heading view
                // was not found.
                val textView = holder.heading1Text ?: return
                val heading = item as ContentBlock.Heading
                textView.text = heading.text
            }
            viewTypeHeading2 -> {
                val textView = holder.heading2Text ?: return
                val heading = item as ContentBlock.Heading
                textView.text = heading.text
            }
            viewTypeHeading3 -> {
                val textView = holder.heading3Text ?: return
                val heading = item as ContentBlock.Heading
                textView.text = heading.text
            }
            viewTypeHeading6 -> {
                val textView = holder.heading6Text ?: return
                val heading = item as ContentBlock.Heading
                textView.text = heading.text
            }
            viewTypeParagraph -> {
                val paragraph: ContentBlock.Paragraph = item as ContentBlock.Paragraph
                val parts: List<RichTextPart> = paragraph.parts
                // Each part's bold span covers exactly the characters it appended. For example,
                // parts "Hi " (plain) and "there" (bold) give the text "Hi there" with bold on
                // characters 3 to 8.
                val span = SpannableStringBuilder()

                for (part in parts) {
                    val text: String = part.text
                    val start = span.length
                    span.append(text)
                    val end = span.length

                    if (part.isBold) {
                        // With exclusive-exclusive flags, text later inserted at either edge of
                        // the run does not inherit the bold style.
                        span.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                holder.paragraphText?.text = span
            }
            viewTypeParagraphBold -> {
                val textView = holder.paragraphBoldText ?: return
                val paragraph = item as ContentBlock.Paragraph
                textView.text = paragraph.parts[0].text
            }
            viewTypeImage -> {
                val image = item as ContentBlock.Image
                loadImage(holder.imageView, image.url)
            }
            viewTypeButtonPrimary -> {
                val button = item as ContentBlock.Button
                val annotation = button.annotation
                val label = button.label
                val link = button.link
                holder.annotationText?.text = annotation
                // Only an empty annotation hides the view; a missing one leaves it shown
                val visible = annotation?.isNotEmpty() ?: true
                holder.annotationText?.visibility  = if (visible) View.VISIBLE else View.GONE
                holder.primaryButtonText?.text = label
                // The link is captured at bind time. openUrl swallows parse and launch failures,
                // so a null or unusable link just does nothing visible.
                holder.primaryButtonText?.setOnClickListener { view: View? -> openUrl(link) }
            }
            viewTypeButtonSecond -> {
                    val button = item as ContentBlock.Button
                    val annotation = button.annotation
                    val label = button.label
                    val link = button.link
                    holder.annotationText?.text = annotation
                    val visible = annotation?.isNotEmpty() ?: true
                    holder.annotationText?.visibility  = if (visible) View.VISIBLE else View.GONE
                    holder.secondButtonText?.text  = label
                    holder.secondButtonText?.setOnClickListener { view: View? -> openUrl(link) }
            }
            viewTypeBullet -> {
                val bullet = item as ContentBlock.BulletList
                // Holders are recycled, so earlier bullet rows are removed first; otherwise each
                // re-bind would add the items again below the old ones.
                holder.bulletContainer?.removeAllViews()
                for (bulletItem in bullet.items) {
                    // The view is inflated with the container as parent, so it gets matching
                    // layout params, but it is not attached; the explicit addView below attaches
                    // it exactly once.
                    val view = holder.inflater?.inflate(
                            R.layout.item_campaign_bullet_item,
                            holder.bulletContainer,
                            false
                    )

                    val textView = view?.findViewById<TextView>(R.id.tv_bullet_item)
                    textView?.text  = bulletItem

                    holder.bulletContainer?.addView(view)
                }
            }
            viewTypeSectionFirst, viewTypeSectionSecond ->
                if (item is GenreCursor) {
                    // A null title is sent as an empty string.
                    holder.bulletView?.bindGenre(item, title ?: "")
                }
            viewTypeCampaignBanner -> {
                bindCampaignBanner(holder, position)

            }
        }

    }

    /**
     * Fills a banner row and sets its click handler. Layout margins are reset on every bind, and
     * the thumbnail load is skipped for an empty URL.
     */
    private fun bindCampaignBanner(holder: CampaignViewHolder, position: Int) {
        val item = items[position]
        if (item is Banner) {

            // The cast requires the card to sit inside a ConstraintLayout. The 16 start margin is
            // converted by AppConfigHelper.dpToPxXdpi and re-applied on every bind.
            val params = holder.bannerCard?.layoutParams as ConstraintLayout.LayoutParams
            params.marginStart = AppConfigHelper.dpToPxXdpi(context, 16f)
            holder.bannerCard?.layoutParams = params

            val thumbnail = item.thumbnail
            if (thumbnail != "") {
                loadImage(holder.thumbnailImage, thumbnail)
            }

            holder.sectionBannerTitle?.text = item.section_title
            holder.iconAnnotation?.text = item.title
            holder.serviceNameText?.text = item.service_name
            holder.descriptionText?.text = item.sub_title
            // Duration and limited-time labels exist in the shared banner layout but are always
            // hidden on this screen.
            holder.durationText?.visibility = View.GONE
            holder.limitedText?.visibility = View.GONE

            holder.bannerLayout?.setOnClickListener {
                try {
                    // The click reads the holder's current adapter position, not the bind-time
                    // one. The click is ignored unless that slot holds a Banner with a non-empty
                    // service URL.
                    val item1 = items[holder.adapterPosition]
                    if(item1 is Banner) {
                        if (item1.service_url != "") {
                            // The analytics event is logged before the launch, so it is recorded
                            // even when no app can open the URL.
                            AnalyticsEvents.logSelectSvodCampaign(
                                context,
                                item1.section_title,
                                item1.service_name
                            )
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item1.service_url))
                            context.startActivity(intent)
                        }
                    }
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Only an exact empty string skips the load, leaving whatever the view already shows. The same
     * placeholder drawable is used while loading and on error.
     */
    private fun loadImage(imageView: ImageView?, imageUrl: String?) {
        if (imageUrl != "") {
            Picasso.get()
                    .load(imageUrl)
                    .placeholder(R.drawable.place_holder)
                    .fit()
                    .error(R.drawable.place_holder)
                    .into(imageView)
        }
    }

    /**
     * Opens any link with the system ACTION_VIEW handler. Any exception from parsing or launching,
     * including no activity able to handle it, is printed and swallowed.
     */
    private fun openUrl(link: String?) {
        try {
            val uri = Uri.parse(link)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            context.startActivity(intent)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Unmatched types, including the default 0, fall back to campaign_item. The viewType is passed
     * on so the holder looks up only the views that exist in that layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CampaignViewHolder {
        var layoutId = R.layout.campaign_item
        when (viewType) {
            viewTypeCampaign -> layoutId = R.layout.campaign_item
            viewTypeHeading1 -> layoutId = R.layout.item_campaign_heading_1
            viewTypeHeading2 -> layoutId = R.layout.item_campaign_heading_2
            viewTypeHeading3 -> layoutId = R.layout.item_campaign_heading_3
            viewTypeHeading6 -> layoutId = R.layout.item_campaign_heading_6
            viewTypeParagraph -> layoutId = R.layout.item_campaign_paragraph
            viewTypeParagraphBold -> layoutId = R.layout.item_campaign_paragraph_bold
            viewTypeImage -> layoutId = R.layout.item_campaign_image
            viewTypeButtonPrimary -> layoutId = R.layout.item_campaign_button_primary
            viewTypeButtonSecond -> layoutId = R.layout.item_campaign_button_second
            viewTypeBullet -> layoutId = R.layout.item_campaign_bullet
            viewTypeCampaignBanner -> layoutId = R.layout.campaign_banner_item
            viewTypeSectionSecond -> layoutId = R.layout.item_section_new_home
            viewTypeSectionFirst -> layoutId = R.layout.item_section_new_home
        }

        val view = LayoutInflater.from(context).inflate(layoutId, parent, false)
        return CampaignViewHolder(view, viewType)
    }

    /**
     * Copies deep-link parameters from the URI into the splash intent as String extras, then
     * starts it and finishes the current screen.
     */
    private fun openDeepLink(uri: Uri, intent: Intent) {
        val checkUrl = uri.toString()
        // The check searches the whole URL string, so a key found outside the query still adds the
        // extra, with a null value from getQueryParameter.
        if (checkUrl.contains("programID")) {
            val value = uri.getQueryParameter("programID")
            intent.putExtra("programID", value)
        }
        if (checkUrl.contains("isProgramGuide")) {
            val value = uri.getQueryParameter("isProgramGuide")
            intent.putExtra("isProgramGuide", value)
        }
        if (checkUrl.contains("campaign_link_id")) {
            val value = uri.getQueryParameter("campaign_link_id")
            intent.putExtra("campaign_link_id", value)
        }
        if (checkUrl.contains("isProgramList")) {
            val value = uri.getQueryParameter("isProgramList")
            intent.putExtra("isProgramList", value)
        }
        if (checkUrl.contains("mdasID")) {
            val value = uri.getQueryParameter("mdasID")
            intent.putExtra("mdasID", value)
        }
        // An episode link also carries the isLive flag, copied as a string.
        if (checkUrl.contains("episodeID")) {
            val episodeId = uri.getQueryParameter("episodeID")
            val value = uri.getQueryParameter("isLive")
            intent.putExtra("episodeID", episodeId)
            intent.putExtra("isLive", value)
        }

        if (checkUrl.contains("articleID")) {
            val articleId = uri.getQueryParameter("articleID")
            intent.putExtra("articleID", articleId)
        }

        if (checkUrl.contains("video.broadcaster.example")) {
            // Program and episode ids are taken from the path segments of the video page URL
            val stringArray = checkUrl.substringBefore("?").split("/").toTypedArray()
            var programID = ""
            var mdasID = ""

            if (stringArray.size > 3) {
                if (stringArray.size == 4) {
                    programID = stringArray[3]
                } else if (stringArray.size > 4 && stringArray.size < 6) {
                    programID = stringArray[3]
                } else if (stringArray.size > 5) {
                    // With six or more parts, index 5 is split at dots and the part before the
                    // first dot is taken: ".../a/b/xyz.html" gives mdasID "xyz". programID stays
                    // empty in this case.
                    val mdasIDArray = stringArray[5].split("\\.".toRegex()).toTypedArray()
                    mdasID = mdasIDArray[0]
                }

                // putExtra replaces by key, so ids taken from the path override any programID or
                // mdasID copied from the query above.
                if (programID != "") {
                    intent.putExtra("programID", programID)
                }
                if (mdasID != "") {
                    intent.putExtra("mdasID", mdasID)
                }
            }
        }
        // The context must be a MainActivity here; the cast is checked only after the new activity
        // has already been started.
        context.startActivity(intent)
        (context as MainActivity).finish()
    }

    /**
     * Chooses a campaign's destination, logs the click, and either deep-links back into the app or
     * opens the URL externally.
     */
    private fun openCampaignLink(campaign: Campaign, isThumbnail: Boolean) {
        var url = campaign.campaignSite

        // The main-thumbnail site replaces the campaign site only when it is non-null and
        // non-empty; the only call in this file passes true.
        if (isThumbnail) {
            if (campaign.opensiteMainThumbnail != null && campaign.opensiteMainThumbnail != "") {
                url = campaign.opensiteMainThumbnail
            }
        }
        if (url != null && url != "") {
            val intent = Intent()
            val packageName: String = context.packageName
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // The first of the app's tasks decides which launcher component receives the deep-link
            // intent.
            val task = activityManager.appTasks[0] as ActivityManager.AppTask
            val origActivity: ComponentName? = task.taskInfo.origActivity
            // Relaunch through the launcher alias the task was started with
            if (origActivity == null) {
                intent.setClass(context, SplashActivity::class.java)
            } else {
                intent.setComponent(
                        ComponentName(
                                packageName,
                                "jp.telrolix.vplayer.free.SplashActivityNewIcon"
                        )
                )
            }
            val uri = Uri.parse(url)
            if (uri != null) {
                // The click is tracked before navigating, so it is logged even if the launch then
                // fails.
                trackCampaignClick(campaign, isThumbnail)

                // URLs containing any of these three substrings go through the splash intent with
                // deep-link extras; all others go to the ACTION_VIEW handler.
                if (url.contains("video.broadcaster.example") || url.contains("app.onelink.example") || url.contains("tx7player")) {
                    openDeepLink(uri, intent)
                } else {
                    openUrl(url)
                }
            }
        }
    }

    /**
     * Sends the click to analytics. Title, location and screen type are always set, and content
     * type and event choice follow isThumbnail: a thumbnail click uses "main_thumbnail_site" and
     * the thumbnail event, anything else uses "campaign-external-site" and the generic select
     * event.
     */
    private fun trackCampaignClick(campaign: Campaign, isThumbnail: Boolean) {
        val params = HashMap<String, Any?>()
        params["campaign-title"] = campaign.campaignTitle
        params["location"] = "campaign-detail"
        if (isThumbnail) {
            params["content-type"] = "main_thumbnail_site"
            params["screen_type"] = "campaign-detail"
            AnalyticsEvents.logSelectCampaignThumbnail(context, params)
        } else {
            params["content-type"] = "campaign-external-site"
            params["screen_type"] = "campaign-detail"
            AnalyticsEvents.logSelect(context, params)
        }
    }

    /**
     * An inner class, so it can use the adapter's context and its banner type constant. Its init
     * looks up only the views of the layout chosen for its type and leaves all other fields null.
     */
    inner class CampaignViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {

        /**
         * These mirror the adapter's row codes number for number; type 4 has no holder constant
         * here and is matched through the adapter's viewTypeCampaignBanner instead.
         */
        private val holderTypeBackground = 1
        private val holderTypeContainerA = 2
        private val holderTypeContainerB = 3
        private val holderTypeHeading1 = 5
        private val holderTypeHeading2 = 6
        private val holderTypeHeading3 = 7
        private val holderTypeHeading6 = 8
        private val holderTypeParagraph = 9
        private val holderTypeParagraphBold = 10
        private val holderTypeImage = 11
        private val holderTypeButtonPrimary = 12
        private val holderTypeButtonSecond = 13
        private val holderTypeBullet = 14

        var backgroundImage: ImageView? = null
        var heading1Text: TextView? = null
        var heading2Text: TextView? = null
        var heading3Text: TextView? = null
        var heading6Text: TextView? = null
        var paragraphText: TextView? = null
        var paragraphBoldText: TextView? = null
        var imageView: ImageView? = null
        var annotationText: TextView? = null
        var primaryButtonText: TextView? = null
        var secondButtonText: TextView? = null
        var bulletContainer: LinearLayout? = null
        /**
         * Set only for bullet rows; it inflates one item view per bullet on each bind.
         */
        var inflater: LayoutInflater? = null
        var mainContainer: LinearLayout? = null
        var bulletView: CampaignSection? = null
        var sectionBannerTitle: TextView? = null
        var iconAnnotation: TextView? = null
        var serviceNameText: TextView? = null
        var descriptionText: TextView? = null
        var durationText: TextView? = null
        var limitedText: TextView? = null
        var bannerLayout: View? = null

        var thumbnailImage: AppCompatImageView? = null
        var bannerCard: CardView? = null

        init {
            when (viewType) {
                holderTypeBackground -> backgroundImage = itemView.findViewById(R.id.background_image_campaign)
                holderTypeHeading1 -> heading1Text = itemView.findViewById(R.id.tv_heading_1)
                holderTypeHeading2 -> heading2Text = itemView.findViewById(R.id.tv_heading_2)
                holderTypeHeading3 -> heading3Text = itemView.findViewById(R.id.tv_heading_3)
                holderTypeHeading6 -> heading6Text = itemView.findViewById(R.id.tv_heading_6)
                holderTypeParagraph -> paragraphText = itemView.findViewById(R.id.tv_paragraph)
                holderTypeParagraphBold -> paragraphBoldText = itemView.findViewById(R.id.tv_paragraph_bold)
                holderTypeImage -> imageView = itemView.findViewById(R.id.img_view)
                holderTypeButtonPrimary -> {
                    annotationText = itemView.findViewById(R.id.tv_annotation)
                    primaryButtonText = itemView.findViewById(R.id.tv_btn_primary)
                }
                holderTypeButtonSecond -> {
                    annotationText = itemView.findViewById(R.id.tv_annotation)
                    secondButtonText = itemView.findViewById(R.id.tv_btn_secondary)
                }
                holderTypeBullet -> {
                    bulletContainer = itemView.findViewById(R.id.bullet_container)
                    inflater = LayoutInflater.from(context)
                }
                holderTypeContainerA, holderTypeContainerB -> {
                    // The section layout's main container must be a LinearLayout. A
                    // CampaignSection is created in code and added once here, so re-binds reuse
                    // the same view.
                    mainContainer = itemView.findViewById<View>(R.id.ll_main) as LinearLayout
                    bulletView = CampaignSection(context)
                    mainContainer?.addView(bulletView)
                }
                // Type 4 is matched through the outer adapter's constant; these are the views of
                // the banner layout used by bindCampaignBanner.
                viewTypeCampaignBanner -> {
                    sectionBannerTitle = itemView.findViewById(R.id.section_banner_title_txt)
                    iconAnnotation = itemView.findViewById(R.id.icon_annotation)
                    serviceNameText = itemView.findViewById(R.id.tv_service_name)
                    descriptionText = itemView.findViewById(R.id.tv_description)
                    durationText = itemView.findViewById(R.id.duration)
                    limitedText = itemView.findViewById(R.id.tv_limitted)
                    bannerCard = itemView.findViewById(R.id.cardView)
                    bannerLayout = itemView.findViewById(R.id.campaign_banner_layout)
                    thumbnailImage = itemView.findViewById(R.id.imgThumbnail)
                }
            }
        }
    }
}

/*
 * Shows the home screen's horizontal rows, using one of two layouts and holders chosen by
 * listType. For sectionType26 it uses ProgramViewHolder and fills it from Episode or Svod items.
 * For any other type it inflates RatingViewHolder, which is filled only when listType is
 * sectionType4 and the item is a ContentRow. Rows are read from a shared dataset that holds either
 * a MutableList or a Cursor; setDataset and setCursor replace it and trigger a full refresh. Taps
 * go through BaseViewHolder.onClick, which looks up the item, logs analytics and then either calls
 * the EventAdapter or opens an external link, while two nested ItemDecoration classes set the
 * horizontal spacing.
 */
package jp.telrolix.vplayer.free.Adapter

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.Rect
import android.net.Uri
import android.preference.PreferenceManager
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Locale
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Interface.EventAdapter
import jp.telrolix.vplayer.free.Model.Category2
import jp.telrolix.vplayer.free.Model.ContentRow
import jp.telrolix.vplayer.free.Model.Episode
import jp.telrolix.vplayer.free.Model.Svod
import jp.telrolix.vplayer.free.ResourceIds
import jp.telrolix.vplayer.free.UI.HomeSectionController

/**
 * ratingMode decides whether RatingViewHolder looks up card_inside; listType is compared against
 * HomeSectionController section types to choose the layout, the binding and the click handling.
 */
class MultipleEpisodeRatingAdapter (private val mContext: Context, private val ratingMode: Boolean,
                                    private val clickListener: EventAdapter?,
                                    val listType: Int
): RecyclerView.Adapter<MultipleEpisodeRatingAdapter.BaseViewHolder>() {

  private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext)
  /**
   * Read once from display metrics at construction, so later display changes are not reflected in
   * this adapter instance; ProgramViewHolder sizes itself from screenWidth.
   */
  private val screenWidth: Int
  private val screenHeight: Int

  init {
    val dm = mContext.resources.displayMetrics
    screenWidth = dm.widthPixels
    screenHeight = dm.heightPixels
  }

  /**
   * Fixed 300dp card width converted through dpToPxXdpi; used only for phone layouts in
   * bindRatingItem.
   */
  private fun getCardWidthPx(): Int {
    val cardWidthDp = 300
    return AppConfigHelper.dpToPxXdpi(mContext, cardWidthDp.toFloat())
  }

  /**
   * Holds either a MutableList or a Cursor; null counts as zero items in getItemCount, and the
   * bind paths read only the list form.
   */
  private var dataset: Any? = null

  var extraParams: HashMap<String, Int>? = HashMap()

  /**
   * Set by setDataset and setCursor to whether index has reached totalCount.
   */
  var complete = false
  var section: Category2? = null
  var genre = ""
  var selectedPosition = -1

  /**
   * Does nothing on tablets, so phone sizing never overrides the tablet layout done by
   * applyThumbnailLayout.
   */
  private fun applyViewSize(view: View?, width: Int, height: Int) {
    if (CommonKotlin.isTablet()) return
    CommonKotlin.resizeView(view, width, height)
  }

  /**
   * Sets the card to the shared thumbnail width and the inner card to 16:9 of it, e.g. width 320
   * gives height 180, plus a 13dp top margin; cardInside must be set, which happens only when
   * ratingMode is true.
   */
  private fun applyThumbnailLayout(holder: RatingViewHolder) {
    val layoutParams = holder.episodeLayout?.layoutParams
    val layoutParams2 = holder.cardInside?.layoutParams as ViewGroup.MarginLayoutParams
    layoutParams?.width = CommonKotlin.getThumbnailWidth()
    layoutParams2.height = CommonKotlin.getThumbnailWidth() * 9 / 16
    layoutParams2.topMargin = AppConfigHelper.dpToPx(mContext, 13f).toInt()

    holder.episodeLayout?.layoutParams = layoutParams
    holder.cardInside?.layoutParams = layoutParams2
  }

  /**
   * The holder cast matches onCreateViewHolder, which makes its choice with the same listType
   * test.
   */
  override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
    if (listType == HomeSectionController.sectionType26) {
      bindProgramHolder(holder as ProgramViewHolder, position)
    } else {
      bindRatingView(holder as RatingViewHolder, position)
    }
  }

  /**
   * For sectionType4 the content-id is the program id, i.e. ContentRow.watchNowTitle; other types
   * read content-id and episode-title from Cursor columns 1 and 4. position-y is fixed at 0
   * because the row is single-line.
   */
  private fun sendItemAnalytics(listType: Int, position: Int) {
    val map: HashMap<String, Any> = HashMap()

    if (listType == HomeSectionController.sectionType4) {
      map["content-id"] = getProgramId(position)
    } else {
      map["content-id"] = getContentId(position)
      map["program-id"] = getProgramId(position)
      map["episode-title"] = getEpisodeTitle(position)
    }
    map["program-title"] = getProgramTitle(position)
    map["section-name"] = section?.name ?: ""
    map["genre"] = genre
    map["position-x"] = position
    map["position-y"] = 0
    map["screen_type"] = "home"
    AnalyticsEvents.logSelect(mContext, map)
    // The top carousel additionally logs its own selection event
    if (listType == HomeSectionController.sectionType4) {
      AnalyticsEvents.logSelectTopCarousel(mContext, map)
    }
  }

  /**
   * Maps Episode fields to analytics keys (description, note, subtitle and series); any null field
   * is sent as an empty string.
   */
  private fun sendEpisodeAnalytics(position: Int, item: Episode) {
    val map = hashMapOf<String, Any>(
      "section-name" to (section?.name ?: ""),
      "content-id" to (item.description ?: ""),
      "program-id" to (item.note ?: ""),
      "episode-title" to (item.subtitle ?: ""),
      "program-title" to (item.series ?: ""),
      "position-x" to position,
      "position-y" to 0,
      "location" to "home",
      "screen_type" to "home"
    )
    AnalyticsEvents.logSelect(mContext, map)
  }

  /**
   * Reads only list data. An Episode shows the play icon, update label, duration and end date, and
   * an Svod hides them and shows a link icon after its description. Any other item returns early
   * and leaves the recycled views untouched.
   */
  private fun bindProgramHolder(holder: ProgramViewHolder?, position: Int) {
    if (dataset is MutableList<*>) {
      val item = (dataset as MutableList<*>)[position]
      var showDuration = View.GONE
      if (item is Episode) {
        CommonKotlin.loadImage(mContext, item.code, holder?.thumbnail)
        holder?.programTitle?.text = item.series
        holder?.episodeTitle?.text = item.subtitle
        // publishedAt is scaled by 1000 before setDuration, e.g. 90 becomes 90000.
        CommonKotlin.setDuration(holder?.duration, item.publishedAt * 1000)
        // coverUrl carries the end date string that formatEndDate parses.
        val end_date = item.coverUrl
        holder?.date?.text = formatEndDate(end_date)
        showDuration = View.VISIBLE

        holder?.playIcon?.visibility = View.VISIBLE
        holder?.update?.visibility = View.VISIBLE
      } else if (item is Svod) {
        CommonKotlin.loadImage(mContext, item.thumbnail, holder?.thumbnail)
        holder?.programTitle?.text = item.name
        holder?.episodeTitle?.text = buildLinkText(item.desc, holder?.episodeTitle)
        showDuration = View.GONE

        holder?.playIcon?.visibility = View.GONE
        holder?.update?.visibility = View.GONE
      } else {
        return
      }
      // Applied once after the branches; the early return above skips it.
      holder?.duration?.visibility = showDuration
    }
  }

  /**
   * Only sectionType4 rows are bound; other non-26 types keep the inflated layout as it is.
   */
  private fun bindRatingView(holder: RatingViewHolder?, position: Int) {
    if (listType == HomeSectionController.sectionType4) {
      bindRatingItem(holder, position)
    }
  }

  /**
   * A ContentRow's description becomes the program title, its thumbnail field becomes the episode
   * title text, and its url is the image source.
   */
  private fun bindRatingItem(holder: RatingViewHolder?, position: Int) {
    if (holder != null) {
      if (dataset is MutableList<*>) {
        val item = (dataset as MutableList<*>)[position]
        if (item is ContentRow) {
          val w = getCardWidthPx()
          // Tablets use the shared thumbnail sizing and a 12dp bottom margin under the title;
          // phones use the fixed 300dp card.
          if (CommonKotlin.isTablet()) {
            applyThumbnailLayout(holder)
            val textProgramTitle = holder.ratingProgramTitle?.layoutParams as ViewGroup.MarginLayoutParams
            textProgramTitle.bottomMargin = AppConfigHelper.dpToPx(mContext, 12f).toInt()
            holder.ratingProgramTitle?.layoutParams = textProgramTitle
          } else {
            applyViewSize(holder.episodeLayout, w, -1)
          }
          holder.duration?.visibility = View.GONE

          holder.reactionLayout?.visibility = View.GONE

          holder.ratingProgramTitle?.visibility = View.VISIBLE
          holder.ratingProgramTitle?.text = item.description
          // ContentRow.thumbnail is text here, and getProgramTitle reads the same field for
          // analytics.
          holder.episodeTitle?.text = item.thumbnail

          // Request a 640x360 compressed thumbnail
          val thumbnailUrl = CommonKotlin.appendUrlQuery(item.url, ".jpg", "?w=640&h=360&auto=compress,format")
          // Height is width / 1.78, about 16:9; e.g. w = 900 gives 505.
          applyViewSize(holder.cardInside, w, (w / 1.78).toInt())
          holder.thumbnail?.visibility = View.VISIBLE
          // Hides the flipper so only the static thumbnail shows.
          holder.flipper?.visibility = View.GONE
          CommonKotlin.loadImage(mContext, thumbnailUrl, holder.thumbnail)
        }
      }
    }
  }

  /**
   * Parses "yyyy-MM-dd HH:mm:ss", formats it as Japanese month, day and weekday, appends
   * formatEndTime's text and puts the result into the end-date string resource; any exception,
   * such as a parse failure, yields "".
   */
  private fun formatEndDate(end_date: String): String {
    return try {
      val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE)
      val date = formatter.parse(end_date)
      var fmt = SimpleDateFormat("M月d日 (E) ", Locale.JAPANESE)
      val sDate = fmt.format(date) + " " + CommonKotlin.formatEndTime(end_date)
      mContext.getString(ResourceIds.StringRes.txt_end_date_episode, sDate)
    } catch (e: java.lang.Exception) {
      ""
    }
  }

  /**
   * Appends the description and two spaces, then draws the external_link drawable over the last
   * space, sized to the TextView's text size; with no TextView the bounds are 0 by 0.
   */
  private fun buildLinkText(description: String, episodeTitle: TextView?): SpannableStringBuilder {
    val builder = SpannableStringBuilder()
    builder.append(description + " ")
    val size = episodeTitle?.textSize?.toInt()
    val d = ContextCompat.getDrawable(mContext, ResourceIds.DrawableRes.external_link)
    d?.setBounds(0, 0, size ?: 0, size ?: 0)

    builder.append(" ")
    // The span covers only the final character, so the description text itself stays unchanged.
    builder.setSpan(ImageSpan(d!!, ImageSpan.ALIGN_CENTER), builder.length - 1, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    return builder
  }

  /**
   * Replaces the list, updates complete and redraws every row.
   */
  fun setDataset(dataset: MutableList<*>, index: Int, totalCount: Int) {
    this.dataset = dataset
    complete = index == totalCount
    notifyDataSetChanged()
  }

  /**
   * A null cursor is ignored, so the previous data and complete flag stay in place.
   */
  @Synchronized
  fun setCursor(cursor: Cursor?, index: Int, totalCount: Int) {
    if (cursor != null) {
      this.dataset = cursor
      complete = index == totalCount
      this.notifyDataSetChanged()
    }
  }

  /**
   * The listType test matches onBindViewHolder; every holder receives the same clickListener.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
    val res = if(listType == HomeSectionController.sectionType26) ResourceIds.LayoutRes.item_program_related
    else ResourceIds.LayoutRes.multiple_new_item_episode_rating
    val view = LayoutInflater.from(mContext).inflate(res, parent, false)
    val vh = if(listType == HomeSectionController.sectionType26) ProgramViewHolder(view)
    else RatingViewHolder(view)
    vh.setClickListener(clickListener)
    return vh
  }

  override fun getItemCount(): Int {
    return when (dataset) {
      is Cursor -> (dataset as Cursor).count
      is MutableList<*> -> (dataset as MutableList<*>).size
      else -> 0
    }
  }

  /**
   * Cursor data only: moves to position and reads column 1. Null, empty or non-Cursor data gives
   * "", and exceptions are printed and also give "".
   */
  private fun getContentId(position: Int): String {
    return try {
      if (dataset is Cursor && (dataset as Cursor).count > 0) {
        (dataset as Cursor).moveToPosition(position)
        (dataset as Cursor).getString(1) ?: ""
      } else ""
    } catch (e: Exception) {
      e.printStackTrace()
      ""
    }
  }

  /**
   * Same pattern as getContentId, reading Cursor column 4.
   */
  private fun getEpisodeTitle(position: Int): String {
    return try {
      if (dataset is Cursor && (dataset as Cursor).count > 0) {
        (dataset as Cursor).moveToPosition(position)
        (dataset as Cursor).getString(4) ?: ""
      } else ""
    } catch (e: Exception) {
      e.printStackTrace()
      ""
    }
  }

  /**
   * List data only, bounds-checked against position; a ContentRow gives watchNowTitle and anything
   * else gives "". Used both for analytics and as the id passed to onItemClick.
   */
  private fun getProgramId(position: Int): String {
    return try {
      if (dataset is MutableList<*> && (dataset as MutableList<*>).size > 0 && (dataset as MutableList<*>).size > position) {
        val item = (dataset as MutableList<*>)[position]
        if(item is ContentRow)
        item.watchNowTitle
        else ""
      } else ""
    } catch (e: Exception) {
      e.printStackTrace()
      ""
    }
  }

  /**
   * Same checks as getProgramId, returning ContentRow.thumbnail as the title.
   */
  private fun getProgramTitle(position: Int): String {
    return try {
      if (dataset is MutableList<*> && (dataset as MutableList<*>).size > 0 && (dataset as MutableList<*>).size > position) {
        val item = (dataset as MutableList<*>)[position]
        if(item is ContentRow)
        item.thumbnail
        else ""
      } else ""
    } catch (e: Exception) {
      e.printStackTrace()
      ""
    }
  }

  /**
   * Inner so it can read the adapter's listType, dataset and section at click time; the root view
   * is registered as its own click target.
   */
  open inner class BaseViewHolder(view: View?) : RecyclerView.ViewHolder(view!!), View.OnClickListener {
    private var itemListener: EventAdapter? = null
    init {
      view!!.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // NO_POSITION means the holder is not bound to a current row, so no item lookup is
        // attempted.
        if(adapterPosition == RecyclerView.NO_POSITION) return
        if(listType == HomeSectionController.sectionType4) {
          sendItemAnalytics(listType, adapterPosition)
          itemListener?.onItemClick(v, getProgramId(adapterPosition), adapterPosition, listType)
        } else if(listType == HomeSectionController.sectionType26){
          // sectionType26 rows are read as list data, matching bindProgramHolder.
          val item = (dataset as MutableList<*>)[adapterPosition]
          if(item is Episode) {
            sendEpisodeAnalytics(adapterPosition, item)
            // The Episode's title field is what is passed to the listener as the id.
            itemListener?.onItemClick(v, item.title, adapterPosition, listType)
          } else if(item is Svod) {
            // The Svod id is logged in both id slots and is also used to build the service URL.
            val id = item.id

            AnalyticsEvents.logStartSvod(
              mContext,
              item.id,
              id,
              "home",
              section?.name ?: "",
              item.name)

            // Svod taps leave the app through an ACTION_VIEW intent instead of going to
            // itemListener.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(
              CommonKotlin.buildServiceUrl(item.serviceUrl, id)
              ))
            mContext.startActivity(intent)
          }
        }
    }

    fun setClickListener(listener: EventAdapter?) {
      itemListener = listener
    }
  }

  /**
   * Looks up its views, then sizes itself to the screen when it is created.
   */
  inner class ProgramViewHolder(view: View?) : BaseViewHolder(view) {
    private var imgContainer: View? = view?.findViewById(ResourceIds.IdRes.img_container)
    var thumbnail: ImageView? = view?.findViewById(ResourceIds.IdRes.img_thumbnail)
    var programTitle: TextView? = view?.findViewById(ResourceIds.IdRes.tv_program_title)
    var episodeTitle: TextView? = view?.findViewById(ResourceIds.IdRes.tv_episode_title)
    var duration: TextView? = view?.findViewById(ResourceIds.IdRes.tv_duration)
    var date: TextView? = view?.findViewById(ResourceIds.IdRes.tv_date)
    var update: TextView? = view?.findViewById(ResourceIds.IdRes.tv_update)
    var playIcon: ImageView? = view?.findViewById(ResourceIds.IdRes.img_play)

    init {
      resizeThumbnail(view)
    }

    private fun resizeThumbnail(view: View?) {
      val lp = view?.layoutParams
      val lp2 = imgContainer?.layoutParams
      // The width scales the screen by 194/375 on phones or 194/600 on tablets, e.g. 1080 px gives
      // 558 on a phone, and the height is 9/16 of that, 313; integer division truncates both.
      val w = screenWidth * 194 / if (CommonKotlin.isTablet()) 600 else 375
      val h = w * 9 / 16
      lp?.width = w
      lp2?.height = h

      view?.layoutParams = lp
      imgContainer?.layoutParams = lp2
    }
  }

  /**
   * Views are found once in init; most are cast non-null, so the layout must contain those ids.
   */
  inner class RatingViewHolder(view: View?) : BaseViewHolder(view) {
    var episodeLayout: View? = null
    var thumbnail: ImageView? = null
    var flipper: ViewFlipper? = null
    var episodeTitle: TextView? = null
    var ratingProgramTitle: TextView? = null
    var duration: TextView? = null
    var progress: ImageView? = null
    var ratingIcon: ImageView? = null
    var reactionCount: TextView? = null
    var reactionLayout: RelativeLayout? = null
    var newEndIcon: ImageView? = null
    var cardInside: CardView? = null

    init {
      if (view != null) {
        episodeLayout = view.findViewById<View>(ResourceIds.IdRes.layout_multiple_episode) as LinearLayout
        thumbnail = view.findViewById<View>(ResourceIds.IdRes.thumbnail) as ImageView
        flipper = view.findViewById<View>(ResourceIds.IdRes.flipper) as ViewFlipper
        episodeTitle = view.findViewById<View>(android.R.id.text1) as TextView
        ratingProgramTitle = view.findViewById(ResourceIds.IdRes.rating_program_title)
        duration = view.findViewById<View>(ResourceIds.IdRes.duration) as TextView
        progress = view.findViewById(ResourceIds.IdRes.progress)
        ratingIcon = view.findViewById<View>(ResourceIds.IdRes.rating_icon) as ImageView
        reactionCount = view.findViewById<View>(ResourceIds.IdRes.reaction_count) as TextView
        reactionLayout = view.findViewById<View>(ResourceIds.IdRes.layout_reaction_count) as RelativeLayout
        newEndIcon = view.findViewById<View>(ResourceIds.IdRes.icon_new_end) as ImageView
        // cardInside stays null unless ratingMode is true, and applyThumbnailLayout depends on it.
        if (ratingMode) {
          cardInside = view.findViewById<View>(ResourceIds.IdRes.card_inside) as CardView
        }
      }
    }
  }

  /**
   * When isEdgeOnly is set, only the first item gets left spacing. Otherwise every item gets
   * spacing on both sides, tripled on the outer edges; e.g. spacing 8 gives the first item 24 left
   * and 8 right, and the last 8 left and 24 right.
   */
  class HorizontalSpaceDecoration(private val spacing: Int, val isEdgeOnly: Boolean) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
      // NO_POSITION (-1) matches neither edge test, so such a view gets middle spacing.
      val itemPosition = parent.getChildAdapterPosition(view)

      if (isEdgeOnly) {
        if (itemPosition == 0) {
          outRect.left = spacing
        }
      } else {
        // First and last items get triple spacing on their outer edge
        outRect.left = if (itemPosition == 0) spacing * 3 else spacing
        val adapter = parent.adapter
        outRect.right = if (adapter != null && itemPosition == adapter.itemCount - 1) spacing * 3 else spacing
      }
    }
  }

  /**
   * When isEdgeOnly is set, fixed 5dp and 16dp values replace spacing; otherwise middle and edge
   * gaps are spacing times 4 and 16, e.g. spacing 2 gives 8 and 32. Top and bottom are left as
   * they are.
   */
  class EdgeItemDecoration(private val context: Context, private val spacing: Int, val isEdgeOnly: Boolean) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
      val itemPosition = parent.getChildAdapterPosition(view)
      val firstAndLastItem: Int
      val middleItem: Int
      if(isEdgeOnly) {
        middleItem = AppConfigHelper.dpToPxXdpi(context, 5f)
        firstAndLastItem = AppConfigHelper.dpToPxXdpi(context, 16f)
      } else {
        middleItem = spacing * 4
        firstAndLastItem = spacing * 16
      }

      // Position 0 is checked first, so a single item gets the first-item offsets (edge gap on the
      // left, middle gap on the right); with no adapter the last-item branch evaluates to null and
      // never matches.
      when (itemPosition) {
        0 -> {
          outRect.set(firstAndLastItem, outRect.top, middleItem, outRect.bottom)
        }
        parent.adapter?.itemCount?.minus(1) -> {
          outRect.set(middleItem, outRect.top, firstAndLastItem, outRect.bottom)
        }
        else -> {
          outRect.set(middleItem, outRect.top, middleItem, outRect.bottom)
        }
      }
    }
  }
}

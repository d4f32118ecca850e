/*
 * Shows a list of article items in a RecyclerView, each with a title, an optional subheading taken
 * from the item's HTML body, a date formatted for Japanese, an optional "new" label and a rounded
 * thumbnail loaded with Picasso. setArticles replaces the list, reads the "new" window from shared
 * preferences into newDays and refreshes the whole list. bindData then uses newDays for every row
 * it binds. Item clicks go to the PositionListener registered through setOnItemClickListener.
 * Position 0 uses its own layout and gets a card sized from the screen width.
 */
package jp.telrolix.vplayer.free.UI.article

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import java.text.Format
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.regex.Pattern
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Helper.RoundedTransformation
import jp.telrolix.vplayer.free.Interface.PositionListener
import jp.telrolix.vplayer.free.Model.ContentItem
import jp.telrolix.vplayer.free.ResourceIds

class ArticleAdapter(
    private val context: Context,
) : RecyclerView.Adapter<ArticleAdapter.BaseViewHolder>() {

    private val prefs: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(context) }
    private val articles = mutableListOf<ContentItem>()
    private var listener: PositionListener? = null
    /**
     * Number of intervals an article stays "new"; it is multiplied by the new_interval integer
     * resource in bindData and defaults to 1.
     */
    private var newDays = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // Only view type 0 (TYPE_FIRST, which is position 0) gets the first-item layout.
        val layoutRes = when (viewType) {
            TYPE_FIRST -> ResourceIds.LayoutRes.item_articles_first
            else -> ResourceIds.LayoutRes.item_articles
        }
        val view = LayoutInflater.from(context).inflate(layoutRes, parent, false)
        return ArticleViewHolder(view, viewType)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * The view type equals the position, so a holder is only reused for the same position, and
     * only position 0 matches TYPE_FIRST.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        (holder as ArticleViewHolder).bindData(position)
    }

    override fun getItemCount(): Int = articles.size

    fun setArticles(list: List<ContentItem>) {
        // Read again on every list update, so a changed preference takes effect the next time
        // articles are set.
        newDays = prefs.getInt(context.getString(ResourceIds.StringRes.article_new_date_config), 1)
        this.articles.clear()
        articles.addAll(list)
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: PositionListener) {
        this.listener = listener
    }

    inner class ArticleViewHolder(view: View?, viewType: Int) :
        BaseViewHolder(view) {
        var titleTv: AppCompatTextView? = null
        var dateTv: AppCompatTextView? = null
        var titleProgramTv: AppCompatTextView? = null
        var thumbnailImg: AppCompatImageView? = null
        var cardView: CardView? = null
        var labelNewTv: AppCompatTextView? = null
        var dividerView: View? = null

        init {
            view?.let {
                titleTv = it.findViewById(ResourceIds.IdRes.tvArticleTitle)
                dateTv = it.findViewById(ResourceIds.IdRes.tvDate)
                titleProgramTv = it.findViewById(ResourceIds.IdRes.tvProgramTitle)
                thumbnailImg = it.findViewById(ResourceIds.IdRes.imgThumbnail)
                cardView = it.findViewById(ResourceIds.IdRes.cardView)
                labelNewTv = it.findViewById(ResourceIds.IdRes.tvLabel)
                dividerView = it.findViewById(ResourceIds.IdRes.view_div)

                // The whole row is clickable and reports the holder's position at the moment of
                // the click.
                it.setOnClickListener { onItemClick(this) }
            }
        }

        private fun onItemClick(holder: ArticleViewHolder) {
            listener?.onPositionChanged(holder.position)
        }

        internal fun bindData(position: Int) {
            val article = (articles[position])
            val timeCurrent = System.currentTimeMillis()
            // Cutoff for the "new" label. For example, with newDays 2 and an interval resource of
            // 100, diff is now minus 200.
            val diff =
                timeCurrent - newDays * context.resources.getInteger(ResourceIds.IntegerRes.new_interval)
            val timeMili: Long =
                CommonKotlin.toMillis(article.date ?: "", CommonKotlin.dateInputFormat)

            val subTitle = extractHeading(article)
            // The label is shown when the article's time is later than the cutoff, and never on
            // the first item.
            if (timeMili > diff && position != 0) {
                labelNewTv?.text = context.getString(ResourceIds.StringRes.new_txt)
                labelNewTv?.background =
                    context.resources.getDrawable(ResourceIds.DrawableRes.bg_label_new_episode)
            } else {
                // Text and background are both cleared so a rebound holder shows no leftover
                // label.
                labelNewTv?.text = ""
                labelNewTv?.background = null
            }
            setDividerColor(dividerView, position)
            titleTv?.text = article.title
            // With a subheading the title gets 2 lines. Without one the subheading view is removed
            // and the title gets 3.
            if (subTitle != "") {
                titleProgramTv?.text = subTitle
                titleTv?.maxLines = 2
                titleProgramTv?.visibility = View.VISIBLE
            } else {
                titleProgramTv?.visibility = View.GONE
                titleTv?.maxLines = 3
            }

            dateTv?.text = formatDate(article)

            // The full image address is a string resource with the item's smallImage appended.
            val imageUrl =
                this@ArticleAdapter.context.getString(ResourceIds.StringRes.https_banana) + article.smallImage

            val dp = 3f
            // A corner radius of 3dp, converted to pixels for RoundedTransformation.
            val px = AppConfigHelper.dpToPx(context, dp)
            if (position == 0) {
                // The first item's thumbnail keeps a 120:74 aspect ratio
                val display = context.resources.displayMetrics
                val params = cardView?.layoutParams
                var imageParentMargin = 0
                cardView?.let {
                    (it.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                        imageParentMargin = params.rightMargin
                    }
                }
                // Height comes from the screen width minus twice the card's right margin, in a
                // 120:74 ratio. For width 1080 and margin 16: (1080-32)*74/120 = 646 after integer
                // division.
                params?.height =
                    (display.widthPixels - imageParentMargin * 2) * imageHeightAn / imageWidthAn
                // On tablets the card takes 343/768 of the usable width, and in landscape half the
                // width-height difference is taken off each side. For 1280x800 landscape the
                // margin is 240, the width is 800*343/768 = 357 and the height is 357*74/120 =
                // 220.
                if (CommonKotlin.isTabletLayout()) {
                    var margin = 0
                    if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        margin =
                            Math.abs((display.widthPixels - display.heightPixels) / 2)
                    }
                    val wd =
                        (display.widthPixels - margin * 2) * imageWidthTablet / tabletBaseWidth
                    params?.height =
                        wd * imageHeightAn / imageWidthAn
                    params?.width = wd
                }
                // Assigning the params back makes the new size take effect.
                cardView?.layoutParams = params
            } else {
                (titleTv?.layoutParams as RelativeLayout.LayoutParams).setMargins(
                    0,
                    0,
                    0,
                    0
                )
            }
            Picasso.get().load(imageUrl)
                .transform(RoundedTransformation(px.toInt(), 0))
                .placeholder(ResourceIds.DrawableRes.place_holder)
                .error(ResourceIds.DrawableRes.place_holder).into(thumbnailImg)
        }

        private fun setDividerColor(view: View?, position: Int) {
            // The divider is transparent under position 1, and under position 2 as well on tablet
            // layouts. Every other row gets color_divide_item.
            var breakDivider = position == 1
            if (CommonKotlin.isTabletLayout()) breakDivider = position == 1 || position == 2
            view?.setBackgroundColor(
                context.resources.getColor(
                    if (breakDivider) android.R.color.transparent else ResourceIds.ColorRes.color_divide_item,
                )
            )
        }
    }

    private fun formatDate(article: ContentItem): String {
        // A Japanese-locale pattern with year, month and day fields, followed by the short weekday
        // in parentheses.
        val format: Format = SimpleDateFormat("yyyy\u5e74M\u6708d\u65e5(E)", Locale.JAPANESE)
        return format.format(
            CommonKotlin.toMillis(article.date ?: "", CommonKotlin.dateInputFormat)
        )
    }

    /**
     * Returns "" when the body is null, empty or lacks the related-title div. Otherwise it
     * searches the text from that div to the end, line by line, and returns the inner text of the
     * first h2 that opens and closes on a single line.
     */
    private fun extractHeading(articles: ContentItem): String {
        if (articles.body?.isNotEmpty() == true) {
            val tagH2Related = "<div class=\"entry_detail_related_title\">"
            val index =
                articles.body?.indexOf(tagH2Related) ?: 0
            if (index == -1) return ""
            val secondIndex =
                articles.body?.substring(index, articles.body?.length ?: 0)
            val lines = ("" + secondIndex).lines()
            for (line in lines) {
                // The lazy groups stop at the first '>' and the first closing tag, so group 2 is
                // just the heading text.
                val pattern = "<h2 class=(.*?)>(.*?)</h2>"
                val matcher =
                    Pattern.compile(pattern).matcher(line)
                if (matcher.find()) {
                    return matcher.group(2)
                }
            }
        }
        return ""
    }

    /**
     * Needs a non-null view, because the !! throws on null.
     */
    open inner class BaseViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!)

    companion object {
        /**
         * 215 and 216 give the 120:74 width-to-height ratio of the first item's thumbnail.
         */
        private const val imageWidthAn = 120
        private const val imageHeightAn = 74
        /**
         * 217 and 218 give the 343/768 share of the screen width used on tablets.
         */
        private const val imageWidthTablet = 343
        private const val tabletBaseWidth = 768
        /**
         * Matches position 0, because getItemViewType returns the position.
         */
        private const val TYPE_FIRST = 0
    }
}

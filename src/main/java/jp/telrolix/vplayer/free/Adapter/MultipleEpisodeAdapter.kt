/*
 * Binds rows of a Cursor to horizontally sized episode cards in a RecyclerView, showing either a
 * single thumbnail or a ViewFlipper that cycles several images. updateCursor swaps in a new
 * cursor, refreshes the time thresholds behind the new and end badges, and chooses whether
 * flipping runs, before it triggers a full rebind. bindItem reads fixed column indices from the
 * cursor row at the bound position. childIndexMap is shared between bindItem and
 * EpisodeFlipListener, so a flipper that is rebound for the same title resumes at the image it
 * last showed. Clicks go back through readTitleAt to the supplied ViewClickListener.
 */
package jp.telrolix.vplayer.free.Adapter

import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.os.Handler
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import java.text.NumberFormat
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.ImageLoadCallbacks
import jp.telrolix.vplayer.free.Interface.ViewClickListener
import jp.telrolix.vplayer.free.ResourceIds
import jp.telrolix.vplayer.free.UI.View.LinearLayoutManagerWithSmoothScroller

class MultipleEpisodeAdapter(
    private val mContext: Context,
    private val mLayoutManager: LinearLayoutManagerWithSmoothScroller,
    private var cursor: Cursor?,
    private val imageLoadHelper: ImageLoadCallbacks,
    private val listener: ViewClickListener
) : RecyclerView.Adapter<MultipleEpisodeAdapter.ClickableViewHolder>() {
    companion object {
        /**
         * Time each flipper image stays on screen before the next one is shown.
         */
        private const val DELAY = 2000 // ms
    }

    /**
     * Set by updateCursor; when true, only the row at selectedPosition starts flipping
     * automatically.
     */
    var animateFlip = false
    /**
     * Cursor that readTitleAt reads click titles from; it is always assigned together with cursor.
     */
    private var titleCursor: Cursor?
    private val handler = Handler()
    /**
     * Column 9 values above this show the new badge; the value is fixed when the adapter is built
     * or updateCursor runs, not on every bind.
     */
    private var newThreshold: Long
    /**
     * Column 10 values below this show the end badge.
     */
    private var endThreshold: Long
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext)
    /**
     * Stored pixel sizes from preferences take priority, and the display metrics are used only
     * when no stored value exists.
     */
    private val screenWidth: Int
    private val screenHeight: Int
    var selectedPosition = RecyclerView.NO_POSITION
    /**
     * Maps a title (column 3) to the index of the image its flipper last showed, so that index
     * survives view recycling and rebinds.
     */
    var childIndexMap: HashMap<String, Int?>? = HashMap()
    var showCompleted: Boolean = false

    init {
        titleCursor = cursor
        val now = System.currentTimeMillis()
        newThreshold = now - mContext.resources.getInteger(ResourceIds.IntegerRes.new_interval)
        endThreshold = now + mContext.resources.getInteger(ResourceIds.IntegerRes.end_interval)
        val dm = mContext.resources.displayMetrics
        screenWidth = preferences.getInt("widthPixels", dm.widthPixels)
        screenHeight = preferences.getInt("heightPixels", dm.heightPixels)
    }

    open inner class ClickableViewHolder(view: View?) : RecyclerView.ViewHolder(view!!), View.OnClickListener {
        var clickListener: ViewClickListener? = null

        init {
            view!!.setOnClickListener(this)
        }

        /**
         * Passes the clicked view and the column 1 text of this holder's row, or an empty string
         * when no title can be read.
         */
        override fun onClick(v: View) {
            this.clickListener?.onTitleClick(v,
                this@MultipleEpisodeAdapter.readTitleAt(this.position)
            )
        }
    }

    inner class EpisodeViewHolder(view: View?) : ClickableViewHolder(view) {
        var layoutContainer: View? = null
        var thumbnail: ImageView? = null
        var flipper: ViewFlipper? = null
        var titleView: TextView? = null
        var dateView: TextView? = null
        var subtitleView: TextView? = null
        var durationView: TextView? = null
        var viewCountView: TextView? = null
        var newIcon: ImageView? = null
        var endIcon: ImageView? = null
        var progressIcon: ImageView? = null
        init {
            view?.let {
                // The casts throw if the inflated layout lacks one of these ids or holds a
                // different view type at it.
                this@EpisodeViewHolder.layoutContainer = it.findViewById<View>(ResourceIds.IdRes.layout_multiple_episode) as LinearLayout
                this@EpisodeViewHolder.thumbnail = it.findViewById<View>(ResourceIds.IdRes.thumbnail) as ImageView
                this@EpisodeViewHolder.flipper = it.findViewById<View>(ResourceIds.IdRes.flipper) as ViewFlipper
                this@EpisodeViewHolder.titleView = it.findViewById<View>(android.R.id.text1) as TextView
                this@EpisodeViewHolder.dateView = it.findViewById<View>(android.R.id.text2) as TextView
                this@EpisodeViewHolder.subtitleView = it.findViewById<View>(ResourceIds.IdRes.tv_program_title) as TextView
                this@EpisodeViewHolder.durationView = it.findViewById<View>(ResourceIds.IdRes.duration) as TextView
                this@EpisodeViewHolder.viewCountView = it.findViewById<View>(ResourceIds.IdRes.view_count) as TextView
                this@EpisodeViewHolder.newIcon = it.findViewById<View>(ResourceIds.IdRes.icon_new) as ImageView
                this@EpisodeViewHolder.endIcon = it.findViewById<View>(ResourceIds.IdRes.icon_end) as ImageView
                this@EpisodeViewHolder.progressIcon = it.findViewById<View>(ResourceIds.IdRes.progress) as ImageView
            }
        }
    }

    /**
     * Attached to the flipper's in-animation, so it runs once per flip and keeps the map current
     * while a selected row is cycling.
     */
    class EpisodeFlipListener(
        holder: EpisodeViewHolder,
        key: String?,
        owner: MultipleEpisodeAdapter
    ) : Animation.AnimationListener {
        private val holder = holder
        private val key = key
        private val owner = owner

        override fun onAnimationStart(animation: Animation) {
            val flipper = this.holder.flipper
            // The child that has already become displayed when the incoming animation starts, so
            // the stored index is the image now on screen.
            val displayedChild: Int? = flipper?.displayedChild
            key?.let {
                owner.childIndexMap?.remove(it)
                owner.childIndexMap?.put(it, displayedChild)
            }
        }

        override fun onAnimationEnd(animation: Animation) {
        }

        override fun onAnimationRepeat(animation: Animation) {
        }
    }

    /**
     * Returns without changing the views when the holder is null or the cursor is empty, so a
     * recycled holder keeps its previous content in that case.
     */
    private fun bindItem(holder: EpisodeViewHolder?, position: Int) {
        holder ?: return
        val cc = this.cursor
        if (cc?.count?:0 <= 0) {
            return
        }
        this.cursor?.let { itemCursor ->
            itemCursor.moveToPosition(position)
            // Integer division makes the card 80 percent of the width, rounded: a width of 1080
            // gives 1080 - 10 * 20 = 880.
            val wThumb = this.screenWidth - this.screenWidth / 100 * 20
            var scaledWidthPx = wThumb
            // In landscape the card is sized from the height instead, so it never grows with the
            // wider axis.
            if (this.screenWidth > this.screenHeight) {
                scaledWidthPx = this.screenHeight - this.screenHeight / 100 * 20
            }

            val layoutParams = holder.layoutContainer?.layoutParams
            layoutParams?.width = scaledWidthPx
            holder.layoutContainer?.layoutParams = layoutParams

            itemCursor.getString(2)?.takeIf { it.isNotEmpty() }?.let { str ->
                val trimmed = str.substring(0, str.length - 1)
                val images = trimmed.split("\\|".toRegex()).toTypedArray()
                if (images.isNotEmpty()) {
                    val imageList = mutableListOf<String>()
                    images.forEach {
                        imageList.add(it)
                    }
                    // One image needs no flipper, so the static thumbnail is shown and the flipper
                    // is hidden.
                    if (images.size == 1) {
                        holder.thumbnail?.visibility = View.VISIBLE
                        holder.flipper?.visibility = View.GONE
                        val url = CommonKotlin.appendUrlQuery(images[0], ".jpg", "?w=320&h=180&auto=compress,format")
                        Picasso.get()
                            .load(url)
                            .placeholder(ResourceIds.DrawableRes.place_holder)
                            .fit()
                            .centerCrop()
                            .error(ResourceIds.DrawableRes.place_holder)
                            .into(holder.thumbnail)
                    } else {
                        // Clear the flipper. A child index stored for this title is restored below
                        val isSameTitle = (itemCursor.getString(3)?.let {
                            // True when a child index is already stored for this row's title.
                            childIndexMap?.get(it)
                        } != null)

                        // Recycled holders may still contain images from another row, so the
                        // flipper is emptied before one ImageView per URL is added.
                        holder.flipper?.removeAllViews()
                        for (i in 0 until imageList.size) {
                            createThumbnailView().let { img ->
                                val url = CommonKotlin.appendUrlQuery(imageList[i], ".jpg", "?w=320&h=180&auto=compress,format")
                                Picasso.get()
                                    .load(url)
                                    .placeholder(ResourceIds.DrawableRes.place_holder)
                                    .fit()
                                    .centerCrop()
                                    .error(ResourceIds.DrawableRes.place_holder)
                                    .into(img)
                                holder.flipper?.addView(img)
                            }
                        }

                        // Flipping is started only by explicit startFlipping calls below, never by
                        // attaching the view.
                        holder.flipper?.isAutoStart = false
                        holder.flipper?.setFlipInterval(DELAY)
                        val programTitle = itemCursor.getString(3)
                        // Only the selected row animates, and only after updateCursor has received
                        // equal second and third arguments.
                        if (animateFlip && position==selectedPosition) {
                            holder.flipper?.setInAnimation(this.mContext, android.R.anim.fade_in)
                            holder.flipper?.setOutAnimation(this.mContext, android.R.anim.fade_out)
                            if (isSameTitle) {
                                // Restores the stored image before flipping starts, so the cycle
                                // continues instead of restarting at the first image.
                                programTitle?.let { childIndexMap?.get(it) }?.let { holder.flipper?.displayedChild = it }
                            }
                            holder.flipper?.startFlipping()
                            if (holder.flipper?.inAnimation != null) {
                                holder.flipper?.inAnimation?.setAnimationListener(EpisodeFlipListener(holder, programTitle, this))
                            }
                        } else {
                            // Rows that do not animate stay still on the stored image for their
                            // title, or on the first image when no index is stored yet.
                            holder.flipper?.setInAnimation(this.mContext, ResourceIds.AnimRes.fadein)
                            holder.flipper?.setOutAnimation(this.mContext, ResourceIds.AnimRes.fadeout)
                            itemCursor.getString(3)?.let {
                                if (childIndexMap?.get(it) != null) {
                                    holder.flipper?.displayedChild = childIndexMap?.get(it)!!
                                } else {
                                    holder.flipper?.displayedChild = 0
                                }
                            }
                            holder.flipper?.stopFlipping()
                        }
                        holder.flipper?.visibility = View.VISIBLE
                        holder.thumbnail?.visibility = View.GONE
                    }
                }
            }

            holder.titleView?.text = itemCursor.getString(3)
            holder.subtitleView?.text = itemCursor.getString(4)
            holder.durationView?.text = formatDuration(itemCursor)
            holder.viewCountView?.text = this.mContext.getString(ResourceIds.StringRes.view_count, formatViewCount(itemCursor))
            // Compares the raw column values with the thresholds computed in updateCursor or at
            // construction.
            holder.newIcon?.visibility = if (itemCursor.getLong(9) > this.newThreshold) View.VISIBLE else View.INVISIBLE
            holder.endIcon?.visibility = if (itemCursor.getLong(10) < this.endThreshold) View.VISIBLE else View.INVISIBLE
            // Rows whose column 12 equals "ikkyo" hide the date and pass 1 with the view count
            // view to CommonKotlin.ellipsize.
            if ("ikkyo" != itemCursor.getString(12)) {
                holder.dateView?.visibility = View.VISIBLE
                holder.dateView?.text = formatBroadcastDate(itemCursor)
                // An empty date string, caused by an unparsable column 5, gets the same ellipsize
                // call as the rows without a date.
                if (formatBroadcastDate(itemCursor) == "") { CommonKotlin.ellipsize(1, holder.viewCountView) }
            } else {
                holder.dateView?.visibility = View.GONE
                CommonKotlin.ellipsize(1, holder.viewCountView)
            }
            val totalSecs = itemCursor.getInt(6)
            // Ten times column 7 over column 6, in whole steps: 300 of 600 gives level 5, and a
            // zero column 6 gives 0 instead of dividing by zero.
            val progressLevel = if (totalSecs != 0) (10 * itemCursor.getLong(7) / totalSecs).toInt() else 0
            if (progressLevel > 0) {
                holder.progressIcon?.visibility = View.VISIBLE
            } else {
                holder.progressIcon?.visibility = View.GONE
            }
            // The level is also set while the icon is hidden, so a recycled view never keeps an
            // older level.
            holder.progressIcon?.drawable?.level = progressLevel
        }
    }

    /**
     * Synchronized so the cursor, the title cursor and the thresholds are replaced together; a
     * null cursor leaves everything unchanged.
     */
    @Synchronized
    fun updateCursor(c: Cursor?, ft: Int, lt: Int) {
        c ?: return
        c.let {
            val now = System.currentTimeMillis()
            newThreshold = now - this.mContext.resources.getInteger(ResourceIds.IntegerRes.new_interval)
            endThreshold = now + this.mContext.resources.getInteger(ResourceIds.IntegerRes.end_interval)
            this.cursor = it
            this.titleCursor = it
            // Flipping is enabled only when the two position arguments are equal, for example 4
            // and 4.
            animateFlip = ft == lt
            // A full rebind is needed because the thresholds and the flip state can change for
            // every row, not only for the rows whose data changed.
            this.notifyDataSetChanged()
        }
    }

    private fun formatBroadcastDate(cursor: Cursor): String {
        val formatter = SimpleDateFormat("M月d日(E)", Locale.JAPANESE)
        val longFormatter = SimpleDateFormat("yyyy年M月d日(E)", Locale.JAPANESE)
        var broadcastDate = ""
        // Parsing starts at index 0, and a failure yields null, which leaves the result empty.
        val date = AppConfigHelper.dateFormat.parse(cursor.getString(5)?:"", ParsePosition(0))
        if (null != date && "ikkyo" != cursor.getString(12)) {
            // The year is taken from the last four characters of Date.toString(), which ends with
            // the year.
            val year = date.toString().substring(date.toString().length - 4)
            // Dates in the current year omit the year; other years use the long pattern.
            val fmt = if (AppConfigHelper.isCurrentYear(Integer.parseInt(year))) formatter else longFormatter
            broadcastDate += String.format("%s放送分", fmt.format(date))
        }
        return broadcastDate
    }

    /**
     * Column 6 in seconds: 59 gives "59秒", and 125 gives "2分" because integer division drops the
     * remainder.
     */
    private fun formatDuration(cursor: Cursor): String {
        var duration = ""
        val secs = cursor.getInt(6)
        if (secs < 60) {
            duration = String.format("%s秒", secs)
        } else {
            val d = secs / 60
            duration = String.format("%s分", d)
        }
        return duration
    }

    private fun formatViewCount(cursor: Cursor): String {
        // A null column 8 keeps the dash placeholder.
        var viewCountText = "-回再生"
        if (!cursor.isNull(8)) {
            val c: Int = cursor.getInt(8)
            // Groups digits using the default locale, so 12345 becomes "12,345回再生" in locales that
            // group with commas.
            viewCountText = NumberFormat.getInstance().format(c) + "回再生"
        }
        return viewCountText
    }

    /**
     * Moves titleCursor to the position and returns column 1, or an empty string when the cursor
     * is null or empty, the column is null, or the move or read throws.
     */
    private fun readTitleAt(position: Int): String {
        var title = ""
        try {
            this.titleCursor?.let {
                if (it.count > 0) {
                    this.titleCursor?.moveToPosition(position)
                    this.titleCursor?.getString(1)?.let { text -> title = text }
                    return title
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Each flipper image gets a fresh view that shows the placeholder until Picasso finishes
     * loading.
     */
    private fun createThumbnailView(): ImageView {
        val thumbnailView = ImageView(this.mContext)
        thumbnailView.scaleType = ImageView.ScaleType.FIT_XY
        thumbnailView.adjustViewBounds = true
        thumbnailView.setImageResource(ResourceIds.DrawableRes.place_holder)
        return thumbnailView
    }

    override fun onBindViewHolder(holder: ClickableViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only creates EpisodeViewHolder instances.
        bindItem(holder as EpisodeViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClickableViewHolder {
        val view: View = LayoutInflater.from(mContext).inflate(ResourceIds.LayoutRes.multiple_item_episode, parent, false)
        val vh = EpisodeViewHolder(view)
        // The listener has to be set here, because ClickableViewHolder.onClick does nothing while
        // clickListener is null.
        vh.clickListener = listener
        return vh
    }

    override fun getItemCount(): Int {
        // A null cursor counts as zero rows, which matches the early return in bindItem.
        return cursor?.count?:0
    }
}

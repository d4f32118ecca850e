/*
 * Shows one channel's program guide as a list whose rows come in three layouts, picked by how many
 * minutes each program runs. Binding fills the title, genres, time range and thumbnail. It
 * highlights the program airing now, measured against a broadcast day that starts at 05:00 and is
 * worked out once when the adapter is built. A click opens EpisodeDetailActivity when the item has
 * a non-empty mdasId and otherwise shows a modal dialog. In both cases it then logs an analytics
 * event that reads program data from the local SQLite "programs" table. The items list, channel,
 * today and detailDialog are shared state read by binding, clicks and tracking alike.
 */
package jp.telrolix.vplayer.free.UI.ProgramGuide

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.github.twocoffeesoneteam.glidetovectoryou.GlideToVectorYou
import com.github.twocoffeesoneteam.glidetovectoryou.GlideToVectorYouListener
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Calendar

import jp.telrolix.vplayer.free.CatalogDbHelper
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.UI.EpisodeDetail.EpisodeDetailActivity
import jp.telrolix.vplayer.free.response.GuideItem

class ChannelContentAdapter(mContext: Context) : RecyclerView.Adapter<ChannelContentAdapter.ViewHolder>() {
    /**
     * Limits in minutes used by getItemViewType: up to 15 gives the short row, 16 to 30 the middle
     * row, above 30 the tall row.
     */
    private val H_15: Int = 15
    private val H_30: Int = 30

    /**
     * View type codes, also passed into ViewHolder so it knows whether the inflated layout has a
     * description view.
     */
    private val TYPE_15: Int = 0
    private val TYPE_30: Int = 1
    private val TYPE_45: Int = 2

    val context: Context = mContext
    /**
     * Backing list that setItems replaces as a whole; positions from binding, clicks and tracking
     * all index into it.
     */
    private val items = ArrayList<GuideItem>()
    /**
     * Passed to resolveImageUrl while binding and logged as "channel"; setChannel does not rebind,
     * so set it before setItems.
     */
    private var channel: String = ""

    /**
     * Opened only on first use, which happens in lookupProgramTitle or hasProgram during a click,
     * never while binding.
     */
    private val database: Lazy<SQLiteDatabase> = lazy {
        // lazy loading the SQLiteDatabase object property
        CatalogDbHelper.getInstance(context).readableDatabase
    }

    //アイコンのURL
    val logoUrl = "https://www.broadcaster.example/cms/assets/images/alt_main.png"
    /**
     * Together with logoUrl, these are URL prefixes on which bindImageUrl hides the whole
     * thumbnail block instead of loading an image.
     */
    val bsLogoUrl = "https://www.bs-broadcaster.example/cms/assets/images/alt_bs.png"
    val bs4kLogoUrl = "https://www.broadcaster.example/cms/assets/images/alt_bs-4k.png"

    /**
     * Broadcast-day date in yyyyMMdd form, set once in init, so a long-lived adapter keeps its
     * first value after 05:00 passes.
     */
    private var today: String = ""
    /**
     * Holds the most recent dialog from showDetailDialog; each call replaces it, and dismissDialog
     * and the close button act on it.
     */
    private var detailDialog: Dialog? = null

    init {
        // past 5 AM will be use as today: yesterday until 4:59 AM
        today = todayDateString()
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
    }

    // set item data to channel content
    fun setItems(list: ArrayList<GuideItem>) {
        // Items are copied into the adapter's own list, so later changes to the caller's list show
        // up only after another setItems call.
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Stores the channel only; rows already bound keep thumbnails resolved with the previous
     * channel.
     */
    fun setChannel(channel: String) {
        this.channel = channel
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // Duration comes from minutesBetween on date plus HHmm strings; for example, start "2100"
        // and end "2130" give 30, which is TYPE_30.
        val minutes = CommonKotlin.minutesBetween(
                item.date + item.start_time, item.date + item.end_time)

        return when {
            minutes <= H_15 -> TYPE_15
            minutes in (H_15 + 1)..H_30 -> TYPE_30
            minutes > H_30 -> TYPE_45
            else -> TYPE_15
        }
    }

    /**
     * Expects the trailing "|" that joinGenres adds: it drops the last character, then splits on a
     * literal pipe, so "News|Sports|" gives ["News","Sports"]; null or "" gives an empty array.
     */
    private fun splitGenres(genres: String?): Array<String> {
        return if (genres != null && genres != "") {
            genres.substring(0, genres.length - 1).split("\\|".toRegex()).toTypedArray()
        } else arrayOf()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        val date = item.date

        // default = white | currently airing = color_current_program_guide
        val color = context.resources.getColor(R.color.white)
        // Reset to white first because holders are reused, so a row bound earlier as current would
        // otherwise keep its highlight.
        holder.itemContainerLayout.setBackgroundColor(color)
        // Only items whose date equals the broadcast day can be highlighted; other days stay
        // white.
        if (today == date) {
            val startTime = date + item.start_time
            val endTime = date + item.end_time

            var startMillis = CommonKotlin.parseMillis(startTime)
            var finishTime = CommonKotlin.parseMillis(endTime)
            // An end earlier than the start means the program runs past midnight, e.g. 2330 to
            // 0030, so a day is added to the end.
            if (finishTime < startMillis) {
                finishTime += CommonKotlin.oneDayMillis()
            }
            // A show starting before 05:00 belongs to this broadcast day but airs on the next
            // calendar day.
            if (item.start_time < "0500") {
                startMillis += CommonKotlin.oneDayMillis()
                finishTime += CommonKotlin.oneDayMillis()
            }

            val currentMillis = System.currentTimeMillis()

            // Both bounds are inclusive, so the program is highlighted during its start and end
            // instants.
            if ((currentMillis >= startMillis) && (currentMillis <= finishTime)) {
                val color = context.resources.getColor(R.color.color_current_program_guide)
                holder.itemContainerLayout.setBackgroundColor(color)
            }
        }

        //TYPE_15は通常サイズ
        if (holder.itemViewType == TYPE_15) {
            //番組名
            holder.title.text = item.title

            //ジャンル名
            when (val genreName = joinGenres(item.genres)) {
                "" -> {
                    // Genres make a round trip through joinGenres and splitGenres, which removes
                    // empty entries; both when branches give the same array.
                    splitGenres(genreName)
                }
                else -> {
                    splitGenres(genreName)
                }
            }.apply {
                //ジャンル名のレイアウト初期化
                holder.genreName.visibility = View.GONE
                // All three genre views are hidden before the array decides which ones to show, so
                // a reused holder shows none of its old genres.
                holder.genreNameSecond.visibility = View.GONE
                //ジャンル"その他"のレイアウト処理
                //ジャンルが3つ以上ある場合表示
                holder.otherGenre.visibility = View.GONE

                if (this.isNotEmpty()) {

                    var firstGenre: String = this[0]

                    val size = this.size
                    //ジャンルが2つ以上の場合
                    if (size > 1) {
                        // With two or more genres the order is swapped: for
                        // ["News","Sports","Drama"], genreName shows "Sports", genreNameSecond
                        // shows "News", and otherGenre appears; the third genre's text is not
                        // shown.
                        firstGenre = this[1]
                        holder.genreNameSecond.text = this[0]
                        holder.genreNameSecond.visibility = View.VISIBLE
                    }
                    holder.genreName.text = firstGenre
                    holder.genreName.visibility = View.VISIBLE
                    if (size >= 3) {
                        holder.otherGenre.visibility = View.VISIBLE
                    }
                }
            }

            //番組放送事間
            val startTime = item.start_time
            val endTime = item.end_time
            var timerText = formatTimeRange(startTime, endTime)
            holder.timer.text = timerText

            //サムネイル
            holder.thumbnail.setImageResource(R.drawable.place_holder)
            // For short rows, true routes to bindEpisodeThumbnail, which ignores the resolved URL
            // and shows a fixed drawable when there is an episode id.
            bindThumbnail(CommonKotlin.resolveImageUrl(item.image, channel), holder, item.episode_id, true)
        } else if ((holder.itemViewType == TYPE_30) || (holder.itemViewType == TYPE_45))  {
            //ジャンル名
            when (val genreName = joinGenres(item.genres)) {
                "" -> {
                    splitGenres(genreName)
                }
                else -> {
                    splitGenres(genreName)
                }
            }.apply {
                //ジャンル名のレイアウト初期化
                holder.genreName.visibility = View.GONE
                holder.genreNameSecond.visibility = View.GONE
                //ジャンル"その他"のレイアウト処理
                //ジャンルが3つ以上ある場合表示
                holder.otherGenre.visibility = View.GONE

                if (this.isNotEmpty()) {

                    var firstGenre: String = this[0]

                    val size = this.size
                    //ジャンルが2つ以上の場合
                    if (size > 1) {
                        firstGenre = this[1]
                        holder.genreNameSecond.text = this[0]
                        holder.genreNameSecond.visibility = View.VISIBLE
                    }
                    holder.genreName.text = firstGenre
                    holder.genreName.visibility = View.VISIBLE
                    if (size >= 3) {
                        holder.otherGenre.visibility = View.VISIBLE
                    }
                }
            }

            //番組名
            holder.title.text = item.title

            //番組放送時間
            val startTime = item.start_time
            val endTime = item.end_time
            val timerText = formatTimeRange(startTime, endTime)
            holder.timer.text = timerText

            //サムネイル
            holder.thumbnail.setImageResource(R.drawable.place_holder)
            // For longer rows, false routes to bindImageUrl, which loads the resolved URL or hides
            // the block for logo URLs.
            bindThumbnail(CommonKotlin.resolveImageUrl(item.image, channel), holder, item.episode_id, false)
            //備考
            holder.description.text = item.description

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflator = LayoutInflater.from((context))
        // Any unknown viewType falls back to the short layout, matching the fallback in
        // getItemViewType.
        val layoutRes = when (viewType) {
            TYPE_15 -> R.layout.item_program_guide_15
            TYPE_30 -> R.layout.item_program_guide_30
            TYPE_45 -> R.layout.item_program_guide_45
            else -> R.layout.item_program_guide_15
        }
        val itemView = inflator.inflate(layoutRes, parent, false)

        return ViewHolder(itemView, viewType)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Its lateinit views exist only after init; description is set only for TYPE_30 and TYPE_45,
     * and reading it on a TYPE_15 holder throws UninitializedPropertyAccessException.
     */
    inner class ViewHolder(view: View, viewType: Int) : RecyclerView.ViewHolder(view) {
        lateinit var title: TextView
        lateinit var genreName: TextView
        lateinit var genreNameSecond: TextView
        lateinit var otherGenre: TextView
        lateinit var timer: TextView
        lateinit var thumbnail: ImageView
        lateinit var layoutThumbnail: RelativeLayout
        lateinit var btnPlay: ImageView
        lateinit var itemContainerLayout: RelativeLayout
        lateinit var description: TextView

        init {
            if (viewType == TYPE_15) {
                bindViews(view)
            } else if ((viewType == TYPE_30) || (viewType == TYPE_45)) {
                bindViews(view)
                description = view.findViewById(R.id.description) as TextView
            }
            // The listener is set once per holder and reads the holder's position when clicked, so
            // it follows whatever item is bound at that time.
            view.setOnClickListener {
                // A holder that has been removed or is waiting for layout reports NO_POSITION, and
                // such clicks are ignored.
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                val item = items[position]
                val episode_id = item.episode_id
                val mdasId = item.mdasId
                // A non-empty mdasId alone chooses between the detail screen and the modal dialog;
                // episode_id plays no part here.
                val hasEpisode = mdasId != ""

                if(hasEpisode){
                    val intent: Intent = Intent(context, EpisodeDetailActivity::class.java)
                            .setData(Uri.fromParts("episode", mdasId, null))
                    context.startActivity(intent)
                }
                else{
                    showDetailDialog(context, item)
                }
                // Tracking runs after navigation or the dialog has started and reads the same
                // position again from items.
                trackItemClick(hasEpisode, position)
            }
        }

        /**
         * Looks up the views shared by all three row layouts; each lookup assumes the id exists in
         * the inflated layout.
         */
        private fun bindViews(view: View) {
            title = view.findViewById<TextView>(R.id.programTitle) as TextView
            genreName = view.findViewById<TextView>(R.id.genre_name) as TextView
            genreNameSecond = view.findViewById<TextView>(R.id.genre_name_second) as TextView
            otherGenre = view.findViewById<TextView>(R.id.other_genre) as TextView
            timer = view.findViewById<TextView>(R.id.timer) as TextView
            thumbnail = view.findViewById<ImageView>(R.id.thumbnail) as ImageView
            btnPlay = view.findViewById<ImageView>(R.id.btnPlay) as ImageView
            itemContainerLayout = view.findViewById<RelativeLayout>(R.id.item_containt_layout) as RelativeLayout
            layoutThumbnail = view.findViewById<RelativeLayout>(R.id.layout_thumbnail) as RelativeLayout
        }
    }


    /**
     * Builds the event properties. "program-title" always comes from the database. For items with
     * an episode it logs the raw program id, episode title and episode id. Otherwise it logs the
     * program id only when the table has it (else ""), the item title as episode title, and an
     * empty content-id.
     */
    private fun trackItemClick(hasEpisode: Boolean, position: Int) {
        val data = items.get(position)

        val selectedDay = data.date
        val programId = data.program_id
        val episodetitle = data.episode_title

        val episodeId = data.episode_id
        val title = data.title

        val props = HashMap<String, Any>()

        props.put("location", "program_guide")
        props.put("screen_type", "program_guide")
        props.put("channel", channel)
        props.put("day-selected", selectedDay)
        props.put("program-title", lookupProgramTitle(programId))
        props.put("screen_type", "program_guide")
        var contentType = "episode-unavailable"
        if (hasEpisode) {
            props.put("program-id", programId)
            props.put("episode-title", episodetitle)
            props.put("content-id", episodeId)
            contentType = "episode"
        } else {
            props.put("program-id", programIdIfExists(programId))
            props.put("episode-title", title)
            props.put("content-id", "")
            contentType = "episode-unavailable"
        }
        props.put("content-type", contentType)
        AnalyticsEvents.logSelect(context, props)
    }

    private fun programIdIfExists(programId: String): String {
        return if (hasProgram(programId)) programId
        else ""
    }

    /**
     * Returns the title from the first matching row, or "" when no row matches or the query
     * throws. The cursor is closed in finally on every path, and the call runs on the thread that
     * handles the click.
     */
    private fun lookupProgramTitle(programId: String): String {
        var programTitle = ""
        var cursor: Cursor? = null
        try {
            cursor = database.value.query(
                    "programs",
                    arrayOf("title"),
                    "program_id = ?",
                    arrayOf(programId),
                    null, null, null, null)

            if (cursor.count > 0) {
                cursor.moveToFirst()
                programTitle = cursor.getString(0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }

        return programTitle
    }

    /**
     * True when at least one "programs" row has this id; a failed query is logged and treated as
     * absent.
     */
    private fun hasProgram(programId: String): Boolean {
        var exists = false
        var cursor: Cursor? = null
        try {
            cursor = database.value.query(
                    "programs",
                    arrayOf("title"),
                    "program_id = ?",
                    arrayOf(programId),
                    null, null, null, null)

            if (cursor.count > 0) {
                cursor.moveToFirst()
                exists = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }

        return exists
    }


    /**
     * Each call builds a new Dialog and stores it in detailDialog. The modal is wrapped in a
     * full-size RelativeLayout and shown in a full-screen window with a transparent, undimmed
     * background that closes on an outside touch.
     */
    private fun showDetailDialog(context: Context, data: GuideItem) {
        detailDialog = Dialog(this.context)

        val dialog = detailDialog
        val layoutInflater = LayoutInflater.from(context)
        val rootView = RelativeLayout(context)
        val inflatedView = layoutInflater.inflate(R.layout.program_guide_modal, null)
        val rootParam = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        rootParam.addRule(RelativeLayout.CENTER_HORIZONTAL)

        val btnClose: ImageView = inflatedView.findViewById(R.id.program_guide_close)
        val titleTextView: TextView = inflatedView.findViewById(R.id.program_guide_title)
        val descTextView: TextView = inflatedView.findViewById(R.id.program_guide_desc)
        val thumbImage: ImageView = inflatedView.findViewById(R.id.program_guide_thumbnail)

        val imageUrl = data.image

        // With an empty image URL the thumbnail keeps whatever the inflated layout gives it.
        if (imageUrl != "") {
            // Any URL containing "svg" is treated as vector art: centered, padded by 80dp on each
            // side, and loaded through loadSvgImage instead of Picasso.
            if (imageUrl.contains("svg")) {
                thumbImage.scaleType = ImageView.ScaleType.FIT_CENTER
                val h_px = AppConfigHelper.dpToPx(context, 80f).toInt()
                thumbImage.setPadding(h_px, 0, h_px, 0)
                // The cast requires program_guide_thumbnail to sit inside a ConstraintLayout; any
                // other parent throws ClassCastException.
                val lp = thumbImage.layoutParams as ConstraintLayout.LayoutParams
                val w = (context.resources.displayMetrics.widthPixels -
                        AppConfigHelper.dpToPx(context, 30f) * 2).toInt()
                // The box is 16:9 within the screen width less 30dp per side; if dpToPx gives
                // 90px, a 1080px screen yields w = 900 and h = 8100 / 16 = 506 by integer
                // division.
                val h = (w * 9) / 16

                lp.width = w
                lp.height = h

                thumbImage.layoutParams = lp

                loadSvgImage(imageUrl, thumbImage)
            } else {
                thumbImage.setPadding(1, 1, 1, 1)

                Picasso.get().load(imageUrl)
                        .placeholder(R.drawable.place_holder)
                        .error(R.drawable.place_holder)
                        .into(thumbImage)
            }
        }

        titleTextView.text = data.title

        descTextView.text = data.description

        btnClose.setOnClickListener {
            // This goes through the field, so it dismisses whichever dialog showDetailDialog
            // created last.
            detailDialog?.dismiss()
        }

        inflatedView.layoutParams = rootParam

        rootView.addView(inflatedView)
        dialog?.setContentView(rootView)
        dialog?.window?.setBackgroundDrawable(ColorDrawable((Color.TRANSPARENT)))
        dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        dialog?.setCanceledOnTouchOutside(true)
        dialog?.show()

        dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

        CommonKotlin.adjustDialog(dialog)
    }

    /**
     * SVG画像を読み込む
     * @param url: String 画像URL
     */
    private fun loadSvgImage(url: String, imageView: ImageView) {
        val uri = Uri.parse(url)
        // Both listener callbacks are empty, so success and failure go unreported, and the same
        // placeholder is shown while loading and on error.
        GlideToVectorYou.init().with(context).withListener(object: GlideToVectorYouListener {
            override fun onLoadFailed() {
            }

            override fun onResourceReady() {

            }
        })
                .setPlaceHolder(R.drawable.place_holder, R.drawable.place_holder)
                .load(uri, imageView)
    }

    /**
     * The row type, not the URL, decides whether the episode drawable or the network image is
     * shown.
     */
    private fun bindThumbnail(url: String, holder: ViewHolder, episodeId: String, isH15: Boolean) {
        if (isH15) {
            bindEpisodeThumbnail(holder, episodeId)
        } else {
            bindImageUrl(url, holder, episodeId)
        }
    }

    private fun bindImageUrl(imageUrl: String, holder: ViewHolder, episodeId: String) {
        // Any pending Picasso load into this reused view is cancelled first, so a slow load from
        // an earlier binding cannot replace the new image.
        Picasso.get().cancelRequest(holder.thumbnail)
        // For logo URLs the block is hidden and btnPlay is left as it was.
        if (imageUrl.startsWith(logoUrl) || imageUrl.startsWith(bsLogoUrl) || imageUrl.startsWith(bs4kLogoUrl)) {

            holder.layoutThumbnail.visibility = View.GONE
        } else {
            holder.layoutThumbnail.visibility = View.VISIBLE

            // An empty URL leaves the block visible with the placeholder that onBindViewHolder
            // set.
            if (imageUrl != "") {
                if (imageUrl.contains("svg")) {

                    loadSvgImage(imageUrl, holder.thumbnail)

                    // SVGs are centered at their own size, while bitmaps are resized by fit() and
                    // stretched with FIT_XY to fill the view.
                    holder.thumbnail.scaleType = ImageView.ScaleType.CENTER

                } else {
                    holder.thumbnail.scaleType = ImageView.ScaleType.FIT_XY

                    Picasso.get()
                            .load(imageUrl)
                            .fit()
                            .placeholder(R.drawable.place_holder)
                            .error(R.drawable.place_holder)
                            .into(holder.thumbnail)
                }
            }

            // The play button shows only when the item has an episode id, for both SVG and bitmap
            // images.
            holder.btnPlay.visibility = if (episodeId == "") View.GONE
            else View.VISIBLE
        }
    }

    private fun bindEpisodeThumbnail(holder: ViewHolder, episode_id: String) {
        // Without an episode id the whole thumbnail block is hidden; with one, the row always
        // shows the same fixed drawable and the play button.
        if (episode_id == "") {
            holder.layoutThumbnail.visibility = View.GONE
            return
        } else {
            holder.layoutThumbnail.visibility = View.VISIBLE
            holder.btnPlay.visibility = View.VISIBLE

            holder.thumbnail.setImageDrawable(context.resources.getDrawable(R.drawable.walktrough_logo))
        }
    }

    fun dismissDialog() {
        // Does nothing when no dialog has been created or the last one is already closed.
        if ((detailDialog != null) && detailDialog!!.isShowing) {
            detailDialog?.dismiss()
        }
    }

    /**
     * Adds each non-empty genre followed by "|", so ["News","","Sports"] becomes "News|Sports|",
     * and an empty list becomes "".
     */
    private fun joinGenres(list: List<String>): String {
        var genres = ""
        for (genre in list) {
            if (genre.toString() != "") {
                genres += genre.toString() + "|"
            }
        }

        return genres
    }

    private fun todayDateString(): String {
        val formatter = SimpleDateFormat("yyyyMMdd")
        val calendar = Calendar.getInstance()
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        // Between 00:00 and 04:59 the previous calendar day counts as today: at 03:00 it gives the
        // day before, and at 05:00 the current day, both in the device's default time zone.
        if ((hour >= 0) and (hour < 5)) {
            calendar.add(Calendar.DATE, -1) // 1 day before
        }
        return formatter.format(calendar.time)
    }

    /**
     * Both times must be HHmm strings of at least four characters: "2130" and "2200" give "21:30 -
     * 22:00". An empty start gives "", and a short end with a non-empty start throws
     * StringIndexOutOfBoundsException.
     */
    private fun formatTimeRange(startTime: String, endTime: String): String {
        return if (startTime != "") {
            val startHour = startTime.substring(0, 2)
            val startMinute = startTime.substring(2, 4)

            val endHour = endTime.substring(0, 2)
            val endMinute = endTime.substring(2, 4)
            startHour + ":" + startMinute + " - " + endHour + ":" + endMinute
        } else ""
    }
}

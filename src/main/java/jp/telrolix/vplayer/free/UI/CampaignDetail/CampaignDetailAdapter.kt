/*
 * Fills one campaign section's list from a GenreCursor, whose position field picks a single row
 * kind for the whole adapter: program cards, episode rows with a horizontal strip of preview
 * thumbnails, or compact episode rows with a playback progress bar. setGenre stores the cursor and
 * campaign title and triggers a full rebind. onCreateViewHolder and CampaignViewHolder both branch
 * on that same position value. onBindViewHolder moves the shared cursor to the row index before
 * reading fixed column numbers. A tap moves the cursor again, logs an analytics select event and
 * starts the episode or program detail activity with the campaign title attached.
 */
package jp.telrolix.vplayer.free.UI.CampaignDetail

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Rect
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Locale

import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Model.GenreCursor
import jp.telrolix.vplayer.free.ProgramDetailActivity
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.UI.EpisodeDetail.EpisodeDetailActivity
import jp.telrolix.vplayer.free.UI.View.LinearLayoutManagerWithSmoothScroller

class CampaignDetailAdapter(val context: Context) : RecyclerView.Adapter<CampaignDetailAdapter.CampaignViewHolder>() {

    /**
     * Looks up only the views that exist in itemType's layout, and fields for the other kinds stay
     * null, which is why every bind uses safe calls.
     */
    class CampaignViewHolder(context: Context, itemView: View, itemType: Int) :
        RecyclerView.ViewHolder(itemView) {

        var endDateView: TextView? = null
        var titleView: TextView? = null
        var thumbnailView: AppCompatImageView? = null
        var episodeList: RecyclerView? = null
        var progressBar: ProgressBar? = null
        var progressContainer: View? = null
        var descriptionView: TextView? = null
        var episodeCountView: TextView? = null
        var divider: View? = null
        /**
         * Created only for episode-section rows and kept for the holder's lifetime, so a recycled
         * holder reuses its adapter and just receives new items on bind.
         */
        var previewAdapter: ThumbnailPreviewAdapter? = null

        init {
            when (itemType) {
                ViewTypes.program() -> {
                    thumbnailView = itemView.findViewById(R.id.img_program)
                    titleView = itemView.findViewById(R.id.title_txt)
                    episodeCountView = itemView.findViewById(R.id.tv_count_episode)
                    descriptionView = itemView.findViewById(R.id.tv_description)
                }
                ViewTypes.episodeSection() -> {
                    episodeList = itemView.findViewById(R.id.rcv_episode)
                    titleView = itemView.findViewById(R.id.title_txt)
                    endDateView = itemView.findViewById(R.id.tv_end_date)
                    descriptionView = itemView.findViewById(R.id.tv_description)

                    val layoutManager = LinearLayoutManagerWithSmoothScroller(
                        context,
                        LinearLayoutManager.HORIZONTAL,
                        false
                    )
                    episodeList?.layoutManager = layoutManager
                    previewAdapter = ThumbnailPreviewAdapter(context)
                    episodeList?.adapter = previewAdapter
                    // The decoration is added once in init rather than on bind, so recycling a
                    // holder does not stack extra spacing on the strip.
                    val itemDecoration = SpacingItemDecoration(
                        AppConfigHelper.dpToPxXdpi(context, 16.0f)
                    )
                    episodeList?.addItemDecoration(itemDecoration)
                }
                ViewTypes.episodeSingle() -> {
                    thumbnailView = itemView.findViewById(R.id.imgThumbnail)
                    titleView = itemView.findViewById(R.id.tvEpisodeTitle)
                    progressBar = itemView.findViewById(R.id.progress)
                    progressContainer = itemView.findViewById(R.id.ll_progress)
                    divider = itemView.findViewById(R.id.view_div)
                }
            }
        }
    }

    /**
     * Shared by every preview strip, and it receives the outer row index that onBindViewHolder
     * stores through setSelectedPosition, so a preview tap opens the same episode as a tap on its
     * row.
     */
    val itemClickListener: ThumbnailPreviewAdapter.ItemClickListener =
        object : ThumbnailPreviewAdapter.ItemClickListener {
            override fun onItemClick(position: Int) {
                openEpisodeDetail(position)
            }
        }
    private var genreItem: GenreCursor? = null
    private var campaignTitle: String? = null
    private val endDateFormat = SimpleDateFormat("配信終了：M月d日(E) HH:mm", Locale.JAPANESE)
    /**
     * Parses the column 5 value in the device's default locale, and text that does not fit the
     * pattern throws, which onBindViewHolder catches.
     */
    private val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    /**
     * Each branch first moves the one shared cursor to this row, so every getString reads it; the
     * click lambdas capture position and reposition the cursor themselves, since other binds may
     * have moved it by the time of the tap.
     */
    override fun onBindViewHolder(holder: CampaignViewHolder, position: Int) {
        val genreType = genreItem?.position
        when (genreType) {
            ViewTypes.program() -> {
                val mCursor = genreItem?.cursor ?: return
                mCursor.moveToPosition(position)

                val programTitle = mCursor.getString(3).toString()
                holder.titleView?.text = programTitle

                val description = mCursor.getString(12).toString()
                holder.descriptionView?.text = description

                val episodeCount = "${mCursor.getString(13)}エピソード配信中"
                holder.episodeCountView?.text = episodeCount

                val thumbnail = mCursor.getString(2)
                loadThumbnail(thumbnail, holder.thumbnailView)

                holder.itemView.setOnClickListener {
                    openProgramDetail(position)
                }
            }
            ViewTypes.episodeSection() -> {
                val mCursor = genreItem?.cursor ?: return
                mCursor.moveToPosition(position)

                // Previews are looked up by the content id in column 17. If no entry exists, the
                // row's preview adapter is emptied.
                val contentId = mCursor.getString(17)
                val thumbnailsData = CommonKotlin.getThumbnailMap().get(contentId)
                if (thumbnailsData != null) {
                    // The map value must be an ArrayList or this cast throws; replaceItems copies
                    // its elements into the preview adapter's own list.
                    holder.previewAdapter?.replaceItems(thumbnailsData as ArrayList<Any>)
                    holder.previewAdapter?.setSelectedPosition(position)
                } else {
                    holder.previewAdapter?.replaceItems(ArrayList<Any>())
                    holder.previewAdapter?.setSelectedPosition(position)
                }

                val programTitle = mCursor.getString(4).toString()
                holder.titleView?.text = programTitle

                // A null column reads as the text "null" and fails to parse, so that case and any
                // other failure leave the label empty rather than showing stale text.
                var endDate = ""
                try {
                    val timestamp = mCursor.getString(5).toString()
                    val date = timestampFormat.parse(timestamp)
                    endDate = endDateFormat.format(date ?: "")
                } catch (e: Exception) {
                }

                holder.endDateView?.text = endDate

                val description = mCursor.getString(16).toString()
                holder.descriptionView?.text = description

                holder.itemView.setOnClickListener {
                    openEpisodeDetail(position)
                }

                holder.previewAdapter?.setItemClickListener(itemClickListener)
            }
            ViewTypes.episodeSingle() -> {
                val mCursor = genreItem?.cursor ?: return
                mCursor.moveToPosition(position)

                // The first row has no divider above it; the else branch restores the divider on
                // holders recycled from row 0.
                if (position == 0) {
                    holder.divider?.visibility = View.GONE
                } else {
                    holder.divider?.visibility = View.VISIBLE
                }

                val thumbnail = mCursor.getString(2)
                loadThumbnail(thumbnail, holder.thumbnailView)

                holder.itemView.setOnClickListener {
                    openEpisodeDetail(position)
                }

                val title = mCursor.getString(4).toString()
                holder.titleView?.text = title

                updateProgress(mCursor, holder.progressContainer, holder.progressBar)
            }
        }
    }

    /**
     * getItemViewType is not overridden, so viewType is always 0 here; the layout and the holder's
     * itemType come from genreItem.position, anything other than the two episode kinds gets the
     * program layout, and a null genre passes 0.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CampaignViewHolder {
        val layout =
            if (genreItem?.position == ViewTypes.episodeSection())
                R.layout.campaign_episode_item
            else if (genreItem?.position == ViewTypes.episodeSingle())
                R.layout.campaign_episode_single
            else
                R.layout.campaign_program_item

        val view: View = LayoutInflater.from(context).inflate(layout, parent, false)
        return CampaignViewHolder(context, view, genreItem?.position ?: 0)
    }

    override fun getItemCount(): Int {
        return genreItem?.cursor?.getCount() ?: 0
    }

    fun setGenre(genreItem: GenreCursor, title: String) {
        this.genreItem = genreItem
        this.campaignTitle = title
        notifyDataSetChanged()
    }

    /**
     * Reached from row taps and, through itemClickListener, from preview taps, both with the outer
     * row index. The episode id is read by column name rather than index and sent as the
     * scheme-specific part of an episode URI.
     */
    private fun openEpisodeDetail(position: Int) {
        val mCursor = genreItem?.cursor
        if (mCursor == null) return
        mCursor.moveToPosition(position)

        mCursor.getString(1)
        val mdasId = mCursor.getString(mCursor.getColumnIndex("episode.mdas_id"))

        // Logged as an episode-section click for both episode kinds, which take the same branch in
        // trackItemClick anyway.
        trackItemClick(mCursor, ViewTypes.episodeSection(), position)
        val episodeIntent = Intent(context, EpisodeDetailActivity::class.java)
            .setData(Uri.fromParts("episode", mdasId, null))
        episodeIntent.putExtra("campaignTitle", campaignTitle)
        context.startActivity(episodeIntent)
    }

    private fun openProgramDetail(position: Int) {
        val mCursor = genreItem?.cursor
        if (mCursor == null) return
        mCursor.moveToPosition(position)

        // Column 10 is both the program id sent in the program URI and the content-id logged for
        // program rows.
        val programId = mCursor.getString(10)
        trackItemClick(mCursor, ViewTypes.program(), position)

        val programIntent = Intent(context, ProgramDetailActivity::class.java)
        programIntent.setData(Uri.fromParts("program", programId, null))
        programIntent.putExtra("campaignTitle", campaignTitle)
        context.startActivity(programIntent)
    }

    /**
     * Nothing loads when appendImageParams returns an empty string or the holder has no image
     * view; the placeholder shows while loading and on error, and fit plus centerCrop size the
     * image to the view.
     */
    private fun loadThumbnail(url: String, imageView: ImageView?) {
        val thumbnail = CommonKotlin.appendImageParams(url, ".jpg", "?w=640&h=360&auto=compress,format")
        if (thumbnail.length > 0 && imageView != null) {
            Picasso.get()
                .load(thumbnail)
                .placeholder(R.drawable.place_holder)
                .fit()
                .centerCrop()
                .error(R.drawable.place_holder)
                .into(imageView)
        }
    }

    /**
     * Uses whole-number Long arithmetic: column 11 times 10, divided by column 8, then by 100. For
     * example 30000 and 60 give 300000 / 60 = 5000, then 50. A result of 0 hides the container. A
     * zero duration throws ArithmeticException, which the catch handles by hiding the container
     * too.
     */
    private fun updateProgress(mCursor: Cursor, progressContainer: View?, progressBar: ProgressBar?) {
        try {
            val playbackPosition = mCursor.getLong(11) * 10
            val playbackDuration = mCursor.getInt(8)
            val playbackPercent = playbackPosition / playbackDuration / 100

            if (playbackPercent > 0) {
                progressContainer?.visibility = View.VISIBLE
            } else {
                progressContainer?.visibility = View.GONE
            }

            progressBar?.progress = playbackPercent.toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            progressContainer?.visibility = View.GONE
        }
    }

    /**
     * Program rows log column 10 as content-id. Both episode kinds log columns 17, 15 and 4 as
     * content id, program id and episode title. Every event also carries column 3 as
     * program-title, the genre name, a fixed position-x of 0 and the row index as position-y.
     */
    private fun trackItemClick(mCursor: Cursor, contentType: Int, position: Int) {
        val parameters = HashMap<String, Any?>()
        parameters["campaign-title"] = campaignTitle
        parameters["location"] = "campaign-detail"

        if (contentType == ViewTypes.program()) {
            parameters["content-id"] = mCursor.getString(10)
        } else if (contentType == ViewTypes.episodeSingle() ||
            contentType == ViewTypes.episodeSection()
        ) {
            parameters["content-id"] = mCursor.getString(17)
            parameters["program-id"] = mCursor.getString(15)
            parameters["episode-title"] = mCursor.getString(4)
        }

        parameters["program-title"] = mCursor.getString(3)
        parameters["section-name"] = genreItem?.genreName
        parameters["position-x"] = 0
        parameters["position-y"] = position
        parameters["screen_type"] = "campaign-detail"

        AnalyticsEvents.logSelect(context, parameters)
    }

    /**
     * The first item gets full spacing on its left and a quarter on its right, the last mirrors
     * that, and inner items get a quarter on each side. With spacing 48 px, neighbours sit 12 + 12
     * = 24 px apart and both ends get 48 px. A lone item takes the first-item branch.
     */
    class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)
            if (position == 0) {
                outRect.left = spacing
                outRect.right = spacing / 4
            } else {
                if (parent.adapter != null && position == parent.adapter!!.getItemCount() - 1) {
                    outRect.left = spacing / 4
                    outRect.right = spacing
                } else {
                    outRect.left = spacing / 4
                    outRect.right = spacing / 4
                }
            }
        }
    }
}

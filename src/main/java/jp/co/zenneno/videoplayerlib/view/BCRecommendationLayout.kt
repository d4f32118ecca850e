/*
 * Shows one recommendation tile. It inflates its layout into itself and binds a thumbnail, program
 * and episode title views and an overlay. Construction leaves the tile blank, and callers fill it
 * through the setters. After clearViews every setter does nothing, because each one reaches its
 * view through a null-safe reference.
 */
package jp.co.zenneno.videoplayerlib.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.annotation.AttrRes
import com.bumptech.glide.Glide
import jp.co.zenneno.videoplayerlib.ResourceIds
import jp.co.zenneno.videoplayerlib.model.Recommendation
import jp.co.zenneno.videoplayerlib.util.Util

class BCRecommendationLayout : FrameLayout {

    private var thumbnailView: ImageView? = null
    private var programTitleView: WrapTextView? = null
    private var episodeTitleView: WrapTextView? = null
    private var thumbnailOverlay: RelativeLayout? = null

    /**
     * Held for callers only; nothing in this class reads it to fill the views.
     */
    var recommendation: Recommendation? = null

    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?, @AttrRes defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initViews()
    }

    private fun initViews() {
        val r = LayoutInflater.from(context).inflate(
            ResourceIds.LayoutIds.bc_recommendation_layout,
            this
        )

        // Each cast requires the inflated layout to hold a view of this type under this id; a
        // missing or mismatched view makes the cast throw during construction.
        programTitleView = r.findViewById<View>(ResourceIds.ViewIds.bc_program_title_text_view) as WrapTextView
        episodeTitleView = r.findViewById<View>(ResourceIds.ViewIds.bc_episode_title_text_view) as WrapTextView
        // An empty title splits into one part, so both title views start out empty.
        setTitle("")
        thumbnailView = r.findViewById<View>(ResourceIds.ViewIds.bc_thumbnail_image_view) as ImageView
        setThumbnail(null)
        thumbnailOverlay = r.findViewById<View>(ResourceIds.ViewIds.bc_thumbnail_overlay) as RelativeLayout
    }

    fun clearViews() {
        thumbnailView = null
        programTitleView = null
        episodeTitleView = null
        thumbnailOverlay = null
    }

    fun setOverlayBackground(resId: Int) {
        thumbnailOverlay?.setBackgroundResource(resId)
    }

    /**
     * A non-empty URL starts a Glide load into the image view. Otherwise any pending Glide request
     * is cancelled before the drawable is removed, so an earlier load cannot repaint an emptied
     * tile.
     */
    fun setThumbnail(urlString: String?) {
        if (!Util.isEmpty(urlString)) {
            thumbnailView?.let {
                Glide.with(context).load(urlString).into(it)
            }
        } else {
            thumbnailView?.let { Glide.with(context).clear(it) }
            thumbnailView?.setImageDrawable(null)
        }
    }

    fun setTitle(title: String?) {
        // A null title leaves both views unchanged. Only the first two parts are used: "News_Ep 3"
        // gives "News" and "Ep 3", and "A_B_C" drops "C". A title with no underscore empties both
        // views.
        title?.let {
            // The title holds the program and episode titles joined by "_"
            val splitTitles = Util.orDefault(title, "").split("_")
            val programTitle = if (splitTitles.size > 1) splitTitles[0] else ""
            val episodeTitle = if (splitTitles.size > 1) splitTitles[1] else ""
            programTitleView?.text = programTitle
            episodeTitleView?.text = episodeTitle
        }
    }

    fun setTitleGravity(gravity: Int) {
        programTitleView?.gravity = gravity
        episodeTitleView?.gravity = gravity
    }

}

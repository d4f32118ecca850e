/*
 * Inflates a row of five star images and tints them to show a rating. Star indices are zero-based:
 * every star at or below the chosen index is tinted filled, and the rest are tinted gray. A tap
 * tints the stars directly and tells the listener a one-based count. Setting rating tints the
 * stars but never calls the listener.
 */
package jp.telrolix.vplayer.free.UI.programDetail

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import jp.telrolix.vplayer.free.R

class StarRatingLayout(ctx: Context, attrs: AttributeSet) :
    ConstraintLayout(ctx, attrs) {
    /**
     * @return float - rating value for show stars filled.
     */
    /**
     * @param rating - rating value for show stars filled.
     */
    var rating = 0f
        set(rating) {
            // Example: rating 3 calls setRatingView(2), which fills stars 0–2. Zero or negative
            // values leave the current tints unchanged; resetStarTints clears them.
            field = rating
            if (rating > 0f) {
                lowerRatingByOne()
            }
        }
    /**
     * Callback invoked when a star is clicked.
     */
    private var ratingListener: RatingChangedListener? = null
    var popup = false
    private var stars: List<ImageView> = emptyList()

    /**
     * Tapping the third star (index 2) reports 3 as the second argument, always with 0 as the
     * first. The rating property is not updated here.
     */
    private fun onStarClicked(star: Int) {
        setRatingView(star)
        if (ratingListener != null) {
            ratingListener!!.onRatingChanged(0, star + 1)
        }
    }

    //Attach click listeners with starIds here.
    private fun attachStarClickListeners() {
        for (i in stars.indices) {
            // Each click lambda captures its own copy of the index.
            val star = i;
            stars[i].setOnClickListener {
                onStarClicked(star)
            }
        }
    }

    /**
     * Passing −1 would leave all stars gray, because no index is ≤ −1.
     */
    private fun setRatingView(rating: Int) {
        for (starIndex in stars.indices) {
            stars[starIndex].drawable.setTint(
                ContextCompat.getColor(
                    context,
                    if (starIndex <= rating) R.color.bg_star else R.color.color_gray_star
                )
            )
        }
    }

    private fun lowerRatingByOne() {
        if (rating.toInt() - 1 >= 0) {
            setRatingView(rating.toInt() - 1)
        }
    }

    fun resetStarTints() {
        for (view in stars) {
            view.drawable.setTint(ContextCompat.getColor(context, R.color.color_gray_star))
        }
    }

    /**
     * Width and height get the same pixel size. Assigning layoutParams back makes the view lay out
     * again.
     */
    fun setStarSize(itemSize: Int) {
        for (view in stars) {
            val layoutParams = view.layoutParams
            layoutParams.width = itemSize
            layoutParams.height = itemSize
            view.layoutParams = layoutParams
        }
    }

    fun setRatingChangedListener(listener: RatingChangedListener) {
        ratingListener = listener
    }

    //init
    init {
        // The layout must be inflated into this view before the findViewById calls. Until init
        // runs, stars is empty, so the tinting and sizing methods do nothing.
        val layoutInflater: LayoutInflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.star_rating_layout, this, true)
        stars = listOf<ImageView>(
            findViewById(R.id.star1),
            findViewById(R.id.star2),
            findViewById(R.id.star3),
            findViewById(R.id.star4),
            findViewById(R.id.star5)
        )
        attachStarClickListeners()
    }
}

/*
 * Five-star rating widget: it inflates a layout of five star images, tints the stars up to a
 * chosen index with the highlight color and the rest gray, and reports taps to a registered
 * RangeChangeListener. Taps and the rating property both go through setRatingView, but only taps
 * notify the listener.
 */
package jp.co.quarator.videoplayer.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import jp.co.zenneno.videoplayerlib.R

class StarRatingLayout(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs) {

    private var ratingListener: RangeChangeListener? = null
    private var stars: List<ImageView> = emptyList()
    private var popup: Boolean = false

    init {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.star_rating_layout, this, true)
        // Click indexes and tint ranges refer to positions in this list, star1 being index 0. The
        // list must be filled before setupStarClickListeners runs, or no listeners get attached.
        stars = listOf<ImageView>(
            findViewById(R.id.star1),
            findViewById(R.id.star2),
            findViewById(R.id.star3),
            findViewById(R.id.star4),
            findViewById(R.id.star5)
        )
        setupStarClickListeners()
    }

    private fun onStarClicked(clickedStarIndex: Int) {
        setRatingView(clickedStarIndex)
        // The view is retinted before the listener is told. The range starts at 0 and ends at the
        // star count, e.g. tapping index 2 reports (0, 3).
        ratingListener?.onRangeChanged(0, (clickedStarIndex + 1))
    }

    private fun setupStarClickListeners() {
        stars.forEachIndexed { index, imageView ->
            imageView.setOnClickListener {
                onStarClicked(index)
            }
        }
    }

    var rating: Float = 0f
        set(value) {
            field = value
            // Zero or negative values leave the stars untouched; use resetStarTints to gray them.
            if (value > 0) {
                reduceRatingView()
            }
        }

    private fun reduceRatingView() {
        // Truncates to whole stars: 3.7 becomes 3 and highlights indexes 0 to 2, while values
        // below 1 give -1 and change nothing.
        if (rating.toInt() - 1 >= 0) {
            setRatingView(rating.toInt() - 1)
        }
    }

    var isPopup: Boolean
        get() = popup
        set(value) {
            popup = value
        }

    fun resetStarTints() {
        stars.forEach { imageView ->
            imageView.drawable
                .setTint(ContextCompat.getColor(context, R.color.color_gray_star))
        }
    }

    fun setStarSize(itemSize: Int){
        stars.forEach { imageView ->
            val params = imageView.layoutParams
            params.width = itemSize
            params.height = itemSize
            // Reassigning the params makes the view pick up the new size in pixels.
            imageView.layoutParams = params
        }
    }

    // Highlights every star up to and including the given index, the rest are grayed out.
    private fun setRatingView(rating: Int) {
        stars.forEachIndexed { index, imageView ->
            imageView.drawable
                .setTint(
                    ContextCompat.getColor(
                        context,
                        if (index <= rating) R.color.bg_star
                        else R.color.color_gray_star
                    )
                )
        }
    }

    fun setRatingChangedListener(ratingListener: RangeChangeListener) {
        this.ratingListener = ratingListener
    }
}

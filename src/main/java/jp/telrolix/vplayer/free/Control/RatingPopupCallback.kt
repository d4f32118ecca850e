/*
 * Puts the rating popup into its finished state once a submission completes: it hides the star
 * layout and one more view, and sets the close and thank-you text views from string resources. The
 * dismiss and average-rating events do nothing.
 */
package jp.telrolix.vplayer.free.Control

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.UI.programDetail.RatingListener
import jp.telrolix.vplayer.free.UI.programDetail.StarRatingLayout

class RatingPopupCallback(
    private val layout: StarRatingLayout,
    private val hiddenView: AppCompatTextView,
    private val closeView: AppCompatTextView,
    private val context: Context,
    private val thanksView: AppCompatTextView
) : RatingListener {

    override fun onRatingSubmitted() {
        // INVISIBLE, not GONE, so both views keep their space and the popup's layout does not
        // shift.
        layout.visibility = View.INVISIBLE
        hiddenView.visibility = View.INVISIBLE
        closeView.text = context.getString(R.string.txt_close)
        thanksView.text = context.getString(R.string.txt_thank_confirm)
    }

    override fun onDismiss() {}

    override fun onAverageRatingChanged(rating: Float) {}
}

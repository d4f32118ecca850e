/*
 * Handles a star pick in the rating popup. It first logs an analytics event built from
 * CommonKotlin.currentRating. Then, 500 ms later on the main thread, it submits the rating through
 * ProgramRatingStore, passing a RatingPopupCallback built from the same views so the popup
 * switches to its thank-you state. currentRating is read once when the pick happens and again
 * after the delay, so a change in between reaches the submit but not the logged event.
 */
package jp.telrolix.vplayer.free.Control

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.appcompat.widget.AppCompatTextView
import jp.telrolix.vplayer.free.UI.programDetail.ProgramRatingStore
import jp.telrolix.vplayer.free.UI.programDetail.RatingChangedListener
import jp.telrolix.vplayer.free.UI.programDetail.StarRatingLayout

class RatingPopupHandler(
    private val context: Context,
    private val starLayout: StarRatingLayout,
    private val hiddenView: AppCompatTextView,
    private val closeView: AppCompatTextView,
    private val thanksView: AppCompatTextView
) : RatingChangedListener {




    companion object {

        /**
         * Sits in the companion and takes every view as a parameter, so the delayed lambda passes
         * the handler's fields in explicitly.
         */
        private fun showThanksMessage(
            context: Context?,
            rating: Int,
            starLayout: StarRatingLayout,
            hiddenView: AppCompatTextView,
            closeView: AppCompatTextView,
            thanksView: AppCompatTextView
        ) {
            // Nothing is submitted when currentRating or its reviewerName is null or empty. A null
            // context is also skipped by the let below.
            if (CommonKotlin.currentRating?.reviewerName.isNullOrEmpty()) return
            context?.let { ctx ->
                val store = ProgramRatingStore.getInstance()
                // The store's has-rating flag is set to false before the submit call is made.
                store.setHasRating(false)
                // The chosen star count goes in rating; oldRating is always sent as 0.
                store.submitRating(
                    context = ctx,
                    id = CommonKotlin.currentRating?.reviewerName ?: "",
                    oldRating = 0f,
                    rating = rating.toFloat(),
                    listener = RatingPopupCallback(
                        layout = starLayout,
                        hiddenView = hiddenView,
                        closeView = closeView,
                        context = ctx,
                        thanksView = thanksView
                    )
                )
            }
        }
    }

    /**
     * index is ignored. Only the star count is used, logged as a string and submitted as a float,
     * e.g. 4 becomes "4" and 4.0f.
     */
    override fun onRatingChanged(index: Int, rating: Int) {
        AnalyticsEvents.logNamedEvent(
            context, "select_rating_value", hashMapOf<String, Any>(
                "program-id" to (CommonKotlin.currentRating?.reviewerName ?: ""),
                "program-title"  to (CommonKotlin.currentRating?.ratingScore ?: ""),
                "ratting_value" to rating.toString(),
                "screen_type" to "rating_popup",
                "location" to "rating_popup"
            )
        )
        // Each pick posts its own delayed call on a new main-looper Handler, so two picks within
        // 500 ms lead to two submit attempts.
        Handler(Looper.getMainLooper()).postDelayed({
            showThanksMessage(
                context = context,
                rating = rating,
                starLayout = starLayout,
                hiddenView = hiddenView,
                closeView = closeView,
                thanksView = thanksView
            )
        }, 500)
    }
}

package jp.telrolix.vplayer.free.UI.programDetail

/**
 * Told when a star of a StarRatingLayout is tapped: the index passed is 0 and the rating the
 * 1-based star count.
 */
interface RatingChangedListener {
    fun onRatingChanged(index: Int, rating: Int)
}

package jp.telrolix.vplayer.free.UI.programDetail

/**
 * Results of ProgramRatingStore: a rating saved, a save that failed (the popup closes), and the
 * average loaded for a program.
 */
interface RatingListener {
    fun onRatingSubmitted()
    fun onDismiss()
    fun onAverageRatingChanged(rating: Float)
}

/*
 * Animates a view's height from startHeight by heightDelta, setting the layout params again each
 * frame so the view is laid out anew; for example 100 with delta 200 gives 200 at interpolated
 * time 0.5.
 */
package jp.telrolix.vplayer.free.UI.EpisodeDetail

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation

class HeightAnimation(private val view: View?, private val startHeight: Int, private val heightDelta: Int) : Animation() {
    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        val layoutParams = view?.layoutParams as ViewGroup.LayoutParams
        layoutParams.height = (startHeight + interpolatedTime * heightDelta).toInt()
        view?.layoutParams = layoutParams
    }
}

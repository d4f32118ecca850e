/*
 * A loading indicator that reads the "alternative_indicator_enable" preference once, at
 * construction. It then shows either the standard ProgressBar or a Lottie animation that loops
 * forever. show and hide switch this view's visibility and start or cancel the animation. After
 * release drops the animation reference, show and hide only change visibility.
 */
package jp.co.zenneno.videoplayerlib.view

import android.animation.ValueAnimator
import android.content.Context
import android.preference.PreferenceManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.airbnb.lottie.LottieAnimationView
import jp.co.zenneno.videoplayerlib.ResourceIds.LayoutIds
import jp.co.zenneno.videoplayerlib.ResourceIds.ViewIds

class LoadingView(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    companion object {
        var sharedAnimation: LottieAnimationView? = null
    }

    private var animationView: LottieAnimationView? = null

    init {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val alternativeIndicatorEnabled = sharedPreferences.getBoolean("alternative_indicator_enable", false)

        val rootView = LayoutInflater.from(context).inflate(LayoutIds.bc_loading_view, this)
        val progressBar = rootView.findViewById<View>(ViewIds.bc_progress_bar) as ProgressBar
        // This local variable shadows the companion property of the same name, which this block
        // leaves unassigned.
        val sharedAnimation = rootView.findViewById<View>(ViewIds.bc_progress_bar_animation) as LottieAnimationView
        this.animationView = sharedAnimation
        // The animation loops until hide or release cancels it.
        sharedAnimation.repeatCount = ValueAnimator.INFINITE

        progressBar.visibility = if (alternativeIndicatorEnabled) GONE else VISIBLE
        animationView?.visibility = if (alternativeIndicatorEnabled) VISIBLE else GONE
    }

    fun hide() {
        animationView?.cancelAnimation()
        visibility = GONE
    }

    fun release() {
        animationView?.cancelAnimation()
        animationView = null
    }

    fun show() {
        visibility = VISIBLE
        // The animation plays even when its view is GONE because the preference is off.
        animationView?.playAnimation()
    }
}

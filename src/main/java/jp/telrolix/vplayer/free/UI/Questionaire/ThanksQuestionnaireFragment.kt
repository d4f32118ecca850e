/*
 * Shows a thank-you screen with an image that turns slowly and without end, plus a close control
 * that asks the hosting activity to close the questionnaire. Building the view sizes the image,
 * starts its rotation and wires the close click. Once the view exists, the window's status bar
 * takes the video background color. Both onResume and setMenuVisibility(true) lead to
 * applyActivityState, which makes a MainActivity host show its bottom navigation. onDestroyView
 * stops the animation and drops the view references, because the fragment can outlive its view.
 */
package jp.telrolix.vplayer.free.UI.Questionaire

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.UI.EpisodeDetail.EpisodeDetailActivity

class ThanksQuestionnaireFragment : Fragment() {

    private var showSkipButton = false

    private var questionnaireImage: ImageView? = null
    private var closeButton: TextView? = null

    companion object {
        fun createInstance(): ThanksQuestionnaireFragment {
            return ThanksQuestionnaireFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            showSkipButton = it.getBoolean("isShowSkipButton", false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_questionaire_thanks, container, false)
        view.initView()
        return view
    }

    private fun onCloseClicked(v: View) {
        val activity = activity
        // Only MainActivity and EpisodeDetailActivity hosts react; under any other activity, or
        // when detached, the click does nothing.
        when (activity) {
            is MainActivity -> {
                activity.closeQuestionnaire()
            }
            is EpisodeDetailActivity -> {
                activity.closeQuestionnaire()
            }
            else -> {

            }
        }
    }

    private fun View.initView() {
        val img = findViewById<ImageView>(R.id.img_questionnair)
        questionnaireImage = img
        // On phone layouts the image is enlarged to twice the screen width and the full height. A
        // 1080 by 2340 display, for example, gives 2160 by 2340, presumably so the turning image
        // fills the screen at every angle.
        if (!CommonKotlin.isTabletLayout()) {
            val params = img?.layoutParams
            params?.width = resources.displayMetrics.widthPixels * 2
            params?.height = resources.displayMetrics.heightPixels
            img?.layoutParams = params
        }

        // The pivot is the image's own center. With a linear interpolator and 20000 ms per turn,
        // it rotates at a steady 18 degrees per second.
        val rotateAnimation =
            RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotateAnimation.duration = 20000
        rotateAnimation.repeatCount = Animation.INFINITE
        rotateAnimation.interpolator = LinearInterpolator()

        img?.startAnimation(rotateAnimation)

        closeButton = findViewById(R.id.tv_close)
        closeButton?.setOnClickListener {
            onCloseClicked(it)
        }
    }

    private fun applyActivityState() {
        // When the fragment is not attached there is no activity, and nothing happens.
        val activity = activity ?: return
        when (activity) {
            is MainActivity -> {
                activity.updateBottomNavVisibility(true)
            }
            else -> {}
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        questionnaireImage?.clearAnimation()
        questionnaireImage?.setImageDrawable(null)
        questionnaireImage = null
        closeButton?.setOnClickListener(null)
        closeButton = null
    }

    override fun onResume() {
        super.onResume()
        // A fragment hidden with hide() leaves the host's bottom navigation untouched.
        if (!isHidden) {
            applyActivityState()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = context ?: return
        val window = activity?.window

        // The window must draw system bar backgrounds and must not use a translucent status bar,
        // or the status bar color set below does not take effect.
        window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        window?.statusBarColor = ContextCompat.getColor(context, R.color.bg_video)
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (menuVisible) {
            // The host can call this while making the fragment the visible page, even before
            // onResume. Any exception from the activity call is printed and swallowed.
            try {
                applyActivityState()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}

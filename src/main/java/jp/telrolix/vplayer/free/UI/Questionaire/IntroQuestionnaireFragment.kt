/*
 * Shows the first page of the questionnaire: a background image turning slowly behind a "move on"
 * text and an optional skip button. Tapping the text replaces this page with the birth-date page
 * in the same container of the parent fragment manager. Skip resets a stored episode counter and
 * asks MainActivity to close the questionnaire. Whether skip is shown comes from the arguments set
 * by newInstance and is read in onCreate, before onCreateView builds the view. onResume and
 * setMenuVisibility both tell MainActivity to show questionnaire mode through
 * updateBottomNavVisibility(true).
 */
package jp.telrolix.vplayer.free.UI.Questionaire

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
import android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.bumptech.glide.Glide
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.R

class IntroQuestionnaireFragment : Fragment() {
    private var backgroundImage: ImageView? = null
    private var moveOnText: TextView? = null
    private var skipButton: ImageView? = null
    private var showSkipButton = false
    private fun enterQuestionnaireMode() {
        // Hosts other than MainActivity, or no activity at all, are ignored.
        val act = activity
        if (act is MainActivity) {
            act.updateBottomNavVisibility(true)
        }
    }
    private fun setClickListeners() {
        moveOnText?.setOnClickListener {
            // Passes false to the next page, the same value newInstance gets for hiding the skip
            // button.
            val fragment = BirthDateQuestionnaireFragment.newInstance(false)
            val transaction = parentFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.questionnair_fragment, fragment)
            transaction.commit()
        }
        skipButton?.setOnClickListener {
            val mainAct = activity
            if (mainAct is MainActivity) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
                // Writes zero to the default shared preferences before closing. This happens only
                // when the host is MainActivity.
                prefs.edit().putInt("watched_episode_count", 0).apply()
                mainAct.closeQuestionnaire()
            }
        }
    }
    private fun initView(view: View) {
        backgroundImage = view.findViewById(R.id.img_questionnair)
        // On phones the image is made twice the screen width and exactly the screen height. On
        // tablets the layout size is kept.
        if (!CommonKotlin.isTablet()) {

            val lp = backgroundImage?.layoutParams
            val displayMetrics = resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels
            val screenHeight = displayMetrics.heightPixels

            lp?.width = screenWidth * 2 // 横2倍

            lp?.height = screenHeight

            backgroundImage?.layoutParams = lp
        }
        backgroundImage?.let { iv ->
            Glide.with(this)
                .load(R.drawable.bg_questionnair)
                .centerCrop()
                .into(iv)
        }
        // Turns about the image's own centre: a full turn every 20000 ms, repeated without end at
        // a steady 18 degrees per second because of the linear interpolator.
        val rotate =
            RotateAnimation(
                0f,
                360f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
            )
        rotate.duration = 20000
        rotate.repeatCount = Animation.INFINITE
        rotate.interpolator = LinearInterpolator()
        backgroundImage?.startAnimation(rotate)
        moveOnText = view.findViewById(R.id.txt_move_on)
        skipButton = view.findViewById(R.id.skip_btn)
        // Hidden unless the isShowSkipButton argument was true; with no arguments the flag stays
        // false.
        skipButton?.isVisible = showSkipButton
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            showSkipButton = it.getBoolean("isShowSkipButton")
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.intro_fragment_questionaire, container, false)
        initView(view)
        setClickListeners()
        return view
    }
    /**
     * Stops the endless animation and clears the Glide request and drawable before the view goes,
     * and drops the click listeners and view references.
     */
    override fun onDestroyView() {
        backgroundImage?.let { iv ->
            iv.animation?.cancel()
            iv.clearAnimation()

            Glide.with(this).clear(iv)
            iv.setImageDrawable(null)
        }
        backgroundImage = null

        skipButton?.setOnClickListener(null)
        moveOnText?.setOnClickListener(null)
        moveOnText = null
        skipButton = null
        super.onDestroyView()
        System.gc()  // ヒントだけ
    }
    override fun onResume() {
        super.onResume()
        if (!isHidden) enterQuestionnaireMode()
    }
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = context ?: return
        val window = activity?.window
        window?.addFlags(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window?.clearFlags(FLAG_TRANSLUCENT_STATUS)
        // The status bar colour only shows with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
        // FLAG_TRANSLUCENT_STATUS cleared, so both flags are changed before the colour is set.
        window?.statusBarColor = ContextCompat.getColor(ctx, R.color.bg_video)
    }
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (menuVisible) {
            // Any exception from the activity call is printed and not thrown.
            try {
                enterQuestionnaireMode()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    companion object {
        /**
         * Factory method to create a new instance of IntroQuestionnaireFragment
         * using the provided parameters.
         *
         * @param showSkipButton Whether to show the skip button on the screen.
         * @return A new instance of fragment IntroQuestionnaireFragment.
         */
        fun newInstance(showSkipButton: Boolean): IntroQuestionnaireFragment =
            IntroQuestionnaireFragment().apply {
                arguments =
                    Bundle().apply {
                        putBoolean("isShowSkipButton", showSkipButton)
                    }
            }
    }
}

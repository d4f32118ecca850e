/*
 * Runs one step of a questionnaire where the user picks male, female or other, while a muted
 * looping-free clip chosen from the birth year plays above the choices. Month and year come in
 * through the arguments bundle in onCreate, and a chosen gender is kept in two fields, a label and
 * a code. Every click goes through one shared listener, which updates that state and then restyles
 * the rows, check marks and OK button together from it. OK only advances once a gender is set,
 * replacing this fragment with the postal code step and passing month, year, code and label on.
 * View references are bound in initView and all set back to null in onDestroyView, so any helper
 * that touches them after that does nothing.
 */
package jp.telrolix.vplayer.free.UI.Questionaire

import android.content.Context
import android.content.res.Configuration
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.ResourceIds

class GenderQuestionnaireFragment : Fragment() {

    /**
     * Read from the arguments in onCreate; the default is false when there are no arguments.
     */
    private var showSkipButton: Boolean = false

    private var maleLayout: View? = null
    private var femaleLayout: View? = null
    private var otherLayout: View? = null
    private var maleCheckboxText: AppCompatTextView? = null
    private var femaleCheckboxText: AppCompatTextView? = null
    private var otherCheckboxText: AppCompatTextView? = null
    private var maleCheckboxImage: AppCompatImageView? = null
    private var femaleCheckboxImage: AppCompatImageView? = null
    private var otherCheckboxImage: AppCompatImageView? = null
    private var videoView: VideoView? = null // Use VideoView for local video
    private var contentLayout: View? = null
    private var okButton: TextView? = null
    /**
     * Stays null until a row is clicked; only orEmpty is used when passing it on, so the next step
     * gets an empty string rather than null.
     */
    private var genderCode: String? = null

    // Gender selection state
    private val maleGender = "male"
    private val femaleGender = "female"
    private val otherGender = "other"
    /**
     * Empty means nothing is chosen yet; hasGenderChosen, the styling and the check marks all read
     * this one field, so it is the single source of the selection.
     */
    private var gender: String = ""

    // Date parameters
    private var month: Int = 1
    /**
     * Defaults hold only when no arguments bundle exists; both are replaced in onCreate and year
     * picks the clip in setupVideo.
     */
    private var year: Int = 1990

    /**
     * Shared by all three rows and the OK button and told apart by view id; it is a no-op when the
     * fragment has no context.
     */
    private var clickListener: View.OnClickListener? =
        View.OnClickListener {
            context?.let { ctx ->
                it?.let {

                    when (it.id) {
                        ResourceIds.IdRes.layout_questionaire_male -> {
                            gender = maleGender
                            // The code and the label are always set as a pair so the values handed
                            // to the next step match.
                            genderCode = "1"
                        }

                        ResourceIds.IdRes.layout_questionaire_female -> {
                            gender = femaleGender
                            genderCode = "2"
                        }

                        ResourceIds.IdRes.layout_questionaire_other -> {
                            gender = otherGender
                            genderCode = "9"
                        }

                        ResourceIds.IdRes.ok_btn -> {
                            // A click on OK with nothing chosen falls through without navigating,
                            // but the restyle below still runs.
                            if(hasGenderChosen()) {
                                val nextFragment =
                                    PostalCodeQuestionnaireFragment.newInstance(
                                        month,
                                        year,
                                        genderCode.orEmpty(),
                                        gender,
                                    )

                                // Replaces this fragment inside the questionnaire container; the
                                // four animations cover forward and back navigation.
                                parentFragmentManager.beginTransaction()
                                    .setCustomAnimations(
                                        R.anim.enter_from_right,
                                        R.anim.exit_to_left,
                                        R.anim.enter_from_left,
                                        R.anim.exit_to_right,
                                    ).replace(
                                        ResourceIds.IdRes.questionnair_fragment,
                                        nextFragment,
                                    ).commit()
                            }
                        }
                    }
                    // Runs after every handled click so rows, check marks and the OK button
                    // reflect the new gender in one pass.
                    applyCheckboxStyles(ctx)
                    updateCheckImages()
                    updateNextButton()
                }
            }
        }

    /**
     * Maps a year onto one of twelve raw clips in a fixed cycle.
     */
    private fun getZodiacResId(birthYear: Int): Int {
        val zodiacList = listOf(
            ResourceIds.RawRes.rat,
            ResourceIds.RawRes.ox,
            ResourceIds.RawRes.tiger,
            ResourceIds.RawRes.rabbit,
            ResourceIds.RawRes.dragon,
            ResourceIds.RawRes.snake,
            ResourceIds.RawRes.horse,
            ResourceIds.RawRes.goat,
            ResourceIds.RawRes.monkey,
            ResourceIds.RawRes.rooster,
            ResourceIds.RawRes.dog,
            ResourceIds.RawRes.boar,
        )
        // For 1990, (1990 - 4) % 12 = 1986 % 12 = 6, which selects horse. Only years of 4 or more
        // give an index in 0..11, since Kotlin's % keeps the sign of the dividend.
        val index = ((birthYear - 4) % 12)
        return zodiacList[index]
    }
    private fun hasGenderChosen(): Boolean {
        return gender.isNotEmpty()
    }

    /**
     * Tells the hosting activity to show its bottom navigation; it has no effect when the host is
     * some other activity.
     */
    private fun notifyActivityVisible() {
        if (activity is MainActivity) {
            (activity as? MainActivity)?.updateBottomNavVisibility(true)
        }
    }

    /**
     * Loads the year's clip from the app's own raw resources, then plays it silently once the
     * player is prepared.
     */
    private fun setupVideo() {
        // A solid colour is painted first, then removed 100 ms later below, so the view is not
        // blank while the clip loads.
        videoView?.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                ResourceIds.ColorRes.bg_video
            )
        )

        val resId = getZodiacResId(year)
        val uri =
            Uri.parse("android.resource://${requireContext().packageName}/$resId")
        videoView?.setVideoURI(uri)

        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .build()

        MediaPlayer().apply {
            setAudioAttributes(
                audioAttributes
            )
        }.release()

        // The player only exists once the clip is prepared, so the attributes, zero volume and
        // start have to be applied here rather than earlier.
        videoView?.setOnPreparedListener { mediaPlayer ->
            videoView?.setZOrderOnTop(true)
            mediaPlayer.setAudioAttributes(audioAttributes)
            mediaPlayer.setVolume(0f, 0f)
            mediaPlayer.start()
        }

        Handler(Looper.getMainLooper()).postDelayed({
            videoView?.background = null
        }, 100)
    }

    /**
     * Exactly one mark is visible when a gender is set, and none when gender is empty.
     */
    private fun updateCheckImages() {
        maleCheckboxImage?.visibility = if (gender == maleGender) View.VISIBLE else View.GONE
        femaleCheckboxImage?.visibility = if (gender == femaleGender) View.VISIBLE else View.GONE
        otherCheckboxImage?.visibility = if (gender == otherGender) View.VISIBLE else View.GONE
    }

    /**
     * The selected row gets the checkbox background and the clicked colour, while the other two
     * get the default background and colour; with an empty gender all three use the defaults.
     */
    private fun applyCheckboxStyles(context: Context) {


        // Apply styles for male
        maleLayout?.background = context.resources.getDrawable(
            if (gender == maleGender) ResourceIds.DrawableRes.bg_questionaire_checkbox
            else ResourceIds.DrawableRes.bg_questionaire_checkbox_default
        )
        maleCheckboxText?.setTextColor(
            context.resources.getColor(
                if (gender == maleGender) ResourceIds.ColorRes.bottom_navigation_clicked
                else ResourceIds.ColorRes.color_checkbox_default
            )
        )

        // Apply styles for female
        femaleLayout?.background = context.resources.getDrawable(
            if (gender == femaleGender) ResourceIds.DrawableRes.bg_questionaire_checkbox
            else ResourceIds.DrawableRes.bg_questionaire_checkbox_default
        )
        femaleCheckboxText?.setTextColor(
            context.resources.getColor(
                if (gender == femaleGender) ResourceIds.ColorRes.bottom_navigation_clicked
                else ResourceIds.ColorRes.color_checkbox_default
            )
        )

        // Apply styles for other
        otherLayout?.background = context.resources.getDrawable(
            if (gender == otherGender) ResourceIds.DrawableRes.bg_questionaire_checkbox
            else ResourceIds.DrawableRes.bg_questionaire_checkbox_default
        )
        otherCheckboxText?.setTextColor(
            context.resources.getColor(
                if (gender == otherGender) ResourceIds.ColorRes.bottom_navigation_clicked
                else ResourceIds.ColorRes.color_checkbox_default
            )
        )

    }

    /**
     * The same listener instance serves all four views; onDestroyView clears each of them again.
     */
    private fun  setClickListeners() {
        maleLayout?.setOnClickListener(clickListener)
        femaleLayout?.setOnClickListener(clickListener)
        otherLayout?.setOnClickListener(clickListener)
        okButton?.setOnClickListener(clickListener)
    }

    /**
     * Swaps the OK button between its selected and unselected drawables depending on whether a
     * gender is chosen.
     */
    private fun updateNextButton() {
        okButton?.background = AppCompatResources.getDrawable(
            requireContext(),
            if (hasGenderChosen()) ResourceIds.DrawableRes.questionnair_next_selected
            else ResourceIds.DrawableRes.questionnair_next_un_selected,
        )
    }

    /**
     * Phone-only resize that needs the content's measured height, so it waits for a post, a
     * relayout and a further 100 ms before reading it.
     */
    private fun scheduleLayoutAdjust() {
        val extra50 = AppConfigHelper.dpToPxRounded(50, requireContext())
        contentLayout?.post {
            contentLayout?.requestLayout()
            contentLayout?.postDelayed({
                val contentParams = contentLayout?.layoutParams
                // The content grows to one and a half times its measured height plus 50 dp. With a
                // 600 px content and extra50 at 150 px, newHeight is 600 + 150 + 300 = 1050.
                var newHeight = (contentLayout?.height ?: 0) + extra50
                newHeight += (contentLayout?.height ?: 0) / 2
                contentParams?.height = newHeight
                contentLayout?.layoutParams = contentParams

                val videoParams = videoView?.layoutParams
                // The video takes the screen height left over after the new content height and two
                // 50 dp margins, at 16:9. On a 2400 px screen this gives 2400 - 1050 - 300 = 1050
                // high and 1050 * 16 / 9 = 1866 wide.
                val halfHeight = resources.displayMetrics.heightPixels - newHeight - 2 * extra50
                videoParams?.width = halfHeight * 16 / 9
                videoParams?.height = halfHeight
                videoView?.layoutParams = videoParams
            }, 100)
        }
    }

    /**
     * Tablet sizing from half the screen height, chosen by orientation and with no measuring of
     * the content.
     */
    private fun layoutVideoForOrientation() {
        val extra20 = AppConfigHelper.dpToPxRounded(20, requireContext())
        val extra90 = AppConfigHelper.dpToPxRounded(90, requireContext())
        val extra50 = AppConfigHelper.dpToPxRounded(50, requireContext())
        val halfScreenHeight = resources.displayMetrics.heightPixels / 2
        val videoParams = videoView?.layoutParams
        val contentParams = contentLayout?.layoutParams

        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait example: with a 2400 px screen the half is 1200, so if extra90 is 270 px
            // the video is 930 high and 930 * 16 / 9 = 1653 wide, and the content becomes 1200
            // plus extra20.
            val newHeight = halfScreenHeight - extra90
            videoParams?.width = newHeight * 16 / 9
            videoParams?.height = newHeight
            videoView?.layoutParams = videoParams
            contentParams?.height = halfScreenHeight + extra20
        } else {
            // In landscape the video takes most of the half height and the content shrinks to half
            // minus 50 dp.
            val newHeight = halfScreenHeight - extra20
            videoParams?.width = newHeight * 16 / 9
            videoParams?.height = newHeight
            videoView?.layoutParams = videoParams
            contentParams?.height = halfScreenHeight - extra50
        }

        // The layout params are reassigned so the new height is applied.
        contentLayout?.layoutParams = contentParams
    }

    /**
     * Every view must be bound here before setClickListeners, the layout helpers or setupVideo
     * run, because all of them use these fields through safe calls and silently skip nulls.
     */
    private fun initView(view: View) {
        videoView = view.findViewById(ResourceIds.IdRes.onboarding_video)
        maleLayout = view.findViewById(ResourceIds.IdRes.layout_questionaire_male)
        femaleLayout = view.findViewById(ResourceIds.IdRes.layout_questionaire_female)
        otherLayout = view.findViewById(ResourceIds.IdRes.layout_questionaire_other)
        maleCheckboxText = view.findViewById(ResourceIds.IdRes.tv_male_checkbox)
        femaleCheckboxText = view.findViewById(ResourceIds.IdRes.tv_female_checkbox)
        otherCheckboxText = view.findViewById(ResourceIds.IdRes.tv_other_checkbox)
        maleCheckboxImage = view.findViewById(ResourceIds.IdRes.img_male_checkbox)
        femaleCheckboxImage = view.findViewById(ResourceIds.IdRes.img_female_checkbox)
        otherCheckboxImage = view.findViewById(ResourceIds.IdRes.img_other_checkbox)
        contentLayout = view.findViewById(ResourceIds.IdRes.content_layout)
        okButton = view.findViewById(ResourceIds.IdRes.ok_btn)

        if (!CommonKotlin.isTabletLayout()) {
            scheduleLayoutAdjust()
        }
        // Sets the initial OK drawable, which is the unselected one on a fresh fragment.
        updateNextButton()
    }

    /**
     * Tablets resize for the new orientation; on every device setupVideo runs again, which reloads
     * the clip and starts it over.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (CommonKotlin.isTabletLayout()) {
            layoutVideoForOrientation()
        }
        setupVideo()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // A bundle that lacks a key makes getBoolean and getInt return false or 0; the elvis
        // defaults only apply when there is no bundle at all.
        showSkipButton = args?.getBoolean("isShowSkipButton") ?: false
        month = args?.getInt(monthArgKey) ?: 1
        year = args?.getInt(yearArgKey) ?: 1990
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with attachToRoot false because the fragment manager attaches the view itself.
        val view = inflater.inflate(
            ResourceIds.LayoutRes.fragment_questionaire_gender,
            container,
            false
        )
        initView(view)
        // Must run after initView, because it reads videoView and contentLayout.
        if (CommonKotlin.isTabletLayout()) {
            layoutVideoForOrientation()
        }
        setClickListeners()
        setupVideo()
        return view
    }

    /**
     * Stops and suspends playback and drops the listeners and every view reference, so the
     * fragment does not hold the destroyed view tree while it sits in the back stack.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        videoView?.stopPlayback()
        maleLayout?.setOnClickListener(null)
        femaleLayout?.setOnClickListener(null)
        otherLayout?.setOnClickListener(null)
        okButton?.setOnClickListener(null)
        videoView?.stopPlayback()
        videoView?.setOnPreparedListener(null)
        videoView?.suspend()
        videoView = null
        maleLayout = null
        femaleLayout = null
        otherLayout = null
        maleCheckboxText = null
        femaleCheckboxText = null
        otherCheckboxText = null
        maleCheckboxImage = null
        femaleCheckboxImage = null
        otherCheckboxImage = null
        contentLayout = null
        okButton = null
    }

    /**
     * Shows the bottom navigation again when the fragment comes back to the foreground, but not
     * while it is hidden.
     */
    override fun onResume() {
        super.onResume()
        if (!isHidden) {
            notifyActivityVisible()
        }
    }

    /**
     * Adds the system bar background flag and clears translucent status so that the status bar
     * colour set next takes effect, and matches it to the video background.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        context?.let {
            activity?.window?.apply {
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                // Set status bar color directly
                statusBarColor = ContextCompat.getColor(it, ResourceIds.ColorRes.bg_video)
            }
        }
    }

    /**
     * Also makes the bottom navigation visible when a host toggles menu visibility to true; any
     * exception from the activity call is printed and otherwise ignored.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (menuVisible) {
            try {
                notifyActivityVisible()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The argument keys are shared between newInstance and onCreate. The skip flag key is a
     * literal written in both places, so the two must stay the same.
     */
    companion object {
        val monthArgKey = "month"
        val yearArgKey = "year"

        /**
         * Builds the fragment with its arguments bundle, the one path that sets month, year and
         * the skip flag together.
         */
        fun newInstance(month: Int, year: Int, showSkipButton: Boolean): GenderQuestionnaireFragment {
            val fragment = GenderQuestionnaireFragment()
            val args = Bundle().apply {
                putBoolean("isShowSkipButton", showSkipButton)
                putInt(monthArgKey, month)
                putInt(yearArgKey, year)
            }
            fragment.arguments = args
            return fragment
        }
    }
}

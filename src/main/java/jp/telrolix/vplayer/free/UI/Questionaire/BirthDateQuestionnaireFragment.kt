/*
 * A questionnaire step in which the user picks a birth month and year on two wheel pickers. For
 * the chosen year it shows a zodiac animal image, and OK replaces this fragment with
 * GenderQuestionnaireFragment, passing the chosen month and year. The arguments bundle carries a
 * skip flag that onCreate reads back. onCreateView wires the wheels through initView, and wheel
 * listeners keep month and year up to date. On tablets the image and content heights come from
 * screen height and orientation, recomputed on configuration changes. On phones they are measured
 * after a deferred layout pass.
 */
package jp.telrolix.vplayer.free.UI.Questionaire

import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.wx.wheelview.widget.WheelView

import java.util.Calendar

import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.R

class BirthDateQuestionnaireFragment : Fragment() {

    /**
     * Taken from the "isShowSkipButton" argument in onCreate; stays false when the fragment has no
     * arguments.
     */
    private var showSkipButton = false

    private var Img_animal: ImageView? = null
    private var Lnr_content: View? = null
    private var ok_btn: TextView? = null
    private var month_wheelview: WheelView<String>? = null
    private var year_wheelview: WheelView<String>? = null

    /**
     * These defaults are passed on if the user never moves a wheel; 1990 matches the year the year
     * wheel is first scrolled to in initView.
     */
    private var month = 1
    private var year = 1990

    companion object {

        /**
         * Putting the flag in the arguments bundle lets it be read back in onCreate, including
         * after the system recreates the fragment.
         */
        fun newInstance(isShowSkipButton: Boolean): BirthDateQuestionnaireFragment {
            val fragment = BirthDateQuestionnaireFragment()
            val args = Bundle()
            args.putBoolean("isShowSkipButton", isShowSkipButton)
            fragment.arguments = args
            return fragment
        }
    }

    // ===================== LIFECYCLE =====================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { bundle ->
            showSkipButton = bundle.getBoolean("isShowSkipButton")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_questionaire_birth_date, container, false)
        initView(view)

        // Tablet: size adjustment for the current orientation
        // Phone: height adjustment is done in initView
        if (CommonKotlin.isTabletLayout()) {
            adjustLayoutForOrientation()
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Listeners are cleared and view references nulled so callbacks posted earlier in initView
        // and adjustContentHeight find nulls and do nothing once the view is gone.
        year_wheelview?.setOnWheelItemSelectedListener(null)
        month_wheelview?.setOnWheelItemSelectedListener(null)
        ok_btn?.setOnClickListener(null)
        Img_animal = null
        Lnr_content = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        context?.let { ctx ->
            activity?.window?.apply {
                // Drawing system bar backgrounds and clearing the translucent status flag are what
                // let the statusBarColor assignment take effect.
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                statusBarColor = ContextCompat.getColor(ctx, R.color.bg_video)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Tablet: size adjustment for the current orientation
        if (CommonKotlin.isTabletLayout()) {
            adjustLayoutForOrientation()
        }
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        // When the fragment becomes the visible menu holder, the bottom navigation is shown; any
        // exception is printed and swallowed.
        if (menuVisible) {
            try {
                updateActivityChrome()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A hidden fragment must not force the bottom navigation on when it resumes.
        if (!isHidden) {
            updateActivityChrome()
        }
    }

    // ===================== BUILD WHEEL ITEMS =====================

    private fun buildMonthItems(): List<String> =
        (1..12).map { "$it 月" }

    private fun buildYearItems(): List<String> {
        // The year range runs from 99 to 9 years back, inclusive, giving 91 items; with a current
        // year of 2025 that is 1926 to 2016. Each label has the "<year> 年" form that
        // onYearSelected strips again.
        val current = Calendar.getInstance().get(Calendar.YEAR)
        return (current - 99..current - 9).map { "$it 年" }
    }

    // ===================== ANIMAL MAPPING =====================

    private fun getAnimalIconRes(year: Int): Int {
        val animals = listOf(
            R.drawable.ic_rat,
            R.drawable.ic_ox,
            R.drawable.ic_tiger,
            R.drawable.ic_rabbit,
            R.drawable.ic_dragon,
            R.drawable.ic_snake,
            R.drawable.ic_horse,
            R.drawable.ic_goat,
            R.drawable.ic_monkey,
            R.drawable.ic_rooster,
            R.drawable.ic_dog,
            R.drawable.ic_boar
        )
        // Year 4 maps to the rat, and the cycle repeats every 12 years; for example, 1990 gives
        // (1990 - 4) % 12 = 6, which is ic_horse. Wheel years always give a non-negative index.
        return animals[(year - 4) % 12]
    }

    private fun scrollYearWheel(pos: Int) {
        year_wheelview?.setSelection(pos)
    }

    private fun onYearSelected(position: Int, text: String) {
        // The year is parsed back from the wheel label; an unparsable label returns early, leaving
        // both the image and the stored year unchanged.
        val y = text.replace(" 年", "").trim().toIntOrNull() ?: return
        val resId = getAnimalIconRes(y)
        Img_animal?.setImageDrawable(
            requireContext().getDrawable(resId)
        )
        year = y
    }

    private fun onMonthSelected(position: Int, text: String) {
        // An unparsable label leaves the previous month in place.
        month = text.replace(" 月", "").trim().toIntOrNull() ?: return
    }

    private fun onNextClicked(v: View) {
        val htpfragment = GenderQuestionnaireFragment.newInstance(month, year, false)
        // The new fragment slides in from the right while this one exits to the left.
        parentFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right
            )
            .replace(R.id.questionnair_fragment, htpfragment)
            .commit()
    }

    private fun updateActivityChrome() {
        (activity as? MainActivity)?.updateBottomNavVisibility(true)
    }

    /**
     * 50dp is converted to pixels once. The post runs after the first layout pass, and
     * adjustContentHeight then waits a further 100 ms before applyPortraitLayout reads measured
     * heights.
     */
    private fun adjustContentHeightLater() {
        val marginDp = AppConfigHelper.dpToPxRounded(50, requireContext())
        Lnr_content?.post {
            adjustContentHeight(marginDp)
        }
    }

    private fun adjustContentHeight(marginPx: Int) {
        Lnr_content?.requestLayout()
        Lnr_content?.postDelayed({
            applyPortraitLayout(marginPx)
        }, 100)
    }

    private fun applyPortraitLayout(marginPx: Int) {
        val contentParams = Lnr_content?.layoutParams
        // The content grows by the margin, but the new params apply only at the next layout pass.
        // The height read again below is therefore still the old measured value.
        contentParams?.height = (Lnr_content?.height ?: 0) + marginPx
        Lnr_content?.layoutParams = contentParams

        val imgParams = Img_animal?.layoutParams
        val screenHeight = resources.displayMetrics.heightPixels
        val contentHeight = Lnr_content?.height ?: 0
        // Example: screen 2000 px, content 1000 px, margin 150 px gives an image height of 2000 -
        // 1000 - 300 = 700 and a width of 700 * 16 / 9 = 1244 (integer division).
        val imgHeight = screenHeight - contentHeight - (marginPx * 2)
        val imgWidth = imgHeight * 16 / 9
        imgParams?.width = imgWidth
        imgParams?.height = imgHeight
        Img_animal?.layoutParams = imgParams
    }

    /*
        Layout work
     */
    // ===================== ADJUST =====================

    private fun adjustLayoutForOrientation() {

        val marginDp = AppConfigHelper.dpToPxRounded(20, requireContext())
        val marginPortraitDp = AppConfigHelper.dpToPxRounded(90, requireContext())
        // In portrait the image gets half the screen minus 90dp and the content half plus 20dp. In
        // landscape the image gets half plus 20dp and the content half minus 20dp.
        val halfScreenHeight = resources.displayMetrics.heightPixels / 2
        val imgHeight: Int
        val contentHeight: Int

        val orientation = resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            imgHeight = halfScreenHeight - marginPortraitDp
            contentHeight = halfScreenHeight + marginDp
        } else {
            imgHeight = halfScreenHeight + marginDp
            contentHeight = halfScreenHeight - marginDp
        }

        // IMAGE SIZE
        val imgParams = Img_animal?.layoutParams
        // Example in portrait: 1600 px screen height at density 3 gives image height 800 - 270 =
        // 530, width 530 * 16 / 9 = 942, and content height 800 + 60 = 860.
        imgParams?.width = imgHeight * 16 / 9
        imgParams?.height = imgHeight
        Img_animal?.layoutParams = imgParams

        // CONTENT SIZE
        val contentParams = Lnr_content?.layoutParams
        contentParams?.height = contentHeight
        Lnr_content?.layoutParams = contentParams
    }

    // ===================== INIT =====================

    private fun initView(view: View) {
        year_wheelview = view.findViewById(R.id.year_wheelview)
        month_wheelview = view.findViewById(R.id.month_wheelview)

        Lnr_content = view.findViewById(R.id.content_layout)
        Img_animal = view.findViewById(R.id.img_animal)
        ok_btn = view.findViewById(R.id.ok_btn)

        val years = buildYearItems()
        val months = buildMonthItems()

        // ===== YEAR WHEEL =====
        year_wheelview?.setWheelAdapter(CustomWheelAdapter(requireContext()))
        year_wheelview?.setWheelData(years)
        // Five rows are visible at a time.
        year_wheelview?.setWheelSize(5)
        year_wheelview?.setSkin(WheelView.Skin.None)


        // One style object is shared by both wheels.
        val wheelStyle = WheelView.WheelViewStyle().apply {
            selectedTextZoom = 1.2f
            holoBorderColor = Color.RED
            backgroundColor = Color.WHITE

            textColor = Color.GRAY
            selectedTextColor = Color.BLACK
        }

        year_wheelview?.setStyle(wheelStyle)

        // indexOfFirst returns -1 if no label contains "1990". The scroll is posted so that it
        // runs after the wheel has been laid out.
        val targetIndex = years.indexOfFirst { it.contains("1990") }
        year_wheelview?.post {
            scrollYearWheel(targetIndex)
        }

        // ===== MONTH WHEEL =====
        month_wheelview?.setWheelAdapter(CustomWheelAdapter(requireContext()))
        month_wheelview?.setWheelData(months)
        month_wheelview?.setWheelSize(5)
        month_wheelview?.setSkin(WheelView.Skin.None)
        month_wheelview?.setStyle(wheelStyle)

        // ===== SELECT LISTENERS =====

        year_wheelview?.setOnWheelItemSelectedListener { pos, item ->
            onYearSelected(pos, item)
        }

        month_wheelview?.setOnWheelItemSelectedListener { pos, item ->
            onMonthSelected(pos, item)
        }
        ok_btn?.setOnClickListener { onNextClicked(it) }

        //Phone:
        if (!CommonKotlin.isTabletLayout())
        {
            adjustContentHeightLater()
        }
    }
}

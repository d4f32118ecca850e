/*
 * Collects a seven-digit postal code as a questionnaire step, then submits it with the birth year,
 * month and gender taken from the fragment arguments. On success it saves the response, sets
 * analytics properties and topic subscriptions, and replaces itself with a thanks screen. A
 * three-value state records whether the input is untouched, being edited, or done, and
 * refreshState replays the matching layout on resume and configuration change. Click, focus,
 * editor-action and global-layout listeners move the animal image and overview panel between an
 * enlarged editing pose and a resized resting pose. View fields are released in onDestroyView and
 * listener objects in onDestroy, so every callback reads them null-safely.
 */
package jp.telrolix.vplayer.free.UI.Questionaire

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.FavoriteFirestore
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.Model.Postcode
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.events.EventBuilder
import jp.telrolix.vplayer.free.response.ErrorResponse

class PostalCodeQuestionnaireFragment : Fragment() {
    /**
     * STEP1 is the starting state. STEP2 is set when the input is tapped or focused. STEP3 is set
     * after Done on non-tablet layouts, or when the keyboard is detected as hidden; refreshState
     * is the only reader.
     */
    private enum class STATE { STEP1, STEP2, STEP3 }

    private var postCodeInput: AppCompatEditText? = null
    private var progressBar: ProgressBar? = null
    private var hintText: AppCompatTextView? = null
    private var nextButton: TextView? = null
    private var overview: View? = null

    @Suppress("unused")
    private var layout: View? = null           // only looked up on tablets
    private var animalImage: ImageView? = null
    private var softInputShown = false         // track soft keyboard visibility
    /**
     * Set while the watcher rewrites the text, because its own setText call re-enters
     * onTextChanged.
     */
    private var textUpdating = false
    /**
     * Holds the text as displayed, with its hyphen (for example "123-4567"); hyphens are stripped
     * before it is reported to analytics or Crashlytics.
     */
    private var postCode: String? = ""
    private var preferences: SharedPreferences? = null //local preferences
    /**
     * Last keyboard state seen by onKeyboardLayoutChanged, so its work runs only when visibility
     * actually flips.
     */
    private var keyboardVisible = false
    /**
     * Kept so a second success callback does not add the thanks screen again; cleared in
     * onDestroyView.
     */
    private var thanksFragment: ThanksQuestionnaireFragment? = null
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var textWatcher: TextWatcher? = null


    /**
     * subscribeToTopic and unsubscribeFromTopic return tasks that are not awaited here, so a
     * failed subscription goes unnoticed by this class.
     */
    private fun updateTopicSubscription(topic: String, subscribe: Boolean) {
        if (subscribe) FirebaseMessaging.getInstance().subscribeToTopic(topic)
        else FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
    }

    private val maleGender = "male"
    private val femaleGender = "female"

    //<editor-fold desc="Fragment param">
    private var genderType: String? = ""
    /**
     * Fallback values, kept only when onCreate finds no arguments bundle.
     */
    private var month = 1
    private var year = 1990
    private var gender: String? = ""
    private var location: String? = "home"
    private var state: STATE = STATE.STEP1
    //</editor-fold>

    //<editor-fold desc="Event handler">
    private var apiCallback: QuestionnaireApi.QuestionnaireListener? =
        object : QuestionnaireApi.QuestionnaireListener {
            override fun onSuccess(postCode: Postcode) {
                // Views are touched only on the UI thread. The result is dropped when the fragment
                // is no longer attached to an Activity.
                val activity = context as? Activity ?: return
                activity.runOnUiThread { onQuestionnaireFetched(postCode) }
            }

            override fun onError(error: ErrorResponse) {
                val activity = context as? Activity ?: return
                activity.runOnUiThread { onQuestionnaireError(error) }
            }
        }
    //</editor-fold>

    //<editor-fold desc="Click listener">
    private var clickListener: View.OnClickListener? = View.OnClickListener { v ->
        context?.let { ctx ->
            when (v?.id) {
                // Repeats the editing pose from onFocusChanged, because a tap on an input that
                // already has focus fires no focus change and would otherwise not bring the
                // keyboard or the enlarged animal back.
                R.id.edt_postcode -> {
                    refreshNextButtonState()
                    showSoftKeyboard()
                    enlargeAnimalWithOffset()
                    animalImage?.setImageDrawable(
                        AppCompatResources.getDrawable(
                            requireContext(),
                            R.drawable.ic_post_code_1
                        )
                    )
                    state = STATE.STEP2
                }

                R.id.ok_btn -> {
                    if (!isPostCodeComplete()) return@OnClickListener
                    // The spinner is hidden again by onQuestionnaireFetched or
                    // onQuestionnaireError once the callback runs.
                    progressBar?.visibility = View.VISIBLE
                    // apiCallback is null after onDestroy, so no request is sent then.
                    if (apiCallback != null) {
                        // Month is zero-padded and the day is fixed to 01, so year 1990 and month
                        // 3 are sent as "19900301".
                        val monthStr = if (month < 10) "0$month" else month.toString()
                        CommonKotlin.submitQuestionnaire(
                            ctx,
                            year.toString() + monthStr + "01",
                            postCode ?: "",
                            gender ?: "",
                            apiCallback!!
                        )
                    }
                }
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Business logic">
    private fun bindListeners() {
        // attach main listeners
        postCodeInput?.setOnClickListener(clickListener)
        nextButton?.setOnClickListener(clickListener)
        // Gaining focus enters the editing pose; losing focus is ignored there, and the resting
        // pose comes from Done or from the keyboard-hidden branch.
        postCodeInput?.setOnFocusChangeListener { v, h -> onFocusChanged(v, h) }
        postCodeInput?.let { bindEditorAction(it) { onPostCodeDone() } }
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Prevent re-entrance when programmatically changing the text
                if (textUpdating) return
                textUpdating = true

                // 1) Only auto-insert hyphen if under 5 characters
                var newText = s.toString()
                // Below five characters the text is rebuilt: hyphens and spaces are removed and a
                // hyphen follows each run of three digits. Typing "123" becomes "123-", and "1234"
                // becomes "123-4". From five characters on the text is kept as typed.
                if (s.length < 5) {
                    val raw = s.toString().replace("[- ]".toRegex(), "")
                    newText = raw.replace("\\d{3}".toRegex(), "$0-")
                }

                // 2) If user is deleting (before > count) and the hyphen is now at the end, strip it
                if (before > count && newText.endsWith("-")) {
                    newText = newText.substring(0, newText.length - 1)
                }

                postCode = newText
                // setText is only called when the text changed. The cursor is then moved to the
                // end, because setText resets the selection.
                if (newText != s.toString()) {
                    postCodeInput?.setText(newText)
                    postCodeInput?.setSelection(newText.length)
                }
                textUpdating = false
            }

            // Runs for every edit, including the nested setText, so the next button always
            // reflects whether seven digits are present.
            override fun afterTextChanged(s: Editable?) {
                refreshNextButtonState()
            }
        }
        textWatcher = watcher
        postCodeInput?.addTextChangedListener(watcher)
    }

    private fun onFocusChanged(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            state = STATE.STEP2
            setOverviewHeight()
            enlargeAnimalWithOffset()
            animalImage?.setImageDrawable(
                AppCompatResources.getDrawable(
                    requireContext(),
                    R.drawable.ic_post_code_1
                )
            )
        }
    }

    /**
     * Reached through the IME Done action. The hint stays visible until seven digits are entered.
     * On tablets the state and layout are left as they are, and only the image changes.
     */
    private fun onPostCodeDone() {
        updateHintVisibility(postCodeInput?.text.toString())
        hideKeyboard()
        refreshNextButtonState()

        if (!CommonKotlin.isTabletLayout()) {
            state = STATE.STEP3
            scheduleResizeLayout()
        }

        animalImage?.setImageDrawable(
            AppCompatResources.getDrawable(
                requireContext(),
                R.drawable.ic_post_code_2
            )
        )

    }

    /**
     * Enabled and disabled are shown only by swapping the background; click handling is not
     * blocked here, since ok_btn checks completeness itself.
     */
    private fun updateNextButton(enabled: Boolean) {
        val drawableId = if (enabled)
            R.drawable.questionnair_next_selected
        else
            R.drawable.questionnair_next_un_selected
        nextButton?.background = AppCompatResources.getDrawable(requireContext(), drawableId)
    }

    private fun showSoftKeyboard() {
        // Must run while attached: with a null context the non-null cast to InputMethodManager
        // throws.
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(postCodeInput, InputMethodManager.SHOW_IMPLICIT)
        softInputShown = true
    }

    private fun updateHintVisibility(strPostCode: String) {
        // hide hint if ≥7 digits
        val digitsOnly = strPostCode.replace("-".toRegex(), "")
        // "123-456" has six digits, so the hint stays visible; "123-4567" hides it.
        hintText?.visibility =
            if (digitsOnly.length < 7) View.VISIBLE else View.GONE
    }

    private fun hideKeyboard() {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(postCodeInput?.windowToken, 0)
        softInputShown = false
    }

    /**
     * Counts characters other than hyphens. "123-4567" gives 7 and passes, while eight digits or
     * null text fail. The submit handler and the button drawable both depend on this check.
     */
    private fun isPostCodeComplete(): Boolean {
        val text = postCodeInput?.text
        return text?.replace("-".toRegex(), "")?.length == 7
    }

    /**
     * Binds an editor action (e.g. Done) to a callback.
     */
    private fun bindEditorAction(
        editText: AppCompatEditText,
        action: () -> Unit
    ) {
        // Only Done is consumed. Other actions return false so the editor's default handling still
        // runs.
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                action()
                true
            } else {
                false
            }
        }
    }

    /**
     * Builds an event string from the same zero-padded month and hyphen-free postal code that were
     * submitted, and records it in Crashlytics as a non-fatal exception.
     */
    private fun reportError(message: String) {
        val monthStr = if (month < 10) "0$month" else month.toString()
        val pc = if (postCode != null) postCode!!.replace("-", "") else ""
        val eventMsg = EventBuilder()
            .withErrorMessage(message)
            .withGender(gender ?: "")
            .withYear(year.toString())
            .withMonth(monthStr)
            .withPostalCode(pc)
            .toEventString("questionnaire_error")
        FirebaseCrashlytics.getInstance().recordException(Exception(eventMsg))
    }

    /**
     * Resets the animal first, then posts the resize so it runs after the current layout pass. The
     * 50 dp padding is converted to pixels once and passed along.
     */
    private fun scheduleResizeLayout() {
        resetAnimal()
        val vPadding = AppConfigHelper.dpToPxRounded(50, requireContext())
        overview?.post { layoutOverview(vPadding) }
    }

    private fun layoutOverview(vPaddingInPx: Int) {
        overview?.requestLayout()
        // After requesting layout, the actual sizing waits 100 ms before reading screen metrics
        // and setting sizes.
        overview?.postDelayed({ resizeViews(vPaddingInPx) }, 100)
    }

    private fun resizeViews(vPaddingInPx: Int) {
        val overviewLayoutParams = overview?.layoutParams
        val screenHeight = resources.displayMetrics.heightPixels
        // On a phone 1080x2000 px with a 150 px padding, the overview becomes 1000 px tall and the
        // animal 780x850 px. Tablets use a third of the height and four paddings of width.
        val orientationHeight = if (CommonKotlin.isTabletLayout()) screenHeight / 3 else screenHeight / 2
        overviewLayoutParams?.height = orientationHeight
        overview?.layoutParams = overviewLayoutParams

        val animalLayoutParams = animalImage?.layoutParams
        val screenWidth = resources.displayMetrics.widthPixels
        val sidePadding = if (CommonKotlin.isTabletLayout()) 4 else 2

        val animalWidth = screenWidth - sidePadding * vPaddingInPx
        val animalHeight = orientationHeight - vPaddingInPx

        animalLayoutParams?.width = animalWidth
        animalLayoutParams?.height = animalHeight
        animalImage?.layoutParams = animalLayoutParams
    }

    /**
     * Phones collapse the overview to 0 height while editing. Tablets use half the screen height
     * in landscape and a fifth otherwise, so a 1600 px portrait screen gives 320. resizeViews
     * later sets a new height again.
     */
    private fun setOverviewHeight() {
        val overviewLayoutParams = overview?.layoutParams
        if (overviewLayoutParams != null) {
            val screenOrientation = resources.configuration.orientation
            val height = if (CommonKotlin.isTabletLayout()) {
                val screenHeight = resources.displayMetrics.heightPixels
                val divisor = if (screenOrientation ==
                    Configuration.ORIENTATION_LANDSCAPE
                ) 2
                else 5
                screenHeight / divisor
            } else {
                0
            }
            overviewLayoutParams.height = height
        }
        // Reassigning the params makes the view request a new layout with the changed height.
        overview?.layoutParams = overviewLayoutParams
    }

    /**
     * Acts only when the host is MainActivity. It is called from onResume and setMenuVisibility,
     * so it runs each time this page becomes visible.
     */
    private fun hideMainToolbar() {
        val host = activity
        if (host is MainActivity) {
            host.updateBottomNavVisibility(true)
        }
    }

    /**
     * Sizes are computed from the screen metrics at call time, so after a rotation or resume the
     * layout for the current step is rebuilt. STEP3 clears focus first, so the focus listener does
     * not push it back into editing.
     */
    private fun refreshState() {
        when (state) {
            STATE.STEP3 -> {
                postCodeInput?.clearFocus()
                setOverviewHeight()
                scheduleResizeLayout()
            }

            STATE.STEP1 -> {
                scheduleResizeLayout()
            }

            STATE.STEP2 -> {
                setOverviewHeight()
            }
        }
    }

    /**
     * The scale changes at once, while the upward offset eases back to 0 over 200 ms.
     */
    private fun resetAnimal() {
        animalImage?.scaleX = 1f
        animalImage?.scaleY = 1f
        animalImage?.animate()
            ?.translationY(0f)
            ?.setDuration(200)
            ?.start()
    }

    /**
     * Scales the image by 1.2 and lifts it by 40 dp on phones or 20 dp on tablets, animated over
     * 200 ms; resetAnimal undoes both.
     */
    private fun enlargeAnimalWithOffset() {
        val orientation = if (CommonKotlin.isTabletLayout()) 20 else 40
        val vPadding = AppConfigHelper.dpToPxRounded(orientation, requireContext())
        animalImage?.scaleX = 1.2f
        animalImage?.scaleY = 1.2f
        animalImage?.animate()
            ?.translationY(-vPadding.toFloat())
            ?.setDuration(200)
            ?.start()
    }

    /**
     * Sets birth year, postal code and gender as user properties, and stores register_birth_gender
     * in default preferences. It subscribes to at most one gender topic and unsubscribes from the
     * other; both end up unsubscribed when genderType matches neither value or is null.
     */
    private fun trackBirthAndGender() {
        val dtx = FirebaseAnalytics.getInstance(requireContext())
        try {
            FirebaseMessaging.getInstance().subscribeToTopic("birth_$year")
            dtx.setUserProperty("tx_birth_year", year.toString())
        } catch (_: NumberFormatException) {
        }
        dtx.setUserProperty("postal_code", postCode?.replace("-", ""))
        dtx.setUserProperty("tx_gender", gender)
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
            .putBoolean("register_birth_gender", true).apply()
        updateTopicSubscription("dev-gender_M", genderType.equals(maleGender))
        updateTopicSubscription("dev-gender_F", genderType.equals(femaleGender))
    }

    private fun refreshNextButtonState() {
        val enable = isPostCodeComplete()
        updateNextButton(enable)
    }

    private fun onQuestionnaireFetched(postCode: Postcode) {
        // gender must be a numeric string here, because toInt throws NumberFormatException
        // otherwise.
        postCode.sortOrder = gender?.toInt()
        val monthStr = if (month < 10) "0$month" else month.toString()
        // The same yyyyMM01 birth string as the request, stored into the response's address field
        // and logged as the location code.
        val locationCode = "$year$monthStr" + "01"
        postCode.address = locationCode

        AppConfigHelper.saveQuestionnaireResponse(context, postCode)

        // Reads the stored "questionaire_response" string, or an empty string when the key is
        // absent.
        FavoriteFirestore.ensureFavoriteDocument(preferences?.getString(
            "questionaire_response",
            ""
        ))

        trackBirthAndGender()

        AnalyticsEvents.logCompleteQuestionnaire(
            context,
            gender,
            year,
            locationCode,
            this.postCode?.replace("-", ""),
            location,
            true
        )

        // Do not add the thanks fragment twice
        if (thanksFragment != null && thanksFragment!!.isAdded) return

        progressBar?.visibility = View.GONE
        thanksFragment =
            ThanksQuestionnaireFragment.createInstance()
        if (thanksFragment != null) {
            // Replaces whatever occupies the parent's questionnair_fragment container. The four
            // animations are the enter, exit, pop-enter and pop-exit transitions; nothing is added
            // to the back stack.
            parentFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.exit_to_left,
                    R.anim.enter_from_left,
                    R.anim.exit_to_right
                )
                .replace(
                    R.id.questionnair_fragment,
                    thanksFragment!!
                )
                .commit()
        }
    }

    /**
     * The spinner is hidden and the hint shown again, so the user can correct the input. A null
     * API message is logged as "Unknown API error".
     */
    private fun onQuestionnaireError(error: ErrorResponse) {
        progressBar?.visibility = View.GONE
        hintText?.visibility = View.VISIBLE

        // Log API error
        val errorMessage = error.message
        reportError(errorMessage ?: "Unknown API error")
    }
    //</editor-fold>

    private fun initView(view: View) {
        // overview and animalImage must be found before scheduleResizeLayout below, since the
        // posted resize reads them.
        postCodeInput = view.findViewById(R.id.edt_postcode)
        progressBar = view.findViewById(R.id.progressbar)
        progressBar?.visibility = View.GONE

        overview = view.findViewById(R.id.postcode_overview)

        if (CommonKotlin.isTabletLayout()) {
            layout = view.findViewById(R.id.postcode_layout)
        }

        animalImage = view.findViewById(R.id.img_animal)
        scheduleResizeLayout()
        nextButton = view.findViewById(R.id.ok_btn)
        updateNextButton(false)
        hintText = view.findViewById(R.id.tv_hint)
        // Keyboard visibility listener
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            private var listener: ViewTreeObserver.OnGlobalLayoutListener? = null

            // The global-layout listener exists only while the root view is attached. It is kept
            // in this object, so detaching removes exactly the instance that was added.
            override fun onViewAttachedToWindow(v: View) {
                listener = ViewTreeObserver.OnGlobalLayoutListener {
                    onKeyboardLayoutChanged(v)
                }
                v.viewTreeObserver
                    ?.takeIf { it.isAlive }
                    ?.addOnGlobalLayoutListener(listener)
            }

            override fun onViewDetachedFromWindow(v: View) {
                listener?.let {
                    v.viewTreeObserver
                        ?.takeIf { it.isAlive }
                        ?.removeOnGlobalLayoutListener(it)
                }
                listener = null
                // The attach listener unregisters itself as well, so nothing is left on the view
                // after its first detach.
                v.removeOnAttachStateChangeListener(this)
            }
        })
    }

    /**
     * On phones the keyboard counts as visible when the gap below the visible frame exceeds 15% of
     * the root height. With a 2000 px root and a frame bottom of 1200, the 800 px gap is over 300,
     * so it is visible. Tablets use the IME inset instead, and missing insets count as hidden.
     */
    private fun onKeyboardLayoutChanged(v: View) {
        val visibleFrame: Rect = Rect().apply { v.getWindowVisibleDisplayFrame(this) }
        val screenHeight = v.rootView.height
        val keypadHeight = screenHeight - visibleFrame.bottom
        val insets = ViewCompat.getRootWindowInsets(v)
        val isNowVisible: Boolean = if (CommonKotlin.isTabletLayout()) {
            insets?.isVisible(WindowInsetsCompat.Type.ime()) ?: false
        } else {
            keypadHeight > screenHeight * 0.15
        }
        if (keyboardVisible != isNowVisible) {
            keyboardVisible = isNowVisible
            if (isNowVisible) {
                setOverviewHeight()
            }
            // isAdded guards requireContext, which throws once the fragment is detached, because
            // layout callbacks can still fire during teardown.
            if (!isNowVisible && isAdded) {
                animalImage?.setImageDrawable(
                    AppCompatResources.getDrawable(
                        requireContext(),
                        R.drawable.ic_post_code_2
                    )
                )
                scheduleResizeLayout()
                state = STATE.STEP3
            }
        }
    }

    /**
     * refreshState recomputes sizes for the new screen metrics without recreating the view.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        refreshState()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getInt returns 0 for a missing key, not null, so the 1 and 1990 fallbacks apply only
        // when the whole arguments bundle is null.
        val arguments = getArguments()
        this.month = arguments?.getInt(ARG_MONTH) ?: 1
        this.year = arguments?.getInt(ARG_YEAR) ?: 1990
        this.gender = arguments?.getString(ARG_GENDER) ?: ""
        this.genderType = arguments?.getString(ARG_GENDER_TYPE) ?: ""
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(
            R.layout.fragment_questionaire_post_code,
            container,
            false
        )

        // Preferences are loaded before initView and bindListeners, so onQuestionnaireFetched can
        // read them later.
        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        initView(view)
        bindListeners()
        return view
    }

    /**
     * Listeners are removed before the view fields are nulled, so no input or button callback runs
     * against released views; clickListener and apiCallback survive until onDestroy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        postCodeInput?.removeTextChangedListener(textWatcher)
        textWatcher = null
        layoutListener = null
        thanksFragment = null
        postCodeInput?.setOnClickListener(null)
        nextButton?.setOnClickListener(null)
        postCodeInput?.setOnEditorActionListener(null)
        postCodeInput = null
        hintText = null
        nextButton = null
        overview = null
        layout = null
        animalImage?.setImageDrawable(null)
        animalImage = null
        preferences = null
        CommonKotlin.releaseResources()
    }

    /**
     * Nulling apiCallback makes a later ok_btn click send no request, and clickListener is dropped
     * with it.
     */
    override fun onDestroy() {
        super.onDestroy()
        postCode = null
        location = null
        genderType = null
        gender = null
        clickListener = null
        apiCallback = null
    }

    /**
     * Closes the keyboard whenever the fragment pauses, so it is not left open over the next
     * screen.
     */
    override fun onPause() {
        super.onPause()
        // Ensure keyboard closes when leaving fragment
        hideKeyboard()
    }

    override fun onResume() {
        super.onResume()
        // A hidden fragment can still be resumed, so toolbar and layout changes are only applied
        // when it is actually shown.
        if (!isHidden) {
            hideMainToolbar()
            refreshState()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Update status-bar color safely
        context?.let { ctx ->
            activity?.window?.also { window ->
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                // Translucent status is cleared and system bar drawing enabled, because
                // statusBarColor only takes effect with those flags.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.statusBarColor = ContextCompat.getColor(ctx, R.color.bg_video)
            }
        }
    }

    /**
     * Called by the fragment container when this page becomes the visible one, possibly before the
     * fragment is attached. Exceptions are printed rather than propagated.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (menuVisible) {
            try {
                hideMainToolbar()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        const val ARG_MONTH: String = "month"
        const val ARG_YEAR: String = "year"
        const val ARG_GENDER: String = "gender"
        const val ARG_GENDER_TYPE: String = "gender_type"

        /**
         * Packs the questionnaire answers into arguments, which onCreate reads back under the same
         * keys.
         */
        fun newInstance(
            month: Int,
            year: Int,
            gender: String,
            genderType: String
        ): PostalCodeQuestionnaireFragment {
            val fragment = PostalCodeQuestionnaireFragment()
            val args = Bundle().apply {
                putString(ARG_GENDER, gender)
                putString(ARG_GENDER_TYPE, genderType)
                putInt(ARG_MONTH, month)
                putInt(ARG_YEAR, year)
            }
            fragment.arguments = args
            return fragment
        }
    }
}

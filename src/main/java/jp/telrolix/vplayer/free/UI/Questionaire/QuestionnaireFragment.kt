/*
 * Shows a questionnaire that collects birth year and month, gender and a 7-digit postcode, then
 * submits them through CommonKotlin.submitQuestionnaire. Partial answers go into default
 * SharedPreferences as the user works: the gender rows store a numeric code, and the Done button
 * writes "YYYY年MM月" into the date text, whose watcher stores the birth year. Every input change
 * calls updateNextButton, which enables Next only when isInputValid passes. Next builds birthDate
 * and the gender code and starts the request, with the loading flag blocking repeat taps. On
 * success, the UI-thread callback saves the response, records analytics and topic subscriptions,
 * and calls the DialogCallback. initView must run through onCreateView before any listener fires,
 * because it assigns mPrefs, and setListener and setLocation should be called before the user
 * acts.
 */
package jp.telrolix.vplayer.free.UI.Questionaire

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging

import java.util.Calendar

import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.FavoriteFirestore
import jp.telrolix.vplayer.free.Interface.DialogCallback
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.Model.Postcode
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.events.EventMessageBuilder
import jp.telrolix.vplayer.free.response.ErrorResponse

class QuestionnaireFragment : Fragment(), View.OnClickListener {
    private var postcodeInput: AppCompatEditText? = null
    private var pickerLayout: View? = null

    /**
     * Filled only when Next is tapped: birthDate as yyyymm01, gender as a numeric code and
     * postcode as typed; the API callback, reportError and trackRegistration read them back.
     */
    private var birthDate: String? = null
    private var gender: String? = null
    private var postcode: String? = null

    private var monthAdapter: YearMonthAdapter? = null
    private var yearAdapter: YearMonthAdapter? = null

    private lateinit var mMonthLayoutManager: LinearLayoutManager
    private lateinit var mYearLayoutManager: LinearLayoutManager

    private var monthList: RecyclerView? = null
    private var yearList: RecyclerView? = null

    private var maleLayout: View? = null
    private var femaleLayout: View? = null
    private var otherLayout: View? = null

    private var maleLabel: AppCompatTextView? = null
    private var femaleLabel: AppCompatTextView? = null
    private var otherLabel: AppCompatTextView? = null

    private var maleCheckImage: AppCompatImageView? = null
    private var femaleCheckImage: AppCompatImageView? = null
    private var otherCheckImage: AppCompatImageView? = null

    private var doneButton: AppCompatTextView? = null

    private var mandatory = false
    private var showSkipButton = false

    private var birthWatcher: TextWatcher? = null
    private var postcodeWatcher: TextWatcher? = null

    private var apiCallback: QuestionnaireApi.QuestionnaireListener? = null
    private var listener: DialogCallback? = null

    /**
     * Reflects only the last showKeyboard or hideKeyboard call made here; the system keyboard
     * state is never queried.
     */
    private var mKeyboardShown = false

    private var needsRefresh = false

    private var dateText: AppCompatTextView? = null
    private var titleText: AppCompatTextView? = null
    private var descriptionText: AppCompatTextView? = null
    private var nextButton: AppCompatTextView? = null
    private var cancelButton: AppCompatTextView? = null

    private lateinit var mPrefs: SharedPreferences

    private var age: Int = 0
    /**
     * Re-entry guard: the postcode watcher calls setText on its own field, which fires the watcher
     * again, and while this is true that nested call does nothing.
     */
    private var postcodeUpdating: Boolean = false
    /**
     * Set when a submission starts and cleared by either API callback, so repeated taps on Next
     * send only one request.
     */
    private var loading = false

    private var progressBar: ProgressBar? = null

    private var chooseDateView: View? = null
    private var chooseGenderView: View? = null
    private var mainLayout: View? = null
    private var postcodeHint: View? = null

    private val MALE_VALUE = "male"
    private val FEMALE_VALUE = "female"
    private val OTHER_VALUE = "other"
    private val NO_ANSWER_VALUE = "no_answer"

    /**
     * Defaults until setLocation is called or the pickers report a selection; year and month reach
     * the date text only when Done is tapped.
     */
    private var location: String = HOME_LOCATION
    private var month = 1
    private var year = 1990
    private var selectedGender = ""

    /**
     * Handles taps on the three gender rows by mapping the row id to a selected value and a stored
     * code (male "1", female "2", other "9"). It then repaints all rows, hides the date picker and
     * re-validates.
     */
    private var genderClickListener: View.OnClickListener? = View.OnClickListener { v ->
        val ctx = context ?: return@OnClickListener
        if (v != null) {
            var genderCode: String? = null
            if (v.id == R.id.layout_questionaire_male) {
                selectedGender = MALE_VALUE
                genderCode = "1"
            } else if (v.id == R.id.layout_questionaire_female) {
                selectedGender = FEMALE_VALUE
                genderCode = "2"
            } else if (v.id == R.id.layout_questionaire_other) {
                selectedGender = OTHER_VALUE
                genderCode = "9"
            }
            // This stored code is what isInputValid checks for a non-null gender and what
            // toGenderCode falls back on.
            mPrefs.edit().putString("gender", genderCode).apply()
            applyGenderColors(ctx)
            updateGenderIcons()
            clearPostcodeFocus()
            // Passing true hides the picker and shows the Next and cancel buttons; see
            // setPickerVisible.
            setPickerVisible(true)
            updateNextButton()
        }
    }

    private val isKeyboardShown: Boolean
        get() = mKeyboardShown

    fun showPicker() {
        setPickerVisible(true)
    }

    /**
     * All four must hold. The date text is exactly 8 characters, as Done writes it, e.g.
     * "1990年05月". A gender code is stored. The age taken from the first four characters is 9 to
     * 99. The postcode has 7 digits once hyphens are removed, e.g. "123-4567".
     */
    private fun isInputValid(): Boolean {
        val birthday = dateText?.text.toString()
        val postcodeText = postcodeInput?.text.toString()
        val digitsOnly = postcodeText.replace("-", "").length

        // Shorter text gives 0, which fails the 9..99 range below.
        val startYear = if (birthday.length >= 4) {
            val currentYear = Calendar.getInstance().get(Calendar.YEAR)
            currentYear - birthday.trim { it <= ' ' }.substring(0, 4).toInt()
        } else {
            0
        }

        return birthday.length == 8 &&
                PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("gender", null) != null &&
                startYear in 9..99 &&
                digitsOnly == 7
    }

    /**
     * Gives the selected row the checked background and highlight text colour and resets the other
     * two; while selectedGender is empty all three show the default look.
     */
    private fun applyGenderColors(ctx: Context) {
        maleLayout?.background = ctx.resources.getDrawable(
            if (selectedGender == MALE_VALUE) R.drawable.bg_questionaire_checkbox else R.drawable.bg_questionaire_checkbox_default
        )
        maleLabel?.setTextColor(
            ctx.resources.getColor(
                if (selectedGender == MALE_VALUE) R.color.bottom_navigation_clicked else R.color.color_checkbox_default
            )
        )
        femaleLayout?.background = ctx.resources.getDrawable(
            if (selectedGender == FEMALE_VALUE) R.drawable.bg_questionaire_checkbox else R.drawable.bg_questionaire_checkbox_default
        )
        femaleLabel?.setTextColor(
            ctx.resources.getColor(
                if (selectedGender == FEMALE_VALUE) R.color.bottom_navigation_clicked else R.color.color_checkbox_default
            )
        )
        otherLayout?.background = ctx.resources.getDrawable(
            if (selectedGender == OTHER_VALUE) R.drawable.bg_questionaire_checkbox else R.drawable.bg_questionaire_checkbox_default
        )
        otherLabel?.setTextColor(
            ctx.resources.getColor(
                if (selectedGender == OTHER_VALUE) R.color.bottom_navigation_clicked else R.color.color_checkbox_default
            )
        )
    }

    private fun updateGenderIcons() {
        maleCheckImage?.setVisibility(if (selectedGender == MALE_VALUE) View.VISIBLE else View.GONE)
        femaleCheckImage?.setVisibility(if (selectedGender == FEMALE_VALUE) View.VISIBLE else View.GONE)
        otherCheckImage?.setVisibility(if (selectedGender == OTHER_VALUE) View.VISIBLE else View.GONE)
    }

    private val currentYear: Int
        get() = Calendar.getInstance().get(Calendar.YEAR)

    /**
     * The hint is hidden first and shown again only while fewer than 7 digits are entered; e.g.
     * "123-45" has 5 digits and keeps it visible.
     */
    private fun updatePostcodeHint(postcodeValue: String) {
        val digits = postcodeValue.replace("-", "").length
        postcodeHint?.setVisibility(View.GONE)
        if (digits < 7 && !isPostcodeHintVisible) {
            postcodeHint?.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Maps the selected value to the code sent to the API. An unmatched value, such as the initial
     * empty string, falls back to the stored gender pref and then to "1".
     */
    private fun toGenderCode(type: String): String {
        return if (MALE_VALUE == type) "1"
        else if (FEMALE_VALUE == type) "2"
        else if (OTHER_VALUE == type) "9"
        else if (NO_ANSWER_VALUE == type) "0"
        else mPrefs.getString("gender", null) ?: "1"
    }

    /**
     * Called after every input change, so the button's enabled state and background always match
     * isInputValid.
     */
    private fun updateNextButton() {
        val ready = isInputValid()
        nextButton?.setEnabled(ready)
        nextButton?.setBackgroundResource(
            if (ready) R.drawable.questionnair_next_selected else R.drawable.questionnair_next_un_selected
        )
    }

    /**
     * Wires one picker column with a vertical list, spacing, snapping and a scroll listener that
     * moves the highlight to the row that settles at the top.
     */
    private fun setupRecyclerView(
        recycler: RecyclerView?,
        adapter: YearMonthAdapter?,
        layoutManager: LinearLayoutManager,
        data: List<String>
    ) {
        recycler?.setLayoutManager(layoutManager)
        recycler?.setHasFixedSize(false)
        recycler?.addItemDecoration(YearMonthAdapter.SpacingDecoration(requireContext()))

        // The first row starts highlighted until a scroll settles.
        adapter?.selectedIndex = 0
        adapter?.highlightEnabled = true

        recycler?.setAdapter(adapter)
        // Clears any fling listener so that the snap helper attached next can install its own.
        recycler?.setOnFlingListener(null)

        EdgeAwareSnapHelper().attachToRecyclerView(recycler)
        adapter?.setItems(data)

        recycler?.addOnScrollListener(ScrollListener(adapter, layoutManager))
    }

    /**
     * The flag works against the picker. True hides the picker and shows Next and cancel; false
     * shows the picker and hides both buttons. When showSkipButton is set, the cancel button stays
     * hidden either way.
     */
    private fun setPickerVisible(isShow: Boolean) {
        pickerLayout?.setVisibility(if (isShow) View.GONE else View.VISIBLE)
        nextButton?.setVisibility(if (isShow) View.VISIBLE else View.GONE)
        cancelButton?.setVisibility(if (isShow) View.VISIBLE else View.GONE)
        if (showSkipButton) {
            cancelButton?.setVisibility(View.GONE)
        }
    }

    /**
     * Logs the questionnaire start with the current location and, if the host is MainActivity,
     * asks it to update its bottom navigation.
     */
    private fun trackScreenView() {
        val params: Map<String, Any> = hashMapOf("screen_type" to "onboarding")
        AnalyticsEvents.logEventWithLocation(
            context,
            "start_questionnaire",
            location,
            params,
            true
        )
        (activity as? MainActivity)?.updateBottomNavVisibility(true)
    }

    /**
     * Sends a Crashlytics non-fatal whose message carries the error plus the answers. For example,
     * birthDate "19900501" gives year "1990" and month "05", and postcode "123-4567" becomes
     * "1234567"; absent answers become empty strings.
     */
    private fun reportError(message: String) {
        val param = EventMessageBuilder().setMessage(message).setGender(gender ?: "").setBirthYear(birthDate?.let { it.substring(0, 4) } ?: "").setBirthMonth(
            birthDate?.let { it.substring(4, 6) } ?: "").setPostcode(
            postcode?.let { it.replace("-", "") } ?: "").build("questionnaire_error")
        FirebaseCrashlytics.getInstance().recordException(Exception(param))
    }

    /**
     * Runs after a successful submit. It subscribes to a per-year topic such as "birth_1990", sets
     * analytics user properties, and marks the answers as registered so that initView keeps them
     * next time.
     */
    private fun trackRegistration() {
        val analytics = FirebaseAnalytics.getInstance(requireContext())
        try {
            val yearOfBirth = birthDate?.substring(0, 4)?.toInt()
            FirebaseMessaging.getInstance().subscribeToTopic("birth_" + yearOfBirth)
            analytics.setUserProperty("tx_birth_year", yearOfBirth.toString())
        } catch (ignored: NumberFormatException) {
        }

        analytics.setUserProperty("postal_code", postcode?.let { it.replace("-", "") })
        analytics.setUserProperty("tx_gender", gender)

        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putBoolean("register_birth_gender", true).apply()

        // For male or female exactly one of the two gender topics is subscribed; for other, both
        // are unsubscribed.
        setTopicSubscription("dev-gender_M", selectedGender == MALE_VALUE)
        setTopicSubscription("dev-gender_F", selectedGender == FEMALE_VALUE)
    }

    private fun setTopicSubscription(topic: String, subscribe: Boolean) {
        if (subscribe) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
        }
    }

    /**
     * Zero-pads to two digits: 5 gives "05" and 11 gives "11".
     */
    fun formatMonth(): String {
        return if (month < 10) "0$month" else "" + month
    }

    fun showKeyboard() {
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(
            InputMethodManager.SHOW_FORCED,
            InputMethodManager.HIDE_IMPLICIT_ONLY
        )
        // The postcode branch of onClick reads this flag to decide between showing and hiding.
        mKeyboardShown = true
    }

    fun hideKeyboard() {
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
            postcodeInput?.getWindowToken(),
            0
        )
        mKeyboardShown = false
    }

    /**
     * Tracks the scroll state of a picker column using the RecyclerView SCROLL_STATE values.
     * Highlighting is off while the list is dragged (1) or settling (2); once idle (0), the first
     * fully visible row becomes the selected index.
     */
    private class ScrollListener(
        private val adapter: YearMonthAdapter?,
        private val layoutManager: LinearLayoutManager
    ) : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == 0) {
                adapter?.highlightEnabled = true
                adapter?.selectedIndex = layoutManager.findFirstCompletelyVisibleItemPosition()
            } else if (newState == 1 || newState == 2) {
                adapter?.highlightEnabled = false
            }
            // Rebinds every row on each state change so the highlight change is drawn.
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Builds the screen from the inflated view: reads prefs and texts, finds views, and wires the
     * pickers, gender rows, postcode field, date watcher, API callback and buttons. It then sets
     * the initial Next state.
     */
    private fun initView(c: View) {
        // This global flag stays true until a submit succeeds or the user skips; onStop reads it.
        CommonKotlin.questionnaireActive = true

        mPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Answers left from an unfinished session are dropped, so a stale gender code cannot
        // satisfy isInputValid. After a successful submit, trackRegistration sets the flag and the
        // answers are kept.
        if (!mPrefs.getBoolean("register_birth_gender", false)) {
            mPrefs.edit().putString("birth", null).apply()
            mPrefs.edit().putString("gender", null).apply()
        }

        // True only for new users when the mandatory pref is also on.
        mandatory = mPrefs.getBoolean("questionnaire_mandatory_enable", false) &&
                mPrefs.getBoolean("is_new_user", false)

        val titleValue = mPrefs.getString("questionnaire_screen_title", "アンケート")
        // A literal backslash-n pair in the stored text is turned into a real line break.
        val subtitleValue = mPrefs.getString(
            "questionnaire_screen_subtitle",
            "簡単なアンケートにご協力お願いします。\n「サンプルビデオ」が提供するサービスや広告のパーソナライズに利用されます。"
        )?.replace("\\n", "\r\n")

        dateText = c.findViewById(R.id.tv_date)
        titleText = c.findViewById(R.id.tv_title)
        descriptionText = c.findViewById(R.id.tv_description)
        titleText?.setText(titleValue)
        descriptionText?.setText(subtitleValue)

        nextButton = c.findViewById(R.id.btn_answer)
        cancelButton = c.findViewById(R.id.btn_cancel)
        if (showSkipButton) {
            cancelButton?.setVisibility(View.GONE)
        }

        maleLayout = c.findViewById(R.id.layout_questionaire_male)
        femaleLayout = c.findViewById(R.id.layout_questionaire_female)
        otherLayout = c.findViewById(R.id.layout_questionaire_other)
        mainLayout = c.findViewById(R.id.ll_main)
        postcodeHint = c.findViewById(R.id.layout_postcode_hint)
        maleLabel = c.findViewById(R.id.tv_male_checkbox)
        femaleLabel = c.findViewById(R.id.tv_female_checkbox)
        otherLabel = c.findViewById(R.id.tv_other_checkbox)
        maleCheckImage = c.findViewById(R.id.img_male_checkbox)
        femaleCheckImage = c.findViewById(R.id.img_female_checkbox)
        otherCheckImage = c.findViewById(R.id.img_other_checkbox)

        doneButton = c.findViewById(R.id.btn_done)
        doneButton?.setOnClickListener(this)

        maleLayout?.setOnClickListener(genderClickListener)
        femaleLayout?.setOnClickListener(genderClickListener)
        otherLayout?.setOnClickListener(genderClickListener)

        monthList = c.findViewById(R.id.rcv_month)
        yearList = c.findViewById(R.id.rcv_year)

        // The two adapters differ only by their key, and setupPickers needs both before it runs.
        monthAdapter = YearMonthAdapter(
            requireContext(),
            YearMonthAdapter.monthKey
        )
        yearAdapter = YearMonthAdapter(
            requireContext(),
            YearMonthAdapter.yearKey
        )
        setupPickers()

        pickerLayout = c.findViewById(R.id.layout_picker)
        chooseDateView = c.findViewById(R.id.layout_choose_date)
        chooseDateView?.setOnClickListener(this)
        chooseDateView?.setOnFocusChangeListener(null)
        chooseGenderView = c.findViewById(R.id.layout_choose_gender)
        chooseGenderView?.setOnClickListener(this)
        chooseGenderView?.setOnFocusChangeListener(null)

        postcodeInput = c.findViewById(R.id.edt_postcode)
        // The keyboard's done action re-checks the postcode hint and the Next button.
        postcodeInput?.setOnDoneAction {
            val currentPostcode = postcodeInput?.getText().toString()
            updatePostcodeHint(currentPostcode)
            updateNextButton()
        }

        // Focusing the postcode field hides the date picker.
        postcodeInput?.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                setPickerVisible(true)
            }
        }

        // Formats the postcode as it is typed. While the text is under 5 characters, hyphens and
        // spaces are removed and a hyphen is put after each run of three digits, so "1234" becomes
        // "123-4". Longer text is left as typed.
        postcodeWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!postcodeUpdating) {
                    postcodeUpdating = true
                    var formatted: String = s.toString()
                    if (s.length < 5) {
                        formatted = s.toString().replace("[- ]".toRegex(), "")
                        formatted = formatted.replace("\\d{3}".toRegex(), "$0-")
                    }
                    // On deletion a trailing hyphen would come straight back, so it is cut.
                    // Deleting from "123-4" to "123-" reformats to "123-", then drops the hyphen,
                    // leaving "123".
                    if (s.length < 5 && before > count && formatted.contains("-")) {
                        formatted = formatted.substring(0, formatted.length - 1)
                    }
                    postcode = formatted
                    // setText re-enters this watcher, which postcodeUpdating turns into a no-op;
                    // the cursor is then moved to the end.
                    postcodeInput?.setText(formatted)
                    postcodeInput?.setSelection(formatted.length)
                    postcodeUpdating = false
                }
            }

            override fun afterTextChanged(s: Editable) {
                updateNextButton()
            }
        }
        postcodeInput?.addTextChangedListener(postcodeWatcher)

        // Reacts to the date text that Done writes. It stores the birth year in prefs when the age
        // is 9 to 99 and null otherwise, and clears it when the text is blank.
        birthWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                if (TextUtils.isEmpty(s.toString().trim { it <= ' ' })) {
                    mPrefs.edit().putString("birth", null).apply()
                } else {
                    try {
                        if (s.toString().length >= 4) {
                            val startYear = currentYear
                            val year = s.toString().trim { it <= ' ' }.substring(0, 4).toInt()
                            // For example, "1990年05月" parses to year 1990, and the age is the
                            // current year minus that.
                            age = startYear - year
                            mPrefs.edit()
                                .putString("birth", if (age >= 9 && age < 100) "" + year else null)
                                .apply()
                        }
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                }
                updateNextButton()
            }
        }
        dateText?.addTextChangedListener(birthWatcher)

        // Both callbacks switch to the UI thread through the hosting Activity; if the context is
        // not an Activity, the work is skipped and only loading is cleared.
        apiCallback = object : QuestionnaireApi.QuestionnaireListener {
            override fun onSuccess(postCode: Postcode) {
                (getContext() as? Activity)?.runOnUiThread(Runnable {
                    // gender holds the numeric code here, so "2" becomes sortOrder 2.
                    postCode.sortOrder = gender?.toInt()
                    val editYears = birthDate?.substring(0, 4)?.toInt() ?: 0
                    val editMonth = birthDate?.substring(4, 6)?.toInt() ?: 0
                    // Rebuilds yyyymm01 from birthDate; e.g. "19900501" gives 1990 and 5, then
                    // "199005" plus "01".
                    postCode.address =
                        editYears.toString() +
                                (if (editMonth < 10) "0$editMonth" else editMonth.toString()) + "01"
                    AppConfigHelper.saveQuestionnaireResponse(getContext(), postCode)

                    // Passes the stored questionaire_response pref, or an empty string when it is
                    // absent.
                    FavoriteFirestore.ensureFavoriteDocument(mPrefs.getString("questionaire_response", ""))
                    trackRegistration()
                    AnalyticsEvents.logCompleteQuestionnaire(
                        getContext(),
                        gender,
                        editYears,
                        editMonth.toString(),
                        postcode?.let { it.replace("-", "") },
                        location,
                        true
                    )

                    // Clearing the flag before onConfirm keeps onStop from logging a leave event
                    // for a completed questionnaire, unless the mandatory pref is on.
                    CommonKotlin.questionnaireActive = false
                    listener?.onConfirm()

                    progressBar?.setVisibility(View.GONE)
                    loading = false
                }) ?: run { loading = false }
            }

            override fun onError(error: ErrorResponse) {
                (getContext() as? Activity)?.runOnUiThread(Runnable {
                    // A failed submit shows the postcode hint again and reports the error together
                    // with the current answers.
                    postcodeHint?.setVisibility(View.VISIBLE)
                    val msg = error.message ?: "Unknown API error"
                    reportError(msg)
                    progressBar?.setVisibility(View.GONE)
                    loading = false
                }) ?: run { loading = false }
            }
        }

        // Submits the answers. The loading check blocks a second request while one is running, and
        // the progress bar is looked up on each tap.
        nextButton?.setOnClickListener(View.OnClickListener { view ->
            val context = context ?: return@OnClickListener
            pickerLayout?.setVisibility(View.GONE)
            if (loading) {
                return@OnClickListener
            }
            loading = true
            progressBar = c.findViewById<View>(R.id.progressBar) as ProgressBar
            progressBar?.getIndeterminateDrawable()
                ?.setColorFilter(context.resources.getColor(R.color.check_background_off), PorterDuff.Mode.MULTIPLY)
            progressBar?.setVisibility(View.VISIBLE)

            val tmpDate = dateText?.text.toString()
            // Parses the fixed format that Done writes: "1990年05月" gives "1990" from indexes 0 to
            // 3 and "05" from 5 to 6, so birthDate becomes "19900501".
            val year = tmpDate.substring(0, 4)
            val month = tmpDate.substring(5, 7)
            birthDate = year + month + "01"
            gender = toGenderCode(selectedGender)
            postcode = postcodeInput?.getText().toString()
            CommonKotlin.submitQuestionnaire(
                context,
                birthDate,
                postcode ?: "",
                gender ?: "",
                apiCallback!!
            )
        })

        // Skipping hides the picker, clears the answers through recordSkip and tells the listener,
        // if one is set.
        cancelButton?.setOnClickListener(View.OnClickListener { view1 ->
            pickerLayout?.setVisibility(View.GONE)
            recordSkip()
            if (listener != null) {
                listener!!.onCancel()
            }
        })
        updateNextButton()
    }

    /**
     * Runs onDone for the IME done action; returning false leaves the event unconsumed, so default
     * handling still happens.
     */
    fun AppCompatEditText.setOnDoneAction(onDone: () -> Unit) {
        setOnEditorActionListener { view: TextView?, i: Int, keyEvent: KeyEvent? ->
            // 6 is EditorInfo.IME_ACTION_DONE
            if (i == 6) {
                onDone.invoke()
            }
            false
        }
    }

    val isPostcodeHintVisible: Boolean
        get() = postcodeHint?.getVisibility() == View.VISIBLE

    val isPickerVisible: Boolean
        get() = pickerLayout?.getVisibility() == View.VISIBLE

    /**
     * Acts only when the postcode field has focus; focus moves to the main layout and the keyboard
     * is hidden.
     */
    private fun clearPostcodeFocus() {
        if (postcodeInput?.isFocused() == true) {
            postcodeInput?.clearFocus()
            mainLayout?.requestFocus()
            hideKeyboard()
        }
    }

    /**
     * Fills the two picker columns. Each adapter listener strips the final suffix character and
     * parses the rest, e.g. "5月" gives month 5 and "1990年" gives year 1990. Years run from the
     * current year minus 99 to the current year minus 8, which is 92 entries.
     */
    private fun setupPickers() {
        monthAdapter?.listener = (object : YearMonthAdapter.OnMonthSelectedListener {
            override fun onMonthSelected(item: String) {
                val substring = item.substring(0, item.length - 1)
                month = substring.toInt()
            }
        })
        yearAdapter?.listener = (object : YearMonthAdapter.OnMonthSelectedListener {
            override fun onMonthSelected(item: String) {
                val substring = item.substring(0, item.length - 1)
                year = substring.toInt()
            }
        })
        mMonthLayoutManager = LinearLayoutManager(
            getContext(),
            LinearLayoutManager.VERTICAL,
            false
        )
        mYearLayoutManager = LinearLayoutManager(
            getContext(),
            LinearLayoutManager.VERTICAL,
            false
        )
        val monthData = ArrayList<String>()
        for (i in 1..12) {
            monthData.add(i.toString() + "月")
        }

        val currentYear = currentYear
        var y = currentYear - 99
        val yearData = ArrayList<String>()
        while (y <= currentYear - 8) {
            yearData.add(y.toString() + "年")
            ++y
        }
        setupRecyclerView(monthList, monthAdapter, mMonthLayoutManager, monthData)
        setupRecyclerView(yearList, yearAdapter, mYearLayoutManager, yearData)
        // The default index comes from the adapter, and the list scrolls to the row before it;
        // with no adapter it goes to row 0.
        val idx = yearAdapter?.selectDefaultYear() ?: 1
        yearList?.scrollToPosition(idx - 1)
    }

    /**
     * Clears the answers and resets the watched episode count, bumps the skip counter, and logs
     * both a skip and a leave event.
     */
    private fun recordSkip() {
        mPrefs.edit().putString("birth", null).apply()
        mPrefs.edit().putString("gender", null).apply()
        mPrefs.edit().putInt("watched_episode_count", 0).apply()
        // commit writes synchronously, unlike the apply calls above.
        mPrefs.edit().putInt("enquete_skip_count", mPrefs.getInt("enquete_skip_count", 0) + 1)
            .commit()
        AnalyticsEvents.logSkipAction(context, location)
        "closeQuestionaire mLocation=$location"
        val params: Map<String, Any> = hashMapOf("screen_type" to location)
        AnalyticsEvents.logEventWithLocation(
            context,
            "leave_questionnaire",
            location,
            params,
            true
        )
        CommonKotlin.questionnaireActive = false
    }

    /**
     * Handles the date row, the postcode field and the Done button. The date row opens the picker;
     * Done closes it and writes the chosen year and month into the date text, which fires
     * birthWatcher.
     */
    override fun onClick(v: View?) {
        if (v != null) {
            if (v.id == R.id.layout_choose_date) {
                if (needsRefresh) {
                    yearAdapter?.notifyDataSetChanged()
                    needsRefresh = false
                }
                clearPostcodeFocus()
                setPickerVisible(false)
            } else if (v.id == R.id.edt_postcode) {
                setPickerVisible(true)
                if (!this.isKeyboardShown) {
                    showKeyboard()
                } else {
                    hideKeyboard()
                }
            } else if (v.id == R.id.btn_done) {
                setPickerVisible(true)
                // Year 1990 and month 5 give "1990年05月", the 8-character form that isInputValid
                // and the Next handler expect.
                dateText?.text = "" + year + "年" + formatMonth() + "月"
            }
        }
    }

    /**
     * Logs a screen view whenever the fragment becomes the visible menu page; any exception is
     * printed and ignored.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (menuVisible) {
            try {
                trackScreenView()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Detaches listeners and drops view references so the fragment does not hold the destroyed
     * view; the next onCreateView rebuilds everything through initView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        doneButton?.setOnClickListener(null)
        maleLayout?.setOnClickListener(null)
        femaleLayout?.setOnClickListener(null)
        otherLayout?.setOnClickListener(null)
        chooseDateView?.setOnClickListener(null)
        chooseGenderView?.setOnClickListener(null)
        postcodeInput?.removeTextChangedListener(postcodeWatcher)
        dateText?.removeTextChangedListener(birthWatcher)
        apiCallback = null
        birthWatcher = null
        postcodeWatcher = null
        dateText = null
        titleText = null
        descriptionText = null
        nextButton = null
        cancelButton = null
        progressBar = null
        chooseDateView = null
        chooseGenderView = null
        mainLayout = null
        postcodeHint = null
        postcodeInput = null
        monthAdapter = null
        yearAdapter = null
        monthList = null
        yearList = null
        maleLayout = null
        femaleLayout = null
        otherLayout = null
        maleLabel = null
        femaleLabel = null
        otherLabel = null
        maleCheckImage = null
        femaleCheckImage = null
        otherCheckImage = null
        doneButton = null
        CommonKotlin.releaseResources()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the skip flag that create stores in the arguments; without arguments it is false.
        showSkipButton = getArguments()?.getBoolean("isShowSkipButton") ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_questionaire, container, false)
        initView(view)
        return view
    }

    fun setListener(lister: DialogCallback?) {
        listener = lister
    }

    fun setLocation(location: String) {
        this.location = location
    }

    override fun onResume() {
        super.onResume()
        // Logs a screen view on resume only while the fragment is not hidden.
        if (!this.isHidden) {
            trackScreenView()
        }
    }

    override fun onStop() {
        super.onStop()
        // Logs a leave event when the mandatory pref is on. It also logs one when the activity is
        // not finishing, the fragment is visible and the questionnaire is still active, meaning it
        // was neither submitted nor skipped.
        if (mPrefs.getBoolean("questionnaire_mandatory_enable", false) ||
            (activity != null && !activity!!.isFinishing && !this.isHidden && CommonKotlin.questionnaireActive)
        ) {
            AnalyticsEvents.logEventWithLocation(
                context,
                "leave_questionnaire",
                location,
                HashMap<String, Any>(),
                true
            )
        }
    }

    /**
     * Location values for setLocation; HOME_LOCATION is the default.
     */
    companion object {
        @JvmField
        val WALKTHROUGH_LOCATION = "walkthrough_questionnaire"

        @JvmField
        val HOME_LOCATION = "home"

        /**
         * Putting the flag in the arguments lets the framework restore it when it recreates the
         * fragment.
         */
        @JvmStatic
        fun create(isShowSkipButton: Boolean): QuestionnaireFragment {
            val fragment = QuestionnaireFragment()
            val arguments = Bundle()
            arguments.putBoolean("isShowSkipButton", isShowSkipButton)
            fragment.arguments = arguments
            return fragment
        }
    }
}

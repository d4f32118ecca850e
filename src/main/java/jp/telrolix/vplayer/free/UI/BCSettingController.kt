/*
 * A RelativeLayout panel for picking a video quality (auto, high, middle or low) and toggling
 * subtitles, kept in the default SharedPreferences. The init block inflates the layout and binds
 * views; the quality buttons go through the qualityType setter, which restyles the buttons and the
 * value label, while the subtitle switch only updates an in-memory flag. commitSettings persists
 * both values, then dismiss hides the panel and logs analytics for anything that differs from the
 * last dismissed snapshot, and finally the registered SettingListener is told. Nothing is saved or
 * hidden by the close button unless a listener has been set.
 */
package jp.telrolix.vplayer.free.UI

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import jp.co.zenneno.videoplayerlib.model.QualityType
import jp.co.zenneno.videoplayerlib.model.VideoControllerType
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.R

class BCSettingController(private val mContext: Context, attrs: AttributeSet?) :
    RelativeLayout(mContext, attrs) {
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.applicationContext)
    var settingType: SettingType = SettingType.NONE

    /**
     * Starts from the stored integer code under "video_quality" (default 0), converted by
     * AppConfigHelper; the setter returns early on an equal value, so tapping the already-selected
     * button does not restyle anything.
     */
    var qualityType: QualityType = AppConfigHelper.toQualityType(preferences.getInt("video_quality", 0))
        set(qualityType) {
            if (qualityType == field) return
            field = qualityType
            updateQuality(qualityType)
        }

    /**
     * Every assignment refreshes the quality UI; the switch is resynced only when not live, and a
     * settings-view event is logged again only while the panel is visible and the device is not a
     * tablet.
     */
    var controllerType: VideoControllerType? = null
        set(controllerType) {
            field = controllerType
            if (!live) {
                updateSwitch()
            }
            updateQuality(qualityType)
            if (visibility == View.VISIBLE) {
                if (!AppConfigHelper.isTablet(preferences)) {
                    trackPlaybackStart(mContext)
                }
            }
        }

    /**
     * Loaded from "subTitle_enable"; changed by the switch listener or setEnableSubTitle, and
     * written back only by commitSettings.
     */
    private var subTitleEnabled = preferences.getBoolean("subTitle_enable", false)
    private var closeButtonLayout: View? = null
    private var qualityValue: TextView? = null
    private var subTitleView: TextView? = null
    private var langSubView: TextView? = null
    private var subTitleSwitch: Switch? = null
    private var live = false

    /**
     * Snapshot of the values at the last dismiss, starting equal to the loaded preferences;
     * dismiss compares against these to decide which change events to log.
     */
    private var lastQualityType = qualityType
    private var lastSubTitleEnabled = subTitleEnabled
    private var mdasId = ""
    private var subTitleActive = false
    /**
     * Set by show and reported as the "Location" analytics parameter.
     */
    private var position: Long = 0

    private var autoButton: TextView? = null
    private var highButton: TextView? = null
    private var middleButton: TextView? = null
    private var lowButton: TextView? = null
    var videoId: String = ""

    /**
     * Only the close layout is handled; any other id is ignored.
     */
    private val onClickEvent = View.OnClickListener { v: View ->
        when (v.id) {
            R.id.bc_close_button_layout_port -> commitSettings()
        }
    }

    /**
     * Only the in-memory flag changes here; the value reaches preferences only through
     * commitSettings.
     */
    private val onCheckedChangeListener =
        CompoundButton.OnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            if (isChecked != subTitleEnabled) {
                subTitleEnabled = isChecked
            }
        }

    private fun trackPlaybackStart(context: Context) {
        val params = HashMap<String, Any>()
        // "fullscreen" only when controllerType is FULLSCREEN, so a null controller type reports
        // "inline"; a position of 1500 becomes the string "1500".
        params["mode"] = if (controllerType === VideoControllerType.FULLSCREEN) "fullscreen" else "inline"
        params["Location"] = "" + position
        params["player_type"] = "STREAKS"
        params["screen_type"] = "episode_detail"
        AnalyticsEvents.logViewPlayerSettings(context, params)
    }

    private fun trackQualityChange(context: Context, from: String, to: String) {
        val params = HashMap<String, Any>()
        params["content-type"] = "episode"
        params["content-id"] = mdasId
        params["from"] = from
        params["to"] = to
        params["screen_type"] = "episode_detail"
        params["player_type"] = "STREAKS"
        AnalyticsEvents.logChangePlayerQuality(context, params)
    }

    private fun trackSubTitleChange(context: Context, from: String, to: String) {
        val params = HashMap<String, Any>()
        params["content-type"] = "episode"
        params["content-id"] = mdasId
        params["from"] = from
        params["to"] = to
        params["player_type"] = "STREAKS"
        AnalyticsEvents.logChangePlayerSubtitleSetting(context, params)
    }

    private fun setButtonStyle(buttonIn: TextView?, color: Int, background: Int) {
        // Callers must pass a bound view; a null button throws here.
        val button = buttonIn!!
        button.setTextColor(context.resources.getColor(color))
        // -1 means no background
        button.background = if (background == -1) null else context.resources.getDrawable(background)
    }

    /**
     * Restyles the four buttons first, then shows the localized name of the chosen quality in the
     * value label.
     */
    private fun updateQuality(qualityType: QualityType) {
        setUIQualityPort(qualityType)
        val strId = when (qualityType) {
            QualityType.HIGH -> R.string.bc_quality_high_text
            QualityType.MIDDLE -> R.string.bc_quality_middle_text
            QualityType.LOW -> R.string.bc_quality_low_text
            QualityType.AUTO -> R.string.bc_quality_auto_text
        }
        val sName = getResources().getString(strId)
        qualityValue!!.text = sName
    }

    private fun updateSwitch() {
        subTitleSwitch!!.isChecked = subTitleEnabled
    }

    /**
     * Active subtitles use the normal text colors; inactive ones use the disabled colors for both
     * the language label and the subtitle label.
     */
    private fun updateSubTitleColors() {
        val subTitleViewColor: Int
        var subTitleColor: Int
        // update color of views
        if (subTitleActive) {
            subTitleViewColor = R.color.bc_setting_sub_title
            subTitleColor = R.color.white
        } else {
            subTitleViewColor = R.color.tv_setting_value_disable
            subTitleColor = R.color.color_setting_disable
        }
        langSubView!!.setTextColor(getResources().getColor(subTitleViewColor))
        subTitleView!!.setTextColor(getResources().getColor(subTitleColor))
    }

    /**
     * Recursive linear search from start: returns the first index whose element equals item, and
     * returns 0 once start reaches the array size. For [0.5, 1.0, 1.5] and start 0, item 1.5 gives
     * 2 and item 2.0 gives 0. Recursion depth grows with the array length.
     */
    private fun indexOfFloat(a: Array<Float>, item: Float, start: Int): Int {
        if (start == a.size) {
            return 0
        }
        if (a[start].equals(item)) {
            return start
        }
        return indexOfFloat(a, item, start + 1)
    }

    /**
     * The layout is inflated into this view, so looking views up on this and on the inflated root
     * finds the same views.
     */
    private fun bindViews(view: View) {
        closeButtonLayout = findViewById(R.id.bc_close_button_layout_port)

        qualityValue = view.findViewById<View>(R.id.bc_quality_value_port) as TextView
        subTitleView = view.findViewById<View>(R.id.bc_sub_title_port) as TextView
        langSubView = view.findViewById<View>(R.id.bc_lang_sub_port) as TextView

        closeButtonLayout?.setOnClickListener(onClickEvent)

        subTitleSwitch = findViewById(R.id.switch_sub_title_port)
        subTitleSwitch?.setOnCheckedChangeListener(onCheckedChangeListener)

        // select quality when selected
        val onClick = View.OnClickListener { v ->
            var quality = qualityType
            when (v!!.id) {
                R.id.bc_auto_button_on_port -> quality = QualityType.AUTO
                R.id.bc_high_button_on_port -> quality = QualityType.HIGH
                R.id.bc_middle_button_on_port -> quality = QualityType.MIDDLE
                R.id.bc_low_button_on_port -> quality = QualityType.LOW
            }
            qualityType = quality
        }

        autoButton = view.findViewById<View>(R.id.bc_auto_button_on_port) as TextView
        autoButton!!.setOnClickListener(onClick)
        highButton = view.findViewById(R.id.bc_high_button_on_port)
        highButton?.setOnClickListener(onClick)
        middleButton = view.findViewById<View>(R.id.bc_middle_button_on_port) as TextView
        middleButton!!.setOnClickListener(onClick)
        lowButton = view.findViewById<View>(R.id.bc_low_button_on_port) as TextView
        lowButton!!.setOnClickListener(onClick)

        // Brings the freshly bound views in line with the values loaded from preferences.
        updateQuality(qualityType)
        updateSwitch()
    }

    /**
     * The subtitle preference is written only while subtitles are active, so a disabled switch
     * never overwrites the saved value. The order matters: persist, then dismiss (which logs
     * changes and updates the snapshot), then notify the listener.
     */
    fun commitSettings() {
        val listener = settingListener
        if (listener != null) {
            if (subTitleActive) {
                preferences.edit().putBoolean("subTitle_enable", isSubTitleEnabled()).apply()
            }
            preferences.edit().putInt("video_quality", AppConfigHelper.toQualityCode(qualityType)).apply()
            dismiss()
            listener.onSettingClosed()
        }
    }

    /**
     * Can also be called on its own, which hides the panel and logs changes without saving
     * anything. Example: last HIGH, now LOW logs a quality change from "HIGH" to "LOW"; the
     * snapshot then moves to LOW, so closing again without changes logs nothing.
     */
    fun dismiss() {
        visibility = GONE
        // detect what setting has changed
        if (lastQualityType !== qualityType) {
            val fromQuality = getQualityName(lastQualityType)
            val toQuality = getQualityName(qualityType)
            trackQualityChange(mContext, fromQuality, toQuality)
        }
        if (lastSubTitleEnabled != subTitleEnabled) {
            val fromSubTitle = if (lastSubTitleEnabled) "on" else "off"
            val toSubTitle = if (subTitleEnabled) "on" else "off"
            trackSubTitleChange(mContext, fromSubTitle, toSubTitle)
        }
        lastQualityType = qualityType
        lastSubTitleEnabled = subTitleEnabled
    }

    fun isSubTitleEnabled(): Boolean {
        return subTitleEnabled
    }

    fun isLive(): Boolean {
        return live
    }

    fun isShowing(): Boolean {
        return visibility == VISIBLE
    }

    fun isSubTitleActive(): Boolean {
        return this.subTitleActive
    }

    /**
     * Each call logs a settings-view event with the given playback position.
     */
    fun show(position: Long) {
        this.position = position
        visibility = VISIBLE
        trackPlaybackStart(mContext)
    }

    /**
     * The global subtitle-disabled setting overrides the argument. The result enables or disables
     * the switch, sets its colors and decides whether commitSettings saves the subtitle
     * preference.
     */
    fun setActiveSubTitle(actived: Boolean) {
        var actived = actived
        if (AppConfigHelper.isSubTitleDisabled()) {
            actived = false
        }
        subTitleSwitch!!.isEnabled = actived
        subTitleActive = actived
        updateSubTitleColors()
    }

    /**
     * Setting isChecked fires the switch listener, but the flag already matches, so the listener
     * changes nothing.
     */
    fun setEnableSubTitle(enableSubTitle: Boolean) {
        subTitleEnabled = enableSubTitle
        updateSwitch()
    }

    fun setLive(value: Boolean) {
        live = value
    }

    fun setMdasId(mdasId: String) {
        this.mdasId = mdasId
    }

    private var settingListener: SettingListener? = null

    fun setSettingListener(settingListener: SettingListener?) {
        this.settingListener = settingListener
    }

    /**
     * Throws if the layout has no view with this id.
     */
    fun showStreakLabel() {
        this.findViewById<View>(R.id.streak_lable)!!.visibility = VISIBLE
    }

    /**
     * The else branch covers AUTO, so these names are what the quality change event logs.
     */
    private fun getQualityName(qualityType: QualityType): String {
        return when (qualityType) {
            QualityType.HIGH -> "HIGH"
            QualityType.MIDDLE -> "MIDDLE"
            QualityType.LOW -> "LOW"
            else -> "AUTO"
        }
    }
    /**
     * Exactly one button gets the selected text color and a pressed background: the left drawable
     * for auto, the center drawable for high and middle, and the right drawable for low. The other
     * three get the normal color and no background.
     */
    private fun setUIQualityPort(qualityType: QualityType) {
        when (qualityType) {
            QualityType.HIGH -> {
                setButtonStyle(
                    autoButton,
                    R.color.tv_speed_color,
                    -1
                )
                setButtonStyle(
                    buttonIn = highButton,
                    color = R.color.txt_speed_selected,
                    background = R.drawable.bg_border_speed_controller_press_center
                )
                setButtonStyle(
                    middleButton,
                    R.color.tv_speed_color,
                    -1
                )
                setButtonStyle(
                    lowButton,
                    R.color.tv_speed_color,
                    -1
                )
            }
            QualityType.LOW -> {
                setButtonStyle(
                    autoButton,
                    R.color.tv_speed_color,
                    -1
                )
                setButtonStyle(
                    highButton,
                    R.color.tv_speed_color,
                    -1
                )
                setButtonStyle(
                    middleButton,
                    R.color.tv_speed_color,
                    -1
                )
                setButtonStyle(
                    buttonIn = lowButton,
                    color = R.color.txt_speed_selected,
                    background = R.drawable.bg_border_speed_controller_press_right
                )
            }
            QualityType.MIDDLE -> {
                setButtonStyle(
                    autoButton,
                    R.color.tv_speed_color,
                    -1
                )
                setButtonStyle(
                    highButton,
                    R.color.tv_speed_color,
                    -1
                )
                setButtonStyle(
                    buttonIn = middleButton,
                    color = R.color.txt_speed_selected,
                    background = R.drawable.bg_border_speed_controller_press_center
                )
                setButtonStyle(
                    lowButton,
                    R.color.tv_speed_color,
                    -1
                )
            }
            QualityType.AUTO -> {
                setButtonStyle(
                    buttonIn = autoButton,
                    color = R.color.txt_speed_selected,
                    background = R.drawable.bg_border_speed_controller_press_left
                )
                setButtonStyle(
                    highButton,
                    R.color.tv_speed_color,
                    -1
                )
                setButtonStyle(
                    middleButton,
                    R.color.tv_speed_color,
                    -1
                )
                setButtonStyle(
                    lowButton,
                    R.color.tv_speed_color,
                    -1
                )
            }
        }
    }

    /**
     * Called only from commitSettings, after the preferences are written and the panel is
     * dismissed.
     */
    interface SettingListener {
        fun onSettingClosed()
    }

    enum class SettingType {
        NONE, PORTRAIL, LANDSCAPE
    }

    /**
     * Kept last so that the listener fields and other properties above are already initialized
     * when bindViews attaches them, since Kotlin runs initializers in declaration order.
     */
    init {
        val view = LayoutInflater.from(mContext).inflate(R.layout.bc_setting_controller, this)
        bindViews(view)
    }
}

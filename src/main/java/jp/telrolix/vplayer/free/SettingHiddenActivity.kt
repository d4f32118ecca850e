/*
 * Shows a hidden settings screen with three pairs of dev/prod radio buttons, the saved
 * questionnaire answers and the app's unique number. onCreate sets up a custom action bar with a
 * back button. It then checks one radio of each pair from an integer stored in default shared
 * preferences and registers this activity as the click listener for all six radios. onClick maps a
 * click to that pair's key and writes the new value back, so each pair's state persists across
 * visits.
 */
package jp.telrolix.vplayer.free

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import jp.telrolix.vplayer.free.Control.AppConfigHelper

class SettingHiddenActivity : BaseActivity(), View.OnClickListener {
    /**
     * Assigned in onCreate; showQuestionnaireData and onClick dereference it with !!, so they must
     * run after onCreate.
     */
    private var preferences: SharedPreferences? = null
    private var liveDevRadio: RadioButton? = null
    private var liveProdRadio: RadioButton? = null
    private var timelineDevRadio: RadioButton? = null
    private var timelineProdRadio: RadioButton? = null
    private var accountDevRadio: RadioButton? = null
    private var accountProdRadio: RadioButton? = null
    private var questionnaireText: TextView? = null
    private var uniqueNumberText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ResourceIds.LayoutRes.activity_setting_hidden)
        preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Throws if the theme provides no support action bar; setActionBarTitle relies on the same
        // action bar.
        val actionBar = supportActionBar!!
        actionBar.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        actionBar.setCustomView(ResourceIds.LayoutRes.action_bar_episode)
        // Must come after setCustomView, because setActionBarTitle looks up views inside the
        // custom action bar layout.
        setActionBarTitle(ResourceIds.StringRes.hidden_setting_title)
        (findViewById<View>(ResourceIds.IdRes.btn_left) as ImageButton).run {
            visibility = View.VISIBLE
            setOnClickListener { closeActivity(this@SettingHiddenActivity, it) }
        }
        liveDevRadio = findViewById(ResourceIds.IdRes.live_dev)
        liveProdRadio = findViewById(ResourceIds.IdRes.live_prod)
        timelineDevRadio = findViewById(ResourceIds.IdRes.timeline_dev)
        timelineProdRadio = findViewById(ResourceIds.IdRes.timeline_prod)
        accountDevRadio = findViewById(ResourceIds.IdRes.account_dev)
        accountProdRadio = findViewById(ResourceIds.IdRes.account_prod)
        questionnaireText = findViewById(ResourceIds.IdRes.tv_questionaire_data)
        uniqueNumberText = findViewById(ResourceIds.IdRes.tv_unique_number)
        // Only the value 1 selects dev. A missing key reads as 0 and shows prod, and so does the 2
        // that onClick writes.
        if (preferences?.getInt("live_url", 0) == 1) {
            liveDevRadio?.isChecked = true
        } else {
            liveProdRadio?.isChecked = true
        }
        if (preferences?.getInt("timeline_json_url", 0) == 1) {
            timelineDevRadio?.isChecked = true
        } else {
            timelineProdRadio?.isChecked = true
        }
        if (preferences?.getInt("have_dev_account", 0) == 1) {
            accountDevRadio?.isChecked = true
        } else {
            accountProdRadio?.isChecked = true
        }
        liveDevRadio?.setOnClickListener(this)
        liveProdRadio?.setOnClickListener(this)
        timelineDevRadio?.setOnClickListener(this)
        timelineProdRadio?.setOnClickListener(this)
        accountDevRadio?.setOnClickListener(this)
        accountProdRadio?.setOnClickListener(this)
        // Runs after the findViewById calls, since showQuestionnaireData dereferences
        // questionnaireText with !!.
        showQuestionnaireData()
        uniqueNumberText?.text = "Unique number = ${AppConfigHelper.uniqueNumber}"
    }

    private fun closeActivity(activity: SettingHiddenActivity, view: View) {
        activity.finish()
    }

    private fun showQuestionnaireData() {
        // A missing key gives an empty string, so the text stays blank. Commas in the stored
        // answers become line breaks, so "a,b" shows as two lines.
        val data = preferences!!.getString("questionaire_response", "")
        questionnaireText!!.text = data!!.replace(",", "\n")
    }

    /**
     * Shows the plain title text and hides the logo and station-info views in the custom action
     * bar.
     */
    fun setActionBarTitle(title : Int) {
        val actionBar = supportActionBar!!
        val actionBarView = actionBar.customView
        actionBarView.findViewById<View>(ResourceIds.IdRes.logo).visibility = View.GONE
        actionBarView.findViewById<View>(ResourceIds.IdRes.title).visibility = View.VISIBLE
        actionBarView.findViewById<View>(ResourceIds.IdRes.title_station_info).visibility = View.GONE
        (actionBarView.findViewById<View>(ResourceIds.IdRes.title) as TextView).setText(title)
    }

    /**
     * Whichever radio of a pair is clicked, the dev radio's checked state at that moment decides
     * the stored value.
     */
    override fun onClick(view: View) {
        lateinit var key: String
        val radio : RadioButton?
        when(view.id){
            ResourceIds.IdRes.live_dev, ResourceIds.IdRes.live_prod -> {
                radio = liveDevRadio
                key = "live_url"
            }
            ResourceIds.IdRes.timeline_dev, ResourceIds.IdRes.timeline_prod -> {
                radio = timelineDevRadio
                key = "timeline_json_url"
            }
            ResourceIds.IdRes.account_dev, ResourceIds.IdRes.account_prod -> {
                radio = accountDevRadio
                key = "have_dev_account"
            }

            else ->{
                // Clicks from any other view return here and leave preferences unchanged.
                return
            }
        }
        // 1 when the dev option is checked, otherwise 2
        preferences!!.edit().putInt(key, if (radio!!.isChecked) 1 else 2).apply()
    }
}

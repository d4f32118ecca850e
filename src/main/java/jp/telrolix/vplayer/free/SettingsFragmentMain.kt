package jp.telrolix.vplayer.free

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.DatabaseUtils
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.GAHelper
import jp.telrolix.vplayer.free.UI.Announcement.AnnouncementListFragment
import jp.telrolix.vplayer.free.UI.View.PreferenceWithText
import jp.telrolix.vplayer.free.UI.View.PreferenceWithTextBadge
import java.util.HashMap

class SettingsFragmentMain : PreferenceFragmentCompat(), View.OnClickListener {

    private var prefs: SharedPreferences? = null
    private var toolbarView: View? = null
    private var backButton: ImageView? = null
    private var tapCount = 0
    private var screenWidth = 0
    private var screenHeight = 0
    private var isOpenFromAnnouncement = false
    private var announcementId: String? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences_main, rootKey)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as MainActivity?)?.setLeftButton(R.drawable.ic_nav_close)
        (activity as MainActivity?)?.resetToolbarViews()
        (activity as MainActivity?)?.setTitleResource(R.string.settings)
        toolbarView = (activity as MainActivity?)?.supportActionBar?.customView
        backButton = (toolbarView?.findViewById<View>(R.id.btn_left) as ImageView)
        backButton?.setOnClickListener(this)
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        prefs?.run {
            screenWidth = getInt("widthPixels", 0)
            screenHeight = getInt("heightPixels", 0)
        }

        val leftRightPadding = kotlin.math.abs((screenWidth - screenHeight) / 2)
        AppConfigHelper.applyOrientationPadding(null, requireContext().resources.configuration, view, leftRightPadding, leftRightPadding)
        findPreference<Preference>("video_quality")?.setOnPreferenceClickListener {
            val quality = SettingsFragmentQuality()
            (activity as MainActivity?)?.showFragment((activity as MainActivity?)?.currentFragmentInstance, quality, false)
            true
        }
        findPreference<Preference>("rating")?.setOnPreferenceClickListener {
            val appPackageName = requireContext().packageName
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
            } catch (anfe: android.content.ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
            }
            true
        }
        findPreference<Preference>("on_off_continuous")?.setOnPreferenceChangeListener { preference, newValue ->
            val checked = newValue as Boolean
            prefs?.edit()?.putBoolean("on_off_continuous", checked)?.apply()
            val params = hashMapOf<String, Any>()
            params["to"] = if (checked) "true" else "false"
            params["from"] = if (!checked) "true" else "false"
            AnalyticsEvents.logChangeAutoplaySetting(context, params, true)
            true
        }
        findPreference<Preference>("follow")?.icon = ContextCompat.getDrawable(requireContext(), R.drawable.twitter_icon)
        findPreference<Preference>("follow")?.setOnPreferenceClickListener {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=SAMPLE_CHANNEL")))
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/SAMPLE_CHANNEL")))
            }
            true
        }
        findPreference<Preference>("notification")?.setOnPreferenceClickListener {
            val notificationPreference = findPreference<PreferenceWithText>("notification")
            val notification = NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()
            notificationPreference?.setText(if (notification) "オン" else "オフ")
            val settingsIntent = Intent()
            if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                settingsIntent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                settingsIntent.putExtra("android.provider.extra.APP_PACKAGE", requireContext().packageName)
            } else {
                settingsIntent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                settingsIntent.putExtra("app_package", requireContext().packageName)
                settingsIntent.putExtra("app_uid", requireContext().applicationInfo.uid)
            }
            startActivity(settingsIntent)
            false
        }
        findPreference<Preference>("notice")?.setOnPreferenceClickListener {
            trackInfoMenuView()
            showAnnouncements("")
            true
        }
        // Opened for one announcement (home, a link): its list opens at once and shows it.
        if (isOpenFromAnnouncement) {
            isOpenFromAnnouncement = false
            showAnnouncements(announcementId ?: "")
        }
        findPreference<Preference>("favorite_genre")?.isVisible = true
        findPreference<Preference>("favorite_genre")?.setOnPreferenceClickListener {
            val fragment = SettingFavoriteGenreFragment()
            (activity as MainActivity?)?.showFragment((activity as MainActivity?)?.currentFragmentInstance, fragment, false)
            true
        }
        var contactUrl = prefs?.getString("contact_form_url", "")
        if (contactUrl == "") {
            contactUrl = "https://app-portal.example/faq/"
        }

        bindLink("use_guide", "https://app-portal.example/guide/", getString(R.string.use_guide))
        bindLink("faq", "https://app-portal.example/faq/", getString(R.string.faq))
        bindLink("contact_us", contactUrl, getString(R.string.contact_us))
        bindLink("use_policy", "https://app-portal.example/policy/", getString(R.string.use_policy))
        bindLink("personal_policy", "https://app-portal.example/personal/", getString(R.string.personal_policy))

        //link for advertising
        val name = prefs?.getString("ad_info_site_name", "")
        val url = prefs?.getString("ad_info_site_url", "")
        run {
            if (name?.trim() != "" && url?.trim() != "") {
                findPreference<Preference>("setting_advertising")?.isVisible = true
                bindLink("setting_advertising", url, name)
                findPreference<Preference>("setting_advertising")?.summary = name
                return@run
            }
            findPreference<Preference>("setting_advertising")?.isVisible = false
        }
        findPreference<Preference>("version")?.summary = " VER. ${versionName}" + "\n BUILD ${versionCode}"
        findPreference<Preference>("version")?.setOnPreferenceClickListener {
            true
        }
        prefs?.getBoolean(getString(R.string.setting_banner_enable), false)
        findPreference<Preference>("banana_display")?.isVisible = true
        findPreference<Preference>("banana_display")?.setOnPreferenceClickListener {
            val pkg = requireContext().packageName
            val params = hashMapOf<String, Any>("screen_type" to "settings")
            AnalyticsEvents.logEventWithLocation(context, "select_review_banner", "settings", params, true)
            try {
                requireContext().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")))
            } catch (e: ActivityNotFoundException) {
                requireContext().startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$pkg")))
            }
            true
        }
        findPreference<Preference>("token")?.isVisible = false
    }

    override fun onClick(view: View) {
        if (view.id == R.id.btn_left) {
            if (activity as MainActivity? != null) {
                (activity as MainActivity?)?.onBackPressed()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val leftRightPadding = kotlin.math.abs((screenWidth - screenHeight) / 2)
        if (activity != null && AppConfigHelper.isTablet(prefs)) {
            (activity as MainActivity?)?.updateBottomNavVisibility(true)
        }
        AppConfigHelper.applyOrientationPadding(null, newConfig, view, leftRightPadding, leftRightPadding)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isOpenFromAnnouncement = arguments?.getBoolean("is_open_from_announcement") ?: false
        announcementId = arguments?.getString("announcement_id")
    }

    private fun showAnnouncements(id: String) {
        (activity as MainActivity?)?.showFragment((activity as MainActivity?)?.currentFragmentInstance, AnnouncementListFragment.newInstance(id), false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = super.onCreateView(inflater, container, savedInstanceState)
        return view
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!isHidden) {
            (activity as MainActivity?)?.resetToolbarViews()
            (activity as MainActivity?)?.updateActionBarVisibility(false)
            (activity as MainActivity?)?.setLeftButton(R.drawable.ic_nav_close)
            backButton = toolbarView?.findViewById<View>(R.id.btn_left) as ImageView
            backButton?.setOnClickListener(this)
            (activity as MainActivity?)?.setTitleResource(R.string.settings)
            val defQuality: Int = prefs?.getInt("video_quality", 0) ?: 0
            val quality =
                intArrayOf(R.string.quality_auto, R.string.quality_high, R.string.quality_middle, R.string.quality_low)
            val q = if (defQuality < quality.size) defQuality else 0
            val qualityPreference = findPreference<PreferenceWithText>("video_quality")
            qualityPreference?.setText(getString(quality[q]))
            updateNoticeBadge()
        }
    }

    override fun onResume() {
        super.onResume()
        val defQuality: Int = prefs?.getInt("video_quality", 0) ?: 0
        val quality = intArrayOf(R.string.quality_auto,
            R.string.quality_high,
            R.string.quality_middle,
            R.string.quality_low)
        val q = if (defQuality < quality.size) defQuality else 0
        val qualityPreference = findPreference<PreferenceWithText>("video_quality")
        qualityPreference?.setText(getString(quality[q]))
        updateNoticeBadge()
        val notificationPreference = findPreference<PreferenceWithText>("notification")
        val notification = NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()
        notificationPreference?.setText(if (notification) "オン" else "オフ")
        updateSettingsBrowse()
    }

    private fun updateSettingsBrowse() {
        val labels = hashMapOf<String, Any>("screen_type" to "settings")
        AnalyticsEvents.logEventWithLocation(context, "view_settings",
            "settings", labels, true)
    }

    private fun trackInfoMenuView() {
        val params = HashMap<String, Any?>()
        params["screen_type"] = "info-menu"
        AnalyticsEvents.logEventWithLocation(context, "select_info_menu", "info-menu",
            params, false)
    }

    private fun updateNoticeBadge() {
        var send: Long
        val notification = CatalogDbHelper.getInstance(context).writableDatabase
        var badge: String?
        val strSets = prefs?.getString("mark_read_notification", null)
        var hsSet: HashMap<Long, String?>? = null
        if (strSets != null) {
            val gson = Gson()
            val type = object : TypeToken<HashMap<Long, String?>>() {}.type
            hsSet = gson.fromJson(strSets, type)
        }
        send = DatabaseUtils.queryNumEntries(notification, "notification")
        if (hsSet != null) {
            send -= hsSet.size.toLong()
        }
        badge = if (send > 0) {
            java.lang.Long.toString(send)
        } else {
            null
        }
        val noticePreference = findPreference<PreferenceWithTextBadge>("notice")
        noticePreference?.setText(badge)
    }

    override fun onStart() {
        super.onStart()
        com.treasuredata.android.TreasureData.startSession(context)
        GAHelper.logScreenEnter(context, GAHelper.Screen.Setting)
    }

    override fun onStop() {
        super.onStop()
        GAHelper.logScreenExit(context, GAHelper.Screen.Setting)
    }

    private val versionCode: String
        get() {
            var code = ""
            try {
                val activity = activity
                code =
                    (activity?.packageManager?.getPackageInfo(activity.packageName, 0))?.versionCode.toString()
            } catch (e: PackageManager.NameNotFoundException) {
            }
            return code
        }

    private val versionName: String?
        get() {
            try {
                val activity = activity
                val info = activity?.packageManager?.getPackageInfo(activity.packageName, 0)
                return info?.versionName
            } catch (e: PackageManager.NameNotFoundException) {
            }
            return ""
        }

    private fun resetTapCount() {
        tapCount = 0
    }

    private fun bindLink(key: String, url: String?, title: String?) {
        val preference = findPreference<Preference>(key)
        if (preference != null) {
            preference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val intent = Intent(activity, BrowserActivity::class.java)
                when (key) {
                    "use_guide", "faq", "use_policy", "personal_policy" -> intent.putExtra("CONTENT_TYPE", key)
                    else -> intent.putExtra("ARG_LINK_WEB", url)
                }
                intent.putExtra("ARG_TITLE", title)
                startActivity(intent)
                true
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            listView.itemAnimator = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
        setDivider(ColorDrawable(Color.TRANSPARENT))
        setDividerHeight(0)
    }

    companion object {
        @JvmStatic
        fun newInstance(isOpenFromAnnouncement: Boolean, announcementId: String?): SettingsFragmentMain {
            val f = SettingsFragmentMain()
            val args = Bundle()
            args.putBoolean("is_open_from_announcement", isOpenFromAnnouncement)
            args.putString("announcement_id", announcementId)
            f.arguments = args
            return f
        }
    }
}

/*
 * Launch screen that plays a muted splash video while it gathers deep-link targets, loads remote
 * configuration and then opens the next screen. onCreate reads the launching intent's data, either
 * the custom "tx7player" scheme or a web link, and copies the IDs it finds into this activity's
 * own intent extras; the invite callback can add more. onStart checks connectivity; when online,
 * loadCatalog may first fetch a user-group config and then starts the config fetch, and the
 * AppConfigHelper callback creates an UpdateCatalogTask that is handed startupCallback. That
 * callback shows a forced-update or popup dialog, or calls routeLaunch. routeLaunch reads the
 * extras, resolves IDs through the local catalogue database and starts MainActivity or
 * NewOnboardingActivity. The intent extras are the channel between parsing and routing, and onStop
 * cancels the task and any dialog.
 */
package jp.telrolix.vplayer.free

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.VideoView
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.google.android.gms.appinvite.AppInvite
import com.google.android.gms.appinvite.AppInviteInvitationResult
import com.google.android.gms.appinvite.AppInviteReferral
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import jp.co.zenneno.videoplayerlib.util.VrTrackingHelper
import jp.telrolix.vplayer.free.Control.GAHelper
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.Logger
import jp.telrolix.vplayer.free.Control.NetworkUtils
import jp.telrolix.vplayer.free.Control.PreferenceStore
import jp.telrolix.vplayer.free.Control.Version
import jp.telrolix.vplayer.free.Interface.ActionCallback
import jp.telrolix.vplayer.free.UI.Onboarding.NewOnboardingActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL

/**
 * The connection-failure listener is implemented because setupInviteClient passes this activity to
 * enableAutoManage as that listener.
 */
class SplashActivity : BaseActivity(), GoogleApiClient.OnConnectionFailedListener {

    /**
     * Holds whichever blocking dialog is up: forced update, popup info or no network. onStop
     * cancels it and onDestroy dismisses it if it is still showing.
     */
    private var updateCheckDialog: AlertDialog? = null
    /**
     * At most one task exists at a time. createCatalogTask only builds one while this is null,
     * onStop cancels and clears it, and the popup's retry button clears it so that a fresh task
     * can be made.
     */
    private var catalogTask: UpdateCatalogTask? = null
    private var stopwatchStart: Long = 0
    private var googleApiClient: GoogleApiClient? = null
    /**
     * These link-derived values are written by handleTx7Uri, the invite callback and the web-link
     * branch of onCreate. routeLaunch does not read them; it reads the extras those methods put on
     * the intent.
     */
    private var episodeId: String? = null
    private var programId: String? = null
    private var mPHT: String? = null
    private var mdasId: String? = null
    private var isLive: String? = null
    private var programGuide: String? = null
    private var programList: String? = null
    private var campaignLinkId: String? = null
    private var articleId: String? = null
    private var announcementId: String? = null
    private var userGroup: String? = null
    private var utmSource: String? = null
    private var testingLive: String? = null
    private var isStreamer: String? = null
    private var isAdmin: String? = null
    private var phtId: String? = null
    /**
     * Created in onCreate as "home_launch" and stopped by stopLaunchTrace at the start of
     * routeLaunch, so it measures the time from creation to the routing decision.
     */
    private var launchTrace: Trace? = null

    /**
     * Read once in onCreate. When true, no invite client is set up and startMainScreens runs
     * RemoteConfigTask instead of AppConfigHelper.fetchRemoteConfig.
     */
    private var isDisabledStubTwo = false

    /**
     * These keys serve as deep-link query parameter names, incoming extra names and outgoing extra
     * names at the same time. The property name and its value can differ, for example monitor_id
     * holds "monitorId".
     */
    private val isProgramGuide = "isProgramGuide"
    private val isProgramList = "isProgramList"
    private val campaign_link_id = "campaign_link_id"
    private val articleID = "articleID"
    private val monitor_id = "monitorId"
    private val episodeID = "episodeID"
    private val programID = "programID"
    private val isStreamer_1 = "isStreamer"
    private val isAdmin_1 = "isAdmin"
    private val announcementID = "announcementID"
    private val mdasID = "mdasID"
    private val isLive_1 = "isLive"
    private val isLiveStreaming = "isLiveStreaming"
    private val messageID = "messageID"
    private val url = "url"
    private val user_group = "user_group"
    private val testing_live_ = "testing_live"
    private val mPHT_ = "mPHT"
    private val PHT = "pht"
    private val utm_source = "utm_source"
    /**
     * appendDeepLinkExtras and parts of onCreate match these with contains on the whole URL
     * string. The scheme check in onCreate compares them with the parsed host instead.
     */
    private val hostName = "media-portal.example"
    private val onelinkUrl = "app-links.example"
    private val isLocalPush = "isLocalPush"
    private val episodeTitle = "episodeTitle"
    private val programTitle = "programTitle"

    /**
     * onRequestPermissionsResult matches this code to rerun initDeviceId after the phone-state
     * permission prompt.
     */
    private val REQUEST_CODE_PERMISSION_READ_PHONE_STATE = 101

    /**
     * The default preferences are opened on first use rather than during construction, because the
     * activity has no base context yet at that point.
     */
    private val prefsLazy = lazy { PreferenceManager.getDefaultSharedPreferences(this) }
    /**
     * Set to false whenever a link supplies a program, episode, mdas or live target.
     */
    private var shouldAutoNavigate = true
    private val prefs: SharedPreferences
        get() = prefsLazy.value

    /**
     * Registered with AppConfigHelper in onCreate and removed in onDestroy. It only creates the
     * catalogue task, so a repeat call while a task exists does nothing.
     */
    private val newStartupHandler = AppConfigHelper.Callback { createCatalogTask() }

    /**
     * Passed to UpdateCatalogTask. It picks, in this order, the forced-update dialog, the
     * popup-info dialog or routeLaunch.
     */
    private val startupCallback = object : ActionCallback {
        override fun onAction() {
            // The first-launch flag is cleared here, so later launches read false.
            if (prefs.getBoolean("the_first_launching", false)) {
                prefs.edit().putBoolean("the_first_launching", false).apply()
            }

            // Because the default is false, any exception while reading the package or building
            // the versions lets startup continue rather than block it.
            var updateRequired = false
            try {
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                val forcedUpdateVersion = prefs.getString("forced_update_version", null)
                val currentVersion = Version(packageInfo.versionName)
                val forcedVersion = Version(forcedUpdateVersion)
                // A missing preference never forces an update: the null check leaves this false,
                // and an exception from Version(null) is caught with the same result.
                updateRequired = forcedUpdateVersion != null && currentVersion < forcedVersion
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (updateRequired) {
                // The dialog cannot be cancelled and only offers the store button, so the user
                // cannot get past the splash on this version.
                val dialog = AlertDialog.Builder(this@SplashActivity, R.style.CustomAlertDialogTheme)
                    .setTitle(getString(R.string.notice))
                    .setMessage(getString(R.string.update_text))
                    .setPositiveButton(R.string.update_button) { _, _ ->
                        val appPackageName = packageName
                        // Tries the market scheme first. If no activity handles it,
                        // ActivityNotFoundException switches to the web listing page.
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                        } catch (e: ActivityNotFoundException) {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                        }
                    }
                    .setCancelable(false)
                updateCheckDialog = dialog.show()
                // Returning here skips both the popup and routeLaunch, so the splash stays behind
                // the dialog.
                return
            }

            // popupInfo is a triple of title, message and an optional website URL. The URL adds
            // the see-website button.
            if (CommonKotlin.popupInfo != null) {
                val dialog = AlertDialog.Builder(this@SplashActivity)
                    .setTitle(CommonKotlin.popupInfo?.first)
                    .setMessage(CommonKotlin.popupInfo?.second)
                    .setNeutralButton(R.string.retry) { _, _ ->
                        // The reload makes a new catalogue task and reads the incident feed again.
                        catalogTask = null
                        // popupInfo is cleared before the reload so the callback does not show the
                        // same popup again unless it is set anew.
                        CommonKotlin.popupInfo = null
                        loadCatalog()
                    }
                // The see-website button appears only when the third value is non-null. It opens
                // that URL and finishes this activity.
                if (CommonKotlin.popupInfo?.third != null) {
                    dialog.setPositiveButton(R.string.see_website) { _, _ ->
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(CommonKotlin.popupInfo?.third)))
                        finish()
                    }
                }
                // The dialog cannot be dismissed by back or by tapping outside. The user must
                // press retry or, when it is offered, the website button.
                dialog.setCancelable(false)
                updateCheckDialog = dialog.show()
            } else {
                routeLaunch()
            }
        }
    }

    /**
     * Loads the raw splash resource into the layout's VideoView. Playback does not start until the
     * prepared listener fires.
     */
    private fun setupSplashVideo() {
        val videoView = findViewById<VideoView>(R.id.splashVideo)!!
        videoView.setVideoURI(Uri.parse("android.resource://$packageName/${R.raw.splash}"))
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .build()
        // This player is configured and released at once. The attributes that take effect are
        // applied again to the prepared player in startSplashVideo.
        MediaPlayer().apply { setAudioAttributes(audioAttributes) }.release()
        videoView.setOnPreparedListener { mp -> startSplashVideo(videoView, audioAttributes, mp) }
    }

    /**
     * Called from the prepared listener. It draws the view above the window, mutes both channels,
     * skips the first 300 ms and starts playback.
     */
    private fun startSplashVideo(videoView: VideoView?, audioAttributes: AudioAttributes, mediaPlayer: MediaPlayer) {
        videoView?.setZOrderOnTop(true)
        mediaPlayer.setAudioAttributes(audioAttributes)
        mediaPlayer.setVolume(0f, 0f)
        videoView!!.seekTo(300)
        mediaPlayer.start()
    }

    /**
     * Any exception from stop is only logged, so routeLaunch always goes on to routing.
     */
    private fun stopLaunchTrace() {
        try {
            if (launchTrace != null) launchTrace!!.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Used by routeLaunch when the only target is a "url" extra. URLs containing a known host or
     * "tx7player" have their query values and path copied into `intent`; any other URL is passed
     * whole as ARG_LINK_WEB.
     */
    private fun appendDeepLinkExtras(deepLinkUrl: String, intent: Intent) {
        val uri = Uri.parse(deepLinkUrl)
        var cursor: Cursor? = null
        // Each key is tested as a substring of the whole URL before its query parameter is copied.
        // getQueryParameter returns null when the text occurs but is not a parameter name.
        if (deepLinkUrl.contains(hostName) || deepLinkUrl.contains(onelinkUrl) || deepLinkUrl.contains("tx7player")) {
            if (deepLinkUrl.contains(programID)) intent.putExtra(programID, uri.getQueryParameter(programID))
            if (deepLinkUrl.contains(isProgramGuide)) intent.putExtra(isProgramGuide, uri.getQueryParameter(isProgramGuide))
            if (deepLinkUrl.contains(campaign_link_id)) intent.putExtra(campaign_link_id, uri.getQueryParameter(campaign_link_id))
            if (deepLinkUrl.contains(isProgramList)) intent.putExtra(isProgramList, uri.getQueryParameter(isProgramList))
            if (deepLinkUrl.contains(announcementID)) intent.putExtra(announcementID, uri.getQueryParameter(announcementID))

            // An mdas ID is turned into the catalogue's episode_id. When no row matches, no
            // episode extra is added from it.
            if (deepLinkUrl.contains(mdasID)) {
                var mdasIdParam = uri.getQueryParameter(mdasID)
                var episodeIdParam: String? = null
                if (mdasIdParam != null) {
                    // Short IDs are left-padded to eight characters before the lookup, for example
                    // "4567" becomes "00004567".
                    if (mdasIdParam.length < 8) mdasIdParam = mdasIdParam.padStart(8, '0')
                    try {
                        // Only the first row's episode_id is used; program_id is selected but not
                        // read.
                        cursor = CatalogDbHelper.getInstance(this).readableDatabase.query(
                            "episodes",
                            arrayOf("episode_id", "program_id"),
                            "episodes.mdas_id = ?",
                            arrayOf(mdasIdParam), null, null, null, null
                        )
                        if (cursor!!.count > 0) {
                            cursor.moveToPosition(0)
                            episodeIdParam = cursor.getString(0)
                        }
                    } finally {
                        if (cursor != null) cursor.close()
                    }
                }
                if (episodeIdParam != null) intent.putExtra(episodeID, episodeIdParam)
            }

            // An explicit episodeID parameter is put after the mdas lookup, so it replaces any
            // episode ID the lookup found. Live, mPHT and pht values are copied only when an
            // episodeID is present.
            if (deepLinkUrl.contains(episodeID)) {
                intent.putExtra(episodeID, uri.getQueryParameter(episodeID))
                if (deepLinkUrl.contains(isLive_1)) intent.putExtra(isLive_1, uri.getQueryParameter(isLive_1))
                if (deepLinkUrl.contains(mPHT_)) intent.putExtra(mPHT_, uri.getQueryParameter(mPHT_))
                if (deepLinkUrl.contains(PHT)) intent.putExtra(PHT, uri.getQueryParameter(PHT))
            }
            if (deepLinkUrl.contains(articleID)) intent.putExtra(articleID, uri.getQueryParameter(articleID))

            // The path before the query is split on "/", so ["https:", "", host, "p1", "x",
            // "123.html"] has six parts and index 3 is the first path segment.
            if (deepLinkUrl.contains(hostName)) {
                val parts = deepLinkUrl.substringBefore("?").split("/".toRegex()).toTypedArray()
                if (parts.size > 3) {
                    var programIdParam = ""
                    var mdasIdParam = ""
                    // Four or five parts give segment 3 as the program ID. Six or more give
                    // segment 5, cut at its first dot, as the mdas ID; the example above yields
                    // "123", padded to "00000123" and looked up.
                    if (parts.size == 4) programIdParam = parts[3]
                    else if (parts.size > 4 && parts.size < 6) programIdParam = parts[3]
                    else if (parts.size > 5) mdasIdParam = parts[5].split("\\.".toRegex()).toTypedArray()[0]

                    if (programIdParam != "") intent.putExtra(programID, programIdParam)
                    if (mdasIdParam != "") {
                        var mdasPadded = mdasIdParam
                        if (mdasPadded.length < 8) mdasPadded = mdasPadded.padStart(8, '0')
                        var episodeIdResult: String? = null
                        try {
                            cursor = CatalogDbHelper.getInstance(this).readableDatabase.query(
                                "episodes",
                                arrayOf("episode_id", "program_id"),
                                "episodes.mdas_id = ?",
                                arrayOf(mdasPadded), null, null, null, null
                            )
                            if (cursor!!.count > 0) {
                                cursor.moveToPosition(0)
                                episodeIdResult = cursor.getString(0)
                            }
                        } finally {
                            cursor?.close()
                        }
                        if (episodeIdResult != null) intent.putExtra(episodeID, episodeIdResult)
                    }
                }
            }
        } else {
            // A URL from any other host reaches the next screen unchanged under ARG_LINK_WEB.
            intent.putExtra("ARG_LINK_WEB", uri.toString())
        }
    }

    /**
     * Builds the next screen's intent from this activity's extras, starts it and finishes. An
     * audience-one browser launch or a launch with no target on a non-root task ends differently.
     */
    private fun routeLaunch() {
        stopLaunchTrace()

        // The extras include those copied in earlier by onCreate, handleTx7Uri and the invite
        // callback, but only if they were put before this point.
        val bundle = intent.extras
        val pushProgramIdRaw = bundle?.getString(programID)
        val episodeIdRaw = bundle?.getString(episodeID)
        val urlString = bundle?.getString(url)
        var messageIdString = bundle?.getString(messageID)
        val mPHTValue = bundle?.getString(mPHT_, null)
        var mdasIdValue = bundle?.getString(mdasID)
        var articleIdValue = bundle?.getString(this@SplashActivity.articleID)
        var announcementIdValue = bundle?.getString(announcementID)
        var testingLiveValue = bundle?.getString(testing_live_)
        var campaignLinkIdValue = bundle?.getString(campaign_link_id)
        var phtValue = bundle?.getString(PHT)

        var isAdminValue = bundle?.getString(isAdmin_1)
        val isLocalPushValue = bundle?.getString(isLocalPush)
        val programTitleValue = bundle?.getString(this@SplashActivity.programTitle)
        val episodeTitleValue = bundle?.getString(this@SplashActivity.episodeTitle)
        // IDs shorter than 8 characters are padded with leading zeros
        if ((mdasIdValue?.length ?: 0) < 8) mdasIdValue = mdasIdValue?.padStart(8, '0')
        var episodeIdValue = episodeIdRaw
        // Episode IDs get the same eight-character padding so they can be matched against mdas_id
        // in the lookup below.
        if ((episodeIdValue?.length ?: 0) < 8) episodeIdValue = episodeIdValue?.padStart(8, '0')

        // Only local pushes, which carry isLocalPush, log this event. Missing values are logged as
        // empty strings.
        if (isLocalPushValue != null) {
            AnalyticsEvents.logEventWithLocation(
                this, "select_push_notification_watching_later", "",
                hashMapOf<String, Any>("program-id" to (pushProgramIdRaw ?: ""), "program-title" to (programTitleValue ?: ""), "episode-title" to (episodeTitleValue ?: ""), "episode-id" to (episodeIdValue ?: "")),
                true
            )
        }

        var isLiveValue: String? = null
        var isStreamerValue: String? = null
        // isLive takes priority over isLiveStreaming. isStreamer is read only when isLive is
        // present.
        if (bundle != null && bundle.getString(isLive_1) != null) {
            isLiveValue = bundle.getString(isLive_1)
            if (bundle.getString(isStreamer_1) != null) isStreamerValue = bundle.getString(isStreamer_1)
        } else if (bundle != null && bundle.getString(isLiveStreaming) != null) {
            isLiveValue = bundle.getString(isLiveStreaming)
        }

        val isProgramGuideExtra = bundle?.getString(isProgramGuide)
        val isProgramListExtra = bundle?.getString(isProgramList)

        // Parse push message ID from data bundle
        val extras = intent.extras
        // Any extra whose key contains "message_id" replaces the messageID value. When several
        // such keys exist, the one iterated last wins.
        if (extras != null) {
            for (key in extras.keySet()) {
                val value = extras.get(key)
                if (key.contains("message_id") && value != null) messageIdString = value.toString()
            }
        }
        Logger.debug(logTag, "Token === " + CommonKotlin.token)
        Logger.debug(logTag, "messageID === $messageIdString")

        // push_open is logged for every launch that carries a message ID, before any routing
        // decision.
        if (messageIdString != null) {
            AnalyticsEvents.logNamedEvent(this, "push_open", hashMapOf<String, Any>("push_message_id" to messageIdString))
        }

        // Looks up by mdas ID, or by the padded episode ID when there is no mdas ID, and takes the
        // catalogue's episode_id. With no match, episodeIdValue keeps its padded value.
        if (mdasIdValue != null || episodeIdValue != null) {
            var episodeCursor: Cursor? = null
            try {
                episodeCursor = CatalogDbHelper.getInstance(this).readableDatabase.query(
                    "episodes",
                    arrayOf("episode_id", "program_id"),
                    "episodes.mdas_id = ?",
                    arrayOf(if (mdasIdValue == null) episodeIdValue else mdasIdValue),
                    null, null, null, null
                )
                if (episodeCursor!!.count > 0) {
                    episodeCursor.moveToPosition(0)
                    Logger.debug(logTag, "episodeID === " + episodeCursor.getString(0))
                    episodeIdValue = episodeCursor.getString(0)
                }
            } finally {
                episodeCursor?.close()
            }
        }

        // All three preferences must hold. The launch then opens the audience-one URL instead of
        // any in-app screen, and the flag is cleared so this happens once.
        if (prefs.getBoolean("open_audience_one_browser", false) &&
            prefs.getBoolean("audience_one_enable", false) &&
            prefs.getString("audience_one_url", null) != null
        ) {
            // Appends "v" with the stored AdvertId and "t" with the current time in milliseconds.
            val browserUri = Uri.parse(prefs.getString("audience_one_url", null)).buildUpon()
                .appendQueryParameter("v", prefs.getString("AdvertId", null))
                .appendQueryParameter("t", System.currentTimeMillis().toString())
                .build()
            val audienceOneIntent: Intent = Intent(Intent.ACTION_VIEW, browserUri)
            // For URLs on the web host, the intent is pinned to the first resolved package whose
            // name does not contain this app's package, so this app does not receive its own link.
            if (prefs.getString("audience_one_url", null)?.contains(hostName) == true) {
                val resolveInfoList = packageManager.queryIntentActivities(audienceOneIntent, PackageManager.MATCH_DEFAULT_ONLY)
                for (resolveInfo in resolveInfoList) {
                    Logger.debug(logTag, "Package name === " + resolveInfo.activityInfo.packageName)
                    val packageName = resolveInfo.activityInfo.packageName
                    if (!packageName.contains("jp.telrolix.vplayer.free")) {
                        audienceOneIntent.setPackage(resolveInfo.activityInfo.packageName)
                        break
                    }
                }
            }
            startActivity(audienceOneIntent)
            prefs.edit().putBoolean("open_audience_one_browser", false).apply()
            // Neither finish nor the next screen is reached on this path, so this activity stays
            // in the task under the browser.
            return
        }

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        var logParams = HashMap<String, Any>()
        // welcome_complete picks MainActivity once onboarding is done and NewOnboardingActivity
        // otherwise. Both receive the same extras.
        val nextIntent: Intent = if (sharedPreferences.getBoolean("welcome_complete", false)) {
            Intent(this, MainActivity::class.java)
        } else {
            Intent(this, NewOnboardingActivity::class.java)
        }
        // The mdas extra is always put, even when it is null.
        nextIntent.putExtra(mdasID, mdasIdValue)

        // The branches run in priority order: live, episode, program, article, announcement,
        // program guide, testing live, program list, campaign link, URL, none. Only the first
        // input present is forwarded.
        var cursor: Cursor?

        if (isLiveValue != null) {
            nextIntent.putExtra(isLive_1, isLiveValue)
            nextIntent.putExtra(episodeID, episodeIdValue)
            nextIntent.putExtra(mPHT_, mPHTValue)
            nextIntent.putExtra(PHT, phtValue)
            if (isStreamerValue != null) nextIntent.putExtra(isStreamer_1, isStreamerValue)

            // The first column of the first row in lives becomes the program ID for a live launch.
            cursor = CatalogDbHelper.getInstance(this).readableDatabase.rawQuery("SELECT * FROM lives", null)
            try {
                if (cursor.count > 0) {
                    cursor.moveToPosition(0)
                    nextIntent.putExtra(programID, cursor.getString(0))
                }
            } finally {
                cursor.close()
            }
        } else if (episodeIdValue != null) {
            // The same value is matched against both episode_id and mdas_id, so either form is
            // accepted. The forwarded extra is the catalogue's episode_id from column 2.
            cursor = CatalogDbHelper.getInstance(this).readableDatabase.query(
                "episodes JOIN programs ON episodes.program_id = programs.program_id",
                arrayOf("programs.title", "episodes.title", "episodes.episode_id"),
                "episodes.episode_id = ? OR episodes.mdas_id = ?",
                arrayOf(episodeIdValue, episodeIdValue), null, null, null, null
            )
            try {
                // With no matching row, no episode extras are added and logParams stays empty.
                if (cursor.count > 0) {
                    cursor.moveToFirst()
                    Logger.debug(logTag, "episodeID 1111 === $episodeIdValue")
                    nextIntent.putExtra(episodeID, cursor.getString(2))
                    nextIntent.putExtra(mPHT_, mPHTValue)
                    nextIntent.putExtra(PHT, phtValue)
                    nextIntent.putExtra(isLocalPush, isLocalPushValue)
                    if (isAdminValue != null) nextIntent.putExtra(isAdmin_1, isAdminValue)
                    logParams = CommonKotlin.buildLogParams("episode", episodeIdValue!!, cursor.getString(1) ?: "", cursor.getString(0) ?: "")
                }
            } finally {
                cursor.close()
            }
        } else if (pushProgramIdRaw != null) {
            // A program is forwarded only if it exists in programs. Column 2 of its row goes into
            // the log parameters.
            cursor = CatalogDbHelper.getInstance(this).readableDatabase.rawQuery("SELECT * FROM programs WHERE program_id = ? ", arrayOf(pushProgramIdRaw))
            try {
                if (cursor.count > 0) {
                    Logger.debug(logTag, "programID 1111 === $pushProgramIdRaw")
                    cursor.moveToFirst()
                    logParams = CommonKotlin.buildLogParams("program", pushProgramIdRaw, cursor.getString(2) ?: "", "")
                    nextIntent.putExtra(programID, pushProgramIdRaw)
                }
            } finally {
                cursor.close()
            }
        } else if (articleIdValue != null) {
            nextIntent.putExtra(this@SplashActivity.articleID, articleIdValue)
        } else if (announcementIdValue != null) {
            // An invalid announcement ID forwards nothing. A valid one is forwarded, with the
            // latest announcement's title logged when one is available.
            if (CommonKotlin.isValidAnnouncementId(announcementIdValue)) {
                val announcement = CommonKotlin.getLatestAnnouncement()
                if (announcement != null) {
                    logParams = CommonKotlin.buildLogParams("announcement", announcementIdValue, announcement.title ?: "", "")
                }
                nextIntent.putExtra(announcementID, announcementIdValue)
            }
        } else if (isProgramGuideExtra != null) {
            logParams = CommonKotlin.buildLogParams("page", "program guide", "", "")
            nextIntent.putExtra(isProgramGuide, isProgramGuideExtra)
        } else if (testingLiveValue != null) {
            nextIntent.putExtra(testing_live_, testingLiveValue)
        } else if (isProgramListExtra != null) {
            nextIntent.putExtra(isProgramList, isProgramListExtra)
        } else if (campaignLinkIdValue != null) {
            nextIntent.putExtra(campaign_link_id, campaignLinkIdValue)
        } else if (urlString != null) {
            // URL launches get their extras from appendDeepLinkExtras.
            logParams = CommonKotlin.buildLogParams("url", urlString, "", "")
            appendDeepLinkExtras(urlString, nextIntent)
        } else {
            // No target was found.
            logParams = CommonKotlin.buildLogParams("none", "", "", "")
            // When this activity is not the task root, other screens already sit below it. The
            // splash finishes without opening another one, logging the push selection first if it
            // has a message ID.
            if (!this.isTaskRoot) {
                if (messageIdString != null) AnalyticsEvents.logSelectPush(this, logParams)
                finish()
                return
            }
        }

        // select-push uses the parameters of whichever branch ran, or an empty map when that
        // branch found no row.
        if (messageIdString != null) {
            AnalyticsEvents.logSelectPush(this, logParams)
        }

        startActivity(nextIntent)
        finish()
        // The launch-pending flag is cleared only after the next screen has been started and this
        // activity finished.
        NetworkUtils.setLaunchPending(false)
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {}

    /**
     * The client is auto-managed through this activity's lifecycle. The invite result arrives
     * asynchronously, and the extras it adds take part in routing only if they are put before
     * routeLaunch reads them.
     */
    private fun setupInviteClient() {
        val client = GoogleApiClient.Builder(this)
            .enableAutoManage(this, this)
            .addApi(AppInvite.API)
            .build()
        googleApiClient = client
        AppInvite.AppInviteApi.getInvitation(client, this, false)
            .setResultCallback(object : ResultCallback<AppInviteInvitationResult> {
                override fun onResult(result: AppInviteInvitationResult) {
                    if (result.status.isSuccess) {
                        val deepLink = AppInviteReferral.getDeepLink(result.invitationIntent)
                        Logger.debug(logTag, "deepLink === $deepLink")
                        val linkUri = Uri.parse(deepLink)
                        episodeId = linkUri.getQueryParameter(episodeID)
                        programId = linkUri.getQueryParameter(programID)
                        utmSource = linkUri.getQueryParameter(utm_source)
                        phtId = linkUri.getQueryParameter(PHT)
                        val launchIntent = intent
                        if (episodeId != null) {
                            shouldAutoNavigate = false
                            prefs.edit().putString("video_page_referrer", "link").commit()
                            launchIntent.putExtra(episodeID, episodeId)
                            if (phtId != null) launchIntent.putExtra(PHT, phtId)
                        }
                        if (programId != null) {
                            shouldAutoNavigate = false
                            launchIntent.putExtra(programID, programId)
                        }
                        // Path parsing runs only when the link has no episodeID or programID query
                        // values.
                        if (episodeId == null && programId == null) {
                            if (deepLink.contains(hostName)) {
                                val segments = deepLink.substringBefore("?").split("/".toRegex()).toTypedArray()
                                Logger.debug(logTag, "Parse deep link size === " + segments.size)
                                try {
                                    // "/smp/" paths sit one segment deeper. For example, an
                                    // "/smp/p1" path splits into five parts with "p1" at index 4,
                                    // and seven or more parts take index 6 as the mdas ID.
                                    if (deepLink.contains("/smp/")) {
                                        if (segments.size > 4) {
                                            shouldAutoNavigate = false
                                            if (segments.size == 5) {
                                                programId = segments[4]
                                                launchIntent.putExtra(programID, programId)
                                                Logger.debug(logTag, "programID === $programId")
                                            } else if (segments.size > 5 && segments.size < 7) {
                                                programId = segments[4]
                                                launchIntent.putExtra(programID, programId)
                                                Logger.debug(logTag, "programID === $programId")
                                            } else if (segments.size > 6) {
                                                prefs.edit().putString("video_page_referrer", "link").commit()
                                                // The text after the first dot is dropped and short
                                                // IDs are padded to eight characters, for example
                                                // "42.html" becomes "00000042".
                                                mdasId = segments[6].split("\\.".toRegex()).toTypedArray()[0]
                                                if ((mdasId?.length ?: 0) < 8) mdasId = mdasId?.padStart(8, '0')
                                                launchIntent.putExtra(mdasID, mdasId)
                                            }
                                        }
                                    } else if (segments.size > 3) {
                                        shouldAutoNavigate = false
                                        if (segments.size == 4) {
                                            programId = segments[3]
                                            launchIntent.putExtra(programID, programId)
                                            Logger.debug(logTag, "programID === $programId")
                                        } else if (segments.size > 4 && segments.size < 6) {
                                            programId = segments[3]
                                            launchIntent.putExtra(programID, programId)
                                            Logger.debug(logTag, "programID === $programId")
                                        } else if (segments.size > 5) {
                                            prefs.edit().putString("video_page_referrer", "link").commit()
                                            mdasId = segments[5].split("\\.".toRegex()).toTypedArray()[0]
                                            if ((mdasId?.length ?: 0) < 8) mdasId = mdasId?.padStart(8, '0')
                                            launchIntent.putExtra(mdasID, mdasId)
                                        }
                                    }
                                    // For path-style links the pht value is forwarded under mPHT.
                                    // The query form above puts it under pht.
                                    if (phtId != null) {
                                        launchIntent.putExtra(mPHT_, phtId)
                                        Logger.debug(logTag, "mPHT === $phtId")
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                }
            })
    }

    /**
     * Copies every known query parameter into the fields and forwards them as extras of this
     * activity's intent. An mdas ID is first resolved through the catalogue to an episode ID.
     */
    private fun handleTx7Uri(data: Uri) {
        val monitorId = data.getQueryParameter(monitor_id)
        episodeId = data.getQueryParameter(episodeID)
        programId = data.getQueryParameter(programID)
        mdasId = data.getQueryParameter(mdasID)
        isLive = data.getQueryParameter(isLive_1)
        articleId = data.getQueryParameter(articleID)
        utmSource = data.getQueryParameter(utm_source)
        programGuide = data.getQueryParameter(isProgramGuide)
        programList = data.getQueryParameter(isProgramList)
        campaignLinkId = data.getQueryParameter(campaign_link_id)
        announcementId = data.getQueryParameter(announcementID)
        userGroup = data.getQueryParameter(user_group)
        testingLive = data.getQueryParameter(testing_live_)
        isStreamer = data.getQueryParameter(isStreamer_1)
        isAdmin = data.getQueryParameter(isAdmin_1)
        phtId = data.getQueryParameter(PHT)

        // Pass the monitor id to the player library, setting up VR tracking first when needed
        if (monitorId != null) {
            // When no tracking client exists yet, trackLinkPanel waits for init's callback and
            // runs only if that reports true.
            if (VrTrackingHelper.client == null) {
                VrTrackingHelper.init(this, getString(R.string.app_name), object : VrTrackingHelper.TrackingCallback {
                    override fun onResult(z: Boolean) {
                        if (z) {
                            jp.co.zenneno.videoplayerlib.VrTrackingLauncher.trackLinkPanel(this@SplashActivity, monitorId, null)
                        }
                    }
                })
            } else {
                jp.co.zenneno.videoplayerlib.VrTrackingLauncher.trackLinkPanel(this, monitorId, null)
            }
        }
        if (programId != null) {
            shouldAutoNavigate = false
            intent.putExtra(programID, programId)
        }
        // An mdas match overwrites any episodeID taken from the query. With no match, the query's
        // episodeID, if any, is kept.
        if (mdasId != null) {
            shouldAutoNavigate = false
            // For example "12345" is padded to "00012345" before the lookup.
            if ((mdasId?.length ?: 0) < 8) mdasId = mdasId?.padStart(8, '0')
            var cursor: Cursor? = null
            try {
                cursor = CatalogDbHelper.getInstance(this).readableDatabase.query(
                    "episodes",
                    arrayOf("episode_id", "program_id"),
                    "episodes.mdas_id = ?",
                    arrayOf(mdasId!!), null, null, null, null
                )
                if (cursor!!.count > 0) {
                    cursor.moveToPosition(0)
                    episodeId = cursor.getString(0)
                }
            } finally {
                cursor?.close()
            }
        }
        // commit writes the referrer synchronously before the extras are put.
        if (episodeId != null) {
            shouldAutoNavigate = false
            prefs.edit().putString("video_page_referrer", "link").commit()
            val launchIntent = intent
            launchIntent.putExtra(episodeID, episodeId)
            if (phtId != null) launchIntent.putExtra(PHT, phtId)
        }
        if (isLive != null) {
            shouldAutoNavigate = false
            val launchIntent = intent
            launchIntent.putExtra(isLive_1, isLive)
            if (isStreamer != null) launchIntent.putExtra(isStreamer_1, isStreamer)
        }
        // The remaining values are forwarded as they are and do not change shouldAutoNavigate.
        if (isAdmin != null) intent.putExtra(isAdmin_1, isAdmin)
        if (articleId != null) intent.putExtra(articleID, articleId)
        if (programGuide != null) intent.putExtra(isProgramGuide, programGuide)
        if (announcementId != null) intent.putExtra(announcementID, announcementId)
        if (testingLive != null) intent.putExtra(testing_live_, testingLive)
        if (programList != null) intent.putExtra(isProgramList, programList)
        if (campaignLinkId != null) intent.putExtra(campaign_link_id, campaignLinkId)
    }

    private fun onBeforeCreate() {}

    /**
     * The parsing steps here only put extras; routing happens later, through onStart and the
     * configuration callbacks.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the flag is already true while BaseActivity's onCreate
        // runs.
        CommonKotlin.launched = true
        super.onCreate(savedInstanceState)
        onBeforeCreate()

        // Registered before onStart starts any config fetch, so the handler is in place when
        // AppConfigHelper calls back.
        AppConfigHelper.setCallback(newStartupHandler)

        val window = this.window
        // Android applies statusBarColor only while the window draws the system bar backgrounds
        // and is not translucent.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.white)

        // Read before setupInviteClient and startMainScreens so that both see the same value for
        // this instance.
        isDisabledStubTwo = AppConfigHelper.isDisabledStubTwo()

        setContentView(R.layout.activity_splash)
        val actionBar = supportActionBar
        actionBar?.hide()
        NetworkUtils.initNetworkState(this)

        // FLAG_SECURE stops screenshots and display on non-secure outputs in builds with this
        // feature.
        if (BuildConfig.FEATURE_ENABLED) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }

        // A launch with no data has no deep link; routing then relies on extras such as push
        // payloads.
        val intentData = intent.data
        if (intentData != null) {
            if (intentData.scheme == "tx7player") {
                // Custom-scheme link: the extras come from its query parameters
                handleTx7Uri(intentData)
            } else if ((intentData.scheme == "http" || intentData.scheme == "https") && intentData.host == hostName || intentData.host == onelinkUrl) {
                // Because && binds tighter than ||, this branch is reached for http or https links
                // to the web host and for the link host with any scheme.
                try {
                    val deepLinkIntent = intent
                    val deepLinkUrlData = intentData.toString()
                    // Nothing has set episodeId or programId on this path yet, so any URL
                    // containing the web host is parsed, as is any URL containing the link host.
                    if ((episodeId == null && programId == null && deepLinkUrlData.contains(hostName)) || deepLinkUrlData.contains(onelinkUrl)) {
                        // Removing "#/" turns fragment-style paths into real path segments. A
                        // "/#/p1" path becomes "/p1".
                        val parsedUrl = if (deepLinkUrlData.contains("#")) deepLinkUrlData.replace("#/", "") else deepLinkUrlData
                        val segments = parsedUrl.substringBefore("?").split("/".toRegex()).toTypedArray()
                        Logger.debug(logTag, "Parse deep link size === " + segments.size)
                        try {
                            // The first path marker found picks the layout: "/smp/" is offset by
                            // one, "/502Z/" is read through its query like the custom scheme, and
                            // "/entry/" takes segment 7 before its dot as the article ID.
                            if (deepLinkUrlData.contains("/smp/")) {
                                if (segments.size > 4) {
                                    shouldAutoNavigate = false
                                    if (segments.size == 5) {
                                        programId = segments[4]
                                        deepLinkIntent.putExtra(this@SplashActivity.programID, programId)
                                        Logger.debug(logTag, "programID === $programId")
                                    } else if (segments.size > 5 && segments.size < 7) {
                                        programId = segments[4]
                                        deepLinkIntent.putExtra(this@SplashActivity.programID, programId)
                                        Logger.debug(logTag, "programID === $programId")
                                    } else if (segments.size > 6) {
                                        prefs.edit().putString("video_page_referrer", "link").commit()
                                        mdasId = segments[6].split("\\.".toRegex()).toTypedArray()[0]
                                        if ((mdasId?.length ?: 0) < 8) mdasId = mdasId?.padStart(8, '0')
                                        deepLinkIntent.putExtra(mdasID, mdasId)
                                    }
                                }
                            } else if (deepLinkUrlData.contains("/502Z/")) {
                                handleTx7Uri(intentData)
                            } else if (deepLinkUrlData.contains("/entry/")) {
                                // Articles need at least eight parts. Shorter "/entry/" URLs add
                                // nothing.
                                if (segments.size > 7) {
                                    articleId = segments[7].split("\\.".toRegex()).toTypedArray()[0]
                                    deepLinkIntent.putExtra(articleID, articleId)
                                }
                            } else if (segments.size > 3) {
                                shouldAutoNavigate = false
                                if (segments.size == 4) {
                                    programId = segments[3]
                                    deepLinkIntent.putExtra(this@SplashActivity.programID, programId)
                                    Logger.debug(logTag, "programID === $programId")
                                } else if (segments.size > 4 && segments.size < 6) {
                                    // A five-part URL mentioning "campaign", but not as
                                    // "utm_campaign", is a campaign link. A "/campaign/abc" path
                                    // yields campaign_link_id "abc" instead of a program ID.
                                    if (deepLinkUrlData.contains("campaign") && !deepLinkUrlData.contains("utm_campaign")) {
                                        campaignLinkId = segments[4]
                                        deepLinkIntent.putExtra(campaign_link_id, campaignLinkId)
                                    } else {
                                        programId = segments[3]
                                        deepLinkIntent.putExtra(this@SplashActivity.programID, programId)
                                    }
                                    Logger.debug(logTag, "programID === $programId")
                                } else if (segments.size > 5) {
                                    prefs.edit().putString("video_page_referrer", "link").commit()
                                    mdasId = segments[5].split("\\.".toRegex()).toTypedArray()[0]
                                    if ((mdasId?.length ?: 0) < 8) mdasId = mdasId?.padStart(8, '0')
                                    deepLinkIntent.putExtra(mdasID, mdasId)
                                }
                            }
                            // pht is read from the cleaned URL, so it is found even when the query
                            // followed a "#/" fragment.
                            val phtParam = Uri.parse(parsedUrl).getQueryParameter(PHT)
                            mPHT = phtParam
                            if (phtParam != null) {
                                deepLinkIntent.putExtra(mPHT_, phtParam)
                                Logger.debug(logTag, "mPHT === $mPHT")
                            }
                        } catch (e: Exception) { e.printStackTrace() }
                    }
                } catch (e: Exception) { e.printStackTrace() }
            }
        }

        // No invite lookup is made when isDisabledStubTwo is set.
        if (!isDisabledStubTwo) setupInviteClient()

        // Start the Firebase Performance launch trace
        try {
            if (launchTrace != null) launchTrace = null
            // The trace runs until routeLaunch calls stopLaunchTrace. Paths that end on a dialog
            // do not reach that call.
            launchTrace = FirebasePerformance.getInstance().newTrace("home_launch")
            launchTrace?.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The player's config ("tx", read by the player fragment) from the config XML the setting names
        jp.co.zenneno.videoplayerlib.VrTrackingLauncher.loadAppConfig(getString(R.string.player_config_url), null)
        // Needs the layout set above, since it looks up the splash VideoView.
        setupSplashVideo()
    }

    /**
     * Runs on every start. After onStop has cancelled the task, returning to this activity loads
     * again.
     */
    override fun onStart() {
        super.onStart()
        NetworkUtils.setNetworkChecking(false)
        com.treasuredata.android.TreasureData.startSession(this)
        stopwatchStart = System.currentTimeMillis()
        // When offline, the activity shows a dialog instead of loading. Closing the dialog
        // finishes the activity.
        if (isNetworkAvailable) {
            loadCatalog()
        } else {
            CommonKotlin.networkUnavailable = true
            updateCheckDialog = AlertDialog.Builder(this)
                .setTitle(R.string.no_network)
                .setMessage(R.string.no_network_explain)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(false)
                .create()
            // Dialog.cancel also dismisses the dialog, so cancelling it in onStop fires this
            // listener too and finishes the activity.
            updateCheckDialog?.setOnDismissListener { dialog -> onUpdateDialogDismissed(dialog) }
            updateCheckDialog?.show()
        }
        GAHelper.logScreenEnter(this, GAHelper.Screen.Splash)
    }

    private val isNetworkAvailable: Boolean
        get() {
            // A null active network counts as unavailable.
            val activeNetwork = (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
            return activeNetwork != null && activeNetwork.isConnected
        }

    /**
     * Runs on the main thread. When a tx7 link gave a user group, that group's config is cleared,
     * refetched on IO and awaited, so it is stored before startMainScreens begins the general
     * fetch.
     */
    private fun loadCatalog() {
        lifecycleScope.launch(Dispatchers.Main) {
            if (userGroup != null) {
                PreferenceStore.clearForceRemoteConfig(this@SplashActivity)
                async(Dispatchers.IO) { fetchRemoteConfigData() }.await()
            }
            startMainScreens()
        }
    }

    /**
     * Any network, parse or JSON failure is only logged, and startup continues without a
     * group-specific config.
     */
    private suspend fun fetchRemoteConfigData() {
        val url = URL(resources.getString(R.string.force_remote_config_url))
        try {
            val inputStream = FirebasePerfUrlConnection.openStream(url)
            if (inputStream != null) {
                var body = ""
                try {
                    val reader = BufferedReader(InputStreamReader(inputStream))
                    while (true) {
                        val line = reader.readLine() ?: break
                        body += line
                    }
                } finally {
                    inputStream.close()
                }
                // Only the entry under "specific_remote_config" whose key equals userGroup is
                // applied. If no key matches, nothing is stored.
                val jsonObject = JSONObject(body).getJSONObject("specific_remote_config")
                val keys = jsonObject.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    if (key == userGroup) applyRemoteConfig(jsonObject.get(key).toString())
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Chooses the config route from isDisabledStubTwo. Both calls pass true and null.
     */
    private fun startMainScreens() {
        if (isDisabledStubTwo) {
            RemoteConfigTask(this, true, null).execute()
        } else {
            AppConfigHelper.fetchRemoteConfig(this, true, null)
        }
        // Set as soon as the fetch call returns, not when its result arrives.
        AppConfigHelper.featureEnabled = true
    }

    /**
     * A repeated config callback does not start a second task while one exists.
     */
    private fun createCatalogTask() {
        if (catalogTask == null) catalogTask = UpdateCatalogTask(this, startupCallback)
    }

    /**
     * Reached from the no-network dialog's OK button and from onStop cancelling that dialog.
     * Either way the activity finishes.
     */
    private fun onUpdateDialogDismissed(dialog: DialogInterface) {
        CommonKotlin.networkUnavailable = false
        finish()
    }

    /**
     * Cancels the task so it cannot call back into a stopped activity. onStart will create a new
     * one.
     */
    override fun onStop() {
        if (catalogTask != null) {
            catalogTask?.cancel()
            catalogTask = null
        }
        // Cancelling the no-network dialog finishes the activity through its dismiss listener. The
        // update and popup dialogs have no such listener and only close.
        if (updateCheckDialog != null) {
            CommonKotlin.networkUnavailable = false
            updateCheckDialog?.cancel()
            updateCheckDialog = null
        }
        super.onStop()
        GAHelper.logScreenExit(this, GAHelper.Screen.Splash)
    }

    /**
     * The callback is removed first, so config results that arrive later create no task for this
     * instance.
     */
    override fun onDestroy() {
        AppConfigHelper.setCallback(null)

        // Release the splash video view and its listeners
        val splashVideoView = findViewById<VideoView>(R.id.splashVideo)
        // The view is found only while the layout is set. When it is present, playback stops and
        // its listeners are removed before the view is detached.
        if (splashVideoView != null) {
            splashVideoView.stopPlayback()
            splashVideoView.setOnPreparedListener(null)
            splashVideoView.setOnErrorListener(null)
            splashVideoView.setOnCompletionListener(null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                splashVideoView.releasePointerCapture()
            }
            splashVideoView.suspend()
            (splashVideoView.parent as? ViewGroup)?.removeView(splashVideoView)
            splashVideoView.background = null
        }

        // The dialog is dismissed only if it is still showing.
        updateCheckDialog?.takeIf { it.isShowing }?.dismiss()
        updateCheckDialog = null
        // Cleared so a later splash does not show a stale popup.
        CommonKotlin.popupInfo = null
        super.onDestroy()
    }

    /**
     * Android 10 and later use ANDROID_ID. Android 8 and 9 use the serial, but only after
     * READ_PHONE_STATE is granted; older versions read Build.SERIAL. The value is passed to
     * setEnvironmentName.
     */
    fun initDeviceId(context: Context) {
        val androidId: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without the permission, this returns after requesting it. onRequestPermissionsResult
            // calls this method again once the permission is granted.
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_PHONE_STATE), REQUEST_CODE_PERMISSION_READ_PHONE_STATE)
                return
            }
            Build.getSerial()
        } else {
            Build.SERIAL
        }
        AppConfigHelper.setEnvironmentName(androidId)
    }

    /**
     * Limited to API 26 because the granted path reaches Build.getSerial, which needs Android 8.
     */
    @RequiresApi(api = 26)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CODE_PERMISSION_READ_PHONE_STATE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                initDeviceId(this)
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Flattens one JSON object into a string map. Nested values keep their JSON text, so
     * {"a":1,"b":{"c":2}} gives a to "1" and b to "{"c":2}".
     */
    private fun applyRemoteConfig(value: String) {
        val json = JSONObject(value)
        val keys = json.keys()
        val map = HashMap<String, String>()
        while (keys.hasNext()) {
            val key = keys.next()
            // A duplicate key cannot occur here, since keys come from one parsed JSONObject.
            map[key] = json.get(key).toString()
        }
        PreferenceStore.setForceRemoteConfig(this, map)
    }
}

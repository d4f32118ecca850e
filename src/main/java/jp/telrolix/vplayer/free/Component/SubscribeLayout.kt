/*
 * Shows a favorite button for one program and keeps three things in step: its style, a subscribed
 * flag and a stored program list. setProgram must be called first; it stores the program id, title
 * and location and styles the button from PreferenceStore. A click may first show an intro popup
 * or ask for notification permission. toggleSubscription then flips the flag at once and hands the
 * change to FavoriteFirestore together with firestoreCallback. That callback either confirms the
 * new state, saving it and restyling the button, or restores the state from the button's tag; both
 * paths clear the requesting and ready guards and show a snackbar.
 */
package jp.telrolix.vplayer.free.Component

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.provider.Settings
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.google.android.material.snackbar.Snackbar
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.FavoriteFirestore
import jp.telrolix.vplayer.free.Control.NetworkUtils
import jp.telrolix.vplayer.free.Control.PreferenceStore
import jp.telrolix.vplayer.free.Interface.ImageCallback
import jp.telrolix.vplayer.free.Model.Episode
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.UI.EpisodeDetail.PlayerCallbacks
import kotlin.jvm.JvmOverloads

/**
 * Inflates R.layout.subscribe_layout into itself, so the child views looked up in bindViews must
 * exist in that layout.
 */
class SubscribeLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    private var preferences: SharedPreferences? = null
    private var subscribeButton: View? = null
    private var iconView: ImageView? = null
    private var notifyTextView: AppCompatTextView? = null
    private var informTextView: AppCompatTextView? = null
    /**
     * The state as the code currently believes it; toggleSubscription flips it before the remote
     * call ends, so it can differ from the button tag until firestoreCallback runs.
     */
    private var subscribed = false
    /**
     * requesting and ready are both set when a toggle starts and both cleared in either callback
     * method, so one toggle runs at a time and further clicks are ignored until it returns.
     */
    private var requesting = false
    private var snackbar: Snackbar? = null

    /**
     * Set by setProgram; the location "upcoming_program" selects the weekly list in
     * PreferenceStore and FavoriteFirestore, and any other value selects the ordinary list.
     */
    private var location: String? = null
    private var programId: String? = null
    private var title: String? = null
    private var listener: PlayerCallbacks? = null

    private val SUBSCRIBE_REQUEST_CODE = 234
    /**
     * Tag values that applySubscribedStyle and applyUnsubscribedStyle write on the button; the
     * click listener, the offline message and loadImage read the tag as the last confirmed state.
     */
    private val UNFAVORITE = "unfavorite"
    private val FAVORITE = "favorite"
    private var ready = true

    /**
     * Receives the result of FavoriteFirestore.toggleFavorite; loadImage is used as the failure
     * path and loadEpisodeThumbnail as the success path.
     */
    private val firestoreCallback = object : ImageCallback {

        // The imageUrl argument carries the text to show, and null shows an empty snackbar; no
        // preference or style changes, so the button keeps its old look.
        override fun loadImage(imageUrl: String?, ramenImageView: ImageView?) {
            requesting = false
            ready = true
            // Back to the last confirmed state, which the button's tag records.
            subscribed = subscribeButton?.tag == FAVORITE
            showSnackbar(imageUrl ?: "")
        }

        // Success path: id is the program id and isLoaded the new subscribed state; the other
        // arguments are not read here.
        override fun loadEpisodeThumbnail(
            id: String?,
            episodeId: String?,
            episode: Episode?,
            slot: Int,
            end: Boolean,
            ramenImageView: ImageView?,
            isLoaded: Boolean
        ) {
            requesting = false
            ready = true
            // Taken from the result rather than from the optimistic flip, so the flag matches what
            // was stored.
            subscribed = isLoaded

            val messageId =
                if (isLoaded) R.string.add_favorite else R.string.remove_favorite
            val message = context.getString(messageId)

            // Must match the test in setProgram, so the program is added to and later read from
            // the same list.
            val isWeeklySubscribedProgram =
                location == "upcoming_program"

            // Example: subscribing from "upcoming_program" adds the id to the weekly list, tags
            // the button FAVORITE, shows add_favorite and sends a delta of 1.
            if (isLoaded) {
                PreferenceStore.addProgramToList(
                    context,
                    id,
                    isWeeklySubscribedProgram
                )
                applySubscribedStyle()
            } else {
                PreferenceStore.removeProgram(
                    context,
                    id,
                    isWeeklySubscribedProgram
                )
                applyUnsubscribedStyle()
            }

            showSnackbar(message)

            // location is passed for both of the last two arguments.
            AnalyticsEvents.logSubscriptionChange(
                context,
                id,
                isLoaded,
                location,
                location
            )

            val delta = if (isLoaded) 1 else -1

            // Uses the stored programId, not the callback's id; the returned count goes to the
            // listener's onDurationChanged, and on failure the shown count stays as it was.
            FavoriteFirestore.incrementFavoriteCount(programId, delta)
                .addOnSuccessListener { count ->
                    listener?.onDurationChanged(count)
                }
                .addOnFailureListener { }
        }
    }



    /**
     * Does nothing unless isDisabledStubTwo is false and a network is available.
     */
    private val onClickListener = OnClickListener { v ->
        if (!AppConfigHelper.isDisabledStubTwo()
            && NetworkUtils.isNetworkAvailable(context)
        ) {
            // Defaults to true, so the first click shows the intro popup; without preferences the
            // value is false and the popup is skipped.
            val fs = preferences?.getBoolean("is_intro_favorite_popup_show", true) ?: false
            // The flag is cleared as soon as the popup opens, so it appears only while the
            // preference is unset; the toggle below still runs in the same click.
            if (fs) {
                val dialog = Dialog(context)
                showIntroFavoritePopup(context, dialog, location ?: "")
                preferences?.edit {
                    putBoolean("is_intro_favorite_popup_show", false)
                }
            } else if (!AppConfigHelper.isNotificationEnabled(context)) {
                // nếu chưa cho phép thông báo thì show popup hỏi xin
                if (v.tag == UNFAVORITE) {
                    // Reached only when the button shows the unsubscribed state, so the permission
                    // request accompanies a subscribe click, never an unsubscribe.
                    preferences?.edit {
                        putBoolean("is_show_system_notification_popup", false)
                    }
                    // Android 13 and later use the runtime POST_NOTIFICATIONS request; older
                    // versions show the in-app settings dialog instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        requestNotificationPermission(location ?: "")
                    } else {
                        showNotificationDialog(location ?: "")
                    }
                }
            }
            // Runs right after any popup or permission request is started, not after the user
            // answers it.
            toggleSubscription(location == "upcoming_program")
        }
    }

    /**
     * Order matters: the layout must be inflated before bindViews finds the children, and
     * bindViews must run before setupClickListener attaches to subscribeButton.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.subscribe_layout, this, true)
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
        bindViews()
        setupClickListener()
    }

    /**
     * Logs "view_notification_settings_popup" with the calling screen's location as screen_type; a
     * null context logs nothing.
     */
    private fun logNotificationSettingsView(context: Context?, location: String) {
        if (context != null) {
            val params: MutableMap<String, Any?> = HashMap()
            params["screen_type"] = location
            AnalyticsEvents.logEventWithLocation(
                context,
                "view_notification_settings_popup",
                "",
                params,
                true
            )
        }
    }

    /**
     * isSkip picks the skip or open-settings event name; screen_type and the location argument are
     * both fixed to the popup's own name.
     */
    private fun logNotificationSettingsSelection(context: Context?, isSkip: Boolean) {
        if (context != null) {
            val params: MutableMap<String, Any?> = HashMap()
            params["screen_type"] = "notification_settings_popup"

            val eventName = if (isSkip) {
                "select_skip_notification_settings"
            } else {
                "select_open_notification_setting"
            }

            AnalyticsEvents.logEventWithLocation(
                context,
                eventName,
                "notification_settings_popup",
                params as Map<String, Any?>,
                true
            )
        }
    }

    /**
     * Builds a full-screen, undimmed dialog with a transparent background from
     * layout_favorite_model_1; tapping outside cancels it with no follow-up.
     */
    private fun showIntroFavoritePopup(context: Context, dialog: Dialog, location: String) {
        val mInflater = LayoutInflater.from(context)
        val containerView = RelativeLayout(context)
        val contentView = mInflater.inflate(R.layout.layout_favorite_model_1, null)
        val layoutParams = RelativeLayout.LayoutParams(-1, -1)

        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        contentView.setLayoutParams(layoutParams)
        containerView.addView(contentView)

        val confirmButton = contentView.findViewById<AppCompatTextView>(R.id.btn_ok)
        // On confirm, permission is requested only if notifications are still off, using the same
        // SDK split as the click listener.
        confirmButton.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
            if (!AppConfigHelper.isNotificationEnabled(context)) {
                preferences?.edit {
                    putBoolean("is_show_system_notification_popup", false)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    requestNotificationPermission(location)
                } else {
                    showNotificationDialog(location)
                }
            }
        })

        dialog.setContentView(containerView)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(0))
        dialog.window!!
            .clearFlags(
                android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND
            )
        dialog.window!!
            .setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        // Clearing FLAG_NOT_TOUCHABLE after show() lets the shown dialog window receive touches.
        dialog.window!!
            .clearFlags(
                android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
    }

    /**
     * Same dialog setup as the intro popup, with ?. on the window; the view event is logged after
     * show(), and each button dismisses the dialog before logging its choice.
     */
    private fun showNotifyPermissionDialog(
        context: Context,
        dialog: Dialog,
        location: String
    ) {
        val mInflater = LayoutInflater.from(context)
        val containerView = RelativeLayout(context)
        val contentView = mInflater.inflate(R.layout.layout_notify_permission, null)
        val layoutParams = RelativeLayout.LayoutParams(-1, -1)

        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        contentView.setLayoutParams(layoutParams)
        containerView.addView(contentView)

        val settingsButton = contentView.findViewById<AppCompatTextView>(R.id.tv_open_setting)
        val cancelButton = contentView.findViewById<AppCompatTextView>(R.id.tv_cancel)

        settingsButton.setOnClickListener {
            dialog.dismiss()
            openAppNotificationSettings(context)
            logNotificationSettingsSelection(context, false)
        }

        cancelButton.setOnClickListener {
            dialog.dismiss()
            logNotificationSettingsSelection(context, true)
        }

        dialog.setContentView(containerView)
        dialog.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.getWindow()
            ?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.getWindow()?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()

        logNotificationSettingsView(context, location)

        dialog.getWindow()
            ?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }


    /**
     * Creates a new Dialog on each call, so repeated calls open separate dialogs.
     */
    private fun showNotificationDialog(location: String) {
        val dialog = Dialog(context)
        showNotifyPermissionDialog(context, dialog, location)
    }

    /**
     * Reuses one Snackbar: a visible one is dismissed and its text replaced instead of building
     * another.
     */
    private fun showSnackbar(message: String) {
        if (snackbar?.isShown == true) {
            snackbar?.dismiss()
        }

        // Created once, anchored on the root view; setDuration replaces LENGTH_LONG with
        // AppConfigHelper.timeoutMillis.
        if (snackbar == null) {
            snackbar = rootView?.let {
                Snackbar
                    .make(it, message, Snackbar.LENGTH_LONG)
                    .setDuration(AppConfigHelper.timeoutMillis)
            }
        } else {
            snackbar?.setText(message)
        }
        // The styling is reapplied on every call, so a reused snackbar keeps the same margins and
        // background.
        val snackbarLayout: View = snackbar!!.getView()
        val layoutParams = snackbarLayout.getLayoutParams() as FrameLayout.LayoutParams
        // Keeps the existing top margin and sets 5 dp on both sides and 30 dp at the bottom via
        // AppConfigHelper.dpToPxRounded; the cast expects the snackbar view to have
        // FrameLayout.LayoutParams.
        layoutParams.setMargins(
            AppConfigHelper.dpToPxRounded(5, context), layoutParams.topMargin,
            AppConfigHelper.dpToPxRounded(5, context),
            AppConfigHelper.dpToPxRounded(30, context)
        )
        snackbarLayout.setLayoutParams(layoutParams)
        snackbarLayout.setBackground(
            ContextCompat.getDrawable(
                context,
                R.drawable.snackbar_background
            )
        )

        // Looks up the Material library's message text view to center the message.
        val textView = snackbarLayout.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
        snackbar?.show()
    }

    private fun setupClickListener() {
        subscribeButton?.setOnClickListener(onClickListener)
    }

    private fun bindViews() {
        subscribeButton = findViewById(R.id.layout_subscribe)
        iconView = findViewById(R.id.img_icon_subscribe)
        notifyTextView = findViewById(R.id.tv_notify_subscribe)
        informTextView = findViewById(R.id.tv_inform_notify)
    }

    /**
     * Ignored while a request is in flight; otherwise both guards are set before the call, so a
     * second tap cannot start another.
     */
    private fun toggleSubscription(isUpcomingProgram: Boolean) {
        if (NetworkUtils.isNetworkAvailable(context)) {
            if (requesting) return
            if (!ready) return

            requesting = true
            ready = false
            // Optimistic flip: false becomes true and is sent as the wanted state; on failure
            // loadImage restores it from the tag.
            subscribed = !subscribed

            FavoriteFirestore.toggleFavorite(
                context,
                programId,
                title,
                subscribed,
                isUpcomingProgram,
                firestoreCallback
            )
        } else {
            // Offline, nothing changes and the guards stay untouched; the tag tells which action
            // was tried, so UNFAVORITE shows the add failure and FAVORITE shows the remove
            // failure.
            val message = if (subscribeButton?.tag == UNFAVORITE) {
                context.getString(R.string.add_favorite_fail)
            } else {
                context.getString(R.string.remove_favorite_fail)
            }
            showSnackbar(message)
        }
    }

    /**
     * Sets the FAVORITE tag together with the pink-accent look, so the tag always matches the
     * style shown.
     */
    private fun applySubscribedStyle() {
        subscribeButton?.tag = FAVORITE

        subscribeButton?.background = ContextCompat.getDrawable(
            context,
            R.drawable.subscribe_background
        )

        iconView?.setImageResource(R.drawable.heart_pink)
        iconView?.drawable?.setTint(
            ContextCompat.getColor(context, R.color.ws_accept_bg)
        )

        notifyTextView?.setTextColor(
            ContextCompat.getColor(context, R.color.ws_accept_bg)
        )

        // A resource string serves as the preference key, with another resource string as the
        // default, so any value stored under that key replaces the default title.
        val notifyTitle = preferences?.getString(
            context.getString(R.string.unsubscribe_btn_title),
            context.getString(R.string.un_favorite_button)
        )
        notifyTextView?.text = notifyTitle

        informTextView?.setTextColor(
            ContextCompat.getColor(context, R.color.bottom_navigation_clicked)
        )

        val informText = preferences?.getString(
            context.getString(R.string.unsubscribe_btn_description),
            context.getString(R.string.un_favorite_button_description)
        )
        informTextView?.text = informText
    }

    /**
     * Mirror of applySubscribedStyle with a white icon and white text; the UNFAVORITE tag marks
     * the button as ready to subscribe.
     */
    private fun applyUnsubscribedStyle() {
        subscribeButton?.tag = UNFAVORITE

        subscribeButton?.background = ContextCompat.getDrawable(
            context,
            R.drawable.btn_next_onboarding_pink
        )

        iconView?.setImageResource(R.drawable.heart_plus)
        iconView?.drawable?.setTint(
            ContextCompat.getColor(context, R.color.white)
        )

        notifyTextView?.setTextColor(
            ContextCompat.getColor(context, R.color.white)
        )

        val notifyTitle = preferences?.getString(
            context.getString(R.string.subscribe_btn_title),
            context.getString(R.string.favorite_button)
        )
        notifyTextView?.text = notifyTitle

        informTextView?.setTextColor(
            ContextCompat.getColor(context, R.color.white)
        )

        val informText = preferences?.getString(
            context.getString(R.string.subscribe_btn_description),
            context.getString(R.string.favorite_button_description)
        )
        informTextView?.text = informText
    }

    /**
     * Opens this app's notification settings page; the action string is the value of
     * Settings.ACTION_APP_NOTIFICATION_SETTINGS.
     */
    private fun openAppNotificationSettings(context: Context) {
        val intent = Intent()
        val packageName = context.getPackageName()
        val sdkVersion = Build.VERSION.SDK_INT
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS")

        // Android 8 and later read the package from EXTRA_APP_PACKAGE; older versions take the
        // "app_package" and "app_uid" extras.
        if (sdkVersion >= Build.VERSION_CODES.O) {
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        } else {
            intent.putExtra(
                "app_package",
                packageName
            )
            intent.putExtra(
                "app_uid",
                context.applicationInfo?.uid
            )
        }

        context.startActivity(intent)
    }

    /**
     * Does nothing if the permission is already granted; when the system says a rationale should
     * be shown, the in-app settings dialog appears instead of the system prompt.
     */
    private fun requestNotificationPermission(location: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                // The view's context must be an Activity here, because the permission calls are
                // Activity methods.
                val activity = context as Activity
                if (activity.shouldShowRequestPermissionRationale(
                        Manifest.permission.POST_NOTIFICATIONS
                    )
                ) {
                    showNotificationDialog(location)
                } else {
                    // The answer goes to the host Activity under SUBSCRIBE_REQUEST_CODE; this
                    // class does not receive it.
                    activity.requestPermissions(
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        SUBSCRIBE_REQUEST_CODE
                    )
                    // Records in preferences that the system prompt has been shown.
                    preferences?.edit {
                        putBoolean(
                            "system_notification_popup_showing",
                            true
                        )
                    }
                }
            }
        }
    }

    /**
     * Must be called before the first click: it supplies the programId, title and location used by
     * every toggle and styles the button from the stored list.
     */
    fun setProgram(
        id: String,
        title: String,
        location: String,
        mainDetailListener: PlayerCallbacks?
    ) {
        this.programId = id
        this.title = title
        this.location = location
        this.listener = mainDetailListener

        val isWeeklySubscribedProgram = location == "upcoming_program"

        // Reads the same list the success callback writes, chosen by the same upcoming_program
        // test.
        subscribed = PreferenceStore.isProgramListed(
            context,
            id,
            isWeeklySubscribedProgram
        )

        if (subscribed) {
            applySubscribedStyle()
        } else {
            applyUnsubscribedStyle()
        }
    }
}

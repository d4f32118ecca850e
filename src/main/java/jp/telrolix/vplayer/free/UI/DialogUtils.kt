/*
 * Builds and shows two full-screen dialogs with a transparent, undimmed window: a one-time notice
 * for devices whose OS release is below a threshold kept in preferences, and a playback speed
 * picker. Each builder inflates a layout into a RelativeLayout, wires its click handlers and calls
 * show() before returning. The speed picker matches each option's label text to a float and marks
 * the option equal to the current speed. A tap clears every mark, marks the tapped option, reports
 * its value through onOK, then calls onClose and dismisses. Links in the notice text open inside
 * BrowserActivity.
 */
package jp.telrolix.vplayer.free.UI

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.preference.PreferenceManager

import jp.telrolix.vplayer.free.BrowserActivity
import jp.telrolix.vplayer.free.Control.Version
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.UI.Dialog.ItemSpeed
import jp.telrolix.vplayer.free.UI.View.UrlClickMovementMethod

object DialogUtils {

    /**
     * Show propose dialog, only for the first time
     * and only for some device versions
     */
    fun showProposeIfNeeded(context: Context) {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val mOSVersion = Version(Build.VERSION.RELEASE)
        // When the preference key is absent, "7.0" is used as the threshold.
        val alertOSVersion =
            Version(sharedPrefs.getString("alert_popup_OS_version", "7.0"))
        val isFirstInstall = !sharedPrefs.getBoolean("is_proposed", false)
        // The notice appears only while "is_proposed" is unset and the running release compares
        // strictly below the threshold; an equal release compares as 0, so it does not qualify.
        if (isFirstInstall && (mOSVersion.compareTo(alertOSVersion) < 0)) {
            showProposeDialog(context) {
                // The flag is written only through the OK button's onClose, so closing the dialog
                // another way leaves it unset and the notice is offered again on the next call.
                sharedPrefs.edit().putBoolean("is_proposed", true).apply()
            }
        }
    }

    fun Context.showSpeedDialog(
        currentSpeed: Float,
        onOK: (Float) -> Unit,
        onClose: () -> Unit = {},
    ) {
        // The returned Dialog is discarded; the dialog is already showing when this returns.
        buildSpeedDialog(this, currentSpeed, { onOK(it) }, { onClose() })
    }

    // ---- private helpers ----

    private fun showProposeDialog(
        context: Context,
        onClose: () -> Unit = {},
    ): Dialog = Dialog(context).apply {
        val inflater = LayoutInflater.from(context)
        val layoutSpeedDialog = RelativeLayout(context)
        val layoutSpeed = inflater.inflate(R.layout.layout_propose_model, null)
        val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        layoutSpeed.layoutParams = layoutParams
        layoutSpeedDialog.addView(layoutSpeed)
        setContentView(layoutSpeedDialog)
        // window!! throws if the dialog has no window; the background and dim are cleared so that
        // only the inflated layout is visible.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // This is applied after setContentView so the window fills the screen.
        window!!.setLayout(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )

        val btnOK = layoutSpeed.findViewById<AppCompatTextView>(R.id.btn_ok)
        val tvConfirm = layoutSpeed.findViewById<TextView>(R.id.tv_confirm)
        // Turn the user guide phrase into a link
        var spanUrl = "お使いの端末は、本アプリの推奨利用環境の対象外となるため、アプリが正常に動作しない可能性があります。推奨環境について詳しくは、ご利用ガイドをご確認ください。"
            .replace("ご利用ガイド", "<font color=\"#6D6D6D\"><a href=https://app.myplayer.example/guide/>ご利用ガイド</a></font>")
        val spannableString = SpannableStringBuilder(spanUrl)
        val startUrl = spannableString.indexOf(
            "<font color=\"#6D6D6D\"><a href=https://app.myplayer.example/guide/>ご利用ガイド</a></font>",
            0,
            false
        )
        spannableString.setSpan(UnderlineSpan(), startUrl, startUrl + 83, 0)
        spanUrl = spannableString.toString()

        // The text is parsed as HTML so that the inserted anchor becomes a clickable link; API 24
        // and above take the flagged overload, older releases the single-argument one.
        tvConfirm.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(spanUrl, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(spanUrl)
        }
        // Taps on link spans are routed to LinkOpener.onUrlClick.
        tvConfirm.movementMethod = LinkOpener(context)

        // onClose runs before dismiss, so the preference write happens even though the dialog
        // closes immediately.
        btnOK.setOnClickListener { view -> onClose(); dismiss() }

        show()
    }

    private fun buildSpeedDialog(
        context: Context,
        currentSpeed: Float,
        onOK: (Float) -> Unit = {},
        onClose: () -> Unit = {},
    ): Dialog = Dialog(context).apply {
        val inflater = LayoutInflater.from(context)
        val layoutSpeedDialog = RelativeLayout(context)
        val layoutSpeed = inflater.inflate(R.layout.layout_speed_setting_model, null)

        val overviewSpeedLayout = layoutSpeed.findViewById<View>(R.id.overview_speed_layout)
        // Tapping the surrounding area closes the picker without calling onOK.
        overviewSpeedLayout.setOnClickListener { onClose(); dismiss() }

        val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        layoutSpeed.layoutParams = layoutParams
        layoutSpeedDialog.addView(layoutSpeed)
        setContentView(layoutSpeedDialog)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window!!.setLayout(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )

        val layoutSpeedIds = arrayOf(
            R.id.layout_speed_025,
            R.id.layout_speed_05,
            R.id.layout_speed_075,
            R.id.layout_speed_10,
            R.id.layout_speed_125,
            R.id.layout_speed_15,
            R.id.layout_speed_20
        )
        // Keys are the localized label strings, so an item is recognised only when its displayed
        // text equals one of these strings exactly.
        val speedTextMap = mapOf(
            context.getString(R.string.txt_speed_0_25) to 0.25f,
            context.getString(R.string.txt_speed_0_5) to 0.5f,
            context.getString(R.string.txt_speed_0_75) to 0.75f,
            context.getString(R.string.txt_speed_1_0_default) to 1.0f,
            context.getString(R.string.txt_speed_1_25) to 1.25f,
            context.getString(R.string.txt_speed_1_5) to 1.5f,
            context.getString(R.string.txt_speed_2_0) to 2.0f
        )
        for (i in layoutSpeedIds.indices) {
            val itemSpeed = layoutSpeed.findViewById<ItemSpeed>(layoutSpeedIds[i])
            // Each listener captures its own item, so the tap reports that item's label.
            itemSpeed.setOnClickListener {
                applySpeedSelection(
                    layoutSpeedIds, layoutSpeed, itemSpeed,
                    speedTextMap, onClose, dialog = this@apply, onOK, it
                )
            }
            // An item with no label, or with a label missing from the map, keeps its click
            // listener but is never pre-marked.
            val speedValue = speedTextMap[itemSpeed.tvSpeedText?.text] ?: continue
            // Floats are compared exactly: 1.5f marks the item labelled txt_speed_1_5, while 1.3f
            // marks no item.
            if (speedValue == currentSpeed) {
                itemSpeed.showSelectedIcon()
            }
        }

        show()
    }

    private fun applySpeedSelection(
        speedOptions: Array<Int>,
        view: View,
        speed: ItemSpeed,
        speedTextToValue: Map<String, Float>,
        onClose: () -> Unit,
        dialog: Dialog,
        onOK: (Float) -> Unit,
        view1: View,
    ) {
        // Every option's icon is cleared first, so at most one stays marked.
        for (i in speedOptions.indices) {
            val itemSpeed = view.findViewById<ItemSpeed>(speedOptions[i])
            itemSpeed.hideSelectedIcon()
        }
        speed.showSelectedIcon()
        // If the label is not in the map, onOK is skipped, but onClose and dismiss still run.
        val selectedSpeed = speedTextToValue[speed.tvSpeedText?.text]
        if (selectedSpeed != null) {
            onOK.invoke(selectedSpeed)
        }
        onClose.invoke()
        dialog.dismiss()
    }

    private class LinkOpener(private val context: Context) : UrlClickMovementMethod() {
        override fun onUrlClick(url: String) {
            try {
                val i = Intent(context, BrowserActivity::class.java)
                i.putExtra("ARG_LINK_WEB", Uri.parse(url).toString())
                context.startActivity(i)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }
    }
}

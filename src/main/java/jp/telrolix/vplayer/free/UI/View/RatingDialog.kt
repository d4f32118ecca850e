/*
 * Shows a rating prompt that cannot be cancelled and whose three buttons all go to onClick. Every
 * button resets the "review_count" preference to 0; the neutral and positive buttons also save the
 * current app version through NetworkUtils, and the positive one opens the app's store listing.
 * Each click then uploads pending TreasureData events, dismisses the dialog and sets
 * CommonKotlin.getGenreSearchList to false.
 */
package jp.telrolix.vplayer.free.UI.View

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.preference.PreferenceManager

import android.app.AlertDialog

import com.treasuredata.android.TreasureData

import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.NetworkUtils
import jp.telrolix.vplayer.free.ResourceIds

class RatingDialog(private val mContext: Context) : AlertDialog(mContext), DialogInterface.OnClickListener {

    private val prefsLazy: Lazy<SharedPreferences>

    private val prefs: SharedPreferences
        get() = prefsLazy.value

    init {
        // The lambda refers to this, so the preferences are fetched lazily, on first use in
        // onClick.
        prefsLazy = lazy { createPrefs(this) }

        setTitle(ResourceIds.StringRes.rating_title)

        // When AppConfigHelper.isDisabledStubTwo() is true, an alternate description string
        // replaces the default one.
        val descriptionRatingId = if (AppConfigHelper.isDisabledStubTwo())
            ResourceIds.StringRes.rating_description_fire_tablet
        else
            ResourceIds.StringRes.rating_description
        setMessage(mContext.getString(descriptionRatingId))
        setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(ResourceIds.StringRes.rating_evaluate), this)
        setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(ResourceIds.StringRes.rating_to_do_after), this)
        setButton(DialogInterface.BUTTON_NEUTRAL, mContext.getString(ResourceIds.StringRes.rating_do_not_evaluate), this)
        // Back presses and outside touches cannot dismiss the dialog, so it closes only through a
        // button and onClick.
        setCancelable(false)
    }

    private fun createPrefs(dialog: RatingDialog): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(dialog.mContext)
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        // commit writes synchronously, so the reset is stored before any store activity starts.
        prefs.edit().putInt("review_count", 0).commit()
        when (which) {
            // The negative button has no branch of its own, so it only resets the counter and runs
            // the shared steps after the when.
            DialogInterface.BUTTON_NEUTRAL ->
                try {
                    val appVersion = mContext.packageManager.getPackageInfo(mContext.packageName, 0).versionName
                    NetworkUtils.saveReviewVersion(mContext, appVersion)
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }

            DialogInterface.BUTTON_POSITIVE -> {
                val packageName = mContext.packageName
                try {
                    val appVersion = mContext.packageManager.getPackageInfo(packageName, 0).versionName
                    NetworkUtils.saveReviewVersion(mContext, appVersion)
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }

                try {
                    // The market: scheme targets an installed store app, and when nothing handles
                    // it the https listing page is opened instead.
                    mContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                } catch (anfe: ActivityNotFoundException) {
                    mContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
                }

            }
        }
        // The upload, the dismiss and the flag reset run for all three buttons, after the branch.
        TreasureData.sharedInstance().uploadEvents()
        dismiss()
        CommonKotlin.getGenreSearchList = false
    }
}

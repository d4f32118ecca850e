package jp.telrolix.vplayer.free

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import jp.telrolix.vplayer.free.Control.NetworkUtils

/**
 * Share chooser: lists the apps that take the shared intent and hands it to the one picked.
 * The sharing flag set before the chooser opened is cleared when it closes.
 */
class TrackingActivityChooserActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val target: Intent? = intent.getParcelableExtra(Intent.EXTRA_INTENT)
        val apps = if (target != null) packageManager.queryIntentActivities(target, 0) else emptyList()
        AlertDialog.Builder(this)
            .setTitle(intent.getCharSequenceExtra(Intent.EXTRA_TITLE))
            .setItems(apps.map { it.loadLabel(packageManager) }.toTypedArray()) { _, which ->
                val info = apps[which].activityInfo
                startActivity(Intent(target).setClassName(info.packageName, info.name))
            }
            .setOnDismissListener {
                NetworkUtils.setSharing(false)
                finish()
            }
            .show()
    }
}

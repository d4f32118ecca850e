/*
 * Collects the target intent, the chooser activity class and a title through chained setters.
 * startChooser then starts that activity explicitly, with the target in EXTRA_INTENT and the title
 * in EXTRA_TITLE, where TrackingActivityChooserActivity reads them. The setters must run before
 * startChooser.
 */
package jp.telrolix.vplayer.free

import android.content.Context
import android.content.Intent

/**
 * Starts a share intent through the app's own chooser activity, with a title.
 */
class ShareIntentBuilder(private val context: Context) {
    private var intent: Intent? = null
    private var chooserActivity: Class<*>? = null
    private var chooserTitle: CharSequence? = null

    fun setIntent(intent: Intent): ShareIntentBuilder {
        this.intent = intent
        return this
    }

    fun setChooserActivity(activity: Class<*>): ShareIntentBuilder {
        chooserActivity = activity
        return this
    }

    fun setChooserTitle(resId: Int): ShareIntentBuilder {
        // The title text is resolved from the resource at once.
        chooserTitle = context.getText(resId)
        return this
    }

    fun startChooser() {
        val chooser = Intent(context, chooserActivity)
            .putExtra(Intent.EXTRA_INTENT, intent)
            .putExtra(Intent.EXTRA_TITLE, chooserTitle)
        context.startActivity(chooser)
    }
}

package jp.co.zenneno.videoplayerlib.task

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import java.net.URL

/**
 * Loads a bitmap from a URL off the UI thread; null when it can't be loaded.
 */
open class BitmapLoadTask : AsyncTask<String, Void, Bitmap?>() {
    override fun doInBackground(vararg params: String?): Bitmap? {
        return try {
            URL(params[0]).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}

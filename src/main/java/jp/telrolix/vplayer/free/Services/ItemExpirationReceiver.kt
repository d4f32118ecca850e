/*
 * Turns an incoming broadcast into a local notification, but only while the app's process is not
 * in the foreground. onReceive reads the title and program and episode extras, using empty strings
 * for missing ones, and passes them to showNotification. That method builds a notification whose
 * tap opens SplashActivity, carrying the same identifiers plus an isLocalPush marker. The episode
 * id also serves as the notification channel id.
 */
package jp.telrolix.vplayer.free.Services

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.SplashActivity

class ItemExpirationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context skips everything, and a foreground app suppresses the notification
        // because the user is already inside it.
        if (context != null && !isAppInForeground(context)) {
            val title = intent?.getStringExtra("title") ?: ""
            val programId = intent?.getStringExtra("programId") ?: ""
            val programTitle = intent?.getStringExtra("programTitle") ?: ""
            val episodeTitle = intent?.getStringExtra("episodeTitle") ?: ""
            // The "episodeId" extra becomes mdasID here and reappears under the "mdasID" key on
            // the tap intent.
            val mdasID = intent?.getStringExtra("episodeId") ?: ""

            showNotification(context,title,mdasID, episodeTitle,programId,programTitle)
        }
    }

    private fun isAppInForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcesses = activityManager.runningAppProcesses

        // A null process list falls through to false, so the notification is shown.
        if (runningAppProcesses != null) {
            for (appProcess in runningAppProcesses) {
                // Only the process named after the package counts, and only at
                // IMPORTANCE_FOREGROUND, not visible or service levels.
                if (appProcess.processName == context.packageName && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true
                }
            }
        }
        return false
    }

    private fun showNotification(context: Context, title: String, mdasID: String, episodeTitle: String, programId: String, programTitle: String) {
        try {
            val notificationManager = NotificationManagerCompat.from(context)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel id is the episode id, so each distinct episode gets its own channel.
                val ch = NotificationChannel(mdasID, "Channel Name", NotificationManager.IMPORTANCE_DEFAULT)
                notificationManager.createNotificationChannel(ch)
            }

            // For example, programTitle "News" and episodeTitle "Ep 1" give the text "News / Ep
            // 1".
            val string = String.format("%s / %s", *arrayOf<Any>(programTitle, episodeTitle))
            val builder = NotificationCompat.Builder(context, mdasID)
            builder.setContentTitle(title)
                .setContentText(string)
                .setSmallIcon(R.drawable.ic_notification)
                .setDefaults(0).setAutoCancel(true)

            val intent = Intent().apply {
                setClass(context, SplashActivity::class.java)
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("mdasID", mdasID)
                putExtra("episodeTitle", episodeTitle)
                putExtra("programID", programId)
                putExtra("programTitle", programTitle)
                putExtra("isLocalPush","true")
            }

            // Through Android 11 the PendingIntent is one-shot; Android 12 and later require an
            // explicit mutability flag, so FLAG_IMMUTABLE is used there.
            val flag = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                PendingIntent.FLAG_ONE_SHOT
            } else {
                PendingIntent.FLAG_IMMUTABLE
            }

            // Milliseconds truncated to Int give a changing request code, so pending intents
            // carrying different extras are kept apart.
            val requestID = System.currentTimeMillis().toInt()
            builder.setContentIntent(
                PendingIntent.getActivity(context, requestID, intent, flag)
            )

            // A time-based id means each broadcast posts a new notification rather than replacing
            // an earlier one.
            notificationManager.notify(System.currentTimeMillis().toInt(), builder.build())
        } catch (e: Exception) {
            // Any failure while building or posting is only logged, and the receiver returns
            // normally.
            e.printStackTrace()
        }
    }
}

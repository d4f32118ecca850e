/*
 * Asks once whether to allow notifications, through a dialog that only its buttons can close. OK
 * subscribes to the Firebase Messaging topic "NotificationsAllowed" and the negative button
 * unsubscribes. Either choice stores KEY_NOTIFICATIONS_CONFIGURED as true in default preferences,
 * which isNotificationsConfigured reads to decide whether to ask again. After either button the
 * dialog dismisses and onDismiss passes null to the optional listener.
 */
package jp.telrolix.vplayer.free;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;

import jp.telrolix.vplayer.free.Helper.DialogActionListener;

public class NotificationConsentDialog extends DialogFragment {
  public static final String KEY_NOTIFICATIONS_CONFIGURED = "notifications_configured";

  private DialogActionListener listener;

  /**
   * The flag is written whatever the choice, so declining also counts as configured. getActivity
   * must be non-null here.
   */
  private void updateTopicSubscription(boolean isAllowed) {
    if (isAllowed) {
      FirebaseMessaging.getInstance().subscribeToTopic("NotificationsAllowed");
    } else {
      FirebaseMessaging.getInstance().unsubscribeFromTopic("NotificationsAllowed");
    }

      //Remember that the notification setting was chosen
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
    sp.edit().putBoolean(KEY_NOTIFICATIONS_CONFIGURED, true).apply();
  }

  /**
   * Returns false until one of the dialog's buttons has been pressed at least once.
   */
  public static boolean isNotificationsConfigured(Context context) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    return sp.getBoolean(KEY_NOTIFICATIONS_CONFIGURED, false);
  }

  public void setListener(DialogActionListener listener) {
    this.listener = listener;
  }

  @
  Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Disabled on both the fragment and the builder, so back presses and outside touches cannot
    // dismiss it.
    setCancelable(false);
    return new AlertDialog.Builder(getActivity())
            .setTitle("通知をオン！！")
            .setMessage("通知をONにすると、あなたが興味のある番組の更新情報や配信終了のお知らせをします。")
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @
              Override
              public void onClick(DialogInterface dialog, int which) {
                updateTopicSubscription(true);
              }
            })
            .setNegativeButton("許可しない", new DialogInterface.OnClickListener() {
              @
              Override
              public void onClick(DialogInterface dialog, int which) {
                updateTopicSubscription(false);
              }
            })
            .setCancelable(false)
            .create();
  }

  @
  Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);

    // Without a listener the dismissal has no further effect; the callback argument is always null
    // here.
    if (listener != null) {
      listener.onDialogAction(null);
    }
  }
}

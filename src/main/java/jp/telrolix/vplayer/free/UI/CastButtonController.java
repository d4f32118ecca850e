/*
 * A Cast UIController that shows its image button only while the ff_googlecast_enable preference
 * is true, checking again on every media status update. Its click ends the current Cast session,
 * with casting stopped on the receiver.
 */
package jp.telrolix.vplayer.free.UI;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.uicontroller.UIController;

/**
 * The expanded controller's first button: shown while the Cast flag is on; a tap ends casting.
 */
public class CastButtonController extends UIController {

    private final ImageView button;
    private final SharedPreferences preferences;

    public CastButtonController(Activity activity, ImageView button, SharedPreferences preferences) {
        this.button = button;
        this.preferences = preferences;
        button.setOnClickListener(v ->
                CastContext.getSharedInstance(activity).getSessionManager().endCurrentSession(true));
    }

    @Override
    public void onMediaStatusUpdated() {
        // A missing flag reads as false, which hides the button.
        button.setVisibility(preferences.getBoolean("ff_googlecast_enable", false) ? View.VISIBLE : View.GONE);
    }
}

/*
 * Builds the configuration the Cast framework asks for. The launch options allow Android
 * receivers. The notification and expanded-controller settings both name ExpandedControlsActivity
 * as the screen to open. The receiver application ID passed to the builder comes from the
 * cast_receiver_app_id string resource.
 */
package jp.telrolix.vplayer.free.UI;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.List;

import jp.telrolix.vplayer.free.R;

public class CastOptionsProvider implements OptionsProvider {

    /**
     * The Cast framework calls this to get its settings. The three option objects are built first
     * because each one is handed to the next builder or to the final CastOptions.
     */
    @Override
    public CastOptions getCastOptions(Context context) {

        // オプションの設定
        LaunchOptions launchOptions = new LaunchOptions.Builder()
                .setAndroidReceiverCompatible(true)
                .build();

        // 通知パネルのオプション設定
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setTargetActivityClassName(ExpandedControlsActivity.class.getName())
                .build();

        // メディアのオプション設定
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(ExpandedControlsActivity.class.getName())
                .build();

        SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(context);

        // This resource value is the one later given to setReceiverApplicationId.
        String castReceiverID = context.getString(R.string.cast_receiver_app_id);

        // If the key ff_cast_receiver_id is not stored, getString returns castReceiverID as the
        // default.
        String customReceiverID = perf.getString("ff_cast_receiver_id", castReceiverID);

        if( customReceiverID == null || customReceiverID.equals("")){

        }else{

        }

        // キャストオプションの返却
        return new CastOptions.Builder()
                .setLaunchOptions(launchOptions)
                .setReceiverApplicationId(castReceiverID)
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returning null supplies no session providers beyond the Cast one.
        return null;
    }

}

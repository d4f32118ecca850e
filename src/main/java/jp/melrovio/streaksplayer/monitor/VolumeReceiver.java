/*
 * Forwards each received broadcast's volume stream type and value to one listener.
 */
package jp.melrovio.streaksplayer.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 端末の音量変更（android.media.VOLUME_CHANGED_ACTION）を受けてリスナーに渡す。
 */
public class VolumeReceiver extends BroadcastReceiver {
    private final Listener listener;

    public VolumeReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
        // A missing extra reads as -1, which is passed on as is.
        int volume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
        // With a null listener the broadcast is dropped.
        if (listener != null) listener.onVolumeChanged(streamType, volume);
    }

    public interface Listener {
        void onVolumeChanged(int streamType, int volume);
    }
}

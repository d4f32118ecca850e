/*
 * Keeps the NonceLoader call surface while producing no nonce: getNonce always reports an error
 * through the callback, and release drops any such report still pending.
 */
package jp.melrovio.streaksplayer.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 広告リクエストに付けるnonceの取得と、再生・広告操作の通知。
 * nonceを作るPAL SDKはどのレジストリにもないため、ここではnonceを作らず、取得は常にエラーで返る
 * （呼び出し側はnonceなしの広告タグで続ける）。通知は何もしない。
 */
public class NonceLoader {
    private final Handler handler;

    public NonceLoader(@NonNull Context context, @NonNull Looper looper,
                       @Nullable STRPalConsentSettings consentSettings, @Nullable STRPalNonceParams nonceParams) {
        // Only the Looper is kept; the context and the consent and nonce settings are not stored.
        this.handler = new Handler(looper);
    }

    public void getNonce(@NonNull Callback callback) {
        // Posted rather than called directly, so onError always runs later on the given Looper's
        // thread and never inside getNonce.
        handler.post(() -> callback.onError(new UnsupportedOperationException("nonceを取得できません。")));
    }

    public void sendPlaybackStart() {
    }

    public void sendPlaybackEnd() {
    }

    public void sendAdTouch(MotionEvent event) {
    }

    public void sendAdClick() {
    }

    public void release() {
        // Removes every pending post, so an error not yet delivered never reaches its callback.
        handler.removeCallbacksAndMessages(null);
    }

    public interface Callback {
        void onGetNonce(@Nullable String nonce);

        void onError(@NonNull Exception e);
    }
}

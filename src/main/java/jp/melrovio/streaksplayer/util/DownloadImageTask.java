/*
 * Opens the URL stream on the supplied executor, decodes it into a Bitmap, and posts the result to
 * the main thread. Exactly one of onComplete or onError is posted for each call.
 */
package jp.melrovio.streaksplayer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * URLの画像を与えられたExecutorで読み込み、結果をメインスレッドでコールバックに渡す。
 */
public class DownloadImageTask {
    public interface Callback {
        void onComplete(Bitmap result);

        void onError(Exception exception);
    }

    private final Executor executor;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DownloadImageTask(Executor executor) {
        this.executor = executor;
    }

    public void execute(final String url, final Callback callback) {
        executor.execute(() -> {
            // Try-with-resources closes the stream whether or not decoding succeeds.
            try (InputStream in = new URL(url).openStream()) {
                // decodeStream returns null for data it cannot decode, so onComplete may receive
                // null.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                handler.post(() -> callback.onComplete(bitmap));
            } catch (Exception e) {
                handler.post(() -> callback.onError(e));
            }
        });
    }
}

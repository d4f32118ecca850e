package jp.telrolix.vplayer.free.Helper.BitmapUtil;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers for the bitmap loader.
 */
public class IoUtil {
    /** Closes the stream if there is one; a failure to close is ignored. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}

package jp.melrovio.streaksplayer;

import android.net.Uri;
import android.os.Looper;

import java.io.File;

import jp.melrovio.streaksplayer.download.STRDownloadTask;

/**
 * Download task whose result is the length reported by the data source.
 */
public class DownloadLengthTask extends STRDownloadTask {

    /**
     * The task's result is the length reported by its data source, not the downloaded content.
     */
    @Override
    protected Long getResult() {
        return dataSource.getLength();
    }

    public DownloadLengthTask(Looper serviceLooper, Uri uri,
                               File file, String cacheKey,
                               Callback callback) {
        super(serviceLooper, uri, file, cacheKey, callback);
    }
}

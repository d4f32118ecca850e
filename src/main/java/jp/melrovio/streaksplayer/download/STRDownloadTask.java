/*
 * execute starts a new thread for each call, and that thread runs download. download streams the
 * URI over HTTP into the file through dataSource, then calls getResult on the same thread. The
 * outcome is posted to a Handler on serviceLooper, so the callback's onComplete or onError runs on
 * that looper's thread.
 */
package jp.melrovio.streaksplayer.download;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.upstream.DataSourceUtil;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.io.File;
import java.io.FileOutputStream;

import jp.melrovio.streaksplayer.util.STRUtil;

/**
 * URIの内容を別スレッドでファイルに保存し、サブクラスが決める結果をserviceLooperのスレッドで
 * コールバックに渡す。cacheKeyはデータのキーとして渡し、結果と一緒に返す。
 */
public abstract class STRDownloadTask {
    public interface Callback {
        void onComplete(String cacheKey, Object result);

        void onError(String cacheKey, Exception exception);
    }

    private final Handler handler;
    private final Uri uri;
    private final File file;
    private final String cacheKey;
    private final Callback callback;
    /**
     * 開いたデータソース。長さはopenで報告されたもの。
     */
    protected DefaultExtractorInput dataSource;

    public STRDownloadTask(Looper serviceLooper, Uri uri, File file, String cacheKey, Callback callback) {
        this.handler = new Handler(serviceLooper);
        this.uri = uri;
        this.file = file;
        this.cacheKey = cacheKey;
        this.callback = callback;
    }

    /**
     * ダウンロードが終わった後に呼ばれ、コールバックに渡す結果を返す。
     */
    protected abstract Object getResult();

    public void execute() {
        // Each call starts a separate thread whose name carries cacheKey.
        new Thread(this::download, "STRDownloadTask-" + cacheKey).start();
    }

    private void download() {
        DefaultHttpDataSource source = new DefaultHttpDataSource.Factory()
                .setUserAgent(STRUtil.getDefaultUserAgent(null)).createDataSource();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // open returns the reported length, or C.LENGTH_UNSET when the server gives none, and
            // that value becomes the extractor input's stream length.
            long length = source.open(new DataSpec.Builder().setUri(uri).setKey(cacheKey).build());
            dataSource = new DefaultExtractorInput(source, 0, length);
            byte[] buffer = new byte[8192];
            int read;
            // Each pass copies up to 8192 bytes; reading stops only at RESULT_END_OF_INPUT, so a
            // short read just loops again.
            while ((read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                out.write(buffer, 0, read);
            }
            // This is called inside the try, so an exception from getResult is reported through
            // onError instead of onComplete.
            Object result = getResult();
            handler.post(() -> callback.onComplete(cacheKey, result));
        } catch (Exception e) {
            handler.post(() -> callback.onError(cacheKey, e));
        } finally {
            // Runs on success and failure alike and closes the HTTP connection without rethrowing
            // any error from the close.
            DataSourceUtil.closeQuietly(source);
        }
    }
}

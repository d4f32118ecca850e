/*
 * Image subtitle renderer that loads every image from one ZIP archive. prepare runs on the loading
 * thread before any image is read: it downloads the archive and keeps each file's bytes in memory,
 * keyed by file name. loadBitmap then looks images up by the last path segment of the cue URL
 * instead of making a request for each image.
 */
package jp.melrovio.streaksplayer.subtitle.inner;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.melrovio.streaksplayer.subtitle.ImageSubtitleListener;

/**
 * 画像字幕の画像を、1つのZIPアーカイブ（archiveUrl）からファイル名で取り出す。
 */
public class ArchiveSubtitleRenderer extends ImageSubtitleRenderer {
    private final String archiveUrl;
    private final ImageSubtitleListener listener;
    /**
     * Keyed by last path segment, so "dir/a.png" and "other/a.png" share the key "a.png" and the
     * later entry wins.
     */
    private final Map<String, byte[]> entries = new HashMap<>();

    public ArchiveSubtitleRenderer(ViewGroup parent, String archiveUrl, int mode, ImageSubtitleListener listener) {
        super(parent, mode, listener);
        this.archiveUrl = archiveUrl;
        this.listener = listener;
    }

    @Override
    void prepare() {
        // Cleared so a new applyCues call does not reuse images from an earlier archive.
        entries.clear();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(archiveUrl).openConnection();
            try (ZipInputStream zip = new ZipInputStream(connection.getInputStream())) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    // Directory entries have no content to keep.
                    if (entry.isDirectory()) continue;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the current entry, which ends the copy.
                    for (int n; (n = zip.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    entries.put(Uri.parse(entry.getName()).getLastPathSegment(), out.toByteArray());
                }
            }
        } catch (IOException e) {
            // Entries read before the failure are kept; each missing image then fails separately
            // in loadBitmap.
            if (listener != null) listener.onImageLoadFailed(archiveUrl, e);
        } finally {
            // Runs on success and on failure.
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    Bitmap loadBitmap(String url) throws IOException {
        // The same last-segment rule as in prepare: "dir/a.png" looks up "a.png".
        String name = Uri.parse(url).getLastPathSegment();
        byte[] bytes = entries.get(name);
        // Raised as an IOException so applyCues reports it and skips that cue.
        if (bytes == null) throw new IOException("アーカイブにありません: " + name);
        InputStream in = new ByteArrayInputStream(bytes);
        return decode(in, name);
    }
}

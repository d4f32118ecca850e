/*
 * Downloads one WebVTT file and parses it into cue objects for the ApiRequest flow. getLoadable
 * picks a data source from the settings' base URL. parse reads the whole stream into memory and
 * decodes it with STRWebvttDecoder, passing along the optional foreground and background color
 * maps. Decoder errors surface as IOException, and the stream is closed in every case.
 */
package jp.melrovio.streaksplayer.subtitle;

import android.net.Uri;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.text.StreaksSubtitleDecoderException;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.upstream.StreaksFileDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import jp.melrovio.streaksplayer.model.STRWebvttCueInfo;
import jp.melrovio.streaksplayer.streaks_api.request.ApiRequest;
import jp.melrovio.streaksplayer.streaks_api.settings.StreaksApiSettings;

public class STRSubtitleDownloadTask extends ApiRequest<STRWebvttCueInfo> {

    @Nullable
    private Map<String, Integer> subtitleForegroundColorsConfig;
    @Nullable
    private Map<String, Integer> subtitleBackgroundColorsConfig;

    public STRSubtitleDownloadTask(@Nullable Looper mainLooper) {
        this(mainLooper, null, null);
    }

    public STRSubtitleDownloadTask(@Nullable Looper mainLooper, @Nullable Map<String, Integer> subtitleForegroundColorsConfig, @Nullable Map<String, Integer> subtitleBackgroundColorsConfig) {
        super(mainLooper);
        this.subtitleForegroundColorsConfig = subtitleForegroundColorsConfig;
        this.subtitleBackgroundColorsConfig = subtitleBackgroundColorsConfig;
    }

    @Override
    public ParsingLoadable getLoadable(@NonNull StreaksApiSettings settings) {
        DataSource dataSource;
        // A base URL starting with "http", including https, uses an HTTP source with the settings'
        // user agent; anything else is read through StreaksFileDataSource.
        if (settings.getBaseUrl().startsWith("http")) {
            dataSource = new DefaultHttpDataSource.Factory().setUserAgent(settings.getUserAgent()).createDataSource();
        } else {
            dataSource = new StreaksFileDataSource();
        }

        // The task itself is passed as the parser, so the loadable calls parse below with the
        // opened stream.
        return new ParsingLoadable(dataSource, Uri.parse(settings.getBaseUrl()), 10001, this);
    }

    @Override
    @Nullable
    public List<STRWebvttCueInfo> parse(Uri uri, InputStream inputStream) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            byte[] b = new byte[1024];
            // Reads in 1024-byte chunks until read returns -1; a read of 0 bytes writes nothing
            // and the loop continues.
            while (true) {
                int readByteCount = inputStream.read(b);
                if (readByteCount >= 0) {
                    os.write(b, 0, readByteCount);
                } else {
                   break;
                }
            }
            byte[] vttBytes = os.toByteArray();
            ByteBuffer buffer = ByteBuffer.wrap(vttBytes);
            STRWebvttDecoder decoder = new STRWebvttDecoder(this.subtitleForegroundColorsConfig, this.subtitleBackgroundColorsConfig);
            // buffer.limit() equals the array length, so the decoder is given the whole file.
            return decoder.decode(vttBytes, buffer.limit(), true);
        } catch (StreaksSubtitleDecoderException e) {
            // Rethrown as IOException, with the original as cause, so a decode failure takes the
            // same failure path as a read error.
            throw new IOException("字幕vttファイルのパースに失敗しました。", e);
        } finally {
            Util.closeQuietly(inputStream);
        }
    }

}

/*
 * Sends a GET to the settings' base URL with its parameters as a query string and returns the body
 * as text, one trimmed line per row.
 */
package jp.melrovio.streaksplayer.streaks_api.request;

import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.melrovio.streaksplayer.streaks_api.settings.StreaksApiSettings;

/**
 * テキストを取得
 */
public class TextRequest extends ApiRequest {

    public TextRequest(Looper looper) {
        super(looper);
    }

    @Override
    public String parse(Uri uri, InputStream inputStream) throws IOException {
        // The reader uses InputStreamReader's default charset. Lines are trimmed and joined with
        // \n, and nothing goes before the first text, so lines "", " a ", "", "b " become
        // "a\n\nb".
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder result = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                final String stripped = line.trim();
                if (result.length() != 0) {
                    result.append("\n");
                }
                result.append(stripped);
            }
        } catch (Exception e) {
            // Any read error is wrapped with a message, and the reader is closed on every path.
            throw new IOException("結果のパースに失敗しました。", e);
        } finally {
            Util.closeQuietly(reader);
        }
        return result.toString();
    }

    @Override
    public ParsingLoadable getLoadable(StreaksApiSettings settings) {
        // The whole URL, parameters included, is built here and passed to makeGetLoadable as a
        // string.
        final Uri uri = appendParams(Uri.parse(settings.getBaseUrl()), settings.getParameters());
        return makeGetLoadable(uri.toString(), settings);
    }
}

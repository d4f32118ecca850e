/*
 * Fetches SSAI ad info from a URL that comes entirely from the settings. getLoadable uses the base
 * URL as it is, adds the query parameters and makes a GET loadable, and parse hands the UTF-8 body
 * to SsaiAdInfoParser. Unlike the other requests, this one has no default URL and adds no path.
 */
package jp.melrovio.streaksplayer.streaks_api.request;

import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.io.InputStream;

import jp.melrovio.streaksplayer.ssai.api.ad.SsaiAdInfo;
import jp.melrovio.streaksplayer.ssai.api.ad.SsaiAdInfoParser;
import jp.melrovio.streaksplayer.streaks_api.settings.StreaksApiSettings;

public class SsaiAdInfoRequest extends ApiRequest {

    //================================================================================
    // Public method
    //================================================================================
    public SsaiAdInfoRequest(Looper eventLooper) {
        super(eventLooper);
    }

    @Override
    public ParsingLoadable getLoadable(StreaksApiSettings settings) {
        String baseUrl = settings.getBaseUrl();

        Uri uri = Uri.parse(baseUrl);
        uri = appendParams(uri, settings.getParameters());

        return makeGetLoadable(uri.toString(), settings);
    }

    @Override
    public SsaiAdInfo parse(Uri uri, InputStream stream) throws IOException {
        try {
            return SsaiAdInfoParser.parse(Util.fromUtf8Bytes(Util.toByteArray(stream)));
        } catch (Exception e) {
            // Any read or parse error becomes an IOException that carries the original cause.
            throw new IOException("SSAI向けadInfoのパースに失敗しました。", e);
        }
    }

}

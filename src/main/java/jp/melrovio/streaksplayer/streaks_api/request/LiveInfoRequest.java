/*
 * Builds, authenticates and parses the live info request for one media. getLoadable casts the
 * settings to LiveInfoSettings and uses a built-in base URL when none is given. It appends
 * projects/<project>/lives/<media> and the query parameters, then makes a GET loadable.
 * makeHeaders is overridden so the parent's headers gain an X-Streaks-Api-Key entry when an API
 * key is set. parse reads the response as UTF-8 text for STRLiveInfo.parse.
 */
package jp.melrovio.streaksplayer.streaks_api.request;

import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import jp.melrovio.streaksplayer.model.STRLiveInfo;
import jp.melrovio.streaksplayer.streaks_api.settings.LiveInfoSettings;
import jp.melrovio.streaksplayer.streaks_api.settings.StreaksApiSettings;

public class LiveInfoRequest extends ApiRequest {
    //================================================================================
    // Public method
    //================================================================================
    public LiveInfoRequest(Looper eventLooper) {
        super(eventLooper);
    }

    @Override
    public ParsingLoadable getLoadable(StreaksApiSettings settings) {
        return createLiveInfoLoadable((LiveInfoSettings)settings);
    }

    public ParsingLoadable createLiveInfoLoadable(LiveInfoSettings settings) {
        String baseUrl = settings.getBaseUrl();
        if(baseUrl == null) {
            baseUrl = "https://data.videoapi.example/v1";
        }

        Uri uri = buildLiveInfoUri(baseUrl, settings.getProjectId(), settings.getMediaId());
        uri = appendParams(uri, settings.getParameters());

        return makeGetLoadable(uri.toString(), settings);
    }

    @Override
    public STRLiveInfo parse(Uri uri, InputStream stream) throws IOException {
        try {
            return STRLiveInfo.parse(Util.fromUtf8Bytes(Util.toByteArray(stream)));
        } catch (Exception e) {
            e.toString();
            // The original exception is kept as the cause of the IOException.
            throw new IOException("STRLiveInfoのパースに失敗しました。", e);
        }
    }

    //================================================================================
    // Protected method
    //================================================================================
    @Override
    protected Map makeHeaders(StreaksApiSettings settings) {
        return buildHeaders((LiveInfoSettings)settings);
    }

    //================================================================================
    // Private method
    //================================================================================

    private Uri buildLiveInfoUri(
            String apiUrl,
            String projectId,
            String mediaId
    ) {
        Uri.Builder builder = Uri.parse(apiUrl).buildUpon();
        builder.appendPath("projects").appendPath(projectId);
        // The media ID goes through appendEncodedPath, so it is not escaped; a value containing
        // slashes adds further path segments.
        builder.appendPath("lives").appendEncodedPath(mediaId);

        return builder.build();
    }
    protected Map buildHeaders(LiveInfoSettings settings) {
        // The key is put into the map the base class returns, so that map has to be mutable. A
        // null API key leaves the base headers unchanged.
        Map headers = super.makeHeaders(settings);
        if (settings.getApiKey() != null) {
            headers.put("X-Streaks-Api-Key", settings.getApiKey());
        }
        return headers;
    }
}

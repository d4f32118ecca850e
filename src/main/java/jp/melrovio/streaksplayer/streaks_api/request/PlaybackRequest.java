/*
 * Builds and parses the playback request that returns an STRMedia. getModel is routed through
 * requestModel, which records the settings' platform before the shared request runs, because parse
 * needs that platform to convert the JSON. The loadable targets projects/<project>/medias/<media>
 * under the settings' base URL or a built-in default. It also carries the query parameters, plus
 * an X-Streaks-Api-Key header when a key is set.
 */
package jp.melrovio.streaksplayer.streaks_api.request;

import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import jp.melrovio.streaksplayer.model.STRMedia;
import jp.melrovio.streaksplayer.platform.STRPlatform;
import jp.melrovio.streaksplayer.streaks_api.settings.PlaybackApiSettings;
import jp.melrovio.streaksplayer.streaks_api.settings.StreaksApiSettings;
import jp.melrovio.streaksplayer.util.STRMediaUtil;

public class PlaybackRequest extends ApiRequest {
    /**
     * Holds the platform from the latest requestModel call, and parse reads it. Overlapping
     * requests on one instance therefore share whichever value was set last.
     */
    private STRPlatform platform;

    //================================================================================
    // Public method
    //================================================================================
    public PlaybackRequest(Looper eventLooper) {
        super(eventLooper);
    }

    @Override
    public ParsingLoadable getLoadable(StreaksApiSettings settings) {
        return createPlaybackLoadable((PlaybackApiSettings)settings);
    }

    public ApiRequest.RequestHandle requestModel(
            PlaybackApiSettings settings,
            ApiRequest.Callback callback
    ){
        // Stored before the request starts so that it is in place when parse runs.
        platform = settings.getPlatform();
        // This calls super directly; calling getModel here would loop back through the override
        // below.
        return super.getModel(settings, callback);
    }

    @Override
    public ApiRequest.RequestHandle getModel(StreaksApiSettings settings, ApiRequest.Callback callback) {
        // Callers that use the base getModel still get the platform recorded.
        return requestModel((PlaybackApiSettings) settings, callback);
    }

    public ParsingLoadable createPlaybackLoadable(PlaybackApiSettings settings) {
        String baseUrl = settings.getBaseUrl();
        if(baseUrl == null) {
            baseUrl = "https://playback.videoapi.example/v1";
        }

        Uri uri = buildPlaybackUri(baseUrl, settings.getProjectId(), settings.getMediaId());
        uri = appendParams(uri, settings.getParameters());

        return makeGetLoadable(uri.toString(), settings);
    }

    @Override
    public STRMedia parse(Uri uri, InputStream stream) throws IOException {
        try {
            // If requestModel was never called, platform is still null here.
            return STRMediaUtil.fromJson(Util.fromUtf8Bytes(Util.toByteArray(stream)), platform);
        } catch (Exception e) {
            throw new IOException("STRMediaのパースに失敗しました。", e);
        }
    }

    //================================================================================
    // Protected method
    //================================================================================

    @Override
    protected Map makeHeaders(StreaksApiSettings settings) {
        return buildPlaybackHeaders((PlaybackApiSettings) settings);
    }

    protected Map buildPlaybackHeaders(PlaybackApiSettings settings) {
        // The key is added to the base headers only when it is non-null; the base map must accept
        // put.
        Map headers = super.makeHeaders(settings);
        if (settings.getApiKey() != null) {
            headers.put("X-Streaks-Api-Key", settings.getApiKey());
        }
        return headers;
    }

    //================================================================================
    // Private method
    //================================================================================

    private Uri buildPlaybackUri(
            String apiUrl,
            String projectId,
            String mediaId
    ) {
        Uri.Builder builder = Uri.parse(apiUrl).buildUpon();
        builder.appendPath("projects").appendPath(projectId);
        // Unlike the project ID, the media ID is appended with appendEncodedPath and stays
        // unescaped.
        builder.appendPath("medias").appendEncodedPath(mediaId);

        return builder.build();
    }
}

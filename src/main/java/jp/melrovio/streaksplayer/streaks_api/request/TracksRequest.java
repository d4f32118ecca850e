/*
 * Requests the tracks list for one media of a project as JSON and parses it into STRTracks.
 * getLoadable and makeHeaders both cast the settings to TracksSettings, so getModel must be given
 * TracksSettings or it throws ClassCastException. The headers add X-Streaks-Api-Key to the base
 * X-Streaks-Client header. The URL is the base URL followed by
 * projects/{projectId}/medias/{mediaId}/tracks and the settings' parameters.
 */
package jp.melrovio.streaksplayer.streaks_api.request;

import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import jp.melrovio.streaksplayer.model.STRTracks;
import jp.melrovio.streaksplayer.streaks_api.settings.StreaksApiSettings;
import jp.melrovio.streaksplayer.streaks_api.settings.TracksSettings;

import org.json.JSONObject;

/**
 * Tracks APIのリクエスト
 */
public class TracksRequest extends ApiRequest {
    public TracksRequest(Looper looper) {
        super(looper);
    }

    public ParsingLoadable getTracksLoadable(TracksSettings settings) {
        String baseUrl = settings.getBaseUrl();
        // Only a null base URL falls back to the built-in default; an empty string is kept as it
        // is.
        if (baseUrl == null) {
            baseUrl = "https://data.api.media-service.example/v1";
        }
        Uri uri = buildTracksUri(baseUrl, settings.getProjectId(), settings.getMediaId());
        uri = appendParams(uri, settings.getParameters());
        return makeGetLoadable(uri.toString(), settings);
    }

    @Override
    public STRTracks parse(Uri uri, InputStream inputStream) throws IOException {
        try {
            // Reads the whole body into memory, decodes it as UTF-8 and parses one JSON object.
            // Any failure, including invalid JSON, is rethrown as IOException with the cause
            // attached.
            return STRTracks.parse(new JSONObject(Util.fromUtf8Bytes(Util.toByteArray(inputStream))));
        } catch (Exception e) {
            throw new IOException("STRTracksのパースに失敗しました。", e);
        }
    }

    /**
     * Starts from the base headers so X-Streaks-Client is kept. The API key is added only when it
     * is not null.
     */
    protected Map makeApiKeyHeaders(TracksSettings settings) {
        Map headers = super.makeHeaders(settings);
        if (settings.getApiKey() != null) {
            headers.put("X-Streaks-Api-Key", settings.getApiKey());
        }
        return headers;
    }

    /**
     * {@link TracksSettings}設定に検索用URLを生成
     *
     * @param baseUrl   ベースURL
     * @param projectId プロジェクトID
     * @param mediaId   メディアID
     * @return 検索用URL
     */
    private Uri buildTracksUri(String baseUrl, String projectId, String mediaId) {
        // appendPath encodes projectId, but mediaId goes through appendEncodedPath and is used as
        // given, so a mediaId containing / adds path segments. Example: base .../v1, project p,
        // media m gives .../v1/projects/p/medias/m/tracks.
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        builder.appendPath("projects")
            .appendPath(projectId)
            .appendPath("medias")
            .appendEncodedPath(mediaId)
            .appendPath("tracks");
        return builder.build();
    }

    @Override
    public ParsingLoadable getLoadable(StreaksApiSettings settings) {
        return getTracksLoadable((TracksSettings) settings);
    }

    @Override
    protected Map makeHeaders(StreaksApiSettings settings) {
        return makeApiKeyHeaders((TracksSettings) settings);
    }
}

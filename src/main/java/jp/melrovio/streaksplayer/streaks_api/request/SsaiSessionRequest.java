/*
 * Opens an SSAI session by POSTing a JSON body to projects/<project>/medias/<media>/ssai/session.
 * createSessionLoadable builds the URI under the settings' base URL or a built-in default and
 * appends the query parameters. It fills the body with the access token as id, the secret key as
 * token and the custom parameters as ads_params. SsaiSessionResponse.parse turns the response text
 * into a list.
 */
package jp.melrovio.streaksplayer.streaks_api.request;

import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import jp.melrovio.streaksplayer.ssai.api.session.SsaiSessionResponse;
import jp.melrovio.streaksplayer.streaks_api.settings.MediaApiSettings;
import jp.melrovio.streaksplayer.streaks_api.settings.StreaksApiSettings;

import org.json.JSONObject;

public class SsaiSessionRequest extends ApiRequest {

    //================================================================================
    // Private method
    //================================================================================

    private JSONObject buildSessionBody(String id, String token, Map ads) {

        JSONObject payload = new JSONObject();

        try {
            payload.put("id", id);
            // A null token is sent as an empty string, so the token key is always present.
            payload.put("token", token != null ? token : "");

            JSONObject ads_params = new JSONObject();
            if(ads != null){
                for (Object key : ads.keySet()) {
                    // Null or empty keys are skipped. A key or value that is not a String throws
                    // ClassCastException, which the catch below absorbs, and the payload is then
                    // returned without ads_params.
                    if(TextUtils.isEmpty((String) key)){
                        continue;
                    }

                    String value = (String) ads.get(key);
                    // Null values are sent as empty strings; for example, {k: null} becomes {"k":
                    // ""}.
                    if(value == null){
                        value = "";
                    }
                    ads_params.put((String) key, value);
                }
            }
            payload.put("ads_params", ads_params);
        } catch (Exception e){
            // 失敗した場合はそこまでに組み立てた内容を返す
        }

        return payload;
    }

    public Uri buildSessionUri(String baseUrl, String projectId, String mediaId) {

        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();

        // The project and media IDs use appendEncodedPath and are not escaped, while the fixed
        // segments are.
        builder.appendPath("projects").appendEncodedPath(projectId)
                .appendPath("medias").appendEncodedPath(mediaId)
                .appendPath("ssai").appendPath("session");

        return builder.build();

    }


    //================================================================================
    // Public method
    //================================================================================
    public SsaiSessionRequest(Looper eventLooper) {
        super(eventLooper);
    }

    @Override
    public ParsingLoadable getLoadable(StreaksApiSettings settings) {
        return createSessionLoadable((MediaApiSettings)settings);
    }

    @Override
    public List parse(Uri uri, InputStream stream) throws IOException {
        try {
            return SsaiSessionResponse.parse(Util.fromUtf8Bytes(Util.toByteArray(stream)));
        } catch (Exception e) {
            throw new IOException("SsaiSessionのパースに失敗しました。", e);
        }
    }

    public ParsingLoadable createSessionLoadable(MediaApiSettings settings) {

        String baseUrl = settings.getBaseUrl();
        if(baseUrl == null) {
            baseUrl = "https://ssai.videoapi.example/v1";
        }

        Uri uri = buildSessionUri(baseUrl, settings.getProjectId(), settings.getMediaId());
        uri = appendParams(uri, settings.getParameters());

        JSONObject body = buildSessionBody(settings.getAccessToken(), settings.getSecretKey(), settings.getCustomParams());

        // The serialized JSON becomes the POST body, and the same query parameters stay on the
        // URI.
        return makePostLoadable(uri.toString(), settings, body.toString());
    }


}

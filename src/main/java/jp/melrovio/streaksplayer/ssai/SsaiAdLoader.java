/*
 * Decides, for a media's current source, whether server-side ad tracking applies, and delivers the
 * result to an AdInfoListener as a media, an ad-info URL and an id. prepare() stores the media,
 * endpoint, user agent and client value in fields that requestSession(), buildAdInfoUrl() and the
 * session callback read later. When there is no source or tracking is off, the listener gets nulls
 * and -1. When the source URL already carries a session parameter, the ad-info URL is built
 * locally. Otherwise a session is requested through StreaksModelRequester and the answer arrives
 * in sessionCallback. release() detaches the callback and drops the listener, after which
 * notifications are discarded.
 */
package jp.melrovio.streaksplayer.ssai;

import android.net.Uri;
import android.text.TextUtils;

import java.util.List;
import java.util.Objects;

import jp.melrovio.streaksplayer.model.STRMedia;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.ssai.api.session.SsaiSessionResponse;
import jp.melrovio.streaksplayer.streaks_api.StreaksModelRequester;
import jp.melrovio.streaksplayer.streaks_api.callbacks.CallbackNotifier;
import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.settings.MediaApiSettings;

/**
 * 広告セッションを生成し、広告情報URLをコールバックで返す。
 * 広告セッション生成の要否は {@link #needsSessionRequest(STRSource)} で判定する。
 */
public class SsaiAdLoader {
    /**
     * Position in the model list from which the session response is read.
     */
    public static final int DEFAULT_INDEX = 0;

    private AdInfoListener listener;
    private STRMedia media;
    /**
     * Source captured by requestSession(); the session callback appends the response's query
     * parameter to it.
     */
    private STRSource currentSource;
    private StreaksModelRequester apiRequest;
    private String baseUrl;
    private String userAgent;
    private String streaksClient;

    public void setListener(AdInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Removes the callback before destroying the requester and clears the listener, so a later
     * response reaches nobody. After release, setListener() must be called again before results
     * from a new prepare() are delivered.
     */
    public void release() {
        if (apiRequest != null) {
            apiRequest.removeCallback(sessionCallback);
            apiRequest.destroy();
            apiRequest = null;
        }
        listener = null;
    }

    /**
     * @param media        ソース設定済みのメディア
     * @param userAgent    HTTPリクエストのUser-Agent
     * @param baseUrl      API endpoint（nullの場合はデフォルト）
     * @param streaksClient APIリクエストに設定するクライアント値
     */
    public void prepare(STRMedia media, String userAgent, String baseUrl, String streaksClient) {
        // Fails fast on a null media before any field is stored.
        com.google.android.exoplayer2.util.Assertions.checkNotNull(media);
        this.baseUrl = baseUrl;
        this.userAgent = userAgent;
        this.streaksClient = streaksClient;
        this.media = media;
        STRSource strSource = media.getCurrentSource();
        if (strSource == null) {
            // No current source, so no tracking is reported at once.
            notifyListener(null, null, -1);
            return;
        }

        // Enable SSAI Tracking.
        if (strSource.isSsaiTrackingEnabled()) {
            // Session Request
            if (needsSessionRequest(strSource)) {
                // Asynchronous path: the listener is notified later from sessionCallback, not from
                // prepare().
                requestSession(media);
                return;
            }
            // The URL already carries a session, so the ad-info URL is derived without a request
            // and the id is -1.
            String adInfoUrl = buildAdInfoUrl(media);
            notifyListener(media, adInfoUrl, -1);
            return;
        }
        notifyListener(null, null, -1);
    }

    /**
     * {@link #prepare(STRMedia, String, String, String)} で広告URL生成やAPIクライアントに使用された値を使用して、広告セッションを生成する。
     */
    private void requestSession(STRMedia media) {
        STRSource strSource = media.getCurrentSource();
        if (strSource == null) {
            notifyListener(null, null, -1);
            return;
        }
        currentSource = strSource;
        // The token comes from the video URL's query. With an empty URL it keeps its initial
        // value, and Uri.getQueryParameter gives null when no token parameter is present.
        String secretKey = "";
        String uriStr = strSource.getVideoUrl();
        if (!TextUtils.isEmpty(uriStr)) {
            secretKey = Uri.parse(uriStr).getQueryParameter("token");
        }
        // A previous requester is detached and destroyed first, so its late answer cannot reach
        // sessionCallback.
        if (apiRequest != null) {
            apiRequest.removeCallback(sessionCallback);
            apiRequest.destroy();
        }
        apiRequest = new StreaksModelRequester();
        apiRequest.addCallback(sessionCallback);
        // Combines the values stored by prepare() with the media's project id, media id and ad
        // fields; the source id is sent as the access token.
        MediaApiSettings apiSettings = new MediaApiSettings.MediaApiSettingsBuilder(null)
                .baseUrl(baseUrl)
                .streaksClient(streaksClient)
                .setProjectId(media.getProjectId())
                .setMediaId(media.getId())
                .setCustomParams(media.getAdFields())
                .setAccessToken(strSource.getSourceId())
                .setSecretKey(secretKey)
                .userAgent(userAgent)
                .build();
        apiRequest.getModel(apiSettings, -1L);
    }

    /**
     * 広告情報URLをリスナーに通知する。
     * 広告セッションが不要な場合や、失敗した場合の通知でもある。
     *
     * @param adInfoUrl null の場合、広告トラッキングを行わない
     */
    private void notifyListener(STRMedia media, String adInfoUrl, int id) {
        // Results are dropped silently when no listener is set, for example after release().
        if (listener == null) {
            return;
        }
        listener.onAdInfoReady(media, adInfoUrl, id);
    }

    /**
     * URL に session クエリパラメーターがなければセッション生成が必要。
     */
    public static boolean needsSessionRequest(STRSource source) {
        // A null source or an empty video URL means no session is requested. Example: a URL ending
        // "?session=abc" returns false, and one ending "?token=x" returns true.
        if (source == null) {
            return false;
        }
        String strUrl = source.getVideoUrl();
        if (TextUtils.isEmpty(strUrl)) {
            return false;
        }
        Uri url = Uri.parse(strUrl);
        return TextUtils.isEmpty(url.getQueryParameter("session"));
    }

    private final StreaksApiCallback.ListCallback sessionCallback = new StreaksApiCallback.ListCallback() {
        @Override
        public void onGetModels(List models) {
            // An empty result, or a source or media that is no longer set, is reported as no
            // tracking.
            if (models.isEmpty() || currentSource == null || media == null) {
                notifyListener(null, null, -1);
                return;
            }
            // Only the first model is used, and it is cast to SsaiSessionResponse.
            SsaiSessionResponse response = (SsaiSessionResponse) models.get(DEFAULT_INDEX);
            currentSource.appendQueryParameter(response.queryParameter);
            // Detaches before notifying, so this callback handles one response per request.
            apiRequest.removeCallback(this);
            notifyListener(media, response.adInfoUrl, response.id);
        }

        @Override
        public void onGetModel(String json) {
            // Hands the raw JSON to CallbackNotifier together with this callback.
            CallbackNotifier.notifyModel(this, json);
        }

        @Override
        public void onGetModelFailed(Exception exception) {
            Objects.toString(exception);
            // On failure the callback is detached and no tracking is reported, with id -1.
            apiRequest.removeCallback(this);
            notifyListener(null, null, -1);
        }
    };

    /**
     * Reached only from prepare(), when the source URL has a session parameter. Example: base B,
     * project p1, media m1 and a source query of session=abc&x=1 give
     * B/projects/p1/medias/m1/ssai/ad_info?session=abc&x=1.
     */
    private String buildAdInfoUrl(STRMedia media) {
        // Falls back to a built-in endpoint when prepare() received a null baseUrl.
        final Uri baseUri = Uri.parse(baseUrl != null ? baseUrl : "https://ssai.api.video-platform.example/v1");
        Uri.Builder builder = baseUri.buildUpon()
                .appendPath("projects")
                .appendPath(media.getProjectId())
                .appendPath("medias")
                .appendPath(media.getId())
                .appendPath("ssai")
                .appendPath("ad_info");

        STRSource strSource = media.getCurrentSource();
        if (strSource != null) {
            String queryPart = Uri.parse(strSource.getVideoUrl()).getEncodedQuery();
            // The source query is copied in its encoded form and replaces any query already on the
            // base URL.
            builder.encodedQuery(queryPart);
        }
        return builder.toString();
    }

    /**
     * The id is -1 on every path except a successful session response, where it is taken from that
     * response.
     */
    public interface AdInfoListener {
        /**
         * @param strMedia  ソース設定済みのメディア
         * @param adInfoUrl 広告情報URL。null の場合、広告トラッキングを行わない
         * @param id        セッション応答から得た値。なければ -1
         */
        void onAdInfoReady(STRMedia strMedia, String adInfoUrl, int id);
    }
}

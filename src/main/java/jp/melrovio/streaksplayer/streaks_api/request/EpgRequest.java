/*
 * Builds and parses the EPG request. getLoadable casts the settings to EPGSettings and uses a
 * built-in base URL when none is set. It takes the channel programs path when a channel ID is
 * present and the EPG events path otherwise, appends the query parameters and makes a GET
 * loadable. parse reads the whole response as UTF-8 text and hands it to STREPG.parse.
 */
package jp.melrovio.streaksplayer.streaks_api.request;

import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.io.InputStream;

import jp.melrovio.streaksplayer.model.STREPG;
import jp.melrovio.streaksplayer.streaks_api.settings.EPGSettings;
import jp.melrovio.streaksplayer.streaks_api.settings.StreaksApiSettings;

public class EpgRequest extends ApiRequest {

    /**
     * EPGの設定のみのUriを構築します。
     *
     * @param projectId プロジェクトID
     * @param epgId  EPG ID
     * @return URL構築済みのURI
     */
    public Uri buildEpgEventsUri(String baseUrl, String projectId, String epgId) {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        builder.appendPath("projects").appendPath(projectId);
        // For example, project p and EPG e give base/projects/p/epgs/e/3days_events, with each
        // segment escaped by appendPath.
        builder.appendPath("epgs").appendPath(epgId).appendPath("3days_events");

        return builder.build();
    }
    /**
     * EPGの設定とチャンネルIDのUriを構築します。
     *
     * @param projectId プロジェクトID
     * @param channelId チャンネルID
     * @return URL構築済みのURI
     */
    public Uri buildEpgProgramsUri(String baseUrl, String projectId, String channelId) {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        builder.appendPath("projects").appendPath(projectId);
        builder.appendPath("channels").appendPath(channelId).appendPath("3days_programs");

        return builder.build();
    }

    /**
     *
     * チャンネルIDが指定された場合はbuildEpgProgramsUriを、
     * チャンネルIDが無かった場合はbuildEpgEventsUriを呼びます。
     */
    public Uri buildEpgUri(String baseUrl, String projectId, String epgId, String channelId) {
        // A null or empty channel ID falls back to the events path, so epgId is used only in that
        // case.
        if(!TextUtils.isEmpty(channelId)) {
            return buildEpgProgramsUri(baseUrl, projectId, channelId);
        } else {
            return buildEpgEventsUri(baseUrl, projectId, epgId);
        }
    }

    public EpgRequest(Looper eventLooper) {
        super(eventLooper);
    }

    @Override
    public ParsingLoadable getLoadable(StreaksApiSettings settings) {
        // Settings of any type other than EPGSettings throw ClassCastException here.
        return createEpgLoadable((EPGSettings) settings);
    }

    public ParsingLoadable createEpgLoadable(EPGSettings settings) {
        String baseUrl = settings.getBaseUrl();
        if(baseUrl == null) {
            baseUrl = "https://epg.videoapi.example/v1";
        }

        Uri uri = buildEpgUri(baseUrl, settings.getProjectId(), settings.getEpgId(), settings.getChannelId());
        uri = appendParams(uri, settings.getParameters());

        return makeGetLoadable(uri.toString(), settings);

    }


    @Override
    public STREPG parse(Uri uri, InputStream stream) throws IOException {
        try {
            // Any exception while reading or parsing becomes a plain IOException, which
            // LoadErrorPolicy treats as retryable.
            return STREPG.parse(Util.fromUtf8Bytes(Util.toByteArray(stream)));
        } catch (Exception e) {
            throw new IOException("STREPGのパースに失敗しました。", e);
        }
    }
}

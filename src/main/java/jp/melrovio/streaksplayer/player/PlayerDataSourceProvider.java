package jp.melrovio.streaksplayer.player;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

/**
 * Builds the data sources and media source factories a session's players load through, all with
 * the session's user agent. The params adapter gives the session's playback params; no source
 * built here depends on them.
 */
public class PlayerDataSourceProvider {
    public interface PlaybackParamAdapter {
        @NonNull
        PlaybackParams getPlaybackParams();
    }

    private final String userAgent;
    private final Context context;

    public PlayerDataSourceProvider(String userAgent, Context context, PlaybackParamAdapter paramAdapter) {
        this.userAgent = userAgent;
        this.context = context;
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory() {
        return buildDefaultHttpDataSourceFactory();
    }

    public DefaultHttpDataSource.Factory buildDefaultHttpDataSourceFactory() {
        return new DefaultHttpDataSource.Factory().setUserAgent(userAgent).setAllowCrossProtocolRedirects(true);
    }

    /**
     * Reads local files (downloaded media) as well as network URLs; offline media is read from
     * its download folder by path, so the flag and asset id need nothing more here.
     */
    public DataSource.Factory buildDefaultDataSourceFactory(boolean offline, String assetId) {
        return new DefaultDataSource.Factory(context, buildHttpDataSourceFactory());
    }

    public MediaSource.Factory createAdMediaSourceFactory() {
        return new DefaultMediaSourceFactory(buildDefaultDataSourceFactory(false, null));
    }
}

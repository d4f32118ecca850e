/*
 * The tracker owns one searcher for DATERANGE tags with newOnly set and turns each tag it reports
 * into an STRMeta for the listener. playlistParserFactory wraps ExoPlayer's default parsers so
 * that the text of each parsed media playlist is also handed, under its URI, to the given
 * searchers. The tracker's searcher must be in that list to see anything. Tags are forwarded only
 * while setPlayer holds a non-null player.
 */
package jp.melrovio.streaksplayer.hls;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParserFactory;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.Util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import jp.melrovio.streaksplayer.model.DateRangeParams;
import jp.melrovio.streaksplayer.model.STRMeta;

/**
 * Finds the EXT-X-DATERANGE tags of the HLS playlists a player loads and reports each new one as
 * metadata while a player is set.
 */
public class STRHlsTracker {
    public interface DateRangeListener {
        void onDateRangeDetect(STRMeta metadata);
    }

    private final DateRangeListener listener;
    private final STRHlsTagSearcher tagSearcher;
    @Nullable
    private volatile ExoPlayer player;

    public STRHlsTracker(DateRangeListener listener) {
        this.listener = listener;
        this.tagSearcher = new STRHlsTagSearcher(new String[]{"#EXT-X-DATERANGE"}, true, this::onTagsFound);
    }

    private void onTagsFound(List<String> tags) {
        // The searcher has already stored the tags dropped here, so they are not reported again
        // once a player is set.
        if (player == null) return;
        for (String tag : tags) {
            listener.onDateRangeDetect(new STRMeta(new DateRangeParams(tag)));
        }
    }

    public void setPlayer(@Nullable ExoPlayer player) {
        this.player = player;
    }

    public STRHlsTagSearcher getTagSearcher() {
        return tagSearcher;
    }

    public void release() {
        // Only the player is cleared; the searcher keeps its stored lines and segments.
        this.player = null;
    }

    /**
     * A playlist parser factory that hands the text of every media playlist to the searchers
     * before ExoPlayer's own parser reads it.
     */
    public static HlsPlaylistParserFactory playlistParserFactory(List<STRHlsTagSearcher> searchers) {
        DefaultHlsPlaylistParserFactory factory = new DefaultHlsPlaylistParserFactory();
        return new HlsPlaylistParserFactory() {
            @Override
            public ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser() {
                return searching(factory.createPlaylistParser());
            }

            @Override
            public ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser(HlsMultivariantPlaylist multivariantPlaylist, @Nullable HlsMediaPlaylist previousMediaPlaylist) {
                return searching(factory.createPlaylistParser(multivariantPlaylist, previousMediaPlaylist));
            }

            private ParsingLoadable.Parser<HlsPlaylist> searching(ParsingLoadable.Parser<HlsPlaylist> parser) {
                return (Uri uri, java.io.InputStream inputStream) -> {
                    // The whole stream is read into memory so the same bytes feed both the parser
                    // and the searchers.
                    byte[] data = Util.toByteArray(inputStream);
                    HlsPlaylist playlist = parser.parse(uri, new ByteArrayInputStream(data));
                    // Multivariant playlists are parsed and returned but never searched.
                    if (playlist instanceof HlsMediaPlaylist) {
                        String text = new String(data, StandardCharsets.UTF_8);
                        for (STRHlsTagSearcher searcher : searchers) {
                            // The URI string keys each rendition's playlist history separately in
                            // the searcher.
                            searcher.search(uri.toString(), text);
                        }
                    }
                    return playlist;
                };
            }
        };
    }
}

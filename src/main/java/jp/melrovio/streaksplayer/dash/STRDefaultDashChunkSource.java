/*
 * Factory builds ExoPlayer's default chunk source factory from the given data source factory and
 * passes every createDashChunkSource call on to it. setDashSkipOption only stores the option on
 * the factory and returns the same factory, so it can be chained while the media source is being
 * built.
 */
package jp.melrovio.streaksplayer.dash;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.exoplayer2.source.dash.BaseUrlExclusionList;
import com.google.android.exoplayer2.source.dash.DashChunkSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.dash.PlayerEmsgHandler;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.CmcdConfiguration;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.LoaderErrorThrower;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.List;

import jp.melrovio.streaksplayer.model.DashSkipOption;

/**
 * The SDK's DASH chunk source: ExoPlayer's default one, carrying the session's skip option. The
 * public chunk source loads every chunk, so the option changes nothing yet.
 */
public class STRDefaultDashChunkSource {
    /**
     * Implements ExoPlayer's factory interface, so it can stand wherever a DashChunkSource.Factory
     * is expected, such as in a DASH media source factory.
     */
    public static final class Factory implements DashChunkSource.Factory {
        private final DefaultDashChunkSource.Factory factory;
        private DashSkipOption dashSkipOption;

        /**
         * The wrapped factory is created once here and reused for every chunk source this factory
         * creates.
         */
        public Factory(DataSource.Factory dataSourceFactory) {
            this.factory = new DefaultDashChunkSource.Factory(dataSourceFactory);
        }

        /**
         * Returns this so calls can be chained; a later call replaces the earlier option.
         */
        public Factory setDashSkipOption(@Nullable DashSkipOption dashSkipOption) {
            this.dashSkipOption = dashSkipOption;
            return this;
        }

        @Override
        public DashChunkSource createDashChunkSource(LoaderErrorThrower manifestLoaderErrorThrower, DashManifest manifest, BaseUrlExclusionList baseUrlExclusionList, int periodIndex, int[] adaptationSetIndices, ExoTrackSelection trackSelection, int type, long elapsedRealtimeOffsetMs, boolean enableEventMessageTrack, List<Format> closedCaptionFormats, @Nullable PlayerEmsgHandler.PlayerTrackEmsgHandler playerEmsgHandler, @Nullable TransferListener transferListener, PlayerId playerId, @Nullable CmcdConfiguration cmcdConfiguration) {
            // All fourteen arguments pass through unchanged and in the same order, so the chunk
            // source returned is exactly what the default factory builds for them.
            return factory.createDashChunkSource(manifestLoaderErrorThrower, manifest, baseUrlExclusionList, periodIndex, adaptationSetIndices, trackSelection, type, elapsedRealtimeOffsetMs, enableEventMessageTrack, closedCaptionFormats, playerEmsgHandler, transferListener, playerId, cmcdConfiguration);
        }
    }
}

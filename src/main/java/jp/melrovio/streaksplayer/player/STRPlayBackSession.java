/*
 * Runs one playback session on a single looper thread. It builds ExoPlayer instances with
 * track-selection, buffering and audio settings, wraps them in a SinglePlayer or in a
 * CompositeVideoPlayer2 with a separate ad player, and turns the current STRSource of an STRMedia
 * into an HLS, DASH, SmoothStreaming or progressive MediaSource, adding DRM, side-loaded WebVTT
 * subtitles and IMA client-side ads where configured. Callbacks from the players, analytics, DRM,
 * ads, HLS date ranges and the composite player are translated into STRPlayerListener calls and
 * LifecycleEvent values. Errors pass through a fixed recovery chain before an error event is sent:
 * behind-live-window reloads, one text-track re-enable, delayed retries driven by handler
 * messages, and fallback to the media's next source. Reloads and fallbacks release the player and
 * prepare again from resumeState, a (playWhenReady, position) pair that prepareMedia consumes and
 * the READY state clears.
 */
package jp.melrovio.streaksplayer.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.UiElement;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.StreaksExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.StreaksPlaybackException;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.analytics.PlaybackStatsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.StreaksDefaultDrmSessionManager;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.StreaksTextNextTrackIndexException;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.StreaksAdsMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.melrovio.streaksplayer.STRC;
import jp.melrovio.streaksplayer.dash.STRDefaultDashChunkSource;
import jp.melrovio.streaksplayer.download.db.STRKeyData;
import jp.melrovio.streaksplayer.download.db.STRMediaData;
import jp.melrovio.streaksplayer.drm.OfflineDrmCallback;
import jp.melrovio.streaksplayer.enums.DeliveryMethod;
import jp.melrovio.streaksplayer.enums.DrmType;
import jp.melrovio.streaksplayer.enums.LifecycleEvent;
import jp.melrovio.streaksplayer.hls.STRHlsTracker;
import jp.melrovio.streaksplayer.imaad.AdStateListener;
import jp.melrovio.streaksplayer.imaad.STRAdLoadException;
import jp.melrovio.streaksplayer.model.DashSkipOption;
import jp.melrovio.streaksplayer.model.STRAd;
import jp.melrovio.streaksplayer.model.STREPG;
import jp.melrovio.streaksplayer.model.STREPGEvent;
import jp.melrovio.streaksplayer.model.STRFormat;
import jp.melrovio.streaksplayer.model.STRMedia;
import jp.melrovio.streaksplayer.model.STRMeta;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.model.STRSwitchableTrackGroup;
import jp.melrovio.streaksplayer.model.STRTrackGroupArray;
import jp.melrovio.streaksplayer.model.STRTracks;
import jp.melrovio.streaksplayer.monitor.DefaultInfoAdapter;
import jp.melrovio.streaksplayer.monitor.MediaSourceListener;
import jp.melrovio.streaksplayer.monitor.MonitorLoader;
import jp.melrovio.streaksplayer.monitor.MonitorManager;
import jp.melrovio.streaksplayer.player.inner.LiveEdgeChecker;
import jp.melrovio.streaksplayer.ssai.SsaiAdLoader;
import jp.melrovio.streaksplayer.streaks_api.STREpgPoller;
import jp.melrovio.streaksplayer.streaks_api.TracksChecker;
import jp.melrovio.streaksplayer.streaks_api.TracksCheckerImpl;
import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.settings.EPGSettings;
import jp.melrovio.streaksplayer.subtitle.STRSubtitleView;
import jp.melrovio.streaksplayer.trackselection.STRSwitchableTrackHelper;
import jp.melrovio.streaksplayer.trackselection.STRTrackSelection;
import jp.melrovio.streaksplayer.util.STRAdUtil;
import jp.melrovio.streaksplayer.util.STRPlayerUtil;
import jp.melrovio.streaksplayer.util.STRUtil;

public class STRPlayBackSession implements Handler.Callback, PlayerDataSourceProvider.PlaybackParamAdapter {
    public static final String TAG;
    /**
     * Player build settings, kept after initPlayer so that each setter below can both store its
     * value here and push it to the live track selector, and a rebuilt player picks the value up
     * again. A full release sets this to null.
     */
    private PlayerParams playerParams;
    /**
     * Created lazily by getPlaybackParams. The READY state clears its startPositionMs, so later
     * reloads of a started stream do not jump back to the first start position.
     */
    private PlaybackParams playbackParams;
    /**
     * Client-side ad settings. adUri and adLayout decide whether wrapWithAdsMediaSource adds ads,
     * and reload and fallback call skipPreRoll(true) on it once playback has started.
     */
    private AdParams adParams;
    /**
     * IMA loader reused across prepares while the ad URI stays the same. releasePlayer only
     * detaches it from the player; releaseAdsLoader disposes of it.
     */
    private ImaAdsLoader adsLoader;
    /**
     * Pending (playWhenReady, positionMs) applied by the next prepareMedia. reload and fallback
     * set it, play and pause rewrite its flag, and READY clears it. A negative position keeps the
     * configured start position.
     */
    private Pair<Boolean, Long> resumeState;
    /**
     * Rebuilt for every HLS media source. Its tag searcher goes into the playlist parser so that
     * date ranges reach hlsListener.
     */
    private STRHlsTracker hlsTracker;
    private LiveEdgeChecker liveEdgeChecker;
    /**
     * Last content-player state seen by playerListener. checkBufferEmpty reads it, and the READY
     * branch compares against it so that LIKELY_TO_KEEP_UP follows only a buffering state.
     */
    private int playbackState;
    private boolean playWhenReady;
    /**
     * Created by startEpgPolling and destroyed by releasePlayer, so each prepare can start a fresh
     * poller.
     */
    private STREpgPoller epgPoller;
    /**
     * Created lazily by getTracksChecker and destroyed by releasePlayer.
     */
    private TracksCheckerImpl tracksChecker;
    /**
     * Null before initPlayer and after releasePlayer. The getters below return 0, 0.0, false or
     * null while it is null.
     */
    private PlayerWrapper playerWrapper;
    /**
     * Last timeline delivered with reason 1. It is passed with period to the wrapper's completion
     * checks.
     */
    private Timeline timeline;
    private STRSubtitleView subtitleView;
    private STRMedia media;
    private STRSource source;
    private STRSwitchableTrackHelper trackSelectionHelper;
    /**
     * Last volume reported by the analytics listener. initPlayer resets it to 1.0.
     */
    private float volume;
    /**
     * Built once by getBandwidthMeter and handed to every player built afterwards, so bandwidth
     * estimates carry across reloads and fallbacks.
     */
    private BandwidthMeter bandwidthMeter;
    /**
     * Built by setupDrm each time a media source is created and set to null by releasePlayer. The
     * factory provider lambdas read it when the library asks for it.
     */
    private StreaksDefaultDrmSessionManager drmSessionManager;
    /**
     * maxRetryCount, retryDelayMs and bufferingTimeoutMs are copied from PlayerParams in
     * configurePlayer. setRetryParams can change the first two until the next player build
     * overwrites them.
     */
    private int maxRetryCount;
    private long retryDelayMs;
    private long bufferingTimeoutMs;
    /**
     * Set to true the first time the content player is playing; together with adStarted it decides
     * whether resumes use the live position and whether pre-roll ads are skipped on reload.
     */
    private boolean hasStarted = false;
    /**
     * Set to true the first time the composite ad player is playing. Only a full release or
     * reprepare sets it back to false.
     */
    private boolean adStarted = false;
    /**
     * Reloads made after BehindLiveWindowException since the last READY state.
     */
    private int seekBackRetries = 0;
    /**
     * Delayed retries scheduled since the last cancelRetry; scheduleRetry stops once this reaches
     * maxRetryCount.
     */
    private int retryAttempts = 0;
    /**
     * Ad URI the current adsLoader was built for. A different URI forces wrapWithAdsMediaSource to
     * build a new loader.
     */
    private String lastAdUrl = null;
    /**
     * Playback time counted before the current player. getPlaybackOffset adds it to the stats
     * listener's total play time.
     */
    private long lastPositionMs = 0L;
    /**
     * Set by release and cleared by initPlayerWithParams. While set, prepareMedia and fallback do
     * nothing and only TERMINATE is dispatched.
     */
    private boolean released = false;
    /**
     * Set when an error arrives while an ad plays and fallback is possible. updateFromPlayState
     * runs the fallback once the content player is idle with playWhenReady, and clears the flag in
     * any other state.
     */
    private boolean pendingFallback = false;
    /**
     * Lets tryRecoverTextTrack act once. releasePlayer, reprepare and setSwitchableTrackGroups
     * reset it.
     */
    private boolean textTrackRetried = false;
    /**
     * External EPG listeners. Polling starts only once at least one is registered, and epgCallback
     * fans each poller result out to all of them.
     */
    private final CopyOnWriteArrayList<StreaksApiCallback.EPGCallback> epgCallbacks = new CopyOnWriteArrayList<>();
    /**
     * contentComplete and allComplete make CONTENT_COMPLETE and ALL_COMPLETE fire once each, until
     * canResetCompleteFlag lets them be cleared again.
     */
    boolean contentComplete = false;
    boolean allComplete = false;
    /**
     * Set after the first off-thread call seen by assertOnPlaybackThread.
     */
    private boolean threadWarned = false;
    private final Context context;
    private final String userAgent;
    /**
     * READY is dispatched once, for the first frame from either the content or the ad player. Only
     * a full release resets this.
     */
    private boolean firstFrameRendered;
    /**
     * Copy-on-write, so each dispatch loop walks a snapshot and listeners added or removed during
     * a callback do not disturb it.
     */
    private final CopyOnWriteArrayList<STRPlayerListener> listeners;
    /**
     * Receives play, pause, seek and rate calls with wall-clock timestamps. It holds the monitor,
     * when one exists, and the current LiveEdgeChecker.
     */
    private final List<MediaSourceListener> monitorListeners;
    private final String sessionId;
    /**
     * Bound to the session looper with this class as its callback. It carries posted callbacks
     * plus the delayed retry and buffering-timeout messages that handleMessage handles.
     */
    private final Handler handler;
    /**
     * period and window are scratch objects reused for timeline queries, not per-call allocations.
     */
    private final Timeline.Period period;
    private final Timeline.Window window;
    /**
     * Null when monitoring was not enabled in the constructor, or after releaseMonitor.
     */
    private MonitorManager monitorLoader;
    /**
     * Builds the HTTP, default and ad data-source factories. It reads playback params back through
     * this session, which is its PlaybackParamAdapter.
     */
    private final PlayerDataSourceProvider dataSourceProvider;

    static {
        TAG = "STRPlayBackSession";
    }

    /**
     * Starts the EPG poller only when callbacks exist, no poller runs, a player exists, the media
     * type is "linear" with a non-empty project id, and the current source names an EPG or a
     * channel. Otherwise it does nothing, and a later call from prepareMedia or addEpgCallback can
     * try again.
     */
    private void startEpgPolling() {
        if (!this.epgCallbacks.isEmpty() && this.epgPoller == null) {
            STRMedia currentMedia = getMedia();
            if (this.playerWrapper != null && currentMedia != null && TextUtils.equals(currentMedia.getType(), "linear")
                    && !TextUtils.isEmpty(currentMedia.getProjectId())) {
                STRSource currentSource = this.getCurrentSource();
                if (currentSource != null && (!TextUtils.isEmpty(currentSource.getEpg()) || !TextUtils.isEmpty(currentSource.getChannel()))) {
                    this.epgPoller = new STREpgPoller();
                    this.epgPoller.setVideoPlayer(this.playerWrapper);
                    this.epgPoller.addCallback(epgCallback);
                    // The settings carry the user agent, project id and the source's EPG and
                    // channel ids; 30000 ms is passed as the repeat argument of getRepeatedly.
                    this.epgPoller.getRepeatedly(new EPGSettings.Builder(this.context).userAgent(this.userAgent).projectId(currentMedia.getProjectId()).epgId(currentSource.getEpg()).channelId(currentSource.getChannel()).build(), 30000L);
                }
            }
        }
    }

    /**
     * Each limit from playerParams is applied only when it is positive, so zero or negative values
     * leave the library defaults in place.
     */
    private Pair<ExoPlayer, DefaultTrackSelector> buildExoPlayer(PlayerParams playerParams) {
        assertOnPlaybackThread();

        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this.context, new STRTrackSelection.Factory());
        DefaultTrackSelector.Parameters.Builder parameters = trackSelector.getParameters().buildUpon();
        if (playerParams.maxVideoBitrate > 0)
            parameters.setMaxVideoBitrate(playerParams.maxVideoBitrate);
        if (playerParams.minVideoBitrate > 0)
            parameters.setMinVideoBitrate(playerParams.minVideoBitrate);
        // Size limits need both dimensions positive; for example maxVideoWidth 1280 with
        // maxVideoHeight 0 sets no maximum size at all.
        if (playerParams.maxVideoWidth > 0 && playerParams.maxVideoHeight > 0)
            parameters.setMaxVideoSize(playerParams.maxVideoWidth, playerParams.maxVideoHeight);
        if (playerParams.minVideoWidth > 0 && playerParams.minVideoHeight > 0)
            parameters.setMinVideoSize(playerParams.minVideoWidth, playerParams.minVideoHeight);
        if (playerParams.maxVideoFrameRate > 0)
            parameters.setMaxVideoFrameRate(playerParams.maxVideoFrameRate);
        // An empty MIME list leaves the selector's own preference.
        if (!playerParams.preferredVideoMimeTypes.isEmpty())
            parameters.setPreferredVideoMimeTypes((String[]) playerParams.preferredVideoMimeTypes.toArray(new String[0]));
        if (playerParams.maxAudioBitrate > 0)
            parameters.setMaxAudioBitrate(playerParams.maxAudioBitrate);
        if (playerParams.maxAudioChannelCount > 0)
            parameters.setMaxAudioChannelCount(playerParams.maxAudioChannelCount);
        if (playerParams.viewportWidth > 0 && playerParams.viewportHeight > 0)
            parameters.setViewportSize(playerParams.viewportWidth, playerParams.viewportHeight, playerParams.viewportOrientationMayChange);
        // Tunneling, force-lowest-bitrate, preferred languages and the text-disabled flag are
        // always written, even when they hold default values.
        parameters.setTunnelingEnabled(playerParams.tunnelingEnabled);
        // The preferred decoding, ACPA and live-edge options are kept in playerParams only: the
        // public track selector has no such settings.
        parameters.setForceLowestBitrate(playerParams.forceLowestBitrate)
                .setPreferredTextLanguage(playerParams.preferredTextLanguage).setPreferredAudioLanguage(playerParams.preferredAudioLanguage)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, playerParams.textRendererDisabled);
        trackSelector.setParameters(parameters);

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this.context);
        if (playerParams.forceAsyncQueueing)
            renderersFactory.forceEnableMediaCodecAsynchronousQueueing();
        if (playerParams.rendererModeEnabled)
            renderersFactory.setExtensionRendererMode(playerParams.rendererMode);

        // The shared bandwidth meter is reused here, so a rebuilt player starts from the previous
        // estimate.
        ExoPlayer.Builder builder = new ExoPlayer.Builder(this.context, renderersFactory).setTrackSelector(trackSelector).setBandwidthMeter(this.getBandwidthMeter(playerParams));
        // The load control is replaced only when min or max buffer is set. Unset values then take
        // 50000, 50000 (or min buffer if larger), 2500 and 5000 ms. For example, maxBufferMs 80000 alone gives min 50000,
        // max 80000, 2500 and 5000.
        if (playerParams.minBufferMs > 0 || playerParams.maxBufferMs > 0) {
            DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
            int minBufferMs = playerParams.minBufferMs > 0 ? playerParams.minBufferMs : 50000;
            int maxBufferMs = playerParams.maxBufferMs > 0 ? playerParams.maxBufferMs : Math.max(50000, minBufferMs);
            int bufferForPlaybackMs = playerParams.bufferForPlaybackMs > 0 ? playerParams.bufferForPlaybackMs : 2500;
            int bufferForPlaybackAfterRebufferMs = playerParams.bufferForPlaybackAfterRebufferMs > 0 ? playerParams.bufferForPlaybackAfterRebufferMs : 5000;
            loadControlBuilder.setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs);
            builder.setLoadControl(loadControlBuilder.build());
        }

        builder.setHandleAudioBecomingNoisy(playerParams.handleAudioBecomingNoisy);
        // Builds the player on the session looper, so its listener callbacks arrive on the same
        // thread as the handler messages.
        builder.setLooper(this.getPlaybackLooper());
        ExoPlayer exoPlayer = builder.build();
        // A subtitle view is replaced only when one is supplied, so a view given earlier through
        // setSubtitleView survives a rebuild without one.
        STRSubtitleView subtitleSourcePlayerView = playerParams.subtitleView;
        if (subtitleSourcePlayerView != null) {
            this.subtitleView = subtitleSourcePlayerView;
        }

        // Each built player, content or ad, gets its own EventLogger.
        exoPlayer.addAnalyticsListener(new EventLogger());
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();
        // The player manages audio focus only when handleAudioFocus is set; the attributes always
        // describe media usage with movie content.
        exoPlayer.setAudioAttributes(audioAttributes, playerParams.handleAudioFocus);
        return Pair.create(exoPlayer, trackSelector);
    }

    /**
     * This and the other DRM provider methods all return the field as it is when the media source
     * asks, that is the manager that setupDrm left for this source.
     */
    private DrmSessionManager getDrmSessionManager(MediaItem mediaItem) {
        return this.drmSessionManager;
    }

    /**
     * Marks the current source as failed, takes the media's next source and prepares it from the
     * same play state and position. Returns false when the session is released, when no next
     * source exists, or when no player exists.
     */
    private boolean switchToFallbackSource() {
        this.pendingFallback = false;
        String previousUrl = this.source.getVideoUrl();
        // After setError the media reports its next usable source as current, so the lookup below
        // yields the fallback or null.
        this.media.setError(this.source);
        STRSource fallbackSource = this.media.getCurrentSource();
        // The source is already marked as failed even when a released session returns here.
        if (this.released) {
            return false;
        }
        if (fallbackSource == null || this.playerWrapper == null) {
            // Listeners hear of a failed fallback through a null fallback URL.
            this.notifyFallBackExecuted(previousUrl, null);
            return false;
        }
        this.source = fallbackSource;
        // getPlaybackOffset returns lastPositionMs unchanged while a resumeState is pending, so
        // chained fallbacks do not count the same time twice.
        this.lastPositionMs = this.getPlaybackOffset();
        Pair<Boolean, Long> fallbackResumeState = this.resumeState;
        // A pending resumeState wins over the live player state, so a fallback during a reload
        // keeps the reload's target. Otherwise the current flag and position are used.
        boolean playWhenReady = (fallbackResumeState != null ? fallbackResumeState.first : this.shouldPlayWhenReady());
        Pair<Boolean, Long> second = this.resumeState;
        long offset = (second != null ? second.second : this.getResumePosition());
        // Once content or an ad has played, the pre-roll is skipped so that the fallback source
        // does not show it again.
        if (this.hasStarted || this.adStarted) {
            if (this.adParams != null) {
                this.adParams.skipPreRoll(true);
            }
        }
        // The play state and offset must be read before this release, because it sets
        // playerWrapper to null.
        this.releasePlayer(false);
        // Resets the retry budget and drops any pending retry, so the new source starts with full
        // retries.
        this.cancelRetry();
        if (this.resumeState == null) {
            this.resumeState = Pair.create(playWhenReady, offset);
        }
        this.notifyFallBackExecuted(previousUrl, this.source.getVideoUrl());
        // playerWrapper is null after the release, so prepareMedia builds a new player for the
        // fallback source.
        this.prepareMedia();
        return true;
    }

    /**
     * In READY, if the playback position is within 1000 ms of the buffered position, BUFFER_EMPTY
     * is sent. For example position 20000 with buffered 20500 differ by 500 and fire it; buffered
     * 25000 does not.
     */
    private void checkBufferEmpty() {
        if (this.playbackState != 3) {
            return;
        }
        if (Math.abs(this.getPlayerPosition() - this.getVideoPosition()) < 1000L) {
            this.dispatchLifecycleEvent(LifecycleEvent.BUFFER_EMPTY);
        }
    }

    private void seekToDefaultPosition() {
        if (this.playerWrapper == null) {
            return;
        }
        this.playerWrapper.seekToDefaultPosition();
    }

    /**
     * For a composite player, live ad positions are reported when non-empty, then per-group times
     * and played flags when the playing status has at least one time. For a single player the ad
     * groups are read from the current window and period and reported only when there is at least
     * one group.
     */
    private void notifyAdStatus() {
        if (this.playerWrapper instanceof CompositeVideoPlayer2) {
            long[][] adPositions = ((CompositeVideoPlayer2) this.playerWrapper).getAdPositions();
            if (adPositions != null && adPositions.length != 0) {
                for (STRPlayerListener listener : this.listeners) {
                    listener.notifyLiveAdStatus(adPositions);
                }
            }
            Pair adPlayingStatus = ((CompositeVideoPlayer2) this.playerWrapper).getAdPlayingStatus();
            if (adPlayingStatus == null) {
                return;
            }
            if (((long[]) adPlayingStatus.first).length <= 0) {
                return;
            }
            for (STRPlayerListener listener : this.listeners) {
                long[] adTimes = (long[]) adPlayingStatus.first;
                listener.notifyAdStatus(adTimes, (boolean[]) adPlayingStatus.second, adTimes.length);
            }
        } else {
            STRPlayerUtil.AdStatus status = STRPlayerUtil.updateAdStatus(this.playerWrapper, this.window, this.period);
            if (status == null || status.adGroupCount <= 0) {
                return;
            }
            for (STRPlayerListener listener : this.listeners) {
                listener.notifyAdStatus(status.adGroupTimesMs, status.playedAdGroups, status.adGroupCount);
            }
        }
    }

    /**
     * Builds and starts the media source for the current source. It creates a player if needed,
     * picks autoplay and start position, and hands off to the composite player's setup on its
     * first use.
     */
    private void prepareMedia() {
        String playbackUrl;
        if (this.released) {
            return;
        }
        assertOnPlaybackThread();
        PlaybackParams playbackParams = this.getPlaybackParams();
        Objects.toString(playbackParams);
        Objects.toString(resumeState);
        Assertions.checkNotNull(this.media, "動画データがセットされていません。setMediaを使用してセットしてください。");
        // The player is built lazily on the first prepare and after each release.
        if (this.playerWrapper == null) {
            this.initPlayer(this.playerParams);
        }
        boolean shouldAutoPlay = this.getPlaybackParams().autoPlay;
        Long resumePositionMs = this.getPlaybackParams().startPositionMs;
        // A complete resumeState overrides the params. With autoPlay true and startPositionMs
        // 10000, resumeState (false, 42000) prepares paused at 42000, while (true, -1) plays from
        // 10000 because a negative position is ignored.
        if (this.resumeState != null && this.resumeState.first != null && this.resumeState.second != null) {
            shouldAutoPlay = this.resumeState.first;
            Long resumeStateSecond = this.resumeState.second;
            if (0L <= resumeStateSecond) {
                resumePositionMs = resumeStateSecond;
            }
        }
        // A composite player that still needs setup receives the media and returns here; its
        // onSetupFinish callback later calls setMedia and prepareMedia again.
        if (this.playerWrapper instanceof CompositeVideoPlayer2 && ((CompositeVideoPlayer2) this.playerWrapper).needSetUp()) {
            ((CompositeVideoPlayer2) this.playerWrapper).setup(this.media, this.userAgent, this.adParams, shouldAutoPlay);
            return;
        }
        if (this.source != null) {
            this.notifyCurrentMediaSet(this.source);
            // Offline media play from the download folder. For asset id a1 over HLS without a
            // download path the URL is the app files dir plus /STRMovieFileDir/a1/index.m3u8. A
            // method other than HLS or DASH gives an empty file name, so the folder itself.
            if (this.media.isOfflinePlay()) {
                String fileName;
                switch (this.source.getDeliveryMethod()) {
                    case HLS:
                        fileName = "index.m3u8";
                        break;
                    case MPEG_DASH:
                        fileName = "index.mpd";
                        break;
                    default:
                        fileName = "";
                }
                String downloadPath = STRMediaData.getInstance().getDownloadPath(this.context, this.media.getAssetId());
                String basePath = !TextUtils.isEmpty(downloadPath) ? downloadPath + "/STRMovieFileDir/" + this.media.getAssetId() : this.context.getFilesDir() + "/STRMovieFileDir/" + this.media.getAssetId();
                playbackUrl = new File(basePath, fileName).getPath();
            } else {
                // The online URL is read from the media's current source rather than from
                // this.source.
                playbackUrl = this.media.getCurrentSource().getVideoUrl();
            }
            STRSource preparedSource = this.source;
            MediaSource contentSource = this.createMediaSource(Uri.parse(playbackUrl), this.source.getDeliveryMethod());
            // createMediaSource returns null when a DRM failure switched sources under it; this
            // identity check stops this outer call from preparing over the newer source.
            if (this.source != preparedSource) {
                return;
            }
            MediaSource mediaSource = this.withSubtitles(contentSource);
            // DRM session events are delivered through the handler, so drmListener runs on the
            // session thread.
            mediaSource.addDrmEventListener(this.handler, this.drmListener);
            this.startEpgPolling();
            // On a single player, client-side ads wrap the source when configured, and the IMA
            // loader must be bound to the player before it is prepared.
            if (this.playerWrapper instanceof SinglePlayer) {
                MediaSource mediaSourceWithAds = this.wrapWithAdsMediaSource(mediaSource);
                if (mediaSourceWithAds != null) {
                    mediaSource = mediaSourceWithAds;
                }
                if (this.adsLoader != null)
                    this.adsLoader.setPlayer(this.playerWrapper.getVideoPlayer());
                this.playerWrapper.setPlayWhenReady(shouldAutoPlay);
                this.playerWrapper.setMediaSource(mediaSource, resumePositionMs);
                this.playerWrapper.prepare();
            } else if (this.playerWrapper instanceof CompositeVideoPlayer2) {
                this.playerWrapper.setMediaSource(mediaSource, resumePositionMs);
                this.playerWrapper.prepare();
            }
            // A new checker is created on every prepare. The previous one is released before it
            // is replaced.
            this.setupLiveEdgeChecker(playbackParams);
        }
    }

    /**
     * After release only TERMINATE passes. Calls from another thread are re-posted to the handler
     * and delivered there without rechecking the released flag.
     */
    private void dispatchLifecycleEvent(LifecycleEvent lifecycleEvent) {
        if (!this.released || lifecycleEvent == LifecycleEvent.TERMINATE) {
            if (Looper.myLooper() != this.handler.getLooper()) {
                this.handler.post(() -> this.dispatchLifecycleEventToListeners(lifecycleEvent));
                return;
            }
            for (STRPlayerListener eventListener : this.listeners) {
                eventListener.onReceiveLifecycleEvent(lifecycleEvent);
            }
        }
    }

    /**
     * Releases the IMA loader and forgets its ad URI, so the next wrapWithAdsMediaSource builds a
     * fresh one.
     */
    private void releaseAdsLoader() {
        if (this.adsLoader != null) {
            this.adsLoader.release();
            this.adsLoader = null;
        }
        this.lastAdUrl = null;
    }

    private void addListenerOnThread(STRPlayerListener eventListener) {
        this.listeners.addIfAbsent(eventListener);
    }

    /**
     * The ad player gets the same settings as the content player, plus adPlayerListener, which
     * releasePlayer removes again.
     */
    private Pair<ExoPlayer, DefaultTrackSelector> buildAdPlayer(PlayerParams playerParams) {
        Pair<ExoPlayer, DefaultTrackSelector> buildPlayerResult = this.buildExoPlayer(playerParams);
        ExoPlayer player = buildPlayerResult.first;
        player.addListener(this.adPlayerListener);
        return buildPlayerResult;
    }

    /**
     * IMA reports loading changes from its own callbacks; posting moves the listener fan-out to
     * the session thread.
     */
    private void postAdLoadingChanged(boolean isLoading, int adLoadingState) {
        this.handler.post(() -> this.notifyCsaiLoadingChanged(isLoading, adLoadingState));
    }

    /**
     * False when no media is set; otherwise the media decides.
     */
    private boolean canFallback() {
        if (this.media == null) {
            return false;
        }
        return this.media.canFallback();
    }

    /**
     * At most one timeout is pending, counted from the first BUFFERING. READY, IDLE, ENDED, errors
     * and position discontinuities cancel it.
     */
    private void scheduleBufferingTimeout() {
        if (this.handler.hasMessages(452467002)) {
            return;
        }
        this.handler.sendMessageDelayed(this.handler.obtainMessage(452467002), this.bufferingTimeoutMs);
    }

    private DrmSessionManager getDrmSessionManagerForDash(MediaItem mediaItem) {
        return this.drmSessionManager;
    }

    /**
     * The media's WebVTT tracks that its stream does not carry play beside it, so that their cues
     * reach the subtitle view (onCues).
     */
    private MediaSource withSubtitles(MediaSource mediaSource) {
        List<MediaSource> sources = new ArrayList<>();
        sources.add(mediaSource);
        STRTracks tracks = this.media.getTracks();
        if (tracks != null && tracks.getTracks() != null) {
            for (STRTracks.STRTrack track : tracks.getTracks()) {
                // Kept are subtitle or caption tracks with a src that the stream does not embed;
                // each is loaded as WebVTT with the track's language and label.
                if (("subtitles".equals(track.getKind()) || "captions".equals(track.getKind())) && !track.isM3u8_embeded() && track.getSrc() != null) {
                    MediaItem.SubtitleConfiguration subtitle = new MediaItem.SubtitleConfiguration.Builder(Uri.parse(track.getSrc()))
                            .setMimeType(MimeTypes.TEXT_VTT).setLanguage(track.getSrclang()).setLabel(track.getLabel()).build();
                    // Each side-loaded track is a single-sample source of unset duration, fetched
                    // over the HTTP data-source factory.
                    sources.add(new SingleSampleMediaSource.Factory(this.dataSourceProvider.buildHttpDataSourceFactory()).createMediaSource(subtitle, C.TIME_UNSET));
                }
            }
        }
        // With no usable track the source is returned as is; one VTT track gives a merging source
        // over two sources.
        return sources.size() == 1 ? mediaSource : new MergingMediaSource(sources.toArray(new MediaSource[0]));
    }

    /**
     * Returns null when DRM setup switched to a fallback source, otherwise a source chosen by
     * delivery method. DRM is wired in only when setupDrm built a manager.
     */
    private MediaSource createMediaSource(Uri uri, DeliveryMethod deliveryMethod) {
        STRSource preparedSource = this.source;
        // setupDrm runs before every media source build, so each source gets a manager matching
        // its own DRM settings.
        this.setupDrm();
        // A fallback started by setupDrm has already prepared the next source.
        if (this.source != preparedSource) {
            return null;
        }
        PlaybackParams playbackParams = this.getPlaybackParams();
        // The I-frame patch, dynamic URL and track-selection hand-over options of the modified
        // HLS and DASH factories have no public equivalent.
        DashSkipOption dashSkipOption = playbackParams.dashSkipOption;
        switch (deliveryMethod) {
            case HLS:
                // Tag searchers passed to the playlist parser: the composite player's date-range
                // searcher for online play, then the new tracker's searcher.
                List hlsTrackers = new ArrayList();
                HlsMediaSource.Factory hlsFactory = this.media.isOfflinePlay() ? new HlsMediaSource.Factory(this.dataSourceProvider.buildDefaultDataSourceFactory(this.media.isOfflinePlay(), this.media.getAssetId())) : new HlsMediaSource.Factory(this.dataSourceProvider.buildHttpDataSourceFactory());
                if (!this.media.isOfflinePlay() && this.playerWrapper instanceof CompositeVideoPlayer2) {
                    hlsTrackers.add(((CompositeVideoPlayer2) this.playerWrapper).getDateRangeTagSearcher());
                }
                // The previous tracker is released before a new one replaces it, and the new one
                // is bound to the current content player.
                if (this.hlsTracker != null)
                    this.hlsTracker.release();
                this.hlsTracker = new STRHlsTracker(this.hlsListener);
                if (this.playerWrapper != null) {
                    this.hlsTracker.setPlayer(this.playerWrapper.getVideoPlayer());
                }
                hlsTrackers.add(this.hlsTracker.getTagSearcher());
                hlsFactory.setPlaylistParserFactory(STRHlsTracker.playlistParserFactory(hlsTrackers));
                if (this.drmSessionManager != null) {
                    hlsFactory.setDrmSessionManagerProvider(mediaItem -> this.getDrmSessionManager(mediaItem));
                }
                return hlsFactory.createMediaSource(MediaItem.fromUri(uri));
            case MPEG_DASH:
                // DASH chunks always load through the default data source with the skip option;
                // the manifest loads over HTTP online and through the default data source offline.
                DashMediaSource.Factory dashFactory = this.media.isOfflinePlay() ? new DashMediaSource.Factory(new STRDefaultDashChunkSource.Factory(this.dataSourceProvider.buildDefaultDataSourceFactory(this.media.isOfflinePlay(), this.media.getAssetId())).setDashSkipOption(dashSkipOption), this.dataSourceProvider.buildDefaultDataSourceFactory(this.media.isOfflinePlay(), this.media.getAssetId())) : new DashMediaSource.Factory(new STRDefaultDashChunkSource.Factory(this.dataSourceProvider.buildDefaultDataSourceFactory(this.media.isOfflinePlay(), this.media.getAssetId())).setDashSkipOption(dashSkipOption), this.dataSourceProvider.buildHttpDataSourceFactory());
                if (this.drmSessionManager != null) {
                    dashFactory.setDrmSessionManagerProvider(mediaItem -> this.getDrmSessionManagerForDash(mediaItem));
                }
                return dashFactory.createMediaSource(MediaItem.fromUri(uri));
            case SMOOTH_STREAMING:
                // Smooth streaming uses the HTTP factory only, so offline media are not served by
                // it.
                SsMediaSource.Factory smoothFactory = new SsMediaSource.Factory(this.dataSourceProvider.buildHttpDataSourceFactory());
                if (this.drmSessionManager != null) {
                    smoothFactory.setDrmSessionManagerProvider(mediaItem -> this.getDrmSessionManagerForSmooth(mediaItem));
                }
                return smoothFactory.createMediaSource(MediaItem.fromUri(uri));
            default:
                // Progressive media always use the default data source built from the offline flag
                // and asset id.
                ProgressiveMediaSource.Factory progressiveFactory = new ProgressiveMediaSource.Factory(this.dataSourceProvider.buildDefaultDataSourceFactory(this.media.isOfflinePlay(), this.media.getAssetId()));
                if (this.drmSessionManager != null) {
                    progressiveFactory.setDrmSessionManagerProvider(mediaItem -> this.getDrmSessionManagerForDefault(mediaItem));
                }
                return progressiveFactory.createMediaSource(MediaItem.fromUri(uri));
        }
    }

    /**
     * Clears allComplete only when the wrapper says the current timeline and period allow it, so
     * ALL_COMPLETE can fire again after playback moves back from the end.
     */
    private void resetAllCompleteFlag() {
        if (this.allComplete) {
            if (this.playerWrapper != null && this.playerWrapper.canResetCompleteFlag(this.timeline, this.period))
                this.allComplete = false;
        }
    }

    /**
     * Returns an ads source only for player type 1 with a non-empty ad URI and an ad layout;
     * otherwise null, and the caller keeps the unwrapped source.
     */
    private MediaSource wrapWithAdsMediaSource(MediaSource mediaSource) {
        Objects.toString(adParams);
        PlayerParams params = this.playerParams;
        if (params != null && params.playerType == 1 && mediaSource != null) {
            if (this.adParams != null && !TextUtils.isEmpty(this.adParams.adUri) && adParams.adLayout != null) {
                // A changed ad URI drops the old loader so that a new one is built for it.
                if (!adParams.adUri.equals(this.lastAdUrl)) {
                    this.releaseAdsLoader();
                    this.lastAdUrl = adParams.adUri;
                }

                // The loader takes its IMA language, state listener, monitor, timeouts, bitrate
                // cap, preloading, debug flag, start-position behaviour and companion slots from
                // adParams.
                if (this.adsLoader == null && playerParams.playerType == 1) {
                    ImaSdkSettings imaSdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings();
                    if (adParams.language != null)
                        imaSdkSettings.setLanguage(adParams.language);

                    ImaAdsLoader.Builder loaderBuilder = new ImaAdsLoader.Builder(this.context)
                            .setImaSdkSettings(imaSdkSettings).setAdStateListener(this.adsListener)
                            .setAdMonitor(this.monitorLoader)
                            .setVastLoadTimeoutMs(adParams.vastLoadTimeoutMillis)
                            .setAdPreloadTimeoutMs((long) adParams.adChangeTimeoutMillis)
                            .setMaxMediaBitrate(adParams.adsRenderingSettings.bitrateKbps)
                            .setEnablePreloading(adParams.adsRenderingSettings.enablePreloading)
                            .setDebugModeEnabled(AdParams.DEBUG)
                            .setPlayAdBeforeStartPosition(adParams.playAdBeforeStartPosition)
                            .setCompanionAdSlots(STRAdUtil.getCompanionAdSlots(adParams.getCompanionAdSlotParams()));
                    // A media load timeout is set only when positive, leaving the IMA default
                    // otherwise.
                    if (adParams.adsRenderingSettings.loadVideoTimeoutMillis > 0)
                        loaderBuilder.setMediaLoadTimeoutMs(adParams.adsRenderingSettings.loadVideoTimeoutMillis);
                    // Only AD_ATTRIBUTION and COUNTDOWN are mapped to IMA UI elements; other
                    // entries are dropped, and a null set leaves the IMA default.
                    if (adParams.adsRenderingSettings.adUiElements != null) {
                        Set<UiElement> uiElements = new HashSet<>();
                        for (AdsRenderingSettings.UiElement element : (Set<AdsRenderingSettings.UiElement>) adParams.adsRenderingSettings.adUiElements) {
                            if (element == AdsRenderingSettings.UiElement.AD_ATTRIBUTION)
                                uiElements.add(UiElement.AD_ATTRIBUTION);
                            else if (element == AdsRenderingSettings.UiElement.COUNTDOWN)
                                uiElements.add(UiElement.COUNTDOWN);
                        }

                        loaderBuilder.setAdUiElements(uiElements);
                    }

                    this.adsLoader = loaderBuilder.build();
                }

                if (adsLoader == null)
                    return null;
                else {
                    // The ad media factory comes from the data-source provider, and the ad URI is
                    // given both as a DataSpec and as a string.
                    MediaSource.Factory factory = this.dataSourceProvider.createAdMediaSourceFactory();
                    return new StreaksAdsMediaSource(mediaSource, new DataSpec(Uri.parse(adParams.adUri)), adParams.adUri, factory, this.adsLoader, adParams.adLayout);
                }
            } else return null;
        } else return null;
    }

    /**
     * Sets hasStarted and adStarted once their player is playing. Nothing here sets them back to
     * false.
     */
    private void updatePlayingState() {
        if (this.playerWrapper != null) {
            Player exoPlayer = this.playerWrapper.getVideoPlayer();
            if (exoPlayer != null) {
                if (!this.hasStarted && exoPlayer.isPlaying()) {
                    this.hasStarted = true;
                }
                if (this.playerWrapper instanceof CompositeVideoPlayer2) {
                    Player adPlayer = ((CompositeVideoPlayer2) this.playerWrapper).getAdPlayer();
                    if (adPlayer != null && !this.adStarted && adPlayer.isPlaying()) {
                        this.adStarted = true;
                    }
                }
            }
        }
    }

    private DrmSessionManager getDrmSessionManagerForSmooth(MediaItem mediaItem) {
        return drmSessionManager;
    }

    /**
     * Removes the pending buffering-timeout message, if any.
     */
    private void cancelBufferingTimeout() {
        if (this.handler.hasMessages(452467002)) {
            this.handler.removeMessages(452467002);
        }
    }

    /**
     * Storing the rate in playerParams lets a player rebuilt by configurePlayer start at the same
     * rate.
     */
    private void applyRate(float rate) {
        if (this.playerParams != null) {
            this.playerParams.rate = rate;
        }
        if (this.playerWrapper != null) {
            this.playerWrapper.setRate(rate);
        }
    }

    /**
     * Compares the calling looper with the playback looper and sets threadWarned on a mismatch. It
     * returns normally either way.
     */
    private void assertOnPlaybackThread() {
        if (Looper.myLooper() != this.getPlaybackLooper()) {
            Thread.currentThread().getName();
            if (!this.threadWarned) {
                new IllegalStateException();
            }
            this.threadWarned = true;
        }
    }

    /**
     * Monitor listeners learn of the seek with a wall-clock time before it happens. A retry
     * waiting in the handler is then fired at once, so the reload starts from the new position.
     */
    private void seekInternal(long positionMs) {
        if (this.playerWrapper != null) {
            for (MediaSourceListener monitoringListener : monitorListeners)
                monitoringListener.callSeekTo(positionMs, System.currentTimeMillis());

            playerWrapper.seekTo(positionMs);
        }

        retryNow();
    }

    private void notifyReachToLiveEdge(long ms) {
        for (STRPlayerListener eventListener : this.listeners) {
            eventListener.onReachToLiveEdge(ms);
        }
    }

    private void removeListenerOnThread(STRPlayerListener eventListener) {
        this.listeners.remove(eventListener);
    }

    /**
     * Restarts playback from a given state, or from the live play state and resume position when
     * the state is null. SSAI sources are first rebuilt from their original URLs with a new player
     * and a skipped pre-roll.
     */
    private void reload(Pair<Boolean, Long> state) {
        if (playerWrapper == null || media == null) {
            return;
        }
        // Playback time so far is stored before the player is replaced, so getPlaybackOffset keeps
        // counting across the reload.
        this.lastPositionMs = this.getPlaybackOffset();
        if (state == null) {
            state = Pair.create(this.shouldPlayWhenReady(), this.getResumePosition());
        }
        STRSource currentSource = media.getCurrentSource();
        // SSAI sources carry a session-specific URL, so each source is rebuilt from its original
        // URL and the composite player must be set up again.
        if (currentSource != null && currentSource.isSsaiTrackingEnabled()) {
            ArrayList<STRSource> originalSources = this.media.getSources();
            ArrayList<STRSource> sources = new ArrayList<>();
            if (originalSources != null && !originalSources.isEmpty()) {
                for (STRSource originalSource : originalSources) {
                    sources.add(originalSource.buildUpon().videoUrl(originalSource.getOriginalUrl()).build());
                }
            }
            this.setMedia(media.buildUpon().sources(sources).build());
            this.releasePlayer(false);
            AdParams adParams = this.adParams;
            if (adParams != null) {
                adParams.skipPreRoll(true);
            }
            this.initPlayer(this.playerParams);
        }
        // prepareMedia reads this state; for non-SSAI sources the existing player is reused.
        this.resumeState = state;
        Objects.toString(state.first);
        Objects.toString(state.second);
        this.prepareMedia();
    }

    /**
     * Only a DefaultInfoAdapter receives the view; other adapters are left untouched.
     */
    private void setMonitorPlayerView(View view) {
        if (monitorLoader != null) {
            MonitorLoader.MonitorInfoAdapter adapter = monitorLoader.getInfoAdapter();
            if (adapter instanceof DefaultInfoAdapter) {
                ((DefaultInfoAdapter) adapter).setPlayerView(view);
            }
        }
    }

    /**
     * Clears contentComplete under the same condition as resetAllCompleteFlag, so CONTENT_COMPLETE
     * can fire again.
     */
    private void resetContentComplete() {
        if (this.contentComplete) {
            if (this.playerWrapper != null && this.playerWrapper.canResetCompleteFlag(this.timeline, this.period)) {
                this.contentComplete = false;
            }
        }
    }

    private void notifyFallBackExecuted(String sourceUrl, String fallbackUrl) {
        for (STRPlayerListener eventListener : this.listeners) {
            eventListener.onFallBackExecuted(sourceUrl, fallbackUrl);
        }
    }

    private DrmSessionManager getDrmSessionManagerForDefault(MediaItem mediaItem) {
        return drmSessionManager;
    }

    /**
     * Resets the attempt counter even when no retry is pending, so the next error starts a full
     * retry cycle.
     */
    private void cancelRetry() {
        this.retryAttempts = 0;
        if (this.handler.hasMessages(452467001)) {
            this.handler.removeMessages(452467001);
        }
    }

    private void dispatchLifecycleEventToListeners(LifecycleEvent lifecycleEvent) {
        for (STRPlayerListener eventListener : this.listeners) {
            eventListener.onReceiveLifecycleEvent(lifecycleEvent);
        }
    }

    /**
     * Always releases the old player first. The params fall back to the stored ones, then to
     * defaults. Player type 1 builds a SinglePlayer; any other type builds a composite player with
     * a second ExoPlayer for ads.
     */
    private void initPlayer(PlayerParams playerParams) {
        this.releasePlayer(false);
        if (playerParams == null) {
            playerParams = this.playerParams;
            if (playerParams == null) {
                playerParams = new PlayerParams();
            }
        }
        Pair<ExoPlayer, DefaultTrackSelector> buildPlayerResult = this.configurePlayer(playerParams);
        ExoPlayer player = buildPlayerResult.first;
        this.playerParams = playerParams;
        // The primary view is used when set, otherwise the fallback view.
        View playerView = playerParams.primaryView;
        if (playerView == null) {
            playerView = playerParams.fallbackView;
        }
        if (playerParams.playerType == 1) {
            this.playerWrapper = new SinglePlayer(player, buildPlayerResult.second, playerView, playerParams.surface);
        } else {
            Pair<ExoPlayer, DefaultTrackSelector> adPlayer = this.buildAdPlayer(playerParams);
            this.playerWrapper = new CompositeVideoPlayer2(this.context, player, buildPlayerResult.second, adPlayer.first, adPlayer.second, this.dataSourceProvider, playerView, playerParams.surface, this.adsListener, this.compositeListener, this.monitorLoader);
        }

        // Session listeners go on the content player only; the ad player got adPlayerListener in
        // buildAdPlayer.
        player.addListener(this.playerListener);
        player.addAnalyticsListener(this.analyticsListener);
        player.addAnalyticsListener(this.eventLogger);
        // The monitor follows the new player and view, and bandwidth events reach it through the
        // handler; releasePlayer removes that listener.
        if (monitorLoader != null) {
            this.monitorLoader.attachPlayer(this.playerWrapper);
            monitorLoader.attachPlayerView(playerView);
            if (bandwidthMeter != null) {
                this.bandwidthMeter.addEventListener(handler, monitorLoader);
            }
        }

        this.volume = 1.0F;
    }

    private void notifyCurrentMediaSet(STRSource source) {
        for (STRPlayerListener eventListener : this.listeners) {
            eventListener.onCurrentMediaSet(source);
        }
    }

    private void setupLiveEdgeChecker(PlaybackParams playbackParams) {
        if (this.playerWrapper == null) {
            return;
        }
        if (this.liveEdgeChecker != null) {
            this.monitorListeners.remove(this.liveEdgeChecker);
            this.liveEdgeChecker.release();
        }
        // With no playback params the threshold is STRC.TIME_UNSET.
        this.liveEdgeChecker = new LiveEdgeChecker(playbackParams == null ? STRC.TIME_UNSET : playbackParams.liveEdgeThresholdMs, this.playerWrapper, this.handler);
        this.monitorListeners.add(this.liveEdgeChecker);
        this.liveEdgeChecker.setOnReachLiveEdgeListener(ms -> this.notifyReachToLiveEdge(ms));
        // The checker can drop the rate back to 1.0 and can later restore a speed through
        // applyRate, which also stores it in playerParams.
        this.liveEdgeChecker.setNeedSpeedDownListener(() -> this.resetRate());
        this.liveEdgeChecker.setCanResetRateListener(spd -> this.applyRate(spd));
    }

    /**
     * Builds the content player and applies rate and pitch; zero or negative values become 1.0, so
     * rate 0 with pitch 1.2 gives rate 1.0 and pitch 1.2.
     */
    private Pair<ExoPlayer, DefaultTrackSelector> configurePlayer(PlayerParams playerParams) {
        Pair<ExoPlayer, DefaultTrackSelector> buildPlayerResult = this.buildExoPlayer(playerParams);
        ExoPlayer player = buildPlayerResult.first;
        float playbackRate = playerParams.rate;
        if (playbackRate <= 0.0F) {
            playbackRate = 1.0F;
        }
        float playbackPitch = playerParams.pitch;
        if (playbackPitch <= 0.0F) {
            playbackPitch = 1.0F;
        }

        PlaybackParameters playbackParameters = new PlaybackParameters(playbackRate, playbackPitch);
        player.setPlaybackParameters(playbackParameters);
        // Retry and timeout settings are reloaded from params on every build, replacing values
        // given through setRetryParams.
        this.maxRetryCount = playerParams.maxRetryCount;
        this.retryDelayMs = playerParams.retryDelayMs;
        this.bufferingTimeoutMs = playerParams.bufferingTimeoutMs;
        // A new track helper is bound to each built player; releasePlayer drops it.
        this.trackSelectionHelper = new STRSwitchableTrackHelper(player, buildPlayerResult.second);
        return buildPlayerResult;
    }

    /**
     * With no player it returns true. Before anything has played it follows the autoPlay option,
     * afterwards the player's own flag.
     */
    private boolean shouldPlayWhenReady() {
        if (this.playerWrapper == null) {
            return true;
        }
        if (!this.hasStarted && !this.adStarted) {
            return this.getPlaybackParams().autoPlay;
        }
        return this.playerWrapper.getPlayWhenReady();
    }

    /**
     * Before playback starts, or with no player, the configured start position is used; afterwards
     * the current position. A null start gives -1, which prepareMedia treats as "keep the
     * configured start".
     */
    private long getResumePosition() {
        Long resumePositionMs = this.getPlaybackParams().startPositionMs;
        if (this.hasStarted && this.playerWrapper != null) {
            resumePositionMs = this.playerWrapper.getCurrentPosition();
        }
        if (resumePositionMs == null) {
            return -1L;
        }
        return resumePositionMs;
    }

    /**
     * With retryOnBehindLiveWindow, reloads at the default position while the counter is 0 to 3,
     * so four reloads happen before the fifth failure sends LIVE_BEHIND_ERROR. READY resets the
     * counter.
     */
    private void handleLiveBehindError() {
        if (this.playerWrapper == null) {
            return;
        }
        if (this.getPlaybackParams().retryOnBehindLiveWindow) {
            if (3 >= this.seekBackRetries) {
                this.reload(Pair.create(this.playerWrapper.getPlayWhenReady(), -1L));
                ++this.seekBackRetries;
                return;
            }
            this.dispatchLifecycleEvent(LifecycleEvent.LIVE_BEHIND_ERROR);
        } else {
            this.dispatchLifecycleEvent(LifecycleEvent.LIVE_BEHIND_ERROR);
        }
    }

    /**
     * Tears down the current player and its helpers. With shouldClear it also drops the monitor,
     * listeners, params, callbacks and session flags, ending the session state.
     */
    private void releasePlayer(boolean shouldClear) {
        if (monitorLoader != null && bandwidthMeter != null) {
            bandwidthMeter.removeEventListener(monitorLoader);
        }

        if (shouldClear) {
            this.releaseMonitor();
        }
        if (this.liveEdgeChecker != null) {
            this.monitorListeners.remove(this.liveEdgeChecker);
            this.liveEdgeChecker.release();
            this.liveEdgeChecker = null;
        }
        if (this.playerWrapper != null) {
            // The wrapper is released before its listeners are removed, so callbacks raised during
            // release still reach this session.
            this.playerWrapper.release();
            ExoPlayer player = this.playerWrapper.getVideoPlayer();
            player.removeListener(this.playerListener);
            player.removeAnalyticsListener(this.analyticsListener);
            player.removeAnalyticsListener(this.eventLogger);
            if (this.playerWrapper instanceof CompositeVideoPlayer2) {
                Player adPlayer = ((CompositeVideoPlayer2) this.playerWrapper).getAdPlayer();
                if (adPlayer != null) {
                    adPlayer.removeListener(this.adPlayerListener);
                }
            }

            this.playerWrapper = null;
            // TERMINATE passes the released check in dispatchLifecycleEvent, so listeners still
            // hear it during a final release.
            this.dispatchLifecycleEvent(LifecycleEvent.TERMINATE);
        }
        if (this.subtitleView != null) {
            this.subtitleView.setCues(null);
        }
        // The IMA loader is only detached here; releaseAdsLoader disposes of it.
        if (this.adsLoader != null) {
            this.adsLoader.setPlayer((Player) null);
        }
        if (this.epgPoller != null) {
            this.epgPoller.destroy();
            this.epgPoller = null;
        }
        if (this.tracksChecker != null) {
            this.tracksChecker.destroy();
            this.tracksChecker = null;
        }
        if (this.hlsTracker != null) {
            this.hlsTracker.release();
            this.hlsTracker = null;
        }
        // Both pending messages are removed, so a scheduled retry or buffering timeout cannot act
        // on the next player.
        this.handler.removeMessages(452467001);
        this.handler.removeMessages(452467002);
        // The DRM manager is dropped here; setupDrm builds a new one on the next media source
        // build.
        if (this.drmSessionManager != null) {
            this.drmSessionManager = null;
        }
        // Full release: listeners and EPG callbacks are cleared before any later event could reach
        // them, and resume and start flags return to their initial values.
        if (shouldClear) {
            this.listeners.clear();
            this.playerParams = null;
            this.playbackParams = null;
            this.adParams = null;
            this.firstFrameRendered = false;
            this.epgCallbacks.clear();
            this.monitorListeners.clear();
            this.lastPositionMs = 0L;
            this.resumeState = null;
            this.hasStarted = false;
            this.adStarted = false;
            this.pendingFallback = false;
        }
        // The track helper and the one-shot text retry always reset, because both belong to the
        // released player.
        this.trackSelectionHelper = null;
        this.textTrackRetried = false;
    }

    /**
     * Returns false when no player exists; otherwise the wrapper decides whether the UTC seek
     * succeeded.
     */
    private boolean seekToUtc(long value) {
        if (this.playerWrapper == null) {
            return false;
        }
        return this.playerWrapper.seekToUtc(value);
    }

    private void notifyCsaiLoadingChanged(boolean isLoading, int reason) {
        for (STRPlayerListener eventListener : this.listeners) {
            eventListener.onCSAILoadingChanged(isLoading, reason);
        }
    }

    /**
     * Returns false once retryAttempts reaches maxRetryCount. With maxRetryCount 3, the first
     * three calls schedule reloads after retryDelayMs and the fourth returns false. A pending
     * retry is replaced, so only one is ever queued.
     */
    private boolean scheduleRetry() {
        if (this.maxRetryCount <= this.retryAttempts) {
            return false;
        }
        if (this.handler.hasMessages(452467001)) {
            this.handler.removeMessages(452467001);
        }
        ++this.retryAttempts;
        this.handler.sendMessageDelayed(this.handler.obtainMessage(452467001), this.retryDelayMs);
        return true;
    }

    /**
     * 帯域推定クラスを取得する
     * 初回呼び出し時は新しく生成する
     *
     * @param playerParams 初回呼び出し時のみ利用される playerParams
     * @return BandwidthMeter 帯域推定クラス
     */
    private BandwidthMeter getBandwidthMeter(PlayerParams playerParams) {
        if (bandwidthMeter == null) {
            DefaultBandwidthMeter.Builder builder = new DefaultBandwidthMeter.Builder(context);
            // With ACPA enabled the first estimate is 100 bps, so the first track choice leans to
            // the lowest bitrates until real measurements arrive.
            if (playerParams != null && playerParams.acpaEnabled) {
                builder.setInitialBitrateEstimate(100L);
            }
            bandwidthMeter = builder.build();
        }
        return bandwidthMeter;
    }

    /**
     * On the first StreaksTextNextTrackIndexException of a session that is not released,
     * re-enables text tracks and prepares the player again, returning true. Every other case
     * returns false and the error continues down the chain.
     */
    private boolean tryRecoverTextTrack(Throwable throwable) {
        if (!textTrackRetried && !released && throwable instanceof StreaksTextNextTrackIndexException) {
            textTrackRetried = true;
            setTextTrackEnabled(true);
            PlayerWrapper playerWrapper;
            if ((playerWrapper = this.playerWrapper) != null) {
                playerWrapper.prepare();
            }
            return true;
        }
        return false;
    }

    /**
     * Needs the content player ENDED; a composite player must also report a post-roll value of -1
     * or 3. The flag then latches and ALL_COMPLETE is sent once.
     */
    private void checkAllComplete() {
        if (this.playerWrapper != null && !this.allComplete && this.playerWrapper.getVideoPlayer().getPlaybackState() == 4) {
            if (this.playerWrapper instanceof CompositeVideoPlayer2) {
                int postRollFinished = ((CompositeVideoPlayer2) this.playerWrapper).isPostRollFinished();
                if (postRollFinished != -1 && postRollFinished != 3) {
                    return;
                }
            }
            this.allComplete = true;
            this.dispatchLifecycleEvent(LifecycleEvent.ALL_COMPLETE);
        }
    }

    /**
     * On a composite player an ad counts as playing when the ad player wants to play and is
     * buffering or ready; otherwise the wrapper's own ad flag is used.
     */
    private boolean isAdPlaying() {
        if (this.playerWrapper == null) {
            return false;
        }
        if (this.playerWrapper instanceof CompositeVideoPlayer2) {
            Player adPlayer = ((CompositeVideoPlayer2) this.playerWrapper).getAdPlayer();
            if (adPlayer != null) {
                int adPlaybackState = adPlayer.getPlaybackState();
                return adPlayer.getPlayWhenReady() && (adPlaybackState == 2 || adPlaybackState == 3);
            }
        }
        return this.playerWrapper.isPlayingAd();
    }

    /**
     * Acts only when a retry is already pending: the delay is dropped and the retry message is
     * sent for immediate handling.
     */
    private void retryNow() {
        if (!this.handler.hasMessages(452467001)) {
            return;
        }
        this.handler.removeMessages(452467001);
        this.handler.sendEmptyMessage(452467001);
    }

    private void resetRate() {
        this.applyRate(1.0F);
    }

    /**
     * The monitor's player view is cleared before release, and the field is set to null so later
     * monitor calls become no-ops.
     */
    private void releaseMonitor() {
        if (monitorLoader == null) {
            return;
        }

        this.setMonitorPlayerView(null);
        this.monitorLoader.release();
        this.monitorLoader = null;
    }

    /**
     * Sends CONTENT_COMPLETE once, when the wrapper finds the content finished for the stored
     * timeline and period.
     */
    private void checkContentComplete() {
        if (this.playerWrapper != null && !this.contentComplete && this.playerWrapper.isContentComplete(this.timeline, this.period)) {
            this.contentComplete = true;
            this.dispatchLifecycleEvent(LifecycleEvent.CONTENT_COMPLETE);
        }
    }

    /**
     * Builds a DRM session manager for a Widevine or PlayReady source on SDK above 18. A build
     * failure falls back to the next source, or sends DRM_UNSUPPORTED_ERROR. Other DRM types and
     * older SDKs build nothing and send no event.
     */
    private void setupDrm() {
        if (this.source != null && this.source.isDrm()) {
            DrmType drmType = this.source.getDrmType();
            String licenseUrl = this.source.getLicenseUrl();
            int securityLevel = this.source.getSecurityLevel();
            Map licenseRequestProperties = this.source.getLicenseRequestProperties();
            if (drmType != null) {
                UUID drmScheme = null;
                switch (drmType) {
                    case WIDE_VINE:
                        drmScheme = C.WIDEVINE_UUID;
                        break;
                    case PLAY_READY:
                        drmScheme = C.PLAYREADY_UUID;
                        break;
                    default:
                        break;
                }

                if (drmScheme != null && Util.SDK_INT > 18) {
                    // The session id is appended as the piid query parameter; a license URL
                    // without a query becomes that URL plus ?piid= and the session id.
                    String licenseUrlWithSession = Uri.parse(licenseUrl).buildUpon().appendQueryParameter("piid", this.sessionId).build().toString();
                    StreaksDefaultDrmSessionManager.Builder drmBuilder;
                    if (!this.media.isOfflinePlay()) {
                        // Online licenses go over HTTP, honouring the forceDefaultLicenseUrl
                        // option.
                        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(licenseUrlWithSession, this.getPlaybackParams().forceDefaultLicenseUrl, this.dataSourceProvider.buildHttpDataSourceFactory());
                        if (licenseRequestProperties != null) {
                            // Request properties with an empty key are skipped; the others are
                            // sent as license request headers.
                            for (String key : (Set<String>) licenseRequestProperties.keySet()) {
                                if (TextUtils.isEmpty(key)) {
                                    continue;
                                }
                                drmCallback.setKeyRequestProperty(key, (String) licenseRequestProperties.get(key));
                            }
                        }
                        try {
                            drmBuilder = new StreaksDefaultDrmSessionManager.Builder();
                            this.drmSessionManager = drmBuilder.setUuidAndExoMediaDrmProvider(drmScheme, FrameworkMediaDrm.DEFAULT_PROVIDER).setMultiSession(this.getPlaybackParams().multiSession).build(drmCallback);
                            this.drmSessionManager.setSecurityLevel(securityLevel);
                            return;
                        } catch (Exception e) {
                            // If the fallback started, it already prepared the next source, so
                            // nothing more happens here.
                            if (this.switchToFallbackSource()) {
                                return;
                            }
                        }
                    } else {
                        // Offline play uses OfflineDrmCallback with the same license URL.
                        OfflineDrmCallback offlineDrmCallback = new OfflineDrmCallback(this.dataSourceProvider.buildDefaultHttpDataSourceFactory(), licenseUrlWithSession);
                        try {
                            drmBuilder = new StreaksDefaultDrmSessionManager.Builder();
                            this.drmSessionManager = drmBuilder.setUuidAndExoMediaDrmProvider(drmScheme, FrameworkMediaDrm.DEFAULT_PROVIDER).setMultiSession(this.getPlaybackParams().multiSession).build(offlineDrmCallback);
                            this.drmSessionManager.setSecurityLevel(securityLevel);
                            String assetId = this.media.getAssetId();
                            Map offlineLicenseKeys = STRKeyData.getInstance().getOfflineLicenseKeys(this.context, assetId);
                            // With no stored keys the manager is kept without setting a mode.
                            if (offlineLicenseKeys.size() == 0) {
                                return;
                            }
                            // Stored keys are applied only when the stored license has not
                            // expired; otherwise LICENSE_ERROR is sent and the manager stays as
                            // built.
                            boolean checkResult = STRMediaData.getInstance().checkExpirationOfflineLicenseKey(this.context, assetId);
                            if (checkResult) {
                                this.drmSessionManager.setMode(1, offlineLicenseKeys);
                            } else {
                                this.dispatchLifecycleEvent(LifecycleEvent.LICENSE_ERROR);
                            }
                            return;
                        } catch (Exception e) {
                            if (this.switchToFallbackSource()) {
                                return;
                            }
                        }
                    }
                    // Reached only after a manager build failed and no fallback source was
                    // prepared.
                    this.dispatchLifecycleEvent(LifecycleEvent.DRM_UNSUPPORTED_ERROR);
                }
            }
        }
    }

    /**
     * Pushes the current view (primary, else fallback) and surface to the player and the monitor.
     * It needs both a player and params.
     */
    private void updateView(PlayerParams playerParams) {
        if (this.playerWrapper == null) {
            return;
        }
        if (playerParams == null) {
            return;
        }
        View playerView = playerParams.primaryView;
        if (playerView == null) {
            playerView = playerParams.fallbackView;
        }

        this.playerWrapper.updatePlayerView(playerView, playerParams.surface);
        this.setMonitorPlayerView(playerView);
    }

    /**
     * Forwards each poller result to every registered EPG callback, in order of registration.
     */
    private final StreaksApiCallback.EPGCallback epgCallback = new StreaksApiCallback.EPGCallback() {
        @Override
        public void onGetModelFailed(Exception error) {
            for (StreaksApiCallback.EPGCallback callback : epgCallbacks) {
                callback.onGetModelFailed(error);
            }
        }

        @Override
        public void onModelUpdated(STREPG epg) {
            for (StreaksApiCallback.EPGCallback callback : epgCallbacks) {
                callback.onModelUpdated(epg);
            }
        }

        @Override
        public <T extends STREPGEvent> void onProgramChanged(T event) {
            for (StreaksApiCallback.EPGCallback callback : epgCallbacks) {
                callback.onProgramChanged(event);
            }
        }

        @Override
        public <T extends STREPGEvent> void onProgramUpdated(T event) {
            for (StreaksApiCallback.EPGCallback callback : epgCallbacks) {
                callback.onProgramUpdated(event);
            }
        }
    };

    /**
     * Content-player listener: forwards events to session listeners and drives lifecycle events,
     * completion checks, buffering timeouts, retries and fallback.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            // Only timeline changes with reason 1 send TIMELINE_UPDATE and replace the stored
            // timeline.
            if (reason == 1) {
                dispatchLifecycleEvent(LifecycleEvent.TIMELINE_UPDATE);
                STRPlayBackSession.this.timeline = timeline;
                // Completion and ad status are checked only when timeline.getWindowCount() is positive.
                if (timeline.getWindowCount() > 0) {
                    checkContentComplete();
                    notifyAdStatus();
                }
            }
        }

        @Override
        public void onTracksChanged(Tracks trackGroups) {
            // Tracks are converted once and the same array is given to every listener.
            if (trackGroups != null) {
                STRTrackGroupArray array = STRUtil.convertTracks(trackGroups);
                for (STRPlayerListener listener : listeners) {
                    listener.onTracksChanged(array);
                }
            }
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            for (STRPlayerListener listener : listeners) {
                listener.onLoadingChanged(isLoading);
            }
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // The field is updated before listeners run, so checkBufferEmpty and getters called
            // from a callback already see the new state.
            int previousState = STRPlayBackSession.this.playbackState;
            STRPlayBackSession.this.playbackState = playbackState;

            for (STRPlayerListener listener : listeners) {
                listener.onPlaybackStateChanged(playbackState);
            }

            switch (playbackState) {
                case 3: // 読み込み終わってプレイ可能
                    // READY ends the buffering timeout and all recovery bookkeeping: live-behind
                    // reloads, the pending resumeState, the one-time start position and the retry
                    // budget.
                    cancelBufferingTimeout();
                    updatePlayingState();
                    seekBackRetries = 0;
                    resumeState = null;
                    getPlaybackParams().startPositionMs = null;
                    cancelRetry();
                    // LIKELY_TO_KEEP_UP follows only a BUFFERING to READY change, not a first
                    // READY after IDLE.
                    if (previousState == 2) {
                        dispatchLifecycleEvent(LifecycleEvent.LIKELY_TO_KEEP_UP);
                    }
                    break;
                case 2: // バッファ読み込み中
                    // Each BUFFERING sends BUFFER_EMPTY and BUFFERING and starts the timeout
                    // unless one is pending.
                    dispatchLifecycleEvent(LifecycleEvent.BUFFER_EMPTY);
                    dispatchLifecycleEvent(LifecycleEvent.BUFFERING);
                    scheduleBufferingTimeout();
                    break;
                case 1: // 再生準備前の状態
                    dispatchLifecycleEvent(LifecycleEvent.IDLE);
                    cancelBufferingTimeout();
                    break;
                // At the end both completion checks run before END is sent.
                case 4:
                    cancelBufferingTimeout();
                    checkContentComplete();
                    checkAllComplete();
                    dispatchLifecycleEvent(LifecycleEvent.END);
                    break;
            }

            // PLAY or PAUSE and any pending fallback are evaluated for every state change.
            if (STRPlayBackSession.this.playerWrapper != null) {
                updateFromPlayState(STRPlayBackSession.this.playerWrapper.getVideoPlayer().getPlayWhenReady(), playbackState);
            }
        }

        @Override
        public void onPlayerError(PlaybackException playbackError) {
            // Errors go through a fixed chain; the first step that handles the error ends it:
            // behind-live reload, text-track recovery, retry, deferred fallback, fallback. Only
            // then are an event and onPlayerError sent.
            StreaksPlaybackException error = StreaksPlaybackException.of(playbackError);
            if (error.getCause() instanceof BehindLiveWindowException) {
                handleLiveBehindError();
                return;
            }
            if (tryRecoverTextTrack(error.getCause())) {
                return;
            }
            checkBufferEmpty();
            // A retryable error returns here only while retries remain; when they run out,
            // fallback is tried next.
            if (STRUtil.isRetryableError(error) && scheduleRetry()) {
                return;
            }
            error.getErrorCodeName();
            // While an ad plays, fallback is deferred until the content player goes idle with
            // playWhenReady.
            if (isAdPlaying() && canFallback()) {
                pendingFallback = true;
                return;
            }
            if (switchToFallbackSource()) {
                return;
            }
            // Exactly one lifecycle event is chosen: DRM codes first, then license codes, then the
            // ExoPlayer source or renderer type, else ERROR.
            if (isDrmError(error.errorCode)) {
                dispatchLifecycleEvent(LifecycleEvent.DRM_ERROR);
            } else if (isLicenseError(error.errorCode)) {
                dispatchLifecycleEvent(LifecycleEvent.LICENSE_ERROR);
            } else if (!handleExoError(error)) {
                dispatchLifecycleEvent(LifecycleEvent.ERROR);
            }
            for (STRPlayerListener listener : listeners) {
                listener.onPlayerError(error);
            }
            cancelBufferingTimeout();
        }

        // Matches the eight codes 6000 through 6007.
        private boolean isDrmError(int errorCode) {
            return errorCode == 6000 ||
                    errorCode == 6001 ||
                    errorCode == 6002 ||
                    errorCode == 6003 ||
                    errorCode == 6004 ||
                    errorCode == 6005 ||
                    errorCode == 6006 ||
                    errorCode == 6007;
        }

        // Matches exactly two codes, 1000001 and 6008.
        private boolean isLicenseError(int errorCode) {
            return errorCode == 1000001 || errorCode == 6008;
        }

        // Type 0 sends SOURCE_ERROR and type 1 RENDERER_ERROR; any other type, or an error that is
        // not a StreaksExoPlaybackException, returns false so that ERROR is sent.
        private boolean handleExoError(StreaksPlaybackException error) {
            if (!(error instanceof StreaksExoPlaybackException)) {
                return false;
            }
            switch (((StreaksExoPlaybackException) error).type) {
                case 0:
                    dispatchLifecycleEvent(LifecycleEvent.SOURCE_ERROR);
                    return true;
                case 1:
                    dispatchLifecycleEvent(LifecycleEvent.RENDERER_ERROR);
                    return true;
            }
            return false;
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            if (STRPlayBackSession.this.playerWrapper == null) {
                return;
            }
            for (STRPlayerListener listener : listeners) {
                listener.onPositionDiscontinuity(reason);
            }
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                onSeekProcessed();
            }
            // The timeout is restarted rather than kept, so it counts from this discontinuity when
            // the player is still buffering.
            cancelBufferingTimeout();
            if (STRPlayBackSession.this.playerWrapper.getVideoPlayer().getPlaybackState() == 2) {
                scheduleBufferingTimeout();
            }
            checkContentComplete();
            checkAllComplete();
            resetContentComplete();
            resetAllCompleteFlag();
            notifyAdStatus();
        }

        // Player.Listener no longer has this callback; onPositionDiscontinuity calls it for seeks.
        public void onSeekProcessed() {
            for (STRPlayerListener listener : listeners) {
                listener.onSeekProcessed();
            }
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            String tag = STRPlayBackSession.TAG;
            if (STRPlayBackSession.this.playerWrapper == null) {
                return;
            }
            STRPlayBackSession.this.playWhenReady = playWhenReady;
            updatePlayingState();
            for (STRPlayerListener listener : listeners) {
                listener.onPlayWhenReadyChanged(playWhenReady, reason);
            }
            updateFromPlayState(playWhenReady, STRPlayBackSession.this.playerWrapper.getVideoPlayer().getPlaybackState());
        }

        // In READY the flag picks PLAY or PAUSE. In BUFFERING with play requested, completion is
        // checked. IDLE with play requested runs a deferred fallback, and any non-idle state drops
        // it.
        private void updateFromPlayState(boolean playWhenReady, int playbackState) {
            if (playbackState == 3) {
                dispatchLifecycleEvent(playWhenReady ? LifecycleEvent.PLAY : LifecycleEvent.PAUSE);
            }
            if (playbackState == 2 && playWhenReady) {
                checkContentComplete();
            }
            if (playbackState == 1) {
                if (playWhenReady && pendingFallback) {
                    switchToFallbackSource();
                }
            } else {
                pendingFallback = false;
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            String tag = STRPlayBackSession.TAG;
            isPlayingAd();
            for (STRPlayerListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, playbackState);
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            if (!firstFrameRendered) {
                dispatchLifecycleEvent(LifecycleEvent.READY);
                STRPlayBackSession.this.firstFrameRendered = true;
            }
            for (STRPlayerListener listener : listeners) {
                listener.onRenderedFirstFrame();
            }
        }

        @Override
        public void onCues(CueGroup cues) {
            if (subtitleView != null) {
                subtitleView.setCues(cues.cues);
            }
        }

        @Override
        public void onSurfaceSizeChanged(int width, int height) {
            for (STRPlayerListener listener : listeners) {
                listener.onSurfaceSizeChanged(width, height);
            }
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            for (STRPlayerListener listener : listeners) {
                listener.onVideoSizeChanged(videoSize.width, videoSize.height, videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
            }
        }
    };

    /**
     * Ad-player listener: forwards events through the ad-specific listener methods, and refreshes
     * the start flags and ad status on play and state changes.
     */
    private final Player.Listener adPlayerListener = new Player.Listener() {
        @Override
        public void onPlayerError(PlaybackException playbackError) {
            StreaksPlaybackException error = StreaksPlaybackException.of(playbackError);
            // An ad failure can be the last step of playback, so the all-complete check runs
            // before listeners hear of it.
            checkAllComplete();
            for (STRPlayerListener listener : STRPlayBackSession.this.listeners) {
                listener.onAdPlayerError(error);
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            for (STRPlayerListener listener : STRPlayBackSession.this.listeners) {
                listener.onAdPlayerStateChanged(playWhenReady, playbackState);
            }
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // An ad starting or stopping changes adStarted and the reported ad status.
            STRPlayBackSession.this.updatePlayingState();
            STRPlayBackSession.this.notifyAdStatus();
            for (STRPlayerListener listener : STRPlayBackSession.this.listeners) {
                listener.onAdPlayWhenReadyChanged(playWhenReady, reason);
            }
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            STRPlayBackSession.this.updatePlayingState();
            STRPlayBackSession.this.notifyAdStatus();
            for (STRPlayerListener listener : STRPlayBackSession.this.listeners) {
                listener.onAdPlaybackStateChanged(playbackState);
            }
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            for (STRPlayerListener listener : listeners) {
                listener.onAdPositionDiscontinuity(reason);
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            if (!firstFrameRendered) {
                dispatchLifecycleEvent(LifecycleEvent.READY);
                STRPlayBackSession.this.firstFrameRendered = true;
            }
            for (STRPlayerListener listener : listeners) {
                listener.onRenderedFirstFrame();
            }
        }

        @Override
        public void onSurfaceSizeChanged(int width, int height) {
            for (STRPlayerListener listener : listeners) {
                listener.onSurfaceSizeChanged(width, height);
            }
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            for (STRPlayerListener listener : listeners) {
                listener.onVideoSizeChanged(videoSize.width, videoSize.height, videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
            }
        }
    };

    /**
     * Reports license loads for the current source's license URL. Events are dropped when no
     * source or URL exists, and errors also when no exception is given.
     */
    private final DrmSessionEventListener drmListener = new DrmSessionEventListener() {
        @Override
        public void onDrmSessionManagerError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, Exception e) {
            String tag = STRPlayBackSession.TAG;
            String licenseUrl = source == null ? null : source.getLicenseUrl();
            if (licenseUrl != null && e != null) {
                for (STRPlayerListener listener : listeners) {
                    listener.onLoadFailed(licenseUrl, e);
                }
            }
        }

        @Override
        public void onDrmKeysLoaded(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId) {
            String tag = STRPlayBackSession.TAG;
            String licenseUrl = source == null ? null : source.getLicenseUrl();
            if (licenseUrl != null) {
                for (STRPlayerListener listener : listeners) {
                    listener.onLoadSucceed(licenseUrl);
                }
            }
        }
    };

    /**
     * Created without history or callback; getPlaybackOffset reads its total play time for the
     * current player.
     */
    private final PlaybackStatsListener eventLogger = new PlaybackStatsListener(false, null);

    private final AnalyticsListener analyticsListener = new AnalyticsListener() {
        @Override
        public void onVolumeChanged(AnalyticsListener.EventTime eventTime, float f) {
            // The stored volume backs getVolume; each change also sends VOLUME_CHANGE.
            STRPlayBackSession.this.volume = f;
            dispatchLifecycleEvent(LifecycleEvent.VOLUME_CHANGE);
        }

        @Override
        public void onPlaybackParametersChanged(AnalyticsListener.EventTime eventTime, PlaybackParameters playbackParameters) {
            dispatchLifecycleEvent(LifecycleEvent.PLAYBACK_PARAMETER_CHANGE);
        }

        @Override
        public void onLoadCompleted(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            if (loadEventInfo.uri != null) {
                for (STRPlayerListener listener : listeners) {
                    listener.onLoadSucceed(loadEventInfo.uri.toString());
                }
            }
        }

        @Override
        public void onAudioInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {
            for (STRPlayerListener listener : listeners) {
                listener.onAudioInputFormatChanged(new STRFormat(format));
            }
        }

        @Override
        public void onVideoInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {
            for (STRPlayerListener listener : listeners) {
                listener.onVideoInputFormatChanged(new STRFormat(format));
            }
        }

        @Override
        public void onLoadError(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            // Ad load failures are wrapped in STRAdLoadException so listeners receive the player's
            // own ad exception type.
            if (loadEventInfo.uri != null && error != null) {
                if (error instanceof StreaksAdsMediaSource.AdLoadException) {
                    error = new STRAdLoadException((StreaksAdsMediaSource.AdLoadException) error);
                }

                for (STRPlayerListener listener : STRPlayBackSession.this.listeners) {
                    listener.onLoadFailed(loadEventInfo.uri.toString(), error);
                }
            }
        }
    };

    /**
     * IMA ad callbacks: ad mode, loading and events go to listeners, with ad status refreshed when
     * an ad starts.
     */
    private final AdStateListener adsListener = new AdStateListener() {
        @Override
        public void onAdChanged(boolean isAdPlaying, int adGroupIndex, int adIndex) {
            for (STRPlayerListener listener : STRPlayBackSession.this.listeners) {
                listener.onAdModeChanged(isAdPlaying, adGroupIndex, adIndex);
            }
        }

        @Override
        public void onAdLoadingChanged(boolean isLoading, int reason) {
            // Posted to the handler, unlike the other ad callbacks, which forward directly.
            STRPlayBackSession.this.postAdLoadingChanged(isLoading, reason);
        }

        @Override
        public void onAdError(StreaksAdsMediaSource.AdLoadException error) {
            for (STRPlayerListener listener : STRPlayBackSession.this.listeners) {
                listener.onAdError(new STRAdLoadException(error));
            }
            // A failed ad can leave nothing else to play, so completion is checked after listeners
            // are told.
            checkAllComplete();
        }

        @Override
        public void onAdEvent(STRAd ad) {
            if (ad != null && ad.getEventType() == STRAd.STRAdEventType.STARTED) {
                notifyAdStatus();
            }
            for (STRPlayerListener listener : STRPlayBackSession.this.listeners) {
                listener.onAdEvent(ad);
            }
        }
    };

    /**
     * Date ranges found while parsing playlists are posted to the session thread before listeners
     * see them.
     */
    private final STRHlsTracker.DateRangeListener hlsListener = new STRHlsTracker.DateRangeListener() {

        @Override
        public void onDateRangeDetect(STRMeta metadata) {
            handler.post(() -> dispatchMetadata(metadata));
        }

        private void dispatchMetadata(STRMeta metadata) {
            for (STRPlayerListener listener : STRPlayBackSession.this.listeners) {
                listener.onDetectMetadata(metadata);
            }
        }
    };

    /**
     * Composite player callbacks: setup completion prepares the media, SSAI expiry sends
     * SSAI_SESSION_INVALID, and completion runs the all-complete check.
     */
    private final CompositeVideoPlayer2.CompositePlayerListener compositeListener = new CompositeVideoPlayer2.CompositePlayerListener() {
        @Override
        public void onSetupFinish(STRMedia readyMedia) {
            // During a reload or fallback, an SSAI source that still needs a session request waits
            // for a scheduled retry instead of preparing; with no retries left it prepares anyway.
            if (resumeState != null) {
                STRSource currentSource;
                if (readyMedia != null && (currentSource = readyMedia.getCurrentSource()) != null && currentSource.isSsaiTrackingEnabled() && SsaiAdLoader.needsSessionRequest(currentSource)) {
                    if (STRPlayBackSession.this.scheduleRetry()) {
                        return;
                    }
                }
            }
            // prepareMedia sees the media returned by setup, so the prepared source is the one the
            // setup produced.
            setMedia(readyMedia);
            prepareMedia();
        }

        @Override
        public void onSsaiExpired() {
            STRPlayBackSession.this.dispatchLifecycleEvent(LifecycleEvent.SSAI_SESSION_INVALID);
        }

        @Override
        public void onAllCompleted() {
            checkAllComplete();
        }
    };

    /**
     * Binds the handler to the given looper with this class as callback. When monitoring is
     * enabled, the monitor, with a DefaultInfoAdapter if none is given, becomes both a player
     * listener and a monitor listener.
     */
    STRPlayBackSession(Context context, Looper threadLooper, String userAgent, String sessionId, boolean monitoringEnabled, MonitorLoader.MonitorInfoAdapter monitorInfoAdapter) {
        super();
        this.context = context;
        this.userAgent = userAgent;
        this.firstFrameRendered = false;
        this.listeners = new CopyOnWriteArrayList<>();
        this.monitorListeners = new CopyOnWriteArrayList<>();
        this.sessionId = sessionId;
        this.handler = new Handler(threadLooper, this);
        this.period = new Timeline.Period();
        this.window = new Timeline.Window();
        if (monitoringEnabled) {
            if (monitorInfoAdapter == null) {
                monitorInfoAdapter = new DefaultInfoAdapter(context);
            }

            this.monitorLoader = new MonitorManager(context, monitorInfoAdapter, userAgent);
            this.listeners.addIfAbsent(this.monitorLoader);
            this.monitorListeners.add(this.monitorLoader);
        }

        // The provider gets this session as its adapter, so it reads playback params on demand.
        this.dataSourceProvider = new PlayerDataSourceProvider(userAgent, context, this);
    }

    @Override
    @NonNull
    public PlaybackParams getPlaybackParams() {
        PlaybackParams params = this.playbackParams;
        if (params == null) {
            params = new PlaybackParams();
        }

        this.playbackParams = params;
        return params;
    }

    // 452467001: retry by reloading, 452467002: buffering timeout
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        switch (msg.what) {
            // The retry message reloads from the pending resumeState; a null state makes reload
            // use the live play state and position.
            case 452467001:
                if (this.playerWrapper != null) {
                    this.getPlayerPosition();
                    this.reload(this.resumeState);
                }

                return true;
            // The timeout only sends BUFFERING_TIMEOUT; playback is left as it is.
            case 452467002:
                this.dispatchLifecycleEvent(LifecycleEvent.BUFFERING_TIMEOUT);
                return true;
            default:
                return false;
        }
    }

    /**
     * Skips through the IMA loader when one exists, otherwise through a composite player; does
     * nothing for neither.
     */
    void skipAd2() {
        if (this.adsLoader != null) {
            this.adsLoader.skipAd();
        } else if (this.playerWrapper instanceof CompositeVideoPlayer2) {
            ((CompositeVideoPlayer2) this.playerWrapper).skipAd();
        }
    }

    void stopMonitoring() {
        if (this.monitorLoader == null) {
            return;
        }

        this.monitorLoader.stopMonitoring();
    }

    boolean isLive() {
        this.assertOnPlaybackThread();
        return this.playerWrapper == null ? false : this.playerWrapper.isLive();
    }

    /**
     * A non-null surface clears the surface view and texture view in params, so only one output
     * target stays set.
     */
    public void updateSurface(@Nullable Surface surface) {
        this.assertOnPlaybackThread();
        if (this.playerParams == null) {
            return;
        }
        this.playerParams.surface(surface);
        if (surface != null) {
            this.playerParams.surfaceView(null);
            this.playerParams.textureView(null);
        }

        this.updateView(this.playerParams);
    }

    /**
     * Monitors are told before the player pauses. A pending resumeState keeps its position but now
     * resumes paused. Before playback starts, or with no player, autoPlay is turned off so the
     * first prepare also stays paused.
     */
    void pause() {
        this.assertOnPlaybackThread();
        if (this.playerWrapper != null) {
            for (MediaSourceListener listener : this.monitorListeners) {
                listener.callPause(System.currentTimeMillis());
            }

            this.playerWrapper.setPlayWhenReady(false);
        }

        if (this.resumeState != null) {
            this.resumeState = Pair.create(Boolean.FALSE, this.resumeState.second);
        }

        if (!this.hasStarted && !this.adStarted || this.playerWrapper == null) {
            this.getPlaybackOptions().autoPlay(false);
        }
    }

    /**
     * Ignored while an ad plays.
     */
    void seekToDefaultIfNotAd() {
        this.assertOnPlaybackThread();
        if (this.isPlayingAd()) {
            return;
        }
        this.seekToDefaultPosition();
    }

    /**
     * Mirror of pause: monitors are told, the player plays, a pending resumeState resumes playing,
     * and before the start autoPlay is turned on.
     */
    void play() {
        this.assertOnPlaybackThread();
        if (this.playerWrapper != null) {
            for (MediaSourceListener listener : this.monitorListeners) {
                listener.callPlay(System.currentTimeMillis());
            }

            this.playerWrapper.setPlayWhenReady(true);
        }

        if (this.resumeState != null) {
            this.resumeState = Pair.create(Boolean.TRUE, this.resumeState.second);
        }

        if (!this.hasStarted && !this.adStarted || this.playerWrapper == null) {
            this.getPlaybackOptions().autoPlay(true);
        }
    }

    /**
     * Monitors receive the new rate with a wall-clock time before it is applied and stored.
     */
    void setPlaybackRate(float speed) {
        this.assertOnPlaybackThread();
        for (MediaSourceListener listener : this.monitorListeners) {
            listener.callSetRate(speed, System.currentTimeMillis());
        }

        this.applyRate(speed);
    }

    /**
     * This and the setters below follow one pattern: store in playerParams for future builds, and
     * update the live track selector only when a player exists.
     */
    void setMaxAudioBitrate(int bitrate) {
        this.assertOnPlaybackThread();
        if (this.playerParams != null) {
            this.playerParams.maxAudioBitrate = bitrate;
        }

        if (this.playerWrapper != null && this.playerWrapper.getTrackSelector() != null) {
            DefaultTrackSelector trackSelector = this.playerWrapper.getTrackSelector();
            trackSelector.setParameters(trackSelector.buildUponParameters().setMaxAudioBitrate(bitrate));
        }
    }

    void setMinVideoSize(int width, int height) {
        this.assertOnPlaybackThread();
        if (this.playerParams != null) {
            this.playerParams.minVideoWidth = width;
            this.playerParams.minVideoHeight = height;
        }

        if (this.playerWrapper != null && this.playerWrapper.getTrackSelector() != null) {
            DefaultTrackSelector trackSelector = this.playerWrapper.getTrackSelector();
            trackSelector.setParameters(trackSelector.buildUponParameters().setMinVideoSize(width, height));
        }
    }

    /**
     * Clearing the start flags makes the prepare follow autoPlay and the start position again, and
     * allows one more text-track recovery.
     */
    void reprepare() {
        this.hasStarted = false;
        this.adStarted = false;
        this.textTrackRetried = false;
        this.prepareMedia();
    }

    /**
     * Seeks are ignored while an ad plays.
     */
    void seekTo(long ms) {
        this.assertOnPlaybackThread();
        if (this.isPlayingAd()) {
            return;
        }
        this.seekInternal(ms);
    }

    /**
     * Returns whether a fallback source was prepared.
     */
    boolean tryFallback() {
        this.assertOnPlaybackThread();
        return this.switchToFallbackSource();
    }

    void setPreferredAudioLanguage(String language) {
        this.assertOnPlaybackThread();
        if (this.playerParams != null) {
            this.playerParams.preferredAudioLanguage = language;
        }
        if (this.playerWrapper != null && this.playerWrapper.getTrackSelector() != null) {
            DefaultTrackSelector trackSelector = this.playerWrapper.getTrackSelector();
            trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredAudioLanguage(language));
        }
    }

    void attachSurfaceView() {
        this.assertOnPlaybackThread();
        if (this.playerWrapper == null) {
            return;
        }
        this.playerWrapper.setSurfaceView();
    }

    /**
     * Requires media to be set and replaces it with a refreshed build of itself.
     */
    void refreshMedia() {
        Assertions.checkNotNull(this.media, "動画データがセットされていません。setMediaを使用してセットしてください。");
        this.setMedia(this.media.refreshBuild());
    }

    public void updateSurfaceView(@Nullable SurfaceView surfaceView) {
        this.assertOnPlaybackThread();
        if (this.playerParams == null) {
            return;
        }
        this.playerParams.surfaceView(surfaceView);
        if (surfaceView != null) {
            this.playerParams.textureView(null);
            this.playerParams.surface(null);
        }

        this.updateView(this.playerParams);
    }

    void finishAd2() {
        if (this.adsLoader != null) {
            this.adsLoader.finishAd();
        } else if (this.playerWrapper instanceof CompositeVideoPlayer2) {
            ((CompositeVideoPlayer2) this.playerWrapper).finishAd();
        }
    }

    /**
     * After this only TERMINATE is dispatched, and the IMA loader is disposed of as well;
     * initPlayerWithParams makes the session usable again.
     */
    void release() {
        this.assertOnPlaybackThread();
        this.released = true;
        this.releasePlayer(true);
        this.releaseAdsLoader();
    }

    /**
     * Builds a media holding only this source, so other media fields are not carried over.
     */
    void setSource(STRSource source) {
        ArrayList<STRSource> sources = new ArrayList<>();
        sources.add(source);
        this.setMedia((new STRMedia.Builder()).sources(sources).build());
    }

    void addMonitorEventListener(MonitorLoader.MonitorEventListener monitorEventListener) {
        if (this.monitorLoader != null && monitorEventListener != null) {
            this.monitorLoader.addEventListener(monitorEventListener);
        }
    }

    void setVideoTrackDisabled(boolean disabled) {
        this.assertOnPlaybackThread();
        if (this.playerWrapper != null && this.playerWrapper.getTrackSelector() != null) {
            DefaultTrackSelector trackSelector = this.playerWrapper.getTrackSelector();
            trackSelector.setParameters(trackSelector.buildUponParameters().setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, disabled));
        }
    }

    void clearSurfaceView() {
        this.assertOnPlaybackThread();
        if (this.playerWrapper == null) {
            return;
        }
        this.playerWrapper.setSurfaceViewClear();
    }

    /**
     * Replaces the params object; a null value is replaced with defaults on the next
     * getPlaybackParams.
     */
    void setPlaybackParams(PlaybackParams playbackParams) {
        this.assertOnPlaybackThread();
        this.playbackParams = playbackParams;
    }

    /**
     * Returns -1 when no live-edge checker exists.
     */
    int getAtLiveEdge() {
        return this.liveEdgeChecker == null ? -1 : this.liveEdgeChecker.atLiveEdge();
    }

    void removeEpgCallback(StreaksApiCallback.EPGCallback callback) {
        this.epgCallbacks.remove(callback);
    }

    /**
     * Only stored; the live track selector is not changed.
     */
    void setLiveEdgeDisabled(boolean disabled) {
        this.assertOnPlaybackThread();
        if (this.playerParams != null) {
            this.playerParams.liveEdgeDisabled = disabled;
        }

    }

    /**
     * On a composite player this returns the ad player's position rather than the content
     * position.
     */
    long getCurrentPlaybackPosition() {
        this.assertOnPlaybackThread();
        if (this.playerWrapper == null) {
            return 0L;
        }
        return this.playerWrapper instanceof CompositeVideoPlayer2 ? ((CompositeVideoPlayer2) this.playerWrapper).getAdCurrentPosition() : this.playerWrapper.getCurrentPosition();
    }

    /**
     * On a composite player this returns the ad duration.
     */
    long getCurrentDuration() {
        this.assertOnPlaybackThread();
        if (this.playerWrapper == null) {
            return 0L;
        }

        return this.playerWrapper instanceof CompositeVideoPlayer2 ? ((CompositeVideoPlayer2) this.playerWrapper).getAdDuration() : this.playerWrapper.getDuration();
    }

    long getContentPosition() {
        this.assertOnPlaybackThread();
        return this.playerWrapper != null ? this.playerWrapper.getContentPosition() : 0L;
    }

    PlaybackParams getPlaybackOptions() {
        return this.getPlaybackParams();
    }

    void setPitch(float pitch) {
        this.assertOnPlaybackThread();
        if (this.playerParams != null) {
            this.playerParams.pitch = pitch;
        }

        if (this.playerWrapper != null) {
            this.playerWrapper.setPitch(pitch);
        }
    }

    void setMaxVideoFrameRate(int frameRate) {
        this.assertOnPlaybackThread();
        if (this.playerParams != null) {
            this.playerParams.maxVideoFrameRate = frameRate;
        }

        if (this.playerWrapper != null && this.playerWrapper.getTrackSelector() != null) {
            DefaultTrackSelector trackSelector = this.playerWrapper.getTrackSelector();
            trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoFrameRate(frameRate));
        }
    }

    void setMaxVideoSize(int width, int height) {
        this.assertOnPlaybackThread();
        if (this.playerParams != null) {
            this.playerParams.maxVideoWidth = width;
            this.playerParams.maxVideoHeight = height;
        }

        if (this.playerWrapper != null && this.playerWrapper.getTrackSelector() != null) {
            DefaultTrackSelector trackSelector = this.playerWrapper.getTrackSelector();
            trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoSize(width, height));
        }
    }

    void setMaxVideoBitrate(int bitrate) {
        this.assertOnPlaybackThread();
        if (this.playerParams != null) {
            this.playerParams.maxVideoBitrate = bitrate;
        }

        if (this.playerWrapper != null && this.playerWrapper.getTrackSelector() != null) {
            DefaultTrackSelector trackSelector = this.playerWrapper.getTrackSelector();
            trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoBitrate(bitrate));
        }
    }

    /**
     * Content player position, or 0 with no player.
     */
    long getPlayerPosition() {
        this.assertOnPlaybackThread();
        return this.playerWrapper != null ? this.playerWrapper.getCurrentPosition() : 0L;
    }

    void setViewportSize(int width, int height, boolean orientationMayChange) {
        this.assertOnPlaybackThread();
        if (this.playerParams != null) {
            this.playerParams.viewportWidth = width;
            this.playerParams.viewportHeight = height;
            this.playerParams.viewportOrientationMayChange = orientationMayChange;
        }

        if (this.playerWrapper != null && this.playerWrapper.getTrackSelector() != null) {
            DefaultTrackSelector trackSelector = this.playerWrapper.getTrackSelector();
            trackSelector.setParameters(trackSelector.buildUponParameters().setViewportSize(width, height, orientationMayChange));
        }
    }

    /**
     * A retry already pending runs at once instead of waiting out the old delay.
     */
    void setRetryParams(int maxRetryCount, long retryDelayMs) {
        this.maxRetryCount = maxRetryCount;
        this.retryDelayMs = retryDelayMs;
        this.retryNow();
    }

    /**
     * Clears the released flag before building, so the session accepts prepares and events again.
     */
    void initPlayerWithParams(PlayerParams playerParams) {
        this.assertOnPlaybackThread();
        this.released = false;
        this.initPlayer(playerParams);
    }

    long getCurrentPositionAsUtc() {
        this.assertOnPlaybackThread();
        return this.playerWrapper != null ? this.playerWrapper.getCurrentPositionAsUTC() : 0L;
    }

    /**
     * Enabling text clears the text-disabled flag on the live selector; playerParams is not
     * updated.
     */
    void setTextTrackEnabled(boolean value) {
        if (this.playerWrapper != null && this.playerWrapper.getTrackSelector() != null) {
            DefaultTrackSelector trackSelector = this.playerWrapper.getTrackSelector();
            trackSelector.setParameters(trackSelector.buildUponParameters().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !value));
        }
    }

    STRSource getCurrentSource() {
        return this.source;
    }

    void setPreferredTextLanguage(String language) {
        this.assertOnPlaybackThread();
        if (this.playerParams != null) {
            this.playerParams.preferredTextLanguage = language;
        }

        if (this.playerWrapper != null && this.playerWrapper.getTrackSelector() != null) {
            DefaultTrackSelector trackSelector = this.playerWrapper.getTrackSelector();
            trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredTextLanguage(language));
        }
    }

    STRTrackGroupArray getCurrentTrackGroups() {
        this.assertOnPlaybackThread();
        return this.playerWrapper == null ? null : this.playerWrapper.getCurrentTrackGroupArray();
    }

    void setSources(ArrayList sources) {
        this.setMedia((new STRMedia.Builder()).sources(sources).build());
    }

    long getDuration() {
        this.assertOnPlaybackThread();
        return this.playerWrapper != null ? this.playerWrapper.getDuration() : 0L;
    }

    /**
     * The list must hold strings, because it is copied into a String array for the selector.
     */
    void setPreferredVideoMimeTypes(List mimeTypes) {
        this.assertOnPlaybackThread();
        if (this.playerParams != null) {
            this.playerParams.preferredVideoMimeTypes = mimeTypes;
        }

        if (this.playerWrapper != null && this.playerWrapper.getTrackSelector() != null) {
            DefaultTrackSelector trackSelector = this.playerWrapper.getTrackSelector();
            trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredVideoMimeTypes((String[]) mimeTypes.toArray(new String[0])));
        }
    }

    /**
     * The stored volume changes only when the analytics listener reports the change.
     */
    void setVolume(float volume) {
        this.assertOnPlaybackThread();
        if (this.playerWrapper != null) {
            this.playerWrapper.setVolume(volume);
        }
    }

    void setMinVideoBitrate(int bitrate) {
        this.assertOnPlaybackThread();
        if (this.playerParams != null) {
            this.playerParams.minVideoBitrate = bitrate;
        }

        if (this.playerWrapper != null && this.playerWrapper.getTrackSelector() != null) {
            DefaultTrackSelector trackSelector = this.playerWrapper.getTrackSelector();
            trackSelector.setParameters(trackSelector.buildUponParameters().setMinVideoBitrate(bitrate));
        }
    }

    /**
     * Requires media to be set.
     */
    List getFailedSources() {
        return this.media.getFailedSources();
    }

    /**
     * The current source is taken from the new media; media must not be null.
     */
    void setMedia(STRMedia media) {
        this.assertOnPlaybackThread();
        this.media = media;
        this.source = media.getCurrentSource();
    }

    STRMedia getMedia() {
        this.assertOnPlaybackThread();
        return this.media;
    }

    void removeMonitorEventListener(MonitorLoader.MonitorEventListener monitorEventListener) {
        if (this.monitorLoader != null && monitorEventListener != null) {
            this.monitorLoader.removeEventListener(monitorEventListener);
        }
    }

    /**
     * Off the session thread the removal is posted and takes effect later.
     */
    void removeListener(STRPlayerListener eventListener) {
        if (Looper.myLooper() == this.handler.getLooper()) {
            this.listeners.remove(eventListener);
        } else {
            this.handler.post(() -> this.removeListenerOnThread(eventListener));
        }
    }

    /**
     * Returns 0 when no live-edge checker exists.
     */
    long getSeekableEnd() {
        this.assertOnPlaybackThread();
        return this.liveEdgeChecker == null ? 0L : this.liveEdgeChecker.getSeekableEnd();
    }

    void setAdParams(AdParams adParams) {
        this.assertOnPlaybackThread();
        this.adParams = adParams;
    }

    void setPreferredDecoding(boolean value) {
        this.assertOnPlaybackThread();
        if (this.playerParams != null) {
            this.playerParams.preferredDecoding = value;
        }

    }

    Looper getPlaybackLooper() {
        return this.handler.getLooper();
    }

    /**
     * A single player uses the IMA loader's container, null without a loader; a composite player
     * uses its own; any other case gives null.
     */
    STRAdDisplayContainer getAdDisplayContainer2() {
        if (this.playerWrapper instanceof SinglePlayer) {
            return this.adsLoader == null ? null : new STRAdDisplayContainer(this.adsLoader.getAdDisplayContainer());
        } else {
            return this.playerWrapper instanceof CompositeVideoPlayer2 ? new STRAdDisplayContainer(((CompositeVideoPlayer2) this.playerWrapper).getAdDisplayContainer()) : null;
        }
    }

    /**
     * Returns false while an ad plays or without a player.
     */
    boolean seekToUtcIfNotAd(long utcMs) {
        this.assertOnPlaybackThread();
        if (this.isPlayingAd()) {
            return false;
        } else {
            return this.seekToUtc(utcMs);
        }
    }

    /**
     * Null when no player has been built since the last release.
     */
    STRSwitchableTrackGroup[] getSwitchableTrackGroups() {
        return this.trackSelectionHelper == null ? null : this.trackSelectionHelper.getSwitchableTrackGroups();
    }

    void resumeMonitor() {
        if (this.monitorLoader == null) {
            return;
        }
        this.monitorLoader.resumeMonitoring();
    }

    /**
     * With a pending resumeState the stored offset is returned as is; otherwise the current
     * player's total play time is added. For example 30000 stored plus 12000 played gives 42000;
     * with no stats it returns 0.
     */
    long getPlaybackOffset() {
        this.assertOnPlaybackThread();
        if (this.resumeState != null) {
            return lastPositionMs;
        }
        if (this.eventLogger.getPlaybackStats() != null) {
            return this.eventLogger.getPlaybackStats().getTotalPlayTimeMs() + lastPositionMs;
        }
        return 0L;
    }

    /**
     * Created lazily; releasePlayer destroys it, so the next call gets a new checker.
     */
    TracksChecker getTracksChecker() {
        this.assertOnPlaybackThread();
        if (this.tracksChecker == null) {
            this.tracksChecker = new TracksCheckerImpl();
        }

        return this.tracksChecker;
    }

    /**
     * Duplicates are ignored. Off the session thread the add is posted and takes effect later.
     */
    void addListener(STRPlayerListener eventListener) {
        if (Looper.myLooper() == this.handler.getLooper()) {
            this.listeners.addIfAbsent(eventListener);
        } else {
            this.handler.post(() -> this.addListenerOnThread(eventListener));
        }
    }

    String getUserAgent() {
        this.assertOnPlaybackThread();
        return this.userAgent;
    }

    /**
     * Registering a callback can start polling at once if a linear source with an EPG or channel
     * is already playing.
     */
    void addEpgCallback(StreaksApiCallback.EPGCallback callback) {
        this.epgCallbacks.addIfAbsent(callback);
        this.startEpgPolling();
    }

    /**
     * Returns the content player's buffered position, or 0 without a player.
     */
    long getVideoPosition() {
        return this.playerWrapper == null || this.playerWrapper.getVideoPlayer() == null ? 0L : this.playerWrapper.getVideoPlayer().getBufferedPosition();
    }

    void setSubtitleView(STRSubtitleView subtitleView) {
        this.assertOnPlaybackThread();
        this.subtitleView = subtitleView;
    }

    /**
     * A non-null texture view clears the surface and surface view in params, so only one output
     * target stays set.
     */
    public void updateTextureView(@Nullable TextureView textureView) {
        this.assertOnPlaybackThread();
        if (this.playerParams == null) {
            return;
        }
        this.playerParams.textureView(textureView);
        if (textureView != null) {
            this.playerParams.surfaceView(null);
            this.playerParams.surface(null);
        }

        this.updateView(this.playerParams);
    }

    void setForceLowestBitrate(boolean enabled) {
        this.assertOnPlaybackThread();
        if (this.playerParams != null) {
            this.playerParams.forceLowestBitrate = enabled;
        }

        if (this.playerWrapper != null && this.playerWrapper.getTrackSelector() != null) {
            DefaultTrackSelector trackSelector = this.playerWrapper.getTrackSelector();
            trackSelector.setParameters(trackSelector.buildUponParameters().setForceLowestBitrate(enabled));
        }
    }

    float getPitch() {
        this.assertOnPlaybackThread();
        return this.playerWrapper == null ? 0.0F : this.playerWrapper.getPitch();
    }

    float getVolume() {
        this.assertOnPlaybackThread();
        return this.volume;
    }

    boolean isLivePlayback() {
        return isLive();
    }

    float getRate() {
        this.assertOnPlaybackThread();
        return this.playerWrapper == null ? 0.0F : this.playerWrapper.getRate();
    }

    boolean isPlaying() {
        this.assertOnPlaybackThread();
        return this.playerWrapper != null ? this.playerWrapper.isPlaying() : false;
    }

    /**
     * New groups also allow one more text-track recovery.
     */
    void setSwitchableTrackGroups(STRSwitchableTrackGroup[] trackGroups) {
        this.textTrackRetried = false;
        if (this.trackSelectionHelper != null) {
            this.trackSelectionHelper.setSwitchableTrackGroups(trackGroups);
        }
    }

    /**
     * Uses the wrapper's own ad flag; isAdPlaying also checks the composite ad player's state.
     */
    boolean isPlayingAd() {
        return this.playerWrapper == null ? false : this.playerWrapper.isPlayingAd();
    }

    boolean isReleased() {
        return this.released;
    }
}

/*
 * Presents a content ExoPlayer and an optional separate ad ExoPlayer as one PlayerWrapper, moving
 * the video surface and playWhenReady between them while inserting client-side ads (an IMA ad tag
 * plus per-offset CSAI tags) and following server-side ad breaks from a polled ad-info API.
 * setup() starts IMA loading and the SSAI session, and setup is reported finished only after the
 * API has answered, the IMA result is known and the ads loader is ready; prepare() then schedules
 * pre-rolls and prepares content. A 300 ms main-thread tick feeds content progress to
 * CSAIAdPositionChecker, whose callbacks fetch, play, skip or cancel ad groups through a pending
 * and a current CSAIAdIndexes, and feeds UTC-based progress to SSAIAdPositionChecker. Each
 * timeline change recomputes live status, the UTC offset, the window-relative duration and the ad
 * markers.
 */
package jp.melrovio.streaksplayer.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Surface;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ads.StreaksAdsMediaSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.SortedMap;

import jp.melrovio.streaksplayer.hls.STRHlsTagSearcher;
import jp.melrovio.streaksplayer.imaad.AdLoadError;
import jp.melrovio.streaksplayer.imaad.AdStateListener;
import jp.melrovio.streaksplayer.imaad.AdsLoader2;
import jp.melrovio.streaksplayer.imaad.ImaAdLoader;
import jp.melrovio.streaksplayer.imaad.ImaAdsRequest;
import jp.melrovio.streaksplayer.imaad.model.vmap.AdBreak;
import jp.melrovio.streaksplayer.model.CSAIAdWrapper;
import jp.melrovio.streaksplayer.model.DateRangeParams;
import jp.melrovio.streaksplayer.model.STRAd;
import jp.melrovio.streaksplayer.model.STRAdPodInfo;
import jp.melrovio.streaksplayer.model.STRCSAIAd;
import jp.melrovio.streaksplayer.model.STRMedia;
import jp.melrovio.streaksplayer.model.STRTrackGroupArray;
import jp.melrovio.streaksplayer.monitor.AdMonitor;
import jp.melrovio.streaksplayer.ssai.SsaiAdLoader;
import jp.melrovio.streaksplayer.ssai.api.ad.AdDiscontinuityEvent;
import jp.melrovio.streaksplayer.ssai.api.ad.SsaiAdGroup;
import jp.melrovio.streaksplayer.ssai.api.ad.SsaiAdInfo;
import jp.melrovio.streaksplayer.ssai.api.ad.SsaiTrackingEvent;
import jp.melrovio.streaksplayer.streaks_api.request.ApiRequest;
import jp.melrovio.streaksplayer.streaks_api.request.SsaiAdInfoRequest;
import jp.melrovio.streaksplayer.streaks_api.request.TextRequest;
import jp.melrovio.streaksplayer.streaks_api.settings.StreaksApiSettings;
import jp.melrovio.streaksplayer.util.STRUtil;

public class CompositeVideoPlayer2 implements PlayerWrapper, AdsLoader2.AdLoaderCallback {
    public static final String TAG = "CompositeVideoPlayer2";

    /**
     * Selector for the content player; the ad player has its own selector, required only when an
     * ad player is supplied.
     */
    final DefaultTrackSelector trackSelector;
    final DefaultTrackSelector adTrackSelector;
    private final ExoPlayer player;
    private final ExoPlayer adPlayer;
    private CompositeVideoPlayer2.CompositePlayerListener listener;
    final PlayerDataSourceProvider dataSourceProvider;
    private final Context context;
    private String contentId;
    private View playerView;
    private Surface surface;
    private STRMedia media;
    private String sessionId;
    private String apiClient;
    /**
     * Last playWhenReady requested by the caller; scheduleInitialAds uses it to decide whether a
     * pre-roll request is issued at once or left pending.
     */
    private boolean playWhenReadyFlag;
    /**
     * Last timeline reported by the content player; null until the first change, and while null
     * getContentProgress returns null and the SSAI position is -1.
     */
    private Timeline timeline;
    /**
     * Merged ad map keyed by offset in ms, kept so updateAdPositions can re-select entries once a
     * live stream stops being live.
     */
    private SortedMap sortedAds;
    private AdParams adParams;
    private AdStateListener adListener;
    /**
     * The ad group currently being requested or played; the instance is never replaced, only
     * refilled by set() and emptied by clear().
     */
    private final CSAIAdIndexes currentAdIndexes = new CSAIAdIndexes();
    /**
     * Ad group announced by fetchAd or by pre-roll scheduling that waits here until
     * promotePendingAds copies it into currentAdIndexes.
     */
    private CSAIAdIndexes pendingAdIndexes;
    private AdMonitor monitor;
    /**
     * Main-looper handler for listener notifications, the progress tick and SSAI checker release.
     */
    private final Handler mainHandler;
    /**
     * Handler on the content player's application looper; API requests for ad info are posted
     * here.
     */
    private final Handler workerHandler;

    /**
     * Window duration minus the first period's position in the window, in ms; C.TIME_UNSET until a
     * non-empty timeline arrives, reported as -1 in ContentProgress.
     */
    private long loadedContentMs;
    private boolean setupFinished = false;
    private SsaiAdLoader ssaiSession;
    private SsaiAdInfoRequest mediaRequestor;
    private TextRequest trackingRequestor;
    private CSAIAdPositionChecker csaiPositionChecker;
    private SSAIAdPositionChecker ssaiPositionChecker;
    /**
     * Pending ad error; reportAdLoadError delivers it once and clears it, and onAdFail keeps the
     * first one if several arrive before delivery.
     */
    private StreaksAdsMediaSource.AdLoadException adLoadException;
    private STRAd currentAd;
    private String currentAdTimeOffset;
    /**
     * IMA load result; null until known, EMPTY when there is no IMA tag or loading failed, and set
     * back to null once prepareCsaiPositions has merged it.
     */
    private ImaAdLoader.AdLoadState adLoadState;
    /**
     * Last ad visibility sent to adListener, so identical consecutive changes are not sent twice.
     */
    private AdStateListener.AdStateChange lastAdChange;
    private boolean apiResponded = false;
    /**
     * True once pre-roll handling is over (played, failed, filtered out or absent); content waits
     * on it before prepare when an SSAI content id exists.
     */
    private boolean adsResolved = false;
    private boolean preRollScheduled = false;
    private boolean timelineInitialized = false;
    private boolean prepared = false;
    /**
     * Monotonic ms at which content was paused to wait for an ad, or -1 when this class holds no
     * such pause.
     */
    private long pausedAtMs = -1L;
    /**
     * playWhenReady to restore when the ad wait ends.
     */
    private boolean resumePlayWhenReady = false;
    private ApiRequest.RequestHandle apiRequest;
    private ImaAdLoader imaAdLoader;
    private AdsLoader2 adsLoader = null;
    /**
     * True while the ad player owns the surface and content is held paused.
     */
    private boolean adPlayerActive;
    /**
     * Window start time in ms of the SSAI stream; subtracted from the UTC position to get the
     * position the SSAI checker works in.
     */
    private long playbackOffsetMs;
    /**
     * Start position passed to setMediaSource, re-applied after the source updates for content
     * without an SSAI id; -1 when none.
     */
    private long pendingSeekMs = -1L;
    /**
     * Holders reused by every period and window lookup in this class.
     */
    private final Timeline.Period periodHolder = new Timeline.Period();
    private final Timeline.Window windowHolder = new Timeline.Window();
    /**
     * UTC of content position zero in ms; 0 means unknown, in which case getCurrentPositionAsUTC
     * returns 0.
     */
    private long utcOffsetMs = 0L;
    /**
     * Previous HLS playlist with its computed start time, fed to calcPlaylistStartTime on the next
     * refresh.
     */
    private HlsMediaPlaylist previousPlaylist = null;
    /**
     * Seconds of stalled playback allowed before onSsaiExpired fires; -1 until the SSAI session or
     * seekToSsaiStartPosition supplies a positive value.
     */
    private int ssaiWindowSec = -1;
    /**
     * Enabled CSAI tags held between setup and prepareCsaiPositions, which merges them and sets
     * this to null.
     */
    private List pendingCsaiAds = null;
    /**
     * Set when a live stream has type-3 ads whose placement is deferred until the stream stops
     * being live.
     */
    private boolean needsAdReselect = false;
    /**
     * Content position handed to the CSAI checker as its starting point; resetSeekTolerance zeroes
     * it after a jump of more than 5 s.
     */
    private long lastContentProgressMs = 0L;
    /**
     * Offsets in ms shown as ad markers; a 0 entry stands for the scheduled pre-roll.
     */
    private List adPositionKeys = null;
    /**
     * Position ranges built from HLS date-range cues for the SCTE ad, returned by getAdPositions.
     */
    private long[][] adPositionRanges = null;
    private STRCSAIAd scteAd;
    private boolean liveStream = false;
    /**
     * trackSsaiExpiry state: last position seen, time of last state change, stalled time summed so
     * far, and ssaiState 0 (advancing), 1 (stalled) or 2 (expired).
     */
    private long lastPlayerPositionMs = -1L;
    private long stateChangedAtMs = 0L;
    private long accumulatedMs = 0L;
    private int ssaiState = 0;
    /**
     * Monotonic ms when hiding the ad overlay was deferred; -1 when no deferral is pending.
     */
    private long adEventTimeMs = -1L;
    private final Runnable progressRunnable;
    private boolean progressPollStopped = false;
    /**
     * Content seek target set by seekToAdOffset; Integer.MIN_VALUE means no seek by this class is
     * outstanding.
     */
    private long seekTargetMs = -2147483648L;
    private final Player.Listener playerListener;
    private final Player.Listener adPlayerListener;
    private final STRHlsTagSearcher dateRangeTagSearcher;

    /**
     * Both callbacks hop to the main thread, clear the loading indicator, record the load state
     * and re-check setup; a failure also queues one error for all ads.
     */
    private final ImaAdLoader.AdLoaderListener imaAdListener = new ImaAdLoader.AdLoaderListener() {
        @Override
        public void onSucceed(ImaAdLoader.AdLoadState state) {
            mainHandler.post(() -> {
                if (adListener != null) {
                    adListener.onAdLoadingChanged(false, 1);
                }
                adLoadState = state;
                notifySetupIfReady();
            });
        }

        @Override
        public void onFailure(AdLoadError adLoadError) {
            mainHandler.post(() -> {
                adLoadError.getError();
                if (adListener != null) {
                    adListener.onAdLoadingChanged(false, 1);
                }
                adLoadState = ImaAdLoader.AdLoadState.EMPTY;
                AdError aerr = adLoadError.getError();
                adLoadException = StreaksAdsMediaSource.AdLoadException.createForAllAds(aerr);
                reportAdLoadError();
                notifySetupIfReady();
            });
        }
    };

    /**
     * Called by the date-range tag searcher with the tags it found; one media request is scheduled
     * per batch if any non-empty tag parses to a date range with an id that is an ad insertion.
     */
    private void handleDateRangeTags(List<String> tags) {
        if (tags != null && !tags.isEmpty()) {
            boolean hasAdTag = false;
            for (String tag : tags) {
                if (TextUtils.isEmpty(tag)) {
                    continue;
                }
                DateRangeParams params = new DateRangeParams(tag);
                if (params.id != null && params.isAdInsertion()) {
                    hasAdTag = true;
                    break;
                }
            }
            if (hasAdTag) {
                scheduleMediaRequest();
            }
        }
    }

    public CompositeVideoPlayer2(@NonNull Context context, @NonNull ExoPlayer videoPlayer, @NonNull DefaultTrackSelector trackSelector, @Nullable ExoPlayer adPlayer, @Nullable DefaultTrackSelector adTrackSelector, @NonNull PlayerDataSourceProvider dataSourceProvider, View playerView, Surface surface, AdStateListener adListener, CompositeVideoPlayer2.CompositePlayerListener listener, AdMonitor monitor) {
        this.playerListener = new Player.Listener() {
            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                // Reason 1 is a seek. A landing 500 ms or more away from seekTargetMs is not this
                // class's own ad seek (with no target set, the gap from Integer.MIN_VALUE always
                // exceeds it), so content is paused for the CSAI checker; either way the target is
                // cleared.
                if (reason == 1 && !adPlayerActive && isPlayerActive()) {
                    AdsLoader2.ContentProgress progress = getContentProgress();
                    if (progress != null) {
                        long delta = Math.abs(progress.positionMs - seekTargetMs);
                        if (delta >= 500L) {
                            pauseForSsai(false);
                        }
                        resetSeekTolerance(progress.positionMs);
                    }
                    seekTargetMs = -2147483648L;
                }
            }

            // READY or ENDED with playWhenReady lets a waiting ad group start; READY outside an ad
            // re-evaluates whether the ad overlay should be hidden.
            private void handlePlayState(boolean playWhenReady, int playbackState) {
                if (playWhenReady && (playbackState == 3 || playbackState == 4)) {
                    promotePendingAds();
                }
                if (playbackState == 3 && !isPlayingAd() && playWhenReady) {
                    updateAdPlayback(false);
                }
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                if (!playWhenReady) {
                    // Pausing drops any deferred overlay hide so the 500 ms timeout cannot fire
                    // while paused.
                    clearAdEventTime();
                }
                handlePlayState(playWhenReady, player.getPlaybackState());
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // On ENDED a post-roll runs if the checker has one enabled, otherwise completion
                // is posted at once.
                if (state == 4) {
                    if (csaiPositionChecker != null && csaiPositionChecker.hasEnablePostRoll()) {
                        csaiPositionChecker.execPostRoll();
                    } else {
                        postAllCompleted();
                    }
                }
                handlePlayState(player.getPlayWhenReady(), state);
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                updateLiveFlag(timeline);
                updateTimelineOffset(timeline);
                // The timeline must be stored before computeStartOffset, which reads the window
                // offset through this.timeline.
                CompositeVideoPlayer2.this.timeline = timeline;
                loadedContentMs = computeStartOffset(timeline);
                // Reason 1 is a source update. The SSAI start seek runs only for the first such
                // update, and prepareCsaiPositions does work only once because it consumes
                // adLoadState.
                if (timeline != null && !timeline.isEmpty() && reason == 1) {
                    seekToPendingPosition();
                    if (!timelineInitialized) {
                        seekToSsaiStartPosition();
                    }
                    prepareCsaiPositions();
                    timelineInitialized = true;
                }
                // Both run on every change; updateAdPositions relies on the timeline stored above
                // so its progress is not null.
                updateAdPositions();
                updateSsaiCues();
            }
        };
        this.adPlayerListener = new Player.Listener() {
            // The ad player reaching READY with playWhenReady announces the ad as visible;
            // playWhenReady while IDLE lets a waiting ad group start.
            private void handlePlayState(boolean playWhenReady, int state) {
                if (state == 3 && playWhenReady) {
                    updateAdPlayback(true);
                }
                if (playWhenReady && state == 1) {
                    promotePendingAds();
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (adPlayer == null) {
                    return;
                }
                handlePlayState(adPlayer.getPlayWhenReady(), state);
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                if (adPlayer == null) {
                    return;
                }
                handlePlayState(playWhenReady, adPlayer.getPlaybackState());
            }
        };
        Assertions.checkNotNull(context);
        Assertions.checkNotNull(videoPlayer);
        Assertions.checkNotNull(trackSelector);
        Assertions.checkNotNull(dataSourceProvider);
        // The ad track selector is required only together with an ad player.
        if (adPlayer != null) {
            Assertions.checkNotNull(adTrackSelector);
        }
        this.context = context;
        this.player = videoPlayer;
        this.trackSelector = trackSelector;
        this.adPlayer = adPlayer;
        this.adTrackSelector = adTrackSelector;
        this.dataSourceProvider = dataSourceProvider;
        this.playerView = playerView;
        this.surface = surface;
        this.adListener = adListener;
        this.listener = listener;
        this.monitor = monitor;
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Worker handler uses the content player's application looper, so API requests run on the
        // thread that owns the player.
        this.workerHandler = new Handler(videoPlayer.getApplicationLooper());
        this.loadedContentMs = -9223372036854775807L;
        this.progressRunnable = this::runProgressTick;
        // The searcher watches only #EXT-X-DATERANGE lines and reports them to
        // handleDateRangeTags.
        this.dateRangeTagSearcher = new STRHlsTagSearcher(new String[]{"#EXT-X-DATERANGE"}, true, this::handleDateRangeTags);
        videoPlayer.addListener(this.playerListener);
        if (adPlayer != null) {
            adPlayer.addListener(this.adPlayerListener);
        }

        // The wrapper starts in ad mode with nothing playing: the content player is paused and,
        // when an ad player exists, the surface is given to it until setup or pre-roll scheduling
        // chooses a mode.
        this.setAdPlayback(true, false);
    }

    /**
     * These overrides delegate to static helpers in PlaybackPositions, passing this wrapper.
     */
    @Override
    public boolean canResetCompleteFlag(Timeline timeline, Timeline.Period period) {
        return PlaybackPositions.canResetCompleteFlag(this, timeline, period);
    }

    @Override
    public long convertUtcToPosition(long utcMs, Timeline timeline, Timeline.Window window) {
        return PlaybackPositions.convertUtcToPosition(this, utcMs, timeline, window);
    }

    @Override
    public long getCurrentPositionAsUtc() {
        return PlaybackPositions.getCurrentPositionAsUtc(this);
    }

    @Override
    public List getSupportedContentTypes(int... types) {
        return PlaybackPositions.getSupportedContentTypes(this, types);
    }

    @Override
    public boolean isContentComplete(Timeline timeline, Timeline.Period period) {
        return PlaybackPositions.isContentComplete(this, timeline, period);
    }

    @Override
    public void seekTo(long positionMs) {
        PlaybackPositions.seekTo(this, positionMs);
    }

    @Override
    public void setVideoView(ExoPlayer exoPlayer, View view, Surface surface) {
        PlaybackPositions.setVideoView(this, exoPlayer, view, surface);
    }

    /**
     * Ends the current CSAI ad by seeking the ad player to its duration; skipped while the
     * duration is unknown, since C.TIME_UNSET is negative.
     */
    public void finishAd() {
        if (this.isPlayingAd() && this.adPlayer != null && this.currentAdIndexes.isActive()) {
            long duration = this.adPlayer.getDuration();
            if (duration >= 0L) {
                this.adPlayer.seekTo(duration);
            }

        }
    }

    /**
     * CSAI ad position when a CSAI group is active, otherwise the SSAI checker's value, or
     * Integer.MIN_VALUE when neither exists.
     */
    public long getAdCurrentPosition() {
        if (this.adPlayer != null && this.currentAdIndexes.isActive()) {
            return this.adPlayer.getCurrentPosition();
        } else {
            return ssaiPositionChecker != null ? ssaiPositionChecker.getAdCurrentPosition() : -2147483648L;
        }
    }

    @Nullable
    public AdDisplayContainer getAdDisplayContainer() {
        return this.adsLoader != null ? this.adsLoader.getAdDisplayContainer() : null;
    }

    public long getAdDuration() {
        if (this.adPlayer != null && this.currentAdIndexes.isActive()) {
            return this.adPlayer.getDuration();
        } else {
            return ssaiPositionChecker != null ? ssaiPositionChecker.getAdDuration() : -2147483648L;
        }
    }

    @Nullable
    public ExoPlayer getAdPlayer() {
        return this.adPlayer;
    }

    /**
     * Pairs each marker offset with whether that break is done. Example: keys [0, 30000] give [0,
     * 30000] and [adsResolved or playing an ad, checker.isFinished(30000)]; returns null when
     * there are no markers.
     */
    public Pair<long[], boolean[]> getAdPlayingStatus() {
        if (this.adPositionKeys != null && !this.adPositionKeys.isEmpty()) {
            int times = this.adPositionKeys.size();
            long[] adTimesUs = new long[times];
            boolean[] adAvailabilities = new boolean[times];
            int i = 0;
            for (Long key : (List<Long>) adPositionKeys) {
                long position = key;
                adTimesUs[i] = position;
                if (position == 0L) {
                    adAvailabilities[i] = adsResolved || isPlayingAd();
                } else {
                    adAvailabilities[i] = csaiPositionChecker != null && csaiPositionChecker.isFinished(position);
                }
                i++;
            }

            return Pair.create(adTimesUs, adAvailabilities);
        } else {
            return null;
        }
    }

    public long[][] getAdPositions() {
        return this.adPositionRanges;
    }

    @Nullable
    public DefaultTrackSelector getAdTrackSelector() {
        return this.adTrackSelector;
    }

    @Override
    public long getContentPosition() {
        return this.player.getContentPosition();
    }

    /**
     * Position comes from PlaybackPositions; duration is loadedContentMs, with -1 while it is
     * unset.
     */
    @Override
    public AdsLoader2.ContentProgress getContentProgress() {
        if (this.timeline == null) {
            return null;
        } else {
            long offsetMs = PlaybackPositions.getContentPositionMs(this.player, this.timeline, this.periodHolder);
            long durationMs = this.loadedContentMs == -9223372036854775807L ? -1L : this.loadedContentMs;
            return new AdsLoader2.ContentProgress(offsetMs, durationMs);
        }
    }

    /**
     * The ad player only while ad mode is on and one exists; content otherwise.
     */
    @NonNull
    public ExoPlayer getCurrentPlayer() {
        return this.adPlayerActive && this.adPlayer != null ? this.adPlayer : this.player;
    }

    @Override
    public long getCurrentPosition() {
        return this.player.getCurrentPosition();
    }

    /**
     * Content position shifted by the UTC offset, e.g. offset 1,000,000 plus position 5,000 gives
     * 1,005,000; 0 while no offset is known.
     */
    @Override
    public long getCurrentPositionAsUTC() {
        if (this.utcOffsetMs <= 0L) {
            return 0L;
        }
        long elapsedMs = this.player.getContentPosition();
        return this.utcOffsetMs + elapsedMs;
    }

    @Override
    public STRTrackGroupArray getCurrentTrackGroupArray() {
        return STRUtil.convertTracks(this.player.getCurrentTracks());
    }

    public STRHlsTagSearcher getDateRangeTagSearcher() {
        return this.dateRangeTagSearcher;
    }

    @Override
    public long getDuration() {
        return this.player.getDuration();
    }

    @Override
    public float getPitch() {
        return this.player.getPlaybackParameters().pitch;
    }

    @Override
    public boolean getPlayWhenReady() {
        return this.getCurrentPlayer().getPlayWhenReady();
    }

    @Override
    public float getRate() {
        return this.player.getPlaybackParameters().speed;
    }

    @Override
    public int getRendererType(int index) {
        return this.player.getRendererType(index);
    }

    @Override
    public DefaultTrackSelector getTrackSelector() {
        return this.trackSelector;
    }

    @Override
    public ExoPlayer getVideoPlayer() {
        return this.player;
    }

    /**
     * Volume as a percentage (0.5 gives 50) when the player exposes it; otherwise 100 if an audio
     * track is selected and 0 if not.
     */
    @Override
    public int getVolume() {
        Player p = this.player;
        if (p.isCommandAvailable(Player.COMMAND_GET_VOLUME)) {
            return (int)(p.getVolume() * 100.0F);
        } else {
            return p.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_AUDIO) ? 100 : 0;
        }
    }

    @Override
    public boolean isLive() {
        return this.liveStream;
    }

    @Override
    public boolean isPlaying() {
        return this.getCurrentPlayer().isPlaying();
    }

    @Override
    public boolean isPlayingAd() {
        // True in CSAI ad mode or while the SSAI checker reports the position inside an ad.
        return this.adPlayerActive || ssaiPositionChecker != null && ssaiPositionChecker.isPlayingAd();
    }

    /**
     * Maps the checker's state for the post-roll offset -1: -1 stays -1, 5 or more gives 3, 4
     * gives 2, anything else 1; -1 also when there is no checker.
     */
    public int isPostRollFinished() {
        if (csaiPositionChecker != null) {
            int state = csaiPositionChecker.getAdState(-1L);
            if (state == -1) return -1;
            if (5 <= state) {
                return 3;
            } else if (4 == state) {
                return 2;
            } else {
                return 1;
            }
        } else {
            return -1;
        }
    }

    public boolean needSetUp() {
        return !this.setupFinished;
    }

    @Override
    public void onAdEvent(STRAd ad) {
        switch (ad.getEventType()) {
            case CONTENT_PAUSE_REQUESTED:
                this.reportAdBreakStart(ad);
                break;
            case STARTED:
            case RESUMED:
                currentAdIndexes.isLoading = false;    // fetchAd で取得された広告が再生開始された
                this.onAdStarted(ad);
                break;
            case PAUSED:
            case COMPLETED:
                this.reportAdComplete(ad);
                break;
            case CONTENT_RESUME_REQUESTED:
                this.reportAdBreakEnd(ad);
                // The next ad of the same group is requested first; only when the group is
                // exhausted is the break marked finished, a pre-roll releases content preparation,
                // and content resumes.
                if (!requestNextAd()) {
                    if (csaiPositionChecker != null && !currentAdIndexes.isPreRoll()) {
                        csaiPositionChecker.onAdFinish(currentAdIndexes.startPositionMs);
                    }
                    if (currentAdIndexes.isPreRoll()) {
                        adsResolved = true;
                        prepareContentIfReady();
                    }
                    currentAdIndexes.clear();
                    resumeContentAfterAd();
                }
                break;
            case ALL_ADS_COMPLETED:
                if (currentAdIndexes.isPostRoll()) postAllCompleted();
                // The loader is released after a post-roll only when every ad at this offset is
                // done and no request is in flight.
                if (this.currentAdIndexes.isFinishAllAdsInOffset() && !currentAdIndexes.isLoading) {
                    this.releaseAdsLoaderIfPostRoll();
                }
                break;
            case AD_BREAK_FETCH_ERROR:
                long offset = this.currentAdIndexes.startPositionMs;
                // Offset in seconds for the message, e.g. 30000 ms gives 30.0; -1 stays -1.0 and
                // selects the message without an offset.
                float offsetInSec = offset == -1L ? offset : offset / 1000.0F;
                Exception ex;
                if (0.0F <= offsetInSec) {
                    ex = new RuntimeException(offsetInSec + "秒の広告取得に失敗しました。adGroupIndex:" + this.currentAdIndexes.currentAdGroupIndex);
                } else {
                    ex = new RuntimeException("広告取得に失敗しました。");
                }

                this.onAdFail(ex);
                break;
            default:
                break;
        }

    }

    @Override
    public void onAdFail(Exception ex) {
        // The failed request is no longer in flight, so requestNextAd can move to the next ad of
        // the group.
        this.currentAdIndexes.isLoading = false;
        if (this.adLoadException == null) {
            this.adLoadException = StreaksAdsMediaSource.AdLoadException.createForAllAds(ex);
        }
        // When no further ad can be requested the group is abandoned; content resumes from ad
        // mode, or, if it was only paused, first seeks past the break when inside it.
        if (!requestNextAd()) {
            if (currentAdIndexes.isPreRoll()) {
                adsResolved = true;
                prepareContentIfReady();
            }
            failCurrentAd();
            if (adPlayerActive) {
                resumeContentAfterAd();
            } else {
                if (isContentWithinAdRange()) checkAdEndSeek();
                resumeSuspendedPlayback();
            }
            // The post-roll check runs after failCurrentAd has cleared the group, so it sees the
            // cleared state.
            if (currentAdIndexes.isPostRoll()) postAllCompleted();
        }
        // Runs whether or not another ad was requested, delivering the stored error once.
        reportAdLoadError();
    }

    /**
     * Strictly between the group's start and end; e.g. start 30000, end 60000 and position 45000
     * gives true, while 30000 exactly gives false.
     */
    private boolean isContentWithinAdRange() {
        AdsLoader2.ContentProgress progress = getContentProgress();
        return progress != null && this.currentAdIndexes.startPositionMs < progress.positionMs && progress.positionMs < this.currentAdIndexes.endPositionMs;
    }

    /**
     * Content counts as active while it wants to play and is BUFFERING or READY.
     */
    private boolean isPlayerActive() {
        boolean playWhenReady = this.player.getPlayWhenReady();
        int playbackState = this.player.getPlaybackState();
        return playWhenReady && (playbackState == 2 || playbackState == 3);
    }

    @Override
    public void onAdLoaded(String adUrl) {
        // Handled once per group, since set() clears adLoaded; if the checker already asked to
        // play this group, ad mode starts now with playWhenReady true.
        if (!this.currentAdIndexes.adLoaded) {
            this.currentAdIndexes.adLoaded = true;
            if (this.csaiPositionChecker != null && !this.currentAdIndexes.isPreRoll()) {
                this.csaiPositionChecker.onAdLoadFinish(this.currentAdIndexes.startPositionMs);
            }
            if (this.currentAdIndexes.playStarted) {
                pausedAtMs = -1L;
                setAdPlayback(true, true);
                if (this.csaiPositionChecker != null) {
                    this.csaiPositionChecker.onAdPlayStart(this.currentAdIndexes.startPositionMs);
                }
            }
        }
    }

    @Override
    public void onSetupFinished() {
        this.notifySetupIfReady();
    }

    @Override
    public void prepare() {
        // prepared is cleared first so prepareContentIfReady can run; it still waits for setup
        // and, with an SSAI id, for ads to be resolved.
        this.prepared = false;
        resetSsaiState();
        this.scheduleInitialAds();
        this.prepareContentIfReady();
    }

    /**
     * Forgets the checker's starting point after a jump of more than 5 s, e.g. last 60000 and new
     * 70000 differ by 10000, so it becomes 0; only applies when a starting point is set and the
     * position is known.
     */
    private void resetSeekTolerance(long contentProgressMs) {
        if (this.lastContentProgressMs > 0L && contentProgressMs >= 0L) {
            long diff = Math.abs(contentProgressMs - this.lastContentProgressMs);
            if (5000L < diff) {
                this.lastContentProgressMs = 0L;
            }
        }
    }

    @Override
    public void release() {
        // Tears down loaders, polling, both players, position checkers, the SSAI session and any
        // API request, then resets setup flags so setup can run again.
        if (this.imaAdLoader != null) {
            this.imaAdLoader.removeListener(imaAdListener);
            this.imaAdLoader.release();
            this.imaAdLoader = null;
        }
        if (this.adsLoader != null) {
            this.adsLoader.release();
            this.adsLoader = null;
        }
        this.pausePolling();
        this.player.release();
        this.player.removeListener(this.playerListener);
        if (adPlayer != null) {
            this.adPlayer.release();
            this.adPlayer.removeListener(this.adPlayerListener);
        }
        if (this.ssaiPositionChecker != null) {
            // The SSAI checker is released on the main thread, where its callbacks and progress
            // updates run.
            this.mainHandler.post(() -> {
                this.ssaiPositionChecker.release();
                this.ssaiPositionChecker = null;
            });
        }
        this.contentId = null;
        if (this.csaiPositionChecker != null) {
            this.csaiPositionChecker.release();
            this.csaiPositionChecker = null;
        }
        if (this.ssaiSession != null) {
            this.ssaiSession.release();
            this.ssaiSession = null;
        }
        if (this.apiRequest != null) {
            this.apiRequest.cancel();
            this.apiRequest = null;
        }
        this.currentAdIndexes.clear();
        this.monitor = null;
        this.setupFinished = false;
        this.apiResponded = false;
        this.preRollScheduled = false;
        this.timelineInitialized = false;
        this.playerView = null;
        this.surface = null;
        this.utcOffsetMs = 0L;
        this.previousPlaylist = null;
        this.sortedAds = null;
        this.mediaRequestor = null;
        this.trackingRequestor = null;
        this.liveStream = false;
        this.needsAdReselect = false;
    }

    @Override
    public void seekToDefaultPosition() {
        this.player.seekToDefaultPosition();
    }

    private void trackSsaiExpiry(long positionMs) {
        // Only while not expired, not in an ad, with a valid position and a positive window.
        if (this.ssaiState != 2 && !this.isPlayingAd() && positionMs >= 0L && 0 < this.ssaiWindowSec) {
            int playbackState = this.player.getPlaybackState();
            boolean playWhenReady = this.player.getPlayWhenReady();
            long previousPositionMs = this.lastPlayerPositionMs;
            this.lastPlayerPositionMs = positionMs;
            long currentTimeMs;
            // Playback counts as advancing only when READY, playing and the position changed since
            // the last tick; a stall that just ended adds its length to the total.
            if (playbackState == 3 && playWhenReady && previousPositionMs != positionMs) {
                currentTimeMs = System.nanoTime() / 1000L / 1000L;
                if (this.ssaiState == 1) {
                    this.accumulatedMs += currentTimeMs - this.stateChangedAtMs;
                }

                this.stateChangedAtMs = currentTimeMs;
                this.ssaiState = 0;
            } else {
                // Stalled: the first stalled tick after a reset only starts the clock. Example:
                // window 60 s, 40000 ms already summed plus 25000 ms in this stall gives 65 s,
                // which reaches 60, so state 2 is set and onSsaiExpired fires; state 2 then stops
                // all further checks.
                this.ssaiState = 1;
                currentTimeMs = System.nanoTime() / 1000L / 1000L;
                long elapsedMs;
                if (0L < this.stateChangedAtMs) {
                    elapsedMs = currentTimeMs - this.stateChangedAtMs;
                } else {
                    this.stateChangedAtMs = currentTimeMs;
                    elapsedMs = 0L;
                }

                long totalMs = this.accumulatedMs + elapsedMs;
                if ((long) this.ssaiWindowSec <= totalMs / 1000L) {
                    this.ssaiState = 2;
                    if (listener != null) {
                        listener.onSsaiExpired();
                    }
                }
            }

        }
    }

    @Override
    public boolean seekToUtc(long position) {
        // Converts via the current timeline and seeks only to results from 0 up to the content
        // duration; false otherwise.
        long resultMs = this.convertUtcToPosition(position, this.timeline, this.windowHolder);
        if (0L <= resultMs && this.getVideoPlayer().getDuration() >= resultMs) {
            this.seekTo(resultMs);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setMediaSource(MediaSource mediaSource, @Nullable Long startPositionMs) {
        if (startPositionMs != null) {
            // Remembered so seekToPendingPosition can apply it again after the source update for
            // content without an SSAI id.
            pendingSeekMs = startPositionMs;
            this.player.setMediaSource(mediaSource, startPositionMs.longValue());
        } else {
            this.player.setMediaSource(mediaSource);
        }

    }

    @Override
    public void setPitch(float pitch) {
        this.player.setPlaybackParameters(new PlaybackParameters(this.player.getPlaybackParameters().speed, pitch));
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        // Applies to whichever player is current and is remembered for pre-roll scheduling.
        this.getCurrentPlayer().setPlayWhenReady(playWhenReady);
        this.playWhenReadyFlag = playWhenReady;
    }

    @Override
    public void setRate(float rate) {
        this.player.setPlaybackParameters(new PlaybackParameters(rate, this.player.getPlaybackParameters().pitch));
    }

    @Override
    public void setSurfaceView() {
        this.setVideoView(this.getCurrentPlayer(), this.playerView, this.surface);
    }

    @Override
    public void setSurfaceViewClear() {
        this.player.clearVideoSurface();
        if (this.adPlayer != null) {
            this.adPlayer.clearVideoSurface();
        }

    }

    @Override
    public void setVolume(float volume) {
        this.player.setVolume(volume);
        if (this.adPlayer != null) {
            this.adPlayer.setVolume(volume);
        }

    }

    public void setup(STRMedia media, @Nullable String sessionId, @Nullable AdParams adParams, boolean playWhenReady) {
        this.media = media;
        this.sessionId = sessionId;
        this.apiClient = STRUtil.getStreaksApiStreaksClient(this.context);
        this.adParams = adParams;
        this.playWhenReadyFlag = playWhenReady;
        // When the caller gave ad params without CSAI ads, the current source's CSAI ads are
        // copied into those params.
        if (adParams != null && (adParams.csaiAds == null || adParams.csaiAds.isEmpty())) {
            if (media.getCurrentSource() != null) {
                List<STRCSAIAd> adTags = media.getCurrentSource().getCsaiAds();
                if (adTags != null && !adTags.isEmpty()) {
                    adParams.csaiAds = adTags;
                }
            }
        }

        String imaAdTagUrl = this.findAdTagUrl(adParams);
        List csaiAdTags = this.filterEnabledAds(adParams == null ? null : adParams.csaiAds);
        // With no IMA tag and no enabled CSAI tag, ads are resolved at once and content mode is
        // chosen; the SSAI session starts in both branches.
        if (TextUtils.isEmpty(imaAdTagUrl) && csaiAdTags.isEmpty()) {
            this.adsResolved = true;
            this.adLoadState = ImaAdLoader.AdLoadState.EMPTY;
            this.setAdPlayback(false, playWhenReady);
            this.startSsaiSetup();
        } else {
            this.adsLoader = new CSAIAdsLoaderImpl(this.context, this.adPlayer, this.dataSourceProvider, adParams, this.adListener, this);
            if (!csaiAdTags.isEmpty()) {
                this.pendingCsaiAds = csaiAdTags;
            }

            if (!TextUtils.isEmpty(imaAdTagUrl)) {
                String userAgent = STRUtil.getWebViewDefaultUserAgent(this.context.getApplicationContext());
                this.imaAdLoader = new ImaAdLoader();
                this.imaAdLoader.addListener(this.imaAdListener);
                ImaAdsRequest imaAdsRequest = new ImaAdsRequest(userAgent);
                imaAdsRequest.setAdTagUrl(imaAdTagUrl);
                // The IMA result arrives through imaAdListener; until then adLoadState stays null,
                // which holds back setup and pre-roll scheduling.
                this.imaAdLoader.requestAds(imaAdsRequest, null);
                if (this.adListener != null) {
                    this.adListener.onAdLoadingChanged(true, 1);
                }
            } else {
                // Without an IMA tag the load state is EMPTY immediately, so only CSAI tags drive
                // ads.
                this.adLoadState = ImaAdLoader.AdLoadState.EMPTY;
            }

            this.startSsaiSetup();
        }
    }

    public void skipAd() {
        if (this.adsLoader != null) {
            this.adsLoader.skipAd();
        }

    }

    @Override
    public void updatePlayerView(View view, Surface surface) {
        this.playerView = view;
        this.surface = surface;
        this.setSurfaceView();
    }

    /**
     * adUri wins; otherwise the source of the first enabled ad with type flag 1; null when there
     * is neither.
     */
    private String findAdTagUrl(AdParams params) {
        if (params == null) {
            return null;
        }
        if (!TextUtils.isEmpty(params.adUri)) {
            return params.adUri;
        }
        List ads = params.csaiAds;
        if (ads != null && !ads.isEmpty()) {
            for (STRCSAIAd ad : (List<STRCSAIAd>) ads) {
                if (ad.getTypeFlg() == 1 && ad.isEnable()) {
                    return ad.getSrc();
                }
            }
        }
        return null;
    }

    /**
     * Holds an ad-info request back while the latest SSAI event lies beyond the loaded content end
     * plus 60 s. Example: offset 1,000,000, playback offset 400,000, window 120 s gives 1,000,000
     * - 400,000 + 120,000 + 60,000 = 780,000, so an event at 800,000 returns false.
     */
    private boolean isSsaiSyncReady() {
        if (this.timeline != null && !this.timeline.isEmpty() && this.ssaiPositionChecker != null) {
            long latestEventMs = this.ssaiPositionChecker.getLatestEventMs();
            if (latestEventMs <= 0L) {
                return true;
            } else {
                this.timeline.getWindow(this.player.getCurrentMediaItemIndex(), this.windowHolder);
                long durationMs = this.windowHolder.durationUs;
                if (durationMs <= 0L) {
                    return true;
                } else {
                    long contentEndMs = this.utcOffsetMs - this.playbackOffsetMs + durationMs / 1000L + 60000L;
                    return latestEventMs < contentEndMs;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * Showing always notifies with the current indexes. Hiding is deferred by markAdEventTime
     * while content sits inside a CSAI range and suppressed inside an SSAI range.
     */
    private void updateAdPlayback(boolean isVisible) {
        if (isVisible) {
            notifyAdChanged(true, this.currentAdIndexes.currentAdGroupIndex, this.currentAdIndexes.currentAdIndexInGroupIndex);
        } else {
            if (this.csaiPositionChecker != null) {
                AdsLoader2.ContentProgress progress = this.getContentProgress();
                if (progress != null && this.csaiPositionChecker.isInAdRangeWithDuration(progress.positionMs, 0L)) {
                    this.markAdEventTime();
                    return;
                }
            }

            if (this.ssaiPositionChecker != null) {
                long ssaiPositionMs = this.getSsaiPositionMs();
                if (this.ssaiPositionChecker.isInAdRange(ssaiPositionMs)) return;
            }

            notifyAdChanged(false, -1, -1);
        }
    }

    private void notifyAdChanged(boolean isVisible, int adGroupIndex, int adIndexInGroup) {
        if (adListener != null) {
            AdStateListener.AdStateChange change = new AdStateListener.AdStateChange(isVisible, adGroupIndex, adIndexInGroup);
            // Relies on AdStateChange equality, so only a change of visibility or indexes reaches
            // the listener.
            if (change.equals(this.lastAdChange)) return;
            this.lastAdChange = change;
            this.adListener.onAdChanged(isVisible, adGroupIndex, adIndexInGroup);
        }
    }

    private void scheduleInitialAds() {
        // Waits until the IMA result is known, and schedules the pre-roll at most once.
        if (adLoadState == null) return;
        if (preRollScheduled) return;  // 既にpreRollを再生中・再生済み
        if (this.adParams != null && !this.adParams.skipPreRoll) {
            List<CSAIAdWrapper> preRolls = AdPositionHelper.selectPriRolls(adLoadState, pendingCsaiAds);
            if (!preRolls.isEmpty()) {
                preRollScheduled = true;
                adPositionKeys = new ArrayList<>();
                adPositionKeys.add(0L);
                pendingAdIndexes = new CSAIAdIndexes();
                pendingAdIndexes.set(0L, 0, preRolls);
                // When not asked to play, ad mode is set paused and the request waits; when asked
                // to play, the group is promoted now and ad mode is set only if a request was
                // issued.
                boolean playedNow = !this.playWhenReadyFlag || this.promotePendingAds();
                if (playedNow) {
                    setAdPlayback(true, this.playWhenReadyFlag);
                }
                return;
            }
        }
        // No pre-roll: ads are resolved and content plays as requested.
        adsResolved = true;
        setAdPlayback(false, this.playWhenReadyFlag);
    }

    /**
     * Switches mode. The surface moves only on an actual change of mode, and the other player is
     * always paused; without an ad player, ad mode only pauses content.
     */
    void setAdPlayback(boolean showAd, boolean playWhenReady) {
        boolean wasAdPlaying = adPlayerActive;
        adPlayerActive = showAd;
        if (showAd) {
            if (adPlayer != null) {
                if (wasAdPlaying != showAd) {
                    player.clearVideoSurface();
                    setVideoView(adPlayer, playerView, surface);
                }
                adPlayer.setPlayWhenReady(playWhenReady);
            }
            player.setPlayWhenReady(false);
        } else {
            if (wasAdPlaying != showAd) {
                if (adPlayer != null) adPlayer.clearVideoSurface();
                setVideoView(player, playerView, surface);
            }
            if (adPlayer != null) adPlayer.setPlayWhenReady(false);
            player.setPlayWhenReady(playWhenReady);
        }
    }

    private void checkAdEndSeek() {
        // Only mid-roll groups seek past their end, at most once per group, and only when the end
        // is known and differs from the start.
        if (currentAdIndexes.isPreRoll() || currentAdIndexes.isPostRoll()) return;
        long endMs = this.currentAdIndexes.endPositionMs;
        if (0L <= endMs && endMs != currentAdIndexes.startPositionMs && !this.currentAdIndexes.endSeekDone) {
            this.currentAdIndexes.endSeekDone = true;
            this.seekToAdOffset(endMs);
        }
    }

    private boolean hasMediaId() {
        return this.contentId != null && !TextUtils.isEmpty(this.contentId);
    }

    /**
     * Returns true when a request is in flight or was just issued. The index is advanced first, so
     * a freshly set group (index -1) requests ad 0.
     */
    private boolean requestNextAd() {
        if (this.currentAdIndexes.isLoading) return true;
        this.currentAdIndexes.incrementAdIndexInGroupIndex();
        CSAIAdWrapper currentAdTag = (CSAIAdWrapper) this.currentAdIndexes.getCurrentAdTag();
        if (!this.currentAdIndexes.isFinishAllAdsInOffset() && currentAdTag != null) {
            if (adsLoader == null) return false;
            // The caller's filter is checked only at the first ad of a group; a rejection drops
            // the whole group and returns to content.
            if (this.currentAdIndexes.currentAdIndexInGroupIndex == 0 && !this.passesAdFilter(this.currentAdIndexes.startPositionMs, currentAdTag.ad)) {
                if (this.currentAdIndexes.isPreRoll()) {
                    this.adsResolved = true;
                    this.prepareContentIfReady();
                }
                this.failCurrentAd();
                this.setAdPlayback(false, true);
                this.updateAdPlayback(false);
                if (this.currentAdIndexes.isPostRoll()) this.postAllCompleted();
                return false;
            } else {
                // Content is paused before the request for a pre-roll, or for a mid-roll once the
                // position has reached its start; e.g. start 30000 pauses at 30100 but not at
                // 29500.
                if (this.pausedAtMs == -1L && this.isPlayerActive()) {
                    if (this.currentAdIndexes.isPreRoll()) {
                        this.pauseForSsai(false);
                    } else if (!this.currentAdIndexes.isPostRoll()) {
                        if (this.timeline != null) {
                            long contentPositionMs = PlaybackPositions.getContentPositionMs(this.player, this.timeline, this.periodHolder);
                            if (this.currentAdIndexes.startPositionMs <= contentPositionMs) {
                                this.pauseForSsai(false);
                            }
                        }
                    }
                }

                this.currentAdIndexes.isLoading = true;
                STRAdPodInfo adPodInfo = this.currentAdIndexes.getAdPodInfo();
                this.adsLoader.requestAd(adPodInfo, currentAdTag.ad.getSrc());
                if (this.csaiPositionChecker != null && !this.currentAdIndexes.isPreRoll()) {
                    this.csaiPositionChecker.requestAdCalled(this.currentAdIndexes.startPositionMs);
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Reports the failure for non-pre-roll groups, releases the loader after a post-roll when
     * configured, and empties the group.
     */
    private void failCurrentAd() {
        if (this.csaiPositionChecker != null && !this.currentAdIndexes.isPreRoll()) {
            this.csaiPositionChecker.onAdFail(this.currentAdIndexes.startPositionMs);
        }

        this.releaseAdsLoaderIfPostRoll();
        this.currentAdIndexes.clear();
    }

    /**
     * Prefers the ad's pod time offset, then the current break's offset, else an empty string.
     */
    private String getAdTimeOffset(STRAd ad) {
        if (ad != null && ad.getAdPodInfo() != null) {
            return String.valueOf(ad.getAdPodInfo().getTimeOffset());
        } else {
            CSAIAdWrapper info = (CSAIAdWrapper) this.currentAdIndexes.getCurrentAdTag();
            return info != null && info.adBreak != null ? String.valueOf(info.adBreak.timeOffset.getFloatOffset()) : "";
        }
    }

    private void onAdStarted(STRAd ad) {
        this.currentAd = ad;
        if (this.currentAd != null && this.monitor != null) {
            this.monitor.onAdStarted(this.currentAd);
        }
    }

    private void notifyAllCompleted() {
        this.listener.onAllCompleted();
    }

    private void markAdEventTime() {
        this.adEventTimeMs = System.nanoTime() / 1000L / 1000L;
    }

    private void startProgressPolling() {
        this.progressPollStopped = false;
        // Removing pending ticks first keeps a single chain; the first tick runs after 300 ms.
        this.mainHandler.removeCallbacks(progressRunnable);
        this.mainHandler.postDelayed(progressRunnable, 300L);
    }

    private void pausePolling() {
        // The flag makes the next tick run once more without rescheduling itself.
        this.progressPollStopped = true;
        this.mainHandler.postDelayed(progressRunnable, 300L);
    }

    /**
     * HLS is live without an end tag, DASH when dynamic with a set minimum update period, other
     * sources as the player reports; false for an empty timeline.
     */
    private void updateLiveFlag(Timeline timeline) {
        if (timeline != null && !timeline.isEmpty()) {
            timeline.getWindow(this.player.getCurrentMediaItemIndex(), this.windowHolder);
            Object manifest = this.windowHolder.manifest;
            if (manifest == null) return;
            if (manifest instanceof HlsManifest) {
                HlsMediaPlaylist playlist = ((HlsManifest) manifest).mediaPlaylist;
                this.liveStream = playlist != null && !playlist.hasEndTag;
            } else if (manifest instanceof DashManifest) {
                DashManifest dash = (DashManifest) manifest;
                this.liveStream = dash.dynamic && dash.minUpdatePeriodMs != -9223372036854775807L;
            } else {
                this.liveStream = this.player.isCurrentMediaItemLive();
            }

        } else {
            this.liveStream = false;
        }
    }

    private void postAllCompleted() {
        if (this.listener != null) {
            this.mainHandler.post(this::notifyAllCompleted);
        }
    }

    /**
     * Hides the ad overlay once 500 ms have passed since a deferred hide was marked.
     */
    private void checkAdEventTimeout() {
        if (this.adEventTimeMs != -1L) {
            long elapsedMs = System.nanoTime() / 1000L / 1000L - this.adEventTimeMs;
            if (500L <= elapsedMs) {
                this.clearAdEventTime();
                this.notifyAdChanged(false, -1, -1);
            }
        }
    }

    private void clearAdEventTime() {
        if (this.adEventTimeMs != -1L) {
            this.adEventTimeMs = -1L;
        }
    }

    /**
     * UTC position minus the window start, floored at 0; e.g. 1,005,000 minus 1,000,000 gives
     * 5,000; -1 without a timeline.
     */
    private long getSsaiPositionMs() {
        if (this.timeline != null && !this.timeline.isEmpty()) {
            long ssaiMs = this.getCurrentPositionAsUTC() - this.playbackOffsetMs;
            return ssaiMs < 0L ? 0L : ssaiMs;
        } else {
            return -1L;
        }
    }

    /**
     * For an SCTE ad on HLS, date-range segments are turned into CSAI ads inserted into the
     * checker, and the ranges collected alongside become the ad position ranges.
     */
    private void updateSsaiCues() {
        if (this.scteAd != null && this.timeline != null && !this.timeline.isEmpty() && this.csaiPositionChecker != null) {
            this.timeline.getWindow(this.player.getCurrentMediaItemIndex(), this.windowHolder);
            if (this.windowHolder.manifest != null) {
                if (this.windowHolder.manifest instanceof HlsManifest) {
                    long windowStartMs = this.getWindowStartMs();
                    HlsMediaPlaylist playlist = ((HlsManifest) this.windowHolder.manifest).mediaPlaylist;
                    List posMsList = new ArrayList<>();
                    SortedMap<Long, List<CSAIAdWrapper>> ads = AdPositionHelper.convertDateRangeToCSAIAd(posMsList, this.dateRangeTagSearcher.getSegments(playlist.baseUri), windowStartMs, playlist.hasEndTag, this.scteAd);
                    this.csaiPositionChecker.insertAdsForOncue(ads, this.lastContentProgressMs);
                    int size = posMsList.size();
                    long[][] positions = new long[size][];

                    for(int i = 0; i < size; ++i) {
                        positions[i] = (long[])posMsList.get(i);
                    }

                    this.adPositionRanges = positions;
                }
            }
        }
    }

    /**
     * Created lazily and kept for later requests; both requesters deliver on the main looper.
     */
    private void initSsaiHelpers() {
        if (this.ssaiPositionChecker == null) {
            this.ssaiPositionChecker = new SSAIAdPositionChecker();
            this.ssaiPositionChecker.setListener(this.ssaiAdEventListener);
        }

        if (this.mediaRequestor == null) {
            this.mediaRequestor = new SsaiAdInfoRequest(this.mainHandler.getLooper());
        }

        if (this.trackingRequestor == null) {
            this.trackingRequestor = new TextRequest(this.mainHandler.getLooper());
        }

    }

    private void startSsaiSetup() {
        this.ssaiSession = new SsaiAdLoader();
        this.ssaiSession.setListener(this::onSsaiMediaReady);
        this.playbackOffsetMs = 0L;
        // The session reports through onSsaiMediaReady; the playback offset is reset until the
        // first SSAI start seek sets it.
        this.ssaiSession.prepare(this.media, this.sessionId, this.adParams == null ? null : this.adParams.ssaiAdBaseUrl, this.apiClient);
    }

    private void scheduleMediaRequest() {
        this.workerHandler.post(this::requestStreaksMedia);
    }

    /**
     * If the pending group starts elsewhere than the current one, the current group and its ads
     * manager are dropped; the pending group is then copied in and its first ad requested.
     */
    private boolean promotePendingAds() {
        if (this.pendingAdIndexes == null) return false;
        if (this.currentAdIndexes.startPositionMs != this.pendingAdIndexes.startPositionMs) {
            this.currentAdIndexes.clear();
            if (adsLoader != null) adsLoader.destroyAdsManager();
        }

        this.currentAdIndexes.set(this.pendingAdIndexes.startPositionMs, this.pendingAdIndexes.currentAdGroupIndex, (List) this.pendingAdIndexes.getAllAdTags());
        this.currentAdIndexes.playStarted = this.pendingAdIndexes.playStarted;
        this.pendingAdIndexes = null;
        return this.requestNextAd();
    }

    private void onSsaiMediaReady(STRMedia media, String contentId, int windowSec) {
        this.contentId = contentId;
        // Only a positive window replaces the stored one; a null media keeps the earlier one.
        if (0 < windowSec) this.ssaiWindowSec = windowSec;
        if (media != null) this.media = media;
        this.scheduleMediaRequest();
    }

    private void requestStreaksMedia() {
        // Without a content id there is no SSAI ad info to fetch, so the API step counts as
        // answered.
        if (this.contentId == null) {
            this.apiResponded = true;
            this.notifySetupIfReady();
        } else if (this.isSsaiSyncReady()) {
            // Cancelling any request still in flight leaves only the latest to answer.
            if (this.apiRequest != null) {
                this.apiRequest.cancel();
            }

            this.initSsaiHelpers();
            StreaksApiSettings settings = new StreaksApiSettings(this.contentId, this.sessionId, this.apiClient);
            this.apiRequest = this.mediaRequestor.getModel(settings, this.ssaiApiCallback);
        }
    }

    private void reportAdLoadError() {
        if (this.adLoadException != null) {
            StreaksAdsMediaSource.AdLoadException error = this.adLoadException;
            // Cleared before notifying, so an error is delivered at most once.
            this.adLoadException = null;
            if (this.adListener != null) {
                this.adListener.onAdError(error);
            }

            if (this.monitor != null) {
                CSAIAdWrapper adTag = (CSAIAdWrapper) this.currentAdIndexes.getCurrentAdTag();
                this.monitor.onAdErrorEvent(error.getMessage(), adTag != null && adTag.adBreak != null ? adTag.adBreak.breakId : null, this.currentAd != null ? this.currentAd.getAdId() : null);
            }
        }

    }

    private void reportAdComplete(STRAd ad) {
        if (ad != null && this.monitor != null) {
            this.monitor.onAdStopped(ad);
        }

    }

    private void reportAdBreakStart(STRAd ad) {
        if (this.monitor != null) {
            CSAIAdWrapper adTag = (CSAIAdWrapper) this.currentAdIndexes.getCurrentAdTag();
            AdBreak info = adTag == null ? null : adTag.adBreak;
            // The offset is captured at break start and reused for the matching break end.
            this.currentAdTimeOffset = this.getAdTimeOffset(ad);
            this.monitor.onAdBreakStarted(info == null ? null : info.breakId, this.currentAdTimeOffset, info == null ? null : info.brakeTypeStr);
        }

    }

    private void reportAdBreakEnd(STRAd ad) {
        if (this.monitor != null) {
            CSAIAdWrapper adTag = (CSAIAdWrapper) this.currentAdIndexes.getCurrentAdTag();
            AdBreak info = adTag == null ? null : adTag.adBreak;
            this.monitor.onAdBreakEnded(info == null ? null : info.breakId, this.currentAdTimeOffset, info == null ? null : info.brakeTypeStr);
            // Break end clears the current ad and offset only when a monitor is set.
            this.currentAd = null;
            this.currentAdTimeOffset = null;
        }

    }

    private void seekToPendingPosition() {
        // Only content without an SSAI id gets the pending seek, and it is consumed after one use.
        if (!this.hasMediaId()) {
            long seekMs = this.pendingSeekMs;
            if (0L <= seekMs) {
                this.seekTo(seekMs);
                this.pendingSeekMs = -1L;
            }
        }
    }

    // Seeks an SSAI stream to the first segment carrying a DATERANGE start, or near the live edge.
    private void seekToSsaiStartPosition() {
        if (!this.hasMediaId()) {
            return;
        }
        this.getCurrentPositionAsUTC();
        this.timeline.getWindow(this.player.getCurrentMediaItemIndex(), this.windowHolder);
        Timeline.Window window = this.windowHolder;
        // The window start becomes the offset that turns UTC positions into SSAI positions.
        this.playbackOffsetMs = window.windowStartTimeMs;
        Object manifest = window.manifest;
        long defaultPositionMs;
        long startPositionMs = 0L;
        if (manifest instanceof HlsManifest) {
            HlsManifest hls = (HlsManifest) manifest;
            defaultPositionMs = window.getDefaultPositionMs();
            List segments = hls.mediaPlaylist.segments;
            if (!segments.isEmpty()) {
                // The date ranges of each segment come from the tag searcher, which reads them from
                // the playlist text that the public playlist parser drops.
                STRHlsTagSearcher.Segment startSegment = null;
                for (STRHlsTagSearcher.Segment segment : this.dateRangeTagSearcher.getSegments(hls.mediaPlaylist.baseUri)) {
                    for (DateRangeParams params : segment.dateRanges) {
                        if (params != null && params.isStart()) {
                            startSegment = segment;
                            break;
                        }
                    }
                    if (startSegment != null) {
                        break;
                    }
                }
                // Start at the first segment that carries a date range starting there.
                if (startSegment != null) {
                    long segmentStartUs = startSegment.relativeStartTimeUs;
                    if (0L <= segmentStartUs) {
                        startPositionMs = segmentStartUs / 1000L;
                    }
                } else {
                    // Otherwise start three segments from the end, moving back while a segment
                    // starts later than two target durations before the end. Example: ten 6 s
                    // segments, 60 s total, limit 48 s; index 7 starts at 42 s, so the start is
                    // 42000 ms.
                    int index = Math.max(0, segments.size() - 3);
                    HlsMediaPlaylist playlist = hls.mediaPlaylist;
                    long playlistDurationUs = playlist.durationUs;
                    if (0L < playlistDurationUs) {
                        long targetDurationUs = playlist.targetDurationUs;
                        if (0L < targetDurationUs) {
                            long limitUs = playlistDurationUs - targetDurationUs * 2L;
                            while (index > 0 && ((HlsMediaPlaylist.Segment) segments.get(index)).relativeStartTimeUs > limitUs) {
                                index--;
                            }
                        }
                    }
                    startPositionMs = ((HlsMediaPlaylist.Segment) segments.get(index)).relativeStartTimeUs / 1000L;
                }
            }
        } else {
            defaultPositionMs = 0L;
        }
        // Without a window from the session, the distance from the start to the default position
        // minus 2 s is used, e.g. 55000 - 42000 - 2000 = 11000 ms gives 11 s.
        if (this.ssaiWindowSec <= 0 && 0L < defaultPositionMs) {
            long windowMs = defaultPositionMs - startPositionMs - 2000L;
            if (0L < windowMs) {
                this.ssaiWindowSec = (int) (windowMs / 1000L);
            }
        }
        this.seekTo(startPositionMs);
    }

    private void resetSsaiState() {
        this.ssaiState = 0;
        this.accumulatedMs = 0L;
        this.lastPlayerPositionMs = -1L;
        this.stateChangedAtMs = 0L;
    }

    /**
     * Derives the UTC of content position zero: for HLS from the playlist and the previous
     * playlist, for DASH from the availability start or the window start, in microseconds before
     * conversion to ms.
     */
    private void updateTimelineOffset(Timeline timeline) {
        StringBuffer logSb = new StringBuffer();
        long sourceTimeMs;
        long contentTimeMs = 0L;
        if (timeline != null && !timeline.isEmpty()) {
            timeline.getWindow(this.player.getCurrentMediaItemIndex(), this.windowHolder);
            Object window = this.windowHolder.manifest;
            if (window instanceof HlsManifest) {
                HlsManifest hls = (HlsManifest) window;
                sourceTimeMs = 0L;
                if (hls.mediaPlaylist != null) {
                    sourceTimeMs = hls.mediaPlaylist.startTimeUs;

                    logSb.append("【新playlist】日付タグを持つか:").append(hls.mediaPlaylist.hasProgramDateTime).append(", 連番:").append(hls.mediaPlaylist.mediaSequence).append(", 開始時刻:").append(hls.mediaPlaylist.startTimeUs);
                    if (this.previousPlaylist != null) {
                        logSb.append("【古playlist】日付タグを持つか:").append(hls.mediaPlaylist.hasProgramDateTime).append(", 連番:").append(this.previousPlaylist.mediaSequence).append(", 開始時刻:").append(this.previousPlaylist.startTimeUs);
                    }
                }

                contentTimeMs = PlaybackPositions.calcPlaylistStartTime(this.previousPlaylist, hls.mediaPlaylist);
                if (0 < logSb.length()) {
                    logSb.append(", ");
                }

                logSb.append("計算された時刻:").append(contentTimeMs);
                if (0L < sourceTimeMs) {
                    logSb.append(" 差分:").append(sourceTimeMs - contentTimeMs);
                }

                if (contentTimeMs > 0L) {
                    // Keeps a copy carrying the computed start so the next refresh is calculated
                    // against it.
                    this.previousPlaylist = hls.mediaPlaylist.copyWith(contentTimeMs, hls.mediaPlaylist.discontinuitySequence);
                }
            } else if (window instanceof DashManifest) {
                sourceTimeMs = ((DashManifest) window).availabilityStartTimeMs;
                logSb.append("SupplementalPropertyの値セット:").append(sourceTimeMs);
                if (sourceTimeMs < 0L) {
                    sourceTimeMs = this.windowHolder.windowStartTimeMs;
                    if (0 < logSb.length()) {
                        logSb.append(", ");
                    }

                    logSb.append("window.windowStartTimeMsセット:").append(sourceTimeMs);
                }

                if (0 <= sourceTimeMs) {
                    contentTimeMs = sourceTimeMs * 1000L;
                } else {
                    contentTimeMs = sourceTimeMs;
                }
            } else {
                logSb.append("想定外のManifest型 ").append(this.windowHolder.manifest);
            }
        }

        this.utcOffsetMs = Util.usToMs(contentTimeMs);
    }

    /**
     * Window duration in ms minus the first period's position in the window, e.g. 600,000 ms with
     * position -30,000 gives 630,000; C.TIME_UNSET for an empty timeline.
     */
    private long computeStartOffset(Timeline timeline) {
        if (timeline != null && !timeline.isEmpty()) {
            Timeline.Window window = timeline.getWindow(this.player.getCurrentMediaItemIndex(), this.windowHolder);
            long windowStartMs = Util.usToMs(window.durationUs);
            long liveOffset = windowStartMs - this.getWindowStartMs();
            return liveOffset;
        } else {
            return -9223372036854775807L;
        }
    }

    /**
     * First period's position in the window in ms; 0 without a timeline.
     */
    private long getWindowStartMs() {
        if (this.timeline != null && !this.timeline.isEmpty()) {
            Timeline.Period period = this.timeline.getPeriod(0, this.periodHolder);
            return period.getPositionInWindowMs();
        } else {
            return 0L;
        }
    }

    /**
     * Runs once, after the IMA result and a non-empty timeline: merges IMA and CSAI ads, picks the
     * SCTE ad, and consumes adLoadState and the pending tags.
     */
    private void prepareCsaiPositions() {
        if (this.adParams != null && this.adLoadState != null) {
            if (this.timeline != null && !this.timeline.isEmpty()) {
                SortedMap<Long, List<CSAIAdWrapper>> sorted = AdPositionHelper.mergeAds(this.adLoadState, this.pendingCsaiAds, this.loadedContentMs);
                this.scteAd = AdPositionHelper.selectScteAd(this.pendingCsaiAds);
                this.sortedAds = sorted;
                this.pendingCsaiAds = null;
                this.adLoadState = null;
                SortedMap<Long, List<CSAIAdWrapper>> midrolls = AdPositionHelper.selectAds(sorted, new int[]{3});
                this.needsAdReselect = this.liveStream && !midrolls.isEmpty();
                if (this.needsAdReselect) {
                    Objects.toString(midrolls.keySet());
                }

                // On live streams with type-3 ads those ads are held back for updateAdPositions,
                // so only types 2 and -1 are kept now.
                int[] keepTypes = this.needsAdReselect ? new int[]{2, -1} : new int[]{2, 3, -1};
                SortedMap visible = AdPositionHelper.selectAds(sorted, keepTypes);
                // A checker is created only when something is to be placed; the pre-roll marker 0
                // is put first when a pre-roll was scheduled.
                if (!visible.isEmpty() || this.scteAd != null || !midrolls.isEmpty()) {
                    this.adPositionKeys = new ArrayList<>(visible.keySet());
                    if (this.preRollScheduled) {
                        this.adPositionKeys.add(0, 0L);
                    }

                    this.updateSeekTolerance();
                    this.csaiPositionChecker = new CSAIAdPositionChecker(visible, this.adParams.reuseMode, this.lastContentProgressMs, this.adParams.ignoreLiveEdgeCue);
                    AdsRenderingSettings settings = this.adParams.adsRenderingSettings;
                    this.csaiPositionChecker.setPrefetchMs(settings.prefetchMillis, settings.loadVideoTimeoutMillis);
                    this.csaiPositionChecker.setCallback(this.csaiCallback);
                }
            }
        }
    }

    /**
     * Requires ad params; with no predicate every ad passes.
     */
    private boolean passesAdFilter(long offsetMs, STRCSAIAd ad) {
        return adParams != null && (adParams.csaiExecPredicate == null
                || adParams.csaiExecPredicate.apply(offsetMs, ad));  // 条件指定なしなら再生する
    }

    /**
     * Releases the ads loader and display container only after a post-roll and only when
     * resetAfterPostroll is set.
     */
    private void releaseAdsLoaderIfPostRoll() {
        if (this.currentAdIndexes.isPostRoll() && this.adParams != null && this.adParams.resetAfterPostroll && this.currentAdIndexes.isPostRoll()) {
            if (this.adsLoader != null) {
                this.adsLoader.releaseAdsLoader();
                this.adsLoader.releaseAdDisplayContainer();
            }

        }
    }

    /**
     * Keeps non-null ads with type flag 0 that are enabled or have offset type 1; the shared empty
     * list is returned for null or empty input.
     */
    private List filterEnabledAds(List adTags) {
        if (adTags != null && !adTags.isEmpty()) {
            List result = new ArrayList<>();
            Iterator iterator = adTags.iterator();

            while(true) {
                STRCSAIAd ad;
                do {
                    do {
                        if (!iterator.hasNext()) {
                            return result;
                        }

                        ad = (STRCSAIAd)iterator.next();
                    } while(ad == null);
                } while(ad.getTypeFlg() != 0);

                if (ad.isEnable() || ad.getOffsetType() == 1) {
                    result.add(ad);
                }
            }
        } else {
            return Collections.EMPTY_LIST;
        }
    }

    private void updateAdPositions() {
        // Once a stream with deferred type-3 ads is no longer live, they are re-timed against
        // loadedContentMs, inserted from the current position, and the markers are rebuilt for
        // types 0, 2, 3 and -1.
        if (this.needsAdReselect && !this.liveStream && this.csaiPositionChecker != null && this.sortedAds != null) {
            this.needsAdReselect = false;
            SortedMap<Long, List<CSAIAdWrapper>> ads = AdPositionHelper.updateRateAd(this.sortedAds, this.loadedContentMs);
            this.sortedAds = ads;
            SortedMap<Long, List<CSAIAdWrapper>> midrolls = AdPositionHelper.selectAds(ads, new int[]{3});
            AdsLoader2.ContentProgress progress = this.getContentProgress();
            this.csaiPositionChecker.insertAds(midrolls, progress.positionMs);
            SortedMap allForDisplay = AdPositionHelper.selectAds(ads, new int[]{0, 2, 3, -1});
            this.adPositionKeys = new ArrayList<>(allForDisplay.keySet());
        }
    }

    /**
     * When ads before the start position must not play, the current content position becomes the
     * checker's starting point.
     */
    private void updateSeekTolerance() {
        if (this.adParams != null && !this.adParams.playAdBeforeStartPosition && this.timeline != null && !this.timeline.isEmpty()) {
            this.lastContentProgressMs = PlaybackPositions.getContentPositionMs(this.player, this.timeline, this.periodHolder);
        }

    }

    /**
     * Acts only with a CSAI checker. A repeated pause keeps the value saved by the first one, and
     * forcePause saves true; e.g. pausing while playing saves true, and pausing again while
     * already paused still restores true.
     */
    private void pauseForSsai(boolean forcePause) {
        if (this.csaiPositionChecker != null) {
            boolean pausedPlayWhenReady = forcePause || (this.pausedAtMs == -1L ? this.player.getPlayWhenReady() : this.resumePlayWhenReady);
            this.pausedAtMs = System.nanoTime() / 1000L / 1000L;
            this.resumePlayWhenReady = pausedPlayWhenReady;
            this.player.setPlayWhenReady(false);
        }
    }

    /**
     * Restores the saved playWhenReady only if this class paused content.
     */
    private void resumeSuspendedPlayback() {
        if (this.pausedAtMs != -1L) {
            this.pausedAtMs = -1L;
            this.player.setPlayWhenReady(this.resumePlayWhenReady);
        }
    }

    /**
     * After an ad, content stays paused (to resume playing later) while its position is still
     * within 500 ms of a CSAI ad range; otherwise content mode resumes with play.
     */
    private void resumeContentAfterAd() {
        this.checkAdEndSeek();
        if (this.isPlayingAd() && this.csaiPositionChecker != null) {
            AdsLoader2.ContentProgress progress = this.getContentProgress();
            if (progress != null && this.csaiPositionChecker.isInAdRangeWithDuration(progress.positionMs, 500L)) {
                this.pauseForSsai(true);
                return;
            }
        }

        this.setAdPlayback(false, true);
    }

    /**
     * A wait for an ad longer than 4000 ms gives up and restores content playback.
     */
    private void resumeIfAdTimedOut() {
        if (this.csaiPositionChecker != null && this.pausedAtMs != -1L) {
            long nowMs = System.nanoTime() / 1000L / 1000L;
            long elapsedMs = nowMs - this.pausedAtMs;
            if (elapsedMs < 4000L) {
                return;
            }

            this.pausedAtMs = -1L;
            this.player.setPlayWhenReady(this.resumePlayWhenReady);
        }
    }

    /**
     * Targets behind the content position are ignored; on live, a target at or past the remaining
     * window goes to the default position; otherwise the window-relative target is remembered for
     * the discontinuity check and sought to.
     */
    private void seekToAdOffset(long offsetMs) {
        long windowStartMs = this.getWindowStartMs();
        long remainingMs = this.player.getDuration() - windowStartMs;
        if (offsetMs < PlaybackPositions.getContentPositionMs(this.player, this.timeline, this.periodHolder)) {
            return;
        }
        if (this.isLive() && 0L <= remainingMs && remainingMs <= offsetMs) {
            this.seekToDefaultPosition();
            return;
        }
        this.seekTargetMs = offsetMs + windowStartMs;
        this.getVideoPlayer().seekTo(this.seekTargetMs);
    }

    /**
     * Prepares content once, only after setup has finished and, for SSAI content, after pre-rolls
     * are resolved; it also starts the progress tick.
     */
    private void prepareContentIfReady() {
        if (this.prepared) {
            return;
        }
        if (!this.setupFinished) {
            return;
        }
        if (this.hasMediaId() && !this.adsResolved) {
            return;
        }
        this.prepared = true;
        this.player.prepare();
        this.startProgressPolling();
    }

    /**
     * Needs the API answer, a known IMA result and a ready ads loader (or none); e.g. an IMA
     * success before the API answer waits until the API callback calls this again.
     */
    private void notifySetupIfReady() {
        if (!setupFinished && apiResponded && adLoadState != null
                && (adsLoader == null || adsLoader.isSetupFinished())) {
            setupFinished = true;
            mainHandler.post(this::notifySetupFinish);
        }
    }

    private void notifySetupFinish() {
        if (listener != null) {
            listener.onSetupFinish(media);
        }
    }

    private void runProgressTick() {
        // Removing the queued tick first avoids duplicate chains when ticks overlap.
        this.mainHandler.removeCallbacks(this.progressRunnable);
        // CSAI progress is checked only after pre-rolls are resolved and while BUFFERING, READY or
        // ENDED.
        if (this.csaiPositionChecker != null && this.adsResolved) {
            int playbackState = this.player.getPlaybackState();
            AdsLoader2.ContentProgress progress = this.getContentProgress();
            if (progress != null && (playbackState == 3 || playbackState == 2 || playbackState == 4)) {
                this.csaiPositionChecker.task(progress.positionMs, progress.durationMs);
            }
        }

        this.resumeIfAdTimedOut();
        this.checkAdEventTimeout();
        long ssaiPositionMs;
        if (this.ssaiPositionChecker != null) {
            ssaiPositionMs = this.getSsaiPositionMs();
            // The SSAI checker gets progress only while content is playing, but expiry tracking
            // runs every tick.
            if (this.player.isPlaying() && 0L <= ssaiPositionMs) {
                this.ssaiPositionChecker.onProgress(ssaiPositionMs);
            }

            this.trackSsaiExpiry(ssaiPositionMs);
        }

        if (!this.progressPollStopped) {
            this.mainHandler.postDelayed(this.progressRunnable, 300L);
        }

    }

    private final CSAIAdPositionChecker.Callback csaiCallback = new CSAIAdPositionChecker.Callback() {
        @Override
        public void playAd(long positionMs, int adGroupIndex) {
            long pendingPause = pausedAtMs;
            // Only the current group can start. Mid-rolls keep the playWhenReady saved at pause,
            // or follow whether content was active; pre- and post-rolls always autoplay. A
            // matching pending group is only marked so its later promotion starts play.
            if (currentAdIndexes.startPositionMs == positionMs && currentAdIndexes.isActive()) {
                boolean autoPlay;
                if (!currentAdIndexes.isPreRoll() && !currentAdIndexes.isPostRoll()) {
                    autoPlay = pendingPause != -1L ? resumePlayWhenReady : isPlayerActive();
                } else {
                    autoPlay = true;
                }

                setAdPlayback(true, autoPlay);
                if (autoPlay && csaiPositionChecker != null) {
                    csaiPositionChecker.onAdPlayStart(positionMs);
                }
            } else if (pendingAdIndexes != null && pendingAdIndexes.startPositionMs == positionMs) {
                pendingAdIndexes.playStarted = true;
            }

            // Any pause held for an ad ends here whatever the branch.
            pausedAtMs = -1L;
        }

        @Override
        public void skipAd(long positionMs, long contentMs, int adGroupIndex) {
            long pendingPause = pausedAtMs;
            // Returns to content with the saved or current playing state, seeks to the content
            // position after the skipped break, and drops the group.
            boolean autoPlay = pendingPause != -1L ? resumePlayWhenReady : isPlayerActive();
            setAdPlayback(false, autoPlay);
            pausedAtMs = -1L;
            seekToAdOffset(contentMs);
            currentAdIndexes.clear();
            if (adsLoader != null) adsLoader.destroyAdsManager();
        }

        @Override
        public void fetchAd(long positionMs, int adGroupIndex, List<CSAIAdWrapper> ads) {
            pendingAdIndexes = new CSAIAdIndexes();
            // The group index is shifted by one, except for offset -1, which keeps -1.
            pendingAdIndexes.set(positionMs, positionMs == -1L ? -1 : adGroupIndex + 1, ads);
            // While content is not playing and not paused for an ad, the group stays pending until
            // playback starts.
            if (!player.getPlayWhenReady() && pausedAtMs == -1L) return;
            promotePendingAds();
        }

        @Override
        public void cancelAd(long positionMs, int adGroupIndex) {
            // The current group is dropped whatever its offset; a pending group is dropped only if
            // it matches.
            currentAdIndexes.clear();
            if (pendingAdIndexes != null && pendingAdIndexes.startPositionMs == positionMs) {
                pendingAdIndexes = null;
            }

            if (adsLoader != null) adsLoader.destroyAdsManager();
            if (isPlayingAd()) {
                setAdPlayback(false, true);
            }
        }

        @Override
        public void noAdAtPositionDiscontinuity() {
            // The checker found no ad at the seek target, so a pause held for one is released.
            resumeSuspendedPlayback();
        }
    };

    private final SSAIAdPositionChecker.AdEventListener ssaiAdEventListener = new SSAIAdPositionChecker.AdEventListener() {
        // Monotonic ms of the last ad-info refresh triggered by an ad event.
        long lastEventMs;

        @Override
        public void onVideoChanged(boolean isAdVisible) {
            notifyAdChanged(isAdVisible, -1, -1);
        }

        @Override
        public void onFireTrackingEvent(SsaiTrackingEvent event) {
            // Each tracking URL is requested once, with no callback.
            for (String url : (List<String>) event.urls) {
                if (trackingRequestor == null) {
                    continue;
                }
                trackingRequestor.getModel(new StreaksApiSettings(url, sessionId, null), null);
            }

        }

        @Override
        public void onFireDiscontinuity(AdDiscontinuityEvent discontinuity) {
            scheduleMediaRequest();
        }

        @Override
        public void onFireAdEvent(STRAd.STRAdEventType type, STRAd ad) {
            // Cases are ordinals of STRAd.STRAdEventType.
            boolean refreshAdInfo;
            switch (type.ordinal()) {
                case 15:
                    refreshAdInfo = true;
                    break;
                case 3:
                    reportAdComplete(ad);
                    refreshAdInfo = true;
                    break;
                case 27:
                    onAdStarted(ad);
                    refreshAdInfo = false;
                    break;
                // These events refresh ad info at most once per 30 s, e.g. 31000 ms after the last
                // refresh they trigger one, after 10000 ms they do not.
                case 7:
                case 10:
                case 19:
                    long nowMs = System.nanoTime() / 1000L / 1000L;
                    refreshAdInfo = 30000L < nowMs - this.lastEventMs;
                    break;
                case 23:
                    reportAdBreakStart(ad);
                    refreshAdInfo = false;
                    break;
                case 24:
                    reportAdBreakEnd(ad);
                    refreshAdInfo = false;
                    break;
                default:
                    refreshAdInfo = false;
                    break;
            }

            if (refreshAdInfo) {
                this.lastEventMs = System.nanoTime() / 1000L / 1000L;
                scheduleMediaRequest();
            }

            // Every SSAI ad event is forwarded to the listener, refresh or not.
            if (adListener != null) {
                adListener.onAdEvent(ad);
            }

        }
    };

    private final ApiRequest.Callback<SsaiAdInfo> ssaiApiCallback = new ApiRequest.Callback<SsaiAdInfo>() {
        @Override
        public void onSuccess(SsaiAdInfo contentInfo) {
            // All groups' ads are flattened into one list for the checker; both outcomes mark the
            // API as answered and re-check setup.
            apiRequest = null;
            List ads = new ArrayList<>();
            if (contentInfo != null) {
                List groups = contentInfo.adGroups;
                if (groups != null) {
                    for (SsaiAdGroup group : (List<SsaiAdGroup>) groups) {
                        ads.addAll(group.ads);
                    }
                }
            }

            ssaiPositionChecker.updateAds(ads);
            apiResponded = true;
            notifySetupIfReady();
        }

        @Override
        public void onFail(Exception ex) {
            apiRequest = null;
            apiResponded = true;
            notifySetupIfReady();
        }
    };

    /**
     * One ad group: start and end offsets, offset type from the first tag (0 pre-roll, -1
     * post-roll, -2 when there is no tag) and per-group flags.
     */
    private static class CSAIAdIndexes extends AdsLoader2.AdGroupState {
        public long endPositionMs = -1L;
        boolean endSeekDone = false;
        boolean adLoaded = false;
        boolean playStarted = false;
        int offsetType;
        String timeOffset;

        CSAIAdIndexes() {
        }

        /**
         * Refilling resets every per-group flag and sets the ad index to -1, so the first
         * requestNextAd targets ad 0.
         */
        @Override
        public void set(long positionMs, int availableAdGroupCount, List<CSAIAdWrapper> adTags) {
            super.set(positionMs, availableAdGroupCount, adTags);
            CSAIAdWrapper aw = (CSAIAdWrapper) this.getAdTag(0);
            String timeOffset;
            if (aw != null) {
                this.endPositionMs = aw.getEndOffsetMs();
                this.offsetType = aw.ad.getOffsetType();
                timeOffset = aw.ad.getTimeOffset();
            } else {
                this.endPositionMs = -1L;
                this.offsetType = -2;
                timeOffset = null;
            }

            this.timeOffset = timeOffset;
            this.endSeekDone = false;
            this.adLoaded = false;
            this.currentAdIndexInGroupIndex = -1;
            this.playStarted = false;
        }

        public String getOffsetInfo() {
            return "position:[" + this.startPositionMs + "-" + this.endPositionMs + "], event:" + this.timeOffset;
        }

        /**
         * Pod index is forced to -1 for post-rolls and 0 for pre-rolls.
         */
        @Override
        public STRAdPodInfo getAdPodInfo() {
            STRAdPodInfo adPodInfo = super.getAdPodInfo();
            if (this.isPostRoll()) {
                adPodInfo.setPodIndex(-1);
            } else if (this.isPreRoll()) {
                adPodInfo.setPodIndex(0);
            }

            return adPodInfo;
        }

        public boolean isPreRoll() {
            return this.offsetType == 0;
        }

        public boolean isPostRoll() {
            return this.offsetType == -1;
        }
    }

    /**
     * Callbacks to the owner: completion is posted on the main thread, setup finish is posted
     * there with the current media, and expiry comes from the progress tick.
     */
    public interface CompositePlayerListener {
        void onAllCompleted();

        void onSetupFinish(STRMedia media);

        void onSsaiExpired();
    }
}

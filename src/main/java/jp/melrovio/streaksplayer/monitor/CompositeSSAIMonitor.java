/*
 * Monitors a player that plays ads stitched into the content stream, changing how the base monitor
 * handles playback state, ad start and stop, and progress. Each playback-state call from the
 * player updates buffering, end, view and pause/resume reporting through the shared sessionState,
 * paramBuilder and timers. When a mid- or post-roll ad starts, the content playhead is recorded,
 * so updateProgress can report the ad playhead relative to that point. A change of ad mode re-runs
 * the state handling with the video player's current values, so timers follow ad-to-content
 * switches even when the playback state itself did not change.
 */
package jp.melrovio.streaksplayer.monitor;

import android.content.Context;

import com.google.android.exoplayer2.Player;

import jp.melrovio.streaksplayer.model.STRAd;

public class CompositeSSAIMonitor extends StreaksPlayerMonitor {

    /**
     * Last state and play-when-ready seen by handleVideoPlaybackState. They let "canplay" and
     * "playing" be stamped only on a transition, not on every call.
     */
    private int previousState;
    private boolean previousPlayWhenReady;
    /**
     * Content playhead where a non-pre-roll ad began. It is -1 for pre-rolls or when unknown, and
     * any negative value turns off adPlayhead reporting.
     */
    private float adStartPosition = -1f;
    private STRAd currentAd;

    @Override
    void reportAdDuration() {
        if (currentAd == null || currentAd.getRole() == null) {
            return;
        }
        // Only pre-roll ads get their duration reported; an ad with any other roll is skipped.
        if (currentAd.getRole() == STRAd.STRAdRoll.PRE_ROLL) {
            super.reportAdDuration();
        }
    }

    @Override
    void handleVideoPlaybackState(boolean playReady, int state) {
        boolean isAd = compositePlayer.isPlayingAd();
        // The ad flag is refreshed from the player on every call, before any event is sent.
        sessionState.setAd(isAd);
        // buffering
        if (state == 2) {
            if (!sessionState.isBuffering()) {
                paramBuilder.put("waiting", System.currentTimeMillis());
                sessionState.setBuffering(true);
                bufferTimer.restart();
            }
        } else {
            // Any state other than buffering closes an open buffer span.
            sendBufferEnd();
        }

        // ended
        if (state == 4) {

            if (!sessionState.isEnd()) {
                paramBuilder.put("ended", System.currentTimeMillis());
                sessionState.setEnd(true);
            }
            // The view timer is stopped on every ended call, while "ended" itself is stamped only
            // once per session.
            stopTimer(viewTimer);
        }

        // ready
        if (state == 3) {
            if (previousState != state) {
                paramBuilder.put("canplay", System.currentTimeMillis());
                if (previousState == 2) {
                    // "canplaythrough" is stamped only when ready follows straight after
                    // buffering.
                    paramBuilder.put("canplaythrough", System.currentTimeMillis());
                }
            }
            sendView();
            if (playReady) {
                // Ad playback that is ready and playing is reported as a pause and stops the view
                // timer, so ad time is not counted as content view time.
                if (isAd) {
                    sendPause();
                    stopTimer(viewTimer);
                } else {
                    if (sessionState.isPause()) {
                        sendResume();
                    }
                    startTimer(viewTimer);
                }
                // Start the timer
                startTimer(playTimer);
                // Example: (3,true), then (3,false), then (3,true) stamps "playing" twice, because
                // play-when-ready changed before each ready-and-playing call.
                if (previousState != state || playReady != previousPlayWhenReady) {
                    paramBuilder.put("playing", System.currentTimeMillis());
                }
            } else {
                if (!sessionState.isPause()) {
                    sendPause();
                    stopTimer(viewTimer);
                }
                stopTimer(playTimer);
            }
            updateViewState();
        }
        // These are stored after every branch, so the next call compares against this call's
        // values.
        previousPlayWhenReady = playReady;
        previousState = state;
    }

    @Override
    public void onAdStopped(STRAd ad) {
        currentAd = null;
        // The duration is cleared so the next ad does not inherit it.
        paramBuilder.put("adDuration", null);
        super.onAdStopped(ad);
    }

    @Override
    public void onAdStarted(STRAd ad) {
        currentAd = ad;
        if (ad != null) {
            STRAd.STRAdRoll roll = ad.getRole();
            if (roll != null && roll != STRAd.STRAdRoll.PRE_ROLL) {
                Player videoPlayer = compositePlayer.getVideoPlayer();
                // For these rolls the ad sits inside the content timeline, so the video player's
                // current position marks where it starts.
                adStartPosition = getPlayheadPosition(videoPlayer);
            } else {
                adStartPosition = -1f;
            }
            double duration = ad.getDuration();
            // A duration of zero or less is sent as null rather than as a number.
            if (0 < duration) {
                paramBuilder.put("adDuration", duration);
            } else {
                paramBuilder.put("adDuration", null);
            }
        } else {
            adStartPosition = -1f;
            paramBuilder.put("adDuration", null);
        }
        super.onAdStarted(ad);
    }

    @Override
    void updateProgress() {
        super.updateProgress();
        Player videoPlayer = compositePlayer.getVideoPlayer();
        float playhead = getPlayheadPosition(videoPlayer);
        // the ad playhead is reported relative to the ad start
        if (compositePlayer.isPlayingAd()) {
            // Example: an ad that began at 120.0 with the playhead at 125.5 reports 5.5. A
            // playhead before the start is clamped to 0. Pre-rolls are skipped because their start
            // is -1.
            if (0f <= adStartPosition) {
                playhead = playhead - adStartPosition;
                playhead = Math.max(playhead, 0f);
                paramBuilder.put("adPlayhead", playhead);
            }
        }
    }

    public CompositeSSAIMonitor(Context context, MonitorLoader.MonitorInfoAdapter adapter, String monitorId) {
        super(context, adapter, monitorId);
    }

    @Override
    public void onAdModeChanged(boolean isAd, int currentIndex, int adGroupIndex) {
        super.onAdModeChanged(isAd, currentIndex, adGroupIndex);
        Player videoPlayer = compositePlayer.getVideoPlayer();
        // Re-evaluates state with the player's live values, since an ad switch may not fire a
        // playback-state change.
        handleVideoPlaybackState(videoPlayer.getPlayWhenReady(), videoPlayer.getPlaybackState());
    }
}

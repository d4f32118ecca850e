/*
 * Base for playback control views that drive an STRPlayBackController attached through
 * setVideoView. Seek helpers compute a target from the current position, stop forward seeks at the
 * duration and backward seeks at zero, and do nothing while no controller is attached; detach()
 * runs cleanUp() before dropping the controller.
 */
package jp.co.quarator.videoplayer.view;

import android.content.Context;
import android.util.AttributeSet;

import jp.co.zenneno.videoplayerlib.view.BaseController;
import jp.melrovio.streaksplayer.player.STRPlayBackController;

/**
 * Provides control of video playback.
 */
public abstract class SeekControlView extends BaseController {
    public static final int BACKWARD_SEEK_MS = 10000; // 10 seconds
    public static final int FORWARD_SEEK_MS = 10000; // 10 seconds

    /**
     * Null until setVideoView and again after detach(), which is why every helper checks it first.
     */
    protected STRPlayBackController playbackController;

    public SeekControlView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Attaches the playback controller to the Control View.
     *
     * @param playbackController the underlying playback controller.
     */
    public void setVideoView(STRPlayBackController playbackController) {
        this.playbackController = playbackController;
    }

    @Override
    public void detach() {
        // cleanUp() runs while the controller is still attached, before the reference is cleared.
        cleanUp();

        playbackController = null;
    }

    /**
     * Seeks the video forward.
     */
    public void seekForward() {
        if (null == playbackController) {
            return;
        }

        // The sum is done in long before narrowing to int; at 55000 ms of a 60000 ms video the
        // target is min(65000, 60000) = 60000.
        int seekMs = (int) Math.min(playbackController.getCurrentMsPosition() + (long) FORWARD_SEEK_MS,
                playbackController.getMsDuration());
        seekIfAttached(seekMs);
    }

    protected void pausePlayback() {
        if (null != playbackController) {
            playbackController.pause();
        }
    }

    /**
     * Seeks the video backward.
     */
    public void seekBackward() {
        if (null == playbackController) {
            return;
        }

        // At 4000 ms the target is max(-6000, 0) = 0, so a backward seek near the start lands at
        // the beginning.
        int seekMs = (int) Math.max(playbackController.getCurrentMsPosition() - (long) BACKWARD_SEEK_MS, 0L);
        seekIfAttached(seekMs);
    }

    protected void seekIfAttached(int seekMs) {
        if (null == playbackController) {
            return;
        }

        seekPlayerTo(seekMs);
    }

    protected void seekPlayerTo(int positionMs) {
        if (null != playbackController) {
            playbackController.seekTo(positionMs);
        }
    }

    protected void startPlayback() {
        if (null != playbackController) {
            playbackController.play();
        }
    }
}

/*
 * Polls a playback controller for its position and reports it to listeners while playback runs. A
 * self-rescheduling loop runs on a handler bound to the player's looper. Each tick reads the
 * position when playing and posts the notification to a private HandlerThread, where this class
 * also adds and removes listeners. The poll delay is intervalPlaying while playing and interval
 * otherwise, 10 ms and 1000 ms by default. Polling begins only when start is called; after
 * shutdown, notifications and listener changes are ignored.
 */
package jp.melrovio.streaksplayer.subtitle;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.util.Util;

import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.melrovio.streaksplayer.player.STRPlayBackController;

public class ProgressHelper {

    private static final int LOOP_INTERVAL_DEFAULT = 1000;
    private static final int LOOP_INTERVAL_PLAYING_DEFAULT = 10;

    public static final String TAG = "ProgressHelper";
    private final Handler mHandler;
    private final Handler mPlayerHandler;

    private STRPlayBackController mPlayBackController;
    public final CopyOnWriteArrayList<ProgressHelperListener> mListeners = new CopyOnWriteArrayList<>();
    private final HandlerThread mHandlerThread;
    private int loopInterval;
    private int loopIntervalPlaying;
    /**
     * volatile so a running loop sees the replacement made by start, or the value read by
     * shutdown, across threads.
     */
    private volatile Runnable mLoop;

    /**
     * -1 signals that no controller is set; getCurrentPositionMS returns 0 in that case instead.
     */
    private long getCurrentMsPosition() {
        if (mPlayBackController != null) {
            return mPlayBackController.getCurrentMsPosition();
        } else {
            return -1;
        }
    }

    private boolean isPlaying() {
        return mPlayBackController != null && mPlayBackController.isPlaying();
    }


    /**
     * The position is captured on the player thread and delivered on the HandlerThread; once that
     * thread has quit, the call does nothing.
     */
    private void callOnProgress(long currentMs) {
        if (!mHandlerThread.isAlive()) return;
        mHandler.post(() -> {
            int size = mListeners.size();
            for (int i = 0; i < size; i++) {
                ProgressHelperListener listener = mListeners.get(i);
                if (listener != null) {
                    listener.onProgress(currentMs);
                }
            }
            // Null entries are dropped after each delivery pass.
            mListeners.removeAll(Collections.singleton(null));
        });
    }


    /**
     * Each call replaces the previous self-rescheduling loop. The loop ends after shutdown.
     */
    public void start() {
        Runnable previous = mLoop;
        if (previous != null) mPlayerHandler.removeCallbacks(previous);
        mLoop = new Runnable() {
            @Override
            public void run() {
                // A runnable replaced by a later start stops here instead of rescheduling, as does
                // any tick after the thread has quit.
                if (mLoop != this || !mHandlerThread.isAlive()) return;
                task();
                // Chosen after the tick, so a change in play state alters the next delay; the
                // defaults give 10 ms while playing and 1000 ms when paused.
                int interval = isPlaying() ? loopIntervalPlaying : loopInterval;
                mPlayerHandler.postDelayed(this, interval);
            }
        };
        this.mPlayerHandler.post(mLoop);
    }

    public long getCurrentPositionMS() {
        if (mPlayBackController != null) {
            return mPlayBackController.getCurrentMsPosition();
        }
        return 0;
    }

    public void addListener(ProgressHelperListener listener) {
        if (!mHandlerThread.isAlive()) return;
        if (listener == null) return;
        // addIfAbsent keeps a single entry per listener even if it is added twice.
        mHandler.post(() -> mListeners.addIfAbsent(listener));
    }

    public void removeListener(ProgressHelperListener listener) {
        if (!mHandlerThread.isAlive()) return;
        if (listener == null) return;
        mHandler.post(() -> mListeners.remove(listener));
    }

    public void shutdown() {
        if (mHandlerThread != null) {
            // quitSafely lets messages already due, such as queued notifications, run before the
            // thread ends.
            mHandlerThread.quitSafely();
        }
        Runnable loop = mLoop;
        if (loop != null) mPlayerHandler.removeCallbacks(loop);
    }

    private void task() {
        if (isPlaying()) {
            long millis = getCurrentMsPosition();
            callOnProgress(millis);
        }
    }

    public interface ProgressHelperListener {
        void onProgress(long msInterval);
    }

    ProgressHelper(@NonNull STRPlayBackController playBackController, Looper looper, int interval, int intervalPlaying) {
        mPlayBackController = playBackController;
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mPlayerHandler = new Handler(looper);
        loopInterval = interval;
        loopIntervalPlaying = intervalPlaying;
    }

    public static class Builder {
        private STRPlayBackController playBackController;
        private Looper looper;
        private int interval;
        private int intervalPlaying;

        public Builder(STRPlayBackController playBackController) {
            this.playBackController = playBackController;
            // Falls back to the calling thread's looper, or to the main looper if it has none,
            // when the controller returns no looper.
            Looper looper = playBackController.getMyLooper();
            this.looper = looper == null ? Util.getCurrentOrMainLooper() : looper;
            this.interval = LOOP_INTERVAL_DEFAULT;
            this.intervalPlaying = LOOP_INTERVAL_PLAYING_DEFAULT;
        }

        /**
         *
         * @param interval ミリ秒(ms)を指定
         * @param intervalPlaying 再生状態の時、タイマーのインターバルをミリ秒(ms)で指定
         */
        public Builder setInterval(int interval, int intervalPlaying) {
            // Both values go to the constructor unchecked.
            this.interval = interval;
            this.intervalPlaying = intervalPlaying;
            return this;
        }

        public ProgressHelper build() {
            return new ProgressHelper(
                this.playBackController,
                this.looper,
                this.interval,
                this.intervalPlaying
            );
        }
    }
}

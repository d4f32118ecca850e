/*
 * Runs a task repeatedly on a Handler; each tick records the time, runs the task and posts itself
 * again after the interval.
 */
package jp.melrovio.streaksplayer.monitor;

import android.os.Handler;
import android.os.Looper;

/**
 * pingTime秒ごとにタスクを呼ぶタイマー。呼び出したスレッドのLooperで動く。
 */
public class PingTimer {
    private final long intervalMs;
    private final Runnable task;
    private final Handler handler;
    private long lastPingTime;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            lastPingTime = getCurrentPingTime();
            task.run();
            handler.postDelayed(this, intervalMs);
        }
    };

    public PingTimer(int pingTime, Runnable task) {
        // Converts seconds to milliseconds, for example 10 gives 10000; the long literal keeps the
        // product from overflowing int.
        this.intervalMs = pingTime * 1000L;
        this.task = task;
        Looper looper = Looper.myLooper();
        // Falls back to the main Looper when the constructing thread has none, so ticks then run
        // on the main thread.
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void start() {
        lastPingTime = getCurrentPingTime();
        handler.postDelayed(tick, intervalMs);
    }

    /**
     * 次のpingをいまからpingTime秒後にする。
     */
    public void restart() {
        // Removing the pending tick first keeps a single chain of ticks running.
        handler.removeCallbacks(tick);
        start();
    }

    public void cancel() {
        handler.removeCallbacks(tick);
    }

    /**
     * 前回のping（またはstart）の時刻（ミリ秒）。
     */
    public long getLastPingTime() {
        return lastPingTime;
    }

    public long getCurrentPingTime() {
        return System.currentTimeMillis();
    }
}

/*
 * Accumulates elapsed milliseconds from SystemClock.elapsedRealtime across start and stop pairs,
 * with startedAt at -1 marking the stopped state.
 */
package jp.melrovio.streaksplayer.monitor;

import android.os.SystemClock;

/**
 * 経過時間（ミリ秒）を積算するタイマー。停止と再開をまたいで時間を足し合わせる。
 */
public class Stopwatch {
    private long startedAt = -1;
    private long total;

    /**
     * 動作中なら何もしない。
     */
    public void start() {
        if (startedAt < 0) startedAt = SystemClock.elapsedRealtime();
    }

    /**
     * 止めて、積算した時間を返す。
     */
    public long stop() {
        total = getTime();
        startedAt = -1;
        return total;
    }

    public void reset() {
        startedAt = -1;
        total = 0;
    }

    /**
     * 積算を0に戻して計り直す。
     */
    public void restart() {
        reset();
        start();
    }

    /**
     * 積算した時間。動作中はいままでの分を含む。
     */
    public long getTime() {
        // For example, running from 1000 to 4000 and then stopping gives 3000; starting again at
        // 10000 and reading at 12000 gives 5000.
        return startedAt < 0 ? total : total + SystemClock.elapsedRealtime() - startedAt;
    }

    public long getDuration() {
        return getTime();
    }
}

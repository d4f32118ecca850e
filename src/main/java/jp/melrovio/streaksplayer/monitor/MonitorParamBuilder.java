/*
 * Keeps one mutable map of metrics parameters that callers update with put and putIfChanged, and
 * hands out a copy of it for each event. Every build method except the stop one goes through
 * build, which compares the wall clock with the time of the last successful build; reset clears
 * both the map and that time.
 */
package jp.melrovio.streaksplayer.monitor;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 計測イベントのパラメータを貯め、イベントごとに送る値のMapを作る。
 * 端末時刻が前回のイベントより戻っていたらTurnBackTimeExceptionを投げる。
 */
public class MonitorParamBuilder {
    private final Map<String, Object> params = new HashMap<>();
    private long lastBuildTime;

    /**
     * nullは値を消す。
     */
    public void put(String key, Object value) {
        // A null value and an absent key therefore look the same to get and to putIfChanged.
        if (value == null) params.remove(key);
        else params.put(key, value);
    }

    /**
     * 値が変わったときだけ入れて、trueを返す。
     */
    public boolean putIfChanged(String key, Object value) {
        // Compares with Objects.equals, so putting null for an absent key returns false, while
        // putting null for a present key removes it and returns true.
        if (Objects.equals(params.get(key), value)) return false;
        put(key, value);
        return true;
    }

    public void reset() {
        params.clear();
        // Zero lets the next build pass whatever the clock reads.
        lastBuildTime = 0;
    }

    private Map<String, Object> build() throws TurnBackTimeException {
        long now = System.currentTimeMillis();
        // Equal times pass; only a clock earlier than the last successful build throws, and in
        // that case lastBuildTime is left unchanged.
        if (now < lastBuildTime) throw new TurnBackTimeException();
        lastBuildTime = now;
        // Returns a copy, so later puts don't alter a map already handed out.
        return new HashMap<>(params);
    }

    public Map buildInitParams() throws TurnBackTimeException {
        return build();
    }

    public Map buildStartParams() throws TurnBackTimeException {
        return build();
    }

    public Map buildJoinParams() throws TurnBackTimeException {
        return build();
    }

    public Map buildViewParams() throws TurnBackTimeException {
        return build();
    }

    public Map buildAdViewParams() throws TurnBackTimeException {
        return build();
    }

    public Map buildAdBreakParams() throws TurnBackTimeException {
        return build();
    }

    public Map buildAdParams() throws TurnBackTimeException {
        return build();
    }

    public Map buildAdErrorParams() throws TurnBackTimeException {
        return build();
    }

    public Map buildSeekEndParams() throws TurnBackTimeException {
        return build();
    }

    public Map buildBufferEndParams() throws TurnBackTimeException {
        return build();
    }

    public Map buildPauseParams() throws TurnBackTimeException {
        return build();
    }

    public Map buildResumeParams() throws TurnBackTimeException {
        return build();
    }

    public Map buildErrorParams() throws TurnBackTimeException {
        return build();
    }

    /**
     * 停止は時刻が戻っていても送る。
     */
    public Map buildStopParams() {
        // Neither checks nor updates lastBuildTime.
        return new HashMap<>(params);
    }

    /**
     * bufferDurationはコンテンツのバッファリング中だけ送る。
     */
    public Map buildPingParams(boolean buffering, boolean ad) throws TurnBackTimeException {
        Map<String, Object> map = build();
        // Only buffering true with ad false keeps the key; no buffering at all, or any buffering
        // during an ad, drops it.
        if (!buffering || ad) map.remove("bufferDuration");
        return map;
    }

    /**
     * 端末時刻が前回のイベントより前に戻った。
     */
    public static class TurnBackTimeException extends Exception {
    }
}

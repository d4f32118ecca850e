/*
 * Tracks client-side ad cues against the content playback position and tells a Callback when to
 * fetch, play, cancel or skip each ad. The constructor flattens a sorted map of cue position to ad
 * wrappers into three parallel arrays holding cue start, end offset and state. The host then calls
 * task with the current position on each tick; task detects seeks, prefetches the next cue ahead
 * of its start and times out stalled requests. The host reports progress back through
 * requestAdCalled, onAdLoadFinish, onAdPlayStart, onAdFinish and onAdFail, which advance the state
 * codes that task reads on later ticks. State changes happen at once on the calling thread, while
 * every Callback call is posted to the main looper and so runs later.
 */
package jp.melrovio.streaksplayer.player;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;

import jp.melrovio.streaksplayer.model.CSAIAdWrapper;

public class CSAIAdPositionChecker {
    public static final String TAG = "CSAIAdPositionChecker";
    /**
     * Static, so one monitor is shared by every instance; it guards the adMap writes in insertAds
     * and release and the array scans in findAdIndex and isInAdRangeWithDuration, while other
     * methods read and write the arrays without it.
     */
    private static final Object lock = new Object();

    /**
     * cuePoints, endOffsets and adStates are parallel: one index names the same cue in all three,
     * which is why initAds and insertAds always replace them together.
     */
    private long[] cuePoints;
    private long[] endOffsets;
    // 0:未再生 1:リクエスト済み 2:ロード済み 3:再生要求済み 4:再生中 5:終了 6:失敗 7:開始位置より前
    private int[] adStates;
    /**
     * The same map object the constructor received, so the put in insertAds and the clear in
     * release change the caller's map as well.
     */
    private SortedMap adMap;

    private Callback callback;

    private final long defaultLoadTimeoutMs = 5000;
    /**
     * Lead time before a cue at which task starts requesting it; setPrefetchMs replaces it with a
     * value of at least 500.
     */
    private long loadTimeoutMs = defaultLoadTimeoutMs;
    private boolean useShortPrefetch;
    /**
     * Cue position waiting to be played or skipped, or -2 for none; while it is set, task does
     * nothing on each tick except call playAdIfCan on it.
     */
    private long pendingPosition = -2;
    /**
     * Index of the cue last sent to requestAd, or -1 for none; insertAds finds it again through
     * requestedPosition because merged cues shift indices.
     */
    private int currentIndex = -1;
    private long requestedPosition = -2;
    /**
     * The Integer.MIN_VALUE start makes the first task call count as a seek, since its distance to
     * any position exceeds 1000.
     */
    private long lastPosition = Integer.MIN_VALUE;
    private long contentDurationMs;
    /**
     * Start and end of a finished, failed or pre-start cue ahead of playback; task skips over that
     * range once the position enters it.
     */
    private Pair pendingPair = null;

    private boolean midRollEnabled = true;
    private boolean postRollEnabled = false;

    /**
     * Budget in ms for a confirmed request; task cancels a request whose elapsed time leaves too
     * little of this budget.
     */
    private int prefetchMs = 8000;

    private final Handler handler;

    /**
     * Milliseconds from System.nanoTime, recorded when requestAdCalled confirms the current
     * request; it is -1 until then and each requestAd resets it, so the timeout check in task only
     * runs for confirmed requests.
     */
    private long requestTimeMs = -1;


    /**
     * Returns the cue to state 0 so a later tick can request it again, and drops the
     * current-request tracking; the host hears of the cancel only when the posted callback runs.
     */
    private void cancelAd2(final long position) {
        setAdState(position, 0);
        currentIndex = -1;
        requestedPosition = -2;
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyCancelAd(position);
            }
        });
    }

    /**
     * Asks the host to jump to the cue's end offset; a cue with no ads, or a zero-length cue whose
     * end equals its start, produces no skip and leaves pendingPosition untouched.
     */
    private void skipAdAt(final long position) {

        int index = indexOfCue(position);
        if (index == -2) {
            return;
        }

        List ads = (List) this.adMap.get(position);
        if(ads == null || ads.isEmpty()) return;

        long endOffset = getEndOffset(position);
        if (endOffset != Integer.MIN_VALUE && endOffset != position) {
            notifySkipAndClear(position, endOffset);
        }

    }
    /**
     * State 3 is set right away, before the posted playAd runs, so ticks in between already see
     * the play as requested.
     */
    private void playAdAt(final long position) {
        final int index = indexOfCue(position);
        if (index == -2) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyPlayAd(position, index);
            }
        });

        adStates[index] = 3;
    }
    /**
     * Walks from the last cue backward and returns to 0 every state-7 cue whose range ends after
     * position (and every -1 cue), stopping at the first cue that ended at or before position.
     * Example: with ends 15000, 45000 and 75000, a seek to 40000 re-arms the third and second
     * cues, then stops at the first.
     */
    private void resetMidRollStates(long position) {
        if(cuePoints == null) return;
        else if(position < 0) return;

        for (int i = cuePoints.length - 1; i >= 0; i--) {
            long cuePoint = cuePoints[i];
            long endOffset = endOffsets[i];

            if (cuePoint == -1 || endOffset > position) {
                if(adStates[i] == 7) {
                    adStates[i] = 0;
                }
            } else {
                break;
            }
        }
        logState();
    }
    /**
     * Same backward walk, but every state from 3 up (play requested, playing, finished, failed,
     * pre-start) goes back to 0, so those ads can run again after seeking back.
     */
    private void resetPostRollStates(long position) {
        if(cuePoints == null) return;
        else if(position < 0) return;
        for (int i = cuePoints.length - 1; i >= 0; i--) {
            long cuePoint = cuePoints[i];
            long endOffset = endOffsets[i];

            if (cuePoint == -1 || endOffset > position) {
                if(3 <= adStates[i]) {
                    adStates[i] = 0;
                }
            } else {
                break;
            }
        }

    }
    /**
     * The reuse mode set in the constructor picks the resets: mode 0 resets nothing, mode 1 only
     * state-7 cues, and mode 2 runs both walks.
     */
    private void resetStates(long position) {
        if (midRollEnabled) resetMidRollStates(position);
        if (postRollEnabled) resetPostRollStates(position);
    }
    /**
     * Scans cues in ascending start order up to position and returns the last one to act on, or
     * -1. A move counts as forward when position is past lastPosition or at or below 0. A cue
     * matches if position lies in its window, unless lastPosition was in the same window and play
     * was already requested. On a forward jump a cue also matches if the jump crossed its whole
     * range, unless its state is above 3. Example: a cue at 30000 ending at 60000, with
     * lastPosition 10000 and position 90000, gives that index while its state is 3 or less.
     */
    private int findAdIndex(long lastPosition,long position) {
        // seek forward back切り替わりはタスクの影響を考慮し10msの余裕をもたせる。
        boolean isForward = !(position <= lastPosition && 0 < position);
        int result = -1;

        synchronized (lock) {
            for (int i = 0; i < cuePoints.length; i++) {
                long cuePoint = cuePoints[i];

                // cuePoint > position == 未再生CUE
                if (cuePoint == -1 || position < cuePoint) return result;

                long endOffset = getEndOffset(cuePoint);
                if (endOffset == Integer.MIN_VALUE) continue;

                // 該当CUEの期間内ならfetchAdを発行して広告再生を行う。
                // 前回位置も期間内で再生要求済み以降の場合は対象外とする。
                if (isPositionMatch(cuePoint, endOffset, position)) {
                    if (!isPositionMatch(cuePoint, endOffset, lastPosition) || adStates[i] < 3) {
                        result = i;
                    } else {
                        result = -1;
                    }
                    continue;
                }

                // スキップが可能なCUEの場合は有効期間内である事を確認する。
                if (isForward && lastPosition < endOffset && endOffset + 10 < position) {
                    if (adStates[i] > 3) {
                        result = -1;
                        continue;
                    }
                    result = i;
                    continue;
                }
            }
        }
        return result;
    }
    /**
     * Returns Integer.MIN_VALUE when position is not a cue start; otherwise returns the end offset
     * at the first matching index.
     */
    private long getEndOffset(long position) {
        final int index = indexOfCue(position);
        if (index == -2) {
            return Integer.MIN_VALUE;
        }
        return endOffsets[index];
    }
    /**
     * Cancels the outstanding request only when it belongs to a different valid cue and has not
     * started playing (state below 4); cancelling also clears pendingPosition.
     */
    private void cancelPreviousAd(int nextIndex) {
        if(nextIndex<0 || adStates == null || adStates.length <= currentIndex || currentIndex<0 || nextIndex == currentIndex || 4 <= adStates[currentIndex]  ) return;
        if(cuePoints == null || cuePoints.length<=currentIndex) return;

        cancelAd2(cuePoints[currentIndex]);
        clearPendingPosition();
    }
    /**
     * Marks the cue requested and makes it current before the fetch is posted; ads comes from
     * adMap and is null if the cue has no entry there.
     */
    private void requestAd(final long position,int index,List ads) {
        adStates[index] = 1;
        currentIndex = index;
        requestedPosition = position;
        requestTimeMs = -1;
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyFetchAd(position, ads);
            }
        });
    }
    private void notifySkipAd(long position, long endOffset, int index) {
        if (callback != null) callback.skipAd(position, endOffset, index);
    }
    /**
     * Looks the index up again when the posted call runs, so changes from insertAds in between are
     * reflected; the host gets -2 if the cue is gone.
     */
    private void notifyFetchAd(long position, List ads) {
        if (callback != null) {
            int index = indexOfCue(position);
            callback.fetchAd(position,index, ads);
        }
    }

    /**
     * Copies keys in the map's order. Each end offset comes from the first wrapper, or equals the
     * cue itself when the list is null or empty, which gives a zero-length cue. Cues before
     * contentDurationMs start in state 7 and the rest in 0. Example: with a duration of 120000 a
     * cue at 30000 starts at 7, while with a duration of 0 every non-negative cue starts at 0.
     */
    private void initAds(SortedMap cueMap, long contentDurationMs) {
        adMap = cueMap;
        int count = cueMap.size();
        cuePoints = new long[count];
        endOffsets = new long[count];
        adStates = new int[count];
        int cIndex = -1;
        for (Long index : (Set<Long>) cueMap.keySet()) {
            cIndex = cIndex + 1;
            List ads = (List) cueMap.get(index);
            cuePoints[cIndex] = index;
            endOffsets[cIndex] = (ads == null || ads.isEmpty()) ? index
                    : ((CSAIAdWrapper) ads.get(0)).getEndOffsetMs();
            if (index < contentDurationMs && index != -1) {
                adStates[cIndex] = 7;
            } else {
                adStates[cIndex] = 0;
            }
        }
    }
    /**
     * A position is inside the window when it lies in [cue, end), within 200 ms of the cue on
     * either side, or, for a zero-length cue, less than 4000 ms after it. Example: a cue starting
     * and ending at 30000 accepts 33000 but not 34500.
     */
    private boolean isWithinAdWindow(long position, int index) {
        long cuePoint = cuePoints[index];
        long endOffset = endOffsets[index];
        if (cuePoint == -1) return false;
        if (cuePoint <= position && position < endOffset) return true;
        if (Math.abs(cuePoint - position) < 200) return true;
        if (cuePoint == endOffset && cuePoint < position && (position - cuePoint) < 4000) return true;
        return false;
    }
    /**
     * Zero-length cues need an exact hit; otherwise the position must lie in [cue, end - 100).
     * Example: a cue at 30000 ending at 60000 accepts 59899 but not 59950.
     */
    private boolean isPositionMatch(long cuePoint, long endOffset, long position) {
        if (cuePoint == endOffset) {
            return cuePoint == position;
        } else {
            return (cuePoint <= position && position + 100 < endOffset);
        }
    }
    private void notifyPlayAd(long position, int index) {
        if (callback != null){
            callback.playAd(position, index);
        }
    }
    /**
     * Posts the skip and clears pendingPosition at once, without waiting for the host to act.
     */
    private void notifySkipAndClear(final long position,final long endOffset) {
        final int index = indexOfCue(position);
        if (index == -2) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifySkipAd(position, endOffset, index);
            }
        });
        clearPendingPosition();
    }
    private void notifyNoAdAtDiscontinuity() {
        if (callback != null) callback.noAdAtPositionDiscontinuity();
    }
    /**
     * With any reuse enabled, resets a cue in state 4 or above to 0 so handleAdAtIndex requests it
     * again: mode 2 resets every such state, mode 1 only state 7.
     */
    private void clearStaleState(int index) {
        if (!midRollEnabled && !postRollEnabled) return;
        if (adStates.length<=index) return;

        int state = adStates[index];
        if (state > 3) {
            if (postRollEnabled || (midRollEnabled && state == 7)) {
                adStates[index] = 0;
            }
        }
    }
    private void notifyDiscontinuityAsync() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyNoAdAtDiscontinuity();
            }
        });
    }
    /**
     * The index is looked up when the posted call runs, so the host gets -2 if the cue is no
     * longer present.
     */
    private void notifyCancelAd(long position) {
        if (callback != null) callback.cancelAd(position, indexOfCue(position));
    }

    void clearPendingPosition() {
        pendingPosition = -2;
    }
    /**
     * Returns the first cue whose start is at or after position, or -1 when position is past them
     * all; unlike indexOfCue, it needs no exact match.
     */
    int findCueIndex(long position) {
        for (int i = 0, n = cuePoints.length; i < n; i++) {
            if (cuePoints[i] >= position) return i;
        }
        return -1;
    }
    void logState() {
        if (cuePoints == null || adStates == null) return;
        String cp = Arrays.toString(cuePoints);
        String ep = Arrays.toString(endOffsets);
        String as = Arrays.toString(adStates);
    }
    /**
     * Acts on a cue according to its state and returns true when it requested, played or skipped
     * it. States 1 and 3 only record pendingPosition, and state 4 does nothing; all three return
     * false. State 2 plays, states 5 to 7 skip, and state 0 requests the cue and marks it pending.
     */
    boolean handleAdAtIndex(int index) {
        if (cuePoints == null || cuePoints.length<=index) return false;
        if (adStates == null || adStates.length<=index) return false;

        long position = cuePoints[index];
        int state = adStates[index];

        if (4 == state) return false;
        else if (3 == state) {
            pendingPosition = position;
            return false;
        } else if (state == 1) {
            pendingPosition = position;
            return false;
        } else if (state == 2) {
            pendingPosition = position;
            playAdAt(position);
            return true;
        } else if (5 <= state) {
            skipAdAt(position);
            return true;
        } else {
            pendingPosition = position;
            requestAd(position, index, (List) adMap.get(position));
            return true;
        }
    }
    /**
     * Exact-match lookup: -2 means not found, and the first of any duplicate starts wins.
     */
    int indexOfCue(long position) {
        if (cuePoints == null) return -2;
        for (int i = 0, n = cuePoints.length; i < n; i++) {
            if (cuePoints[i] == position) return i;
        }
        return -2;
    }
    /**
     * Updates the last cue with exactly that start, and does nothing when none matches.
     */
    void setAdState(long position, int state) {
        if (cuePoints == null) return;
        int index = -1;
        for (int i = 0, n = cuePoints.length; i < n; i++) {
            if (cuePoints[i] == position) index = i;
        }
        if (index != -1) adStates[index] = state;
    }

    /**
     * Reuse mode 0 disables both resets, 1 enables mid-roll reuse, and 2 adds post-roll reuse; any
     * other value keeps the field defaults (mid-roll on). The main-looper Handler is why all
     * callbacks run on the main thread. The contentDurationMs argument only sets the initial
     * states; the field is filled in by task.
     */
    public CSAIAdPositionChecker(@NonNull SortedMap<Long, List<CSAIAdWrapper>> cueAdPositionMap,
                                 @AdParams.REUSE_MODE int reuseMode,
                                 long contentDurationMs,
                                 boolean useShortPrefetchThreshold) {
        handler = new Handler(Looper.getMainLooper());
        switch(reuseMode) {
            case 0:
                midRollEnabled = false;
                postRollEnabled = false;
                break;
            case 1:
                midRollEnabled = true;
                postRollEnabled = false;
                break;
            case 2:
                midRollEnabled = true;
                postRollEnabled = true;
                break;
        }
        useShortPrefetch = useShortPrefetchThreshold;

        initAds(cueAdPositionMap, contentDurationMs);
    }

    /**
     * Acts only when the last cue is -1: it cancels a request for a different cue, then handles
     * the post-roll like any other cue. lastPosition is then forced to the duration last passed to
     * task, so the next tick measures its seek distance from the content end.
     */
    public void execPostRoll() {
        if(cuePoints == null || cuePoints.length == 0) return ;

        int lastIndex = cuePoints.length - 1;
        if(cuePoints[lastIndex] == -1) {
            cancelPreviousAd(lastIndex);
            handleAdAtIndex(lastIndex);
        }
        // 強制的に最終位置指定
        lastPosition = contentDurationMs;
    }
    /**
     * Returns -1 when no cues are set or position is not a cue start; otherwise returns the state
     * code of the first match.
     */
    public int getAdState(long position) {
        if(cuePoints == null) return -1;
        for (int i = 0, n = cuePoints.length; i < n; i++) {
            if(position== cuePoints[i]) {
                return adStates[i];
            }

        }
        return -1;
    }
    /**
     * True only when the last cue is -1 and is still in state 0.
     */
    public boolean hasEnablePostRoll() {
        if(cuePoints == null || cuePoints.length == 0) return false;

        int lastIndex = cuePoints.length - 1;
        return cuePoints[lastIndex] == -1 && adStates[lastIndex] == 0;
    }

    /**
     * 既存の広告とマージし、広告が重複しないように挿入する。
     */
    public void insertAds(SortedMap<Long, List<CSAIAdWrapper>> cueAdPositionMap, long contentDurationMs){
        // Merges the new keys into the existing arrays in ascending order and relies on both being
        // sorted. When a new key equals an existing start, the existing entry and its state are
        // kept and the new ads are not put into adMap. Example: existing [10000, 40000] merged
        // with new {20000, 40000} yields [10000, 20000, 40000].
        if (cueAdPositionMap == null || cueAdPositionMap.isEmpty()) return;

        // 未登録の場合はinitAdsする
        if (cuePoints == null || cuePoints.length == 0) {
            initAds(cueAdPositionMap, contentDurationMs);
            logState();
            return;
        }

        // Upper bound on the merged size; duplicates make the real count smaller, and the arrays
        // are trimmed to currentSize afterwards.
        int newSize =cueAdPositionMap.size()+cuePoints.length;
        long[] newCuePoints=new long[newSize];
        long[] newEndOffsets=new long[newSize];
        int[] newAdStates=new int[newSize];
        int newCurrentIndex=currentIndex;
        String num=Arrays.toString(cuePoints);
        String key=Objects.toString(cueAdPositionMap.keySet());

        // 重複値を飛ばしながらマージする
        int pastSize = 0, currentSize = 0, tppIndex = -1;
        // tppIndex is the last existing index already copied; for each new key, every remaining
        // existing cue at or below it is copied first, and existing -1 cues stop this copy.
        for (Long index : (Set<Long>) cueAdPositionMap.keySet()) {
            // the maximum to be copied
            int len = 0;
            for (int ti = tppIndex + 1; ti < cuePoints.length; ti++) {
                if (index < cuePoints[ti] || cuePoints[ti] == -1) break;
                len += 1;
            }

            // 既存の広告をコピーする
            if (len > 0) {
                System.arraycopy(cuePoints, tppIndex + 1, newCuePoints, currentSize, len);
                System.arraycopy(endOffsets, tppIndex + 1, newEndOffsets, currentSize, len);
                System.arraycopy(adStates, tppIndex + 1, newAdStates, currentSize, len);
                currentSize = currentSize + len;
                tppIndex = tppIndex + len;
                num=Arrays.toString(newCuePoints);
                // An equal existing start means the key is a duplicate, so nothing new is added
                // for it.
                if (cuePoints[tppIndex] == index) continue;
            }

            // add the new one : cuePoints, adStates, endOffsets
            synchronized (lock) {
                List ads = (List) cueAdPositionMap.get(index);
                adMap.put(index, ads);
            }
            // New cues in [0, duration] start in state 7 when the duration is positive; all
            // others, including -1, start in state 0.
            if (0 < contentDurationMs && (0 <= index && index <= contentDurationMs)) {
                newAdStates[currentSize] = 7;
            } else {
                newAdStates[currentSize] = 0;
            }
            newCuePoints[currentSize] = index;
            List check = (List) cueAdPositionMap.get(index);
            newEndOffsets[currentSize] = (check == null || check.isEmpty()) ? index
                    : ((CSAIAdWrapper) check.get(0)).getEndOffsetMs();
            currentSize = currentSize + 1;
            num=Arrays.toString(newCuePoints);
        }

        // 残りの既存広告
        if (tppIndex + 1 < cuePoints.length) {
            // Existing cues after the last new key, including any -1 cues, keep their order at the
            // tail.
            int remainSize = cuePoints.length-(tppIndex + 1);
            System.arraycopy(cuePoints, tppIndex + 1, newCuePoints, currentSize, remainSize);
            System.arraycopy(endOffsets, tppIndex + 1, newEndOffsets, currentSize, remainSize);
            System.arraycopy(adStates, tppIndex + 1, newAdStates, currentSize, remainSize);
            currentSize = currentSize + remainSize;
        }

        // 配列を短くし、更新する
        long[] np1=new long[currentSize];
        long[] np2=new long[currentSize];
        int[] np3=new int[currentSize];
        System.arraycopy(newCuePoints,0,np1,0,currentSize);
        System.arraycopy(newEndOffsets,0,np2,0,currentSize);
        System.arraycopy(newAdStates,0,np3,0,currentSize);
        // 最終的なインデックスに備える
        for (int i=0;i<currentSize;i++){
            // Inserted cues shift indices, so currentIndex follows requestedPosition to its new
            // slot.
            if(np1[i]==requestedPosition){
                newCurrentIndex=i;
            }
        }
        cuePoints = np1;
        endOffsets = np2;
        adStates = np3;
        currentIndex = newCurrentIndex;

        logState();
    }
    /**
     * oncuepointによるアド挿入（重複処理除く）
     */
    public void insertAdsForOncue(SortedMap<Long, List<CSAIAdWrapper>> cueAdPositionMap, long contentDurationMs){
        // Accepts the batch only if its last key lies beyond the last existing cue other than a
        // trailing -1; otherwise the whole batch is ignored. Example: with existing cues [10000,
        // 50000, -1], a batch ending at 40000 is dropped.
        if (cueAdPositionMap == null || cueAdPositionMap.isEmpty()) return;

        // 未登録の場合はinitAdsする
        if (cuePoints == null || cuePoints.length == 0) {
            initAds(cueAdPositionMap, contentDurationMs);
            logState();
            return;
        }
        // 既存の最終CUE位置（ポストロールを除く）
        int in = cuePoints.length;
        long existLastPosition = -1;
        if(in==1){
            if(cuePoints[0]!=-1){
                existLastPosition = cuePoints[0];
            }
        }else {
            if (cuePoints[in - 1] == -1) {
                existLastPosition = cuePoints[in - 2];
            } else {
                existLastPosition = cuePoints[in - 1];
            }
        }
        // 重複ポストローも防ぐ
        if(cueAdPositionMap.lastKey() <= existLastPosition){
            return;
        }
        insertAds(cueAdPositionMap, contentDurationMs);
    }
    /**
     * Counts every state from 3 up as finished, so play-requested, playing, failed and pre-start
     * cues all qualify.
     */
    public boolean isFinished(long position) {
        return 3 <= getAdState(position);
    }
    /**
     * Looks for a cue where position is at or after its start and before its end minus the
     * contentDurationMs argument. The result then depends on the stored duration: it is true when
     * that duration is unknown (0 or less) or when the cue ends before it.
     */
    public boolean isInAdRangeWithDuration(long position, long contentDurationMs) {
        if (position < 0) return false;
        synchronized (lock) {
            for (int i = 0, n = cuePoints.length; i < n; i++) {
                long cuePoint = cuePoints[i];
                if (position >= cuePoint) {
                    long endOffset = getEndOffset(cuePoint);
                    if (position < endOffset - contentDurationMs) {
                        return this.contentDurationMs <= 0 || endOffset < this.contentDurationMs;
                    }
                }
            }
            return false;
        }
    }
    /**
     * A failure that arrives while the cue is still in state 1 keeps pendingPosition, so
     * playAdIfCan on the next task tick sees state 6 and skips past the cue.
     */
    public void onAdFail(long position) {
        int status = getAdState(position);
        if (status != 1) clearPendingPosition();
        setAdState(position, 6);
    }
    /**
     * Marks the cue done and releases any pending cue, so task resumes its normal checks on the
     * next tick.
     */
    public void onAdFinish(long position) {
        setAdState(position, 5);
        clearPendingPosition();
    }
    /**
     * Only raises states below 2, so a late load report never moves a playing or finished cue
     * back.
     */
    public void onAdLoadFinish(long position){
        if (2 > getAdState(position)) {
            setAdState(position, 2);
        }
    }
    public void onAdPlayStart(long position){
        if (4 == getAdState(position)) return;
        setAdState(position, 4);
    }
    /**
     * States 1 and 2 request play, and states 5 to 7 skip and clear the pending cue; states 0, 3
     * and 4 and unknown positions do nothing and leave pendingPosition set.
     */
    public void playAdIfCan(long position){
        int status = getAdState(position);
        if (status == 1 || status == 2) {
            playAdAt(position);
            return;
        }
        if (status == 5 || status == 6 || status == 7) {
            skipAdAt(position);
            clearPendingPosition();
            return;
        }
    }
    /**
     * Clears adMap, which is the map the constructor received, so the caller's map is emptied too;
     * the reuse flags return to their field defaults.
     */
    public void release(){
        callback = null;
        pendingPosition = -2;
        cuePoints = new long[0];
        adStates = new int[0];
        pendingPair = null;
        currentIndex = -1;
        requestedPosition = -2;
        lastPosition = Integer.MIN_VALUE;
        midRollEnabled = true;
        postRollEnabled = false;
        synchronized (lock) {
            if (adMap != null) {
                adMap.clear();
                adMap = null;
            }
        }
    }
    /**
     * Starts the timeout clock only for the outstanding request, and only while it is still in
     * state 1; calls for any other position are ignored.
     */
    public void requestAdCalled(long position){
        // 広告ロード開始時刻(ms)を記録する
        if (requestedPosition == position) {
            if (adStates != null && adStates.length > currentIndex) {
                if (adStates[currentIndex] == 1) {
                    requestTimeMs = System.nanoTime() / 1000 / 1000;
                }
            }
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

   /**
    * prefetchMs must exceed mediaLoadTimeoutMs by at least 1000, or IllegalArgumentException is
    * thrown; for example, a 5000 ms timeout needs a prefetchMs of 6000 or more. loadTimeoutMs is
    * floored at 500.
    */
   public void setPrefetchMs(long mediaLoadTimeoutMs, int prefetchMs) {
        if (prefetchMs < (mediaLoadTimeoutMs + 1000)) throw new IllegalArgumentException("mediaLoadTimeoutはprefetch秒より1秒以上大きい値を指定してください。");
        this.loadTimeoutMs = Math.max(mediaLoadTimeoutMs, 500);
        this.prefetchMs = prefetchMs;
    }

    /**
     * Per-tick driver that does nothing while no callback is set. The steps run in a fixed order:
     * seek handling, then the pending cue, then resuming a stalled request, then the pending skip
     * range, and finally prefetch of the next cue.
     */
    public void task(long position, long contentDurationMs) {

        if (callback == null) return;

        // Check for seek operation
        boolean isSeek = !(1000 >= Math.abs(position - lastPosition) && (lastPosition >= 0 || 0 > position));
        // isSeek is true when the jump exceeds 1000 ms, or when a non-negative position follows a
        // negative lastPosition. Example: from 10000, a move to 10800 is normal play and a move to
        // 12000 is a seek. The old value is kept here so findAdIndex can compare old and new
        // positions.
        long lastPos = lastPosition;
        lastPosition = position; // 今回のポジションを保持する
        this.contentDurationMs = contentDurationMs;

        // A seek into or across an ad handles that cue and returns; if handleAdAtIndex returns
        // false, nothing could be done yet, so the host gets noAdAtPositionDiscontinuity.
        if(isSeek) {
            int indexOf = findAdIndex(lastPos,position);
            if (indexOf != -1) {
                cancelPreviousAd(indexOf);
                clearStaleState(indexOf);
                if (!handleAdAtIndex(indexOf)) notifyDiscontinuityAsync();
                // mid&each roll resets
                resetStates(position);
                return;
            }
            // No ad at the seek target: a request for any cue other than the next upcoming one is
            // cancelled, and the normal checks then continue.
            int curSeekIndex = findCueIndex(position);
            cancelPreviousAd(curSeekIndex);
            notifyDiscontinuityAsync();
            // mid&each roll resets
            resetStates(position);
        }

        long requestPosition = -2;

        // A pending cue blocks every later step until it is played or skipped.
        if (pendingPosition != -2) {
            playAdIfCan(pendingPosition);
            return;
        }

        // 広告のリクエストが返ってきておらず本来再生しなければいけないものがある場合はリジュームする。
        if (currentIndex != -1) {
            int state = adStates[currentIndex];
            if (state == 1 || state == 2) {
                // Post-roll (-1) requests are not resumed here; other requests play once position
                // reaches the cue's window.
                if (requestedPosition != -1 && isWithinAdWindow(position, currentIndex) ) {
                    playAdAt(requestedPosition);
                }
            }
        }

        // 保留中の広告区間に入った場合の広告スキップ
        if (pendingPair != null) {
            long cuePoint = (long) pendingPair.first;
            long endOffset = (long) pendingPair.second;
            // Allows a 10 ms margin before the cue start; a cue still in state 1 is skipped here
            // as well, since its request is unanswered when its range is reached.
            if (cuePoint - 10 < position && position < endOffset) {
                pendingPair = null;
                int state = getAdState(cuePoint);
                if (state == 1 || state == 5 || state == 6 || state == 7) {
                    skipAdAt(cuePoint);
                }
            } else if (endOffset <= position) {
                pendingPair = null;
            }
        }

        // The next cue at or after position drives prefetch; -1 means no cues remain.
        int cueIndex = findCueIndex(position);
        if (cueIndex == -1 || pendingPosition != -2) {
            return;
        }


        // 広告リソースの取得開始タイミング
        long threshold = useShortPrefetch && contentDurationMs < endOffsets[cueIndex] ? 500 : loadTimeoutMs;
        // threshold is 500 ms when short prefetch is on and the cue ends beyond the content
        // duration, otherwise loadTimeoutMs; for example, with 5000 and a cue at 60000, requests
        // start from position 55000.
        int state = adStates[cueIndex];
        if (0 == state) {

            // 直前のCUEから2秒以上経過しないとロードをかけない。
            if (cueIndex > 0 && position < (cuePoints[cueIndex - 1] + 2000)) {
                requestPosition = -2;
            } else {
                requestPosition = cuePoints[cueIndex];
                // For a -1 cue, the request is made once position is within loadTimeoutMs of the
                // content end.
                if(requestPosition==-1)
                {
                    if (position < (contentDurationMs - loadTimeoutMs)) {
                        requestPosition = -2;

                    }
                }else{
                    if (position < (requestPosition - threshold)) {
                        requestPosition = -2;
                    }
                }
            }
        } else if (1 == state || state == 2) {
            // Timeout for a confirmed request for this cue. Example with prefetchMs 8000 and
            // requestedPosition equal to position: after 7600 ms, 8000 - 7600 - 500 = -100, and
            // 7600 exceeds the limit of 5000, so the request is cancelled and its state returns to
            // 0.
            if (cueIndex == currentIndex && 0 < requestTimeMs) {
                long requestedMs = System.nanoTime() / 1000 / 1000 - requestTimeMs;
                long diffMs = (requestedPosition - position) * 1000;
                if (0 >= (prefetchMs - requestedMs - 500 - diffMs)) {
                    int adjusted = prefetchMs - 3000;
                    int limit = adjusted > 0 ? adjusted : (prefetchMs / 2);
                    if (limit < requestedMs) {
                        // disposeAd
                        cancelAd2(cuePoints[cueIndex]);
                    }
                }
            }
        } else if (5 == state || state == 6 || state == 7) {
            // For a done, failed or pre-start cue ahead, its range is remembered so the
            // pendingPair check skips it when playback reaches it.
            long cuePoint = cuePoints[cueIndex];
            long endOffset = getEndOffset(cuePoint);
            if (pendingPair != null) {
                if ((long) pendingPair.first != cuePoints[cueIndex]) {
                    pendingPair = Pair.create(cuePoint, endOffset);
                }
            } else if (endOffset > 0 && cuePoint != endOffset) {
                pendingPair = Pair.create(cuePoint, endOffset);
            }
        }

        // Inside the cue's window, the cue is handled as current (play, skip, or request with
        // pending); before the window, only a prefetch request is sent.
        if (requestPosition != -2) {
            if (isWithinAdWindow(position, cueIndex)) {
                handleAdAtIndex(cueIndex);
            } else {
                requestAd(requestPosition, cueIndex, (List) adMap.get(cuePoints[cueIndex]));
            }
        }
    }

    /**
     * Every method is invoked on the main thread through the Handler, after the state change that
     * triggered it.
     */
    public interface Callback {
        void skipAd(long position, long endOffset, int index);
        void noAdAtPositionDiscontinuity();
        void fetchAd(long position, int index, List<CSAIAdWrapper> ads);
        void cancelAd(long position, int index);
        void playAd(long position, int index);
    }

}

/*
 * Tracks which server-inserted ad the playback position falls in, and turns each progress update
 * into ad events, tracking events, discontinuities and visibility changes for one listener.
 * updateAds supplies the ad list, sorted by start, and onProgress is then called with each new
 * position. onProgress compares the ad found at that position with the previous one, fires exit
 * events for the ad left and entry events for the ad entered, and then fires the progress-based
 * events of the current ad. One shared set of keys makes each ad event and tracking offset fire at
 * most once per ad and start time, even across list updates and seeks back.
 */
package jp.melrovio.streaksplayer.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.melrovio.streaksplayer.model.STRAd;
import jp.melrovio.streaksplayer.model.STRAdPodInfo;
import jp.melrovio.streaksplayer.ssai.api.ad.AdDiscontinuityEvent;
import jp.melrovio.streaksplayer.ssai.api.ad.SsaiAdGroup;
import jp.melrovio.streaksplayer.ssai.api.ad.SsaiTrackingEvent;

/**
 * SSAIの広告情報と再生位置（ミリ秒）から、広告区間の出入り、広告イベント、トラッキングの送信時点を決める。
 */
public class SSAIAdPositionChecker {
    /**
     * Equals Integer.MIN_VALUE, widened to long when returned.
     */
    private static final int UNKNOWN = -2147483648;

    /**
     * Kept sorted by startMs; for overlapping ads, findAd returns the earliest-starting one.
     */
    private final List<SsaiAdGroup.Ad> ads = new ArrayList<>();
    /** 通知済みのイベント（広告id + 種別） */
    private final Set<String> fired = new HashSet<>();
    private AdEventListener listener;
    private SsaiAdGroup.Ad currentAd;
    /**
     * The last position passed to onProgress; -1 before the first call.
     */
    private long positionMs = -1L;

    public void setListener(AdEventListener listener) {
        this.listener = listener;
    }

    /**
     * 広告の一覧を置き換える。通知済みのイベントは覚えたままにする。
     */
    public void updateAds(List ads) {
        this.ads.clear();
        for (Object ad : ads) {
            this.ads.add((SsaiAdGroup.Ad) ad);
        }
        // Collections.sort is stable, so ads with equal starts keep their list order.
        Collections.sort(this.ads, (a, b) -> Long.compare(a.startMs, b.startMs));
    }

    public void onProgress(long positionMs) {
        this.positionMs = positionMs;
        SsaiAdGroup.Ad ad = findAd(positionMs);
        // Compared by reference, so the transition block runs only when a different ad object is
        // found.
        if (ad != currentAd) {
            SsaiAdGroup.Ad previous = currentAd;
            currentAd = ad;
            // Moving between ads of one group skips the break-end and break-start steps: going
            // from ad A to ad B, both in group g1, fires only A's COMPLETED and B's IMPRESSION and
            // STARTED.
            boolean sameGroup = previous != null && ad != null && previous.groupId.equals(ad.groupId);
            if (previous != null) {
                // Long.MAX_VALUE releases every tracking offset of the ad being left, including
                // offsets not yet reached after a seek out, before its COMPLETED.
                fireTracking(previous, Long.MAX_VALUE);
                fireAdEvent(previous, STRAd.STRAdEventType.COMPLETED);
                if (!sameGroup) {
                    fireAdEvent(previous, STRAd.STRAdEventType.AD_BREAK_ENDED);
                    if (listener != null) {
                        listener.onVideoChanged(false);
                        // The discontinuity carries the position at which the ad break was left.
                        listener.onFireDiscontinuity(new AdDiscontinuityEvent(positionMs));
                    }
                }
            }
            if (ad != null) {
                if (!sameGroup) {
                    // Visibility turns on before AD_BREAK_STARTED, mirroring the exit order of
                    // AD_BREAK_ENDED before onVideoChanged(false).
                    if (listener != null) listener.onVideoChanged(true);
                    fireAdEvent(ad, STRAd.STRAdEventType.AD_BREAK_STARTED);
                }
                fireAdEvent(ad, STRAd.STRAdEventType.IMPRESSION);
                fireAdEvent(ad, STRAd.STRAdEventType.STARTED);
            }
        }
        if (ad != null) {
            // Checked on every update, so a jump past several thresholds fires each of them in
            // order. Multiplying instead of dividing avoids rounding: with a duration of 20000,
            // first quartile fires at 5000 (5000 * 4 = 20000), midpoint at 10000, and third
            // quartile at 15000 (15000 * 4 = 60000 = 20000 * 3).
            long elapsedMs = positionMs - ad.startMs;
            fireTracking(ad, elapsedMs);
            // A zero or negative duration gets no quartile events.
            if (ad.durationMs > 0) {
                if (elapsedMs * 4 >= ad.durationMs) fireAdEvent(ad, STRAd.STRAdEventType.FIRST_QUARTILE);
                if (elapsedMs * 2 >= ad.durationMs) fireAdEvent(ad, STRAd.STRAdEventType.MIDPOINT);
                if (elapsedMs * 4 >= ad.durationMs * 3) fireAdEvent(ad, STRAd.STRAdEventType.THIRD_QUARTILE);
            }
        }
    }

    private SsaiAdGroup.Ad findAd(long positionMs) {
        for (SsaiAdGroup.Ad ad : ads) {
            // The range is half-open, so a position equal to the ad's end belongs to no ad.
            if (ad.startMs <= positionMs && positionMs < ad.getEndMs()) return ad;
        }
        return null;
    }

    private void fireTracking(SsaiAdGroup.Ad ad, long elapsedMs) {
        for (SsaiTrackingEvent event : ad.trackingEvents) {
            // The key includes the start, so the same ad id at two breaks is tracked separately.
            // The key is recorded even with no listener, so events passed while no listener is set
            // are never replayed.
            if (event.offsetMs <= elapsedMs && fired.add(ad.id + "/" + ad.startMs + "/" + event.type + "/" + event.offsetMs)) {
                if (listener != null) listener.onFireTrackingEvent(event);
            }
        }
    }

    private void fireAdEvent(SsaiAdGroup.Ad ad, STRAd.STRAdEventType type) {
        // The key is recorded before the listener is checked, so an event skipped for lack of a
        // listener is not fired later.
        if (!fired.add(ad.id + "/" + ad.startMs + "/" + type) || listener == null) return;
        // The pod start time is passed in seconds, e.g. startMs 30000 becomes 30.0.
        STRAdPodInfo podInfo = new STRAdPodInfo(ad.position, ad.total, ad.startMs / 1000.0);
        // An ad starting at 0 is PRE_ROLL and any other is MID_ROLL; no ad is given another roll
        // here.
        STRAd.STRAdRoll roll = ad.startMs == 0L ? STRAd.STRAdRoll.PRE_ROLL : STRAd.STRAdRoll.MID_ROLL;
        listener.onFireAdEvent(type, new STRAd(type, roll, podInfo, ad.id, ad.creativeId, ad.title, null));
    }

    /**
     * Reflects the last onProgress call, not the player's live position.
     */
    public boolean isPlayingAd() {
        return currentAd != null;
    }

    /**
     * A lookup without side effects: it changes no state and fires nothing.
     */
    public boolean isInAdRange(long positionMs) {
        return findAd(positionMs) != null;
    }

    /** 再生中の広告の中の位置。広告外はInteger.MIN_VALUE */
    public long getAdCurrentPosition() {
        // Elapsed time in the ad, measured from the last progress position.
        return currentAd != null ? positionMs - currentAd.startMs : UNKNOWN;
    }

    public long getAdDuration() {
        return currentAd != null ? currentAd.durationMs : UNKNOWN;
    }

    /** 最も遅い広告の終了時点。広告がなければ0 */
    public long getLatestEventMs() {
        long latest = 0L;
        for (SsaiAdGroup.Ad ad : ads) {
            latest = Math.max(latest, ad.getEndMs());
        }
        return latest;
    }

    /**
     * The fired keys and positionMs are kept, so a later reuse still suppresses events already
     * sent.
     */
    public void release() {
        listener = null;
        ads.clear();
        currentAd = null;
    }

    public interface AdEventListener {
        void onVideoChanged(boolean isAdVisible);

        void onFireTrackingEvent(SsaiTrackingEvent event);

        void onFireDiscontinuity(AdDiscontinuityEvent discontinuity);

        void onFireAdEvent(STRAd.STRAdEventType type, STRAd ad);
    }
}

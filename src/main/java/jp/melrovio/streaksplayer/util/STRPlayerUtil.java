package jp.melrovio.streaksplayer.util;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.util.Util;

import jp.melrovio.streaksplayer.player.PlayerWrapper;

/**
 * Helpers on the wrapped player.
 */
public final class STRPlayerUtil {
    /** Ad groups of the current period: their times in ms (a post-roll at the duration) and whether each has played. */
    public static class AdStatus {
        public final int adGroupCount;
        public final long[] adGroupTimesMs;
        public final boolean[] playedAdGroups;

        AdStatus(int adGroupCount, long[] adGroupTimesMs, boolean[] playedAdGroups) {
            this.adGroupCount = adGroupCount;
            this.adGroupTimesMs = adGroupTimesMs;
            this.playedAdGroups = playedAdGroups;
        }
    }

    private STRPlayerUtil() {
    }

    /** Null when there is no player or the timeline is empty. */
    public static AdStatus updateAdStatus(PlayerWrapper playerWrapper, Timeline.Window window, Timeline.Period period) {
        ExoPlayer player = playerWrapper == null ? null : playerWrapper.getVideoPlayer();
        if (player == null || player.getCurrentTimeline().isEmpty()) {
            return null;
        }
        Timeline timeline = player.getCurrentTimeline();
        timeline.getPeriod(player.getCurrentPeriodIndex(), period);
        long durationMs = timeline.getWindow(player.getCurrentMediaItemIndex(), window).getDurationMs();
        int count = period.getAdGroupCount();
        long[] times = new long[count];
        boolean[] played = new boolean[count];
        for (int i = 0; i < count; i++) {
            long timeUs = period.getAdGroupTimeUs(i);
            times[i] = timeUs == C.TIME_END_OF_SOURCE ? durationMs : Util.usToMs(timeUs);
            played[i] = period.hasPlayedAdGroup(i);
        }
        return new AdStatus(count, times, played);
    }
}

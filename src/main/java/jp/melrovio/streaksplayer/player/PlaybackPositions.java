package jp.melrovio.streaksplayer.player;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;

/**
 * 再生位置と時刻の計算。
 */
public final class PlaybackPositions {

    private PlaybackPositions() {}

    /**
     * コンテンツの再生位置（ミリ秒）を、今のピリオドの先頭からの位置で返す。
     */
    public static long getContentPositionMs(Player player, Timeline timeline, Timeline.Period period) {
        long positionMs = player.getContentPosition();
        if (timeline == null || timeline.isEmpty()) return positionMs;
        return positionMs - timeline.getPeriod(player.getCurrentPeriodIndex(), period).getPositionInWindowMs();
    }

    /**
     * 再生位置（ミリ秒）を、今のピリオドの先頭からの位置で返す。
     */
    public static long getCurrentPositionMs(Player player, Timeline timeline, Timeline.Period period) {
        long positionMs = player.getCurrentPosition();
        if (timeline == null || timeline.isEmpty()) return positionMs;
        return positionMs - timeline.getPeriod(player.getCurrentPeriodIndex(), period).getPositionInWindowMs();
    }

    /**
     * 再生位置（ミリ秒）を、ウィンドウの最初のピリオドの先頭からの位置で返す。
     */
    public static long getApproximatePosition(Player player, Timeline timeline, Timeline.Window window) {
        long positionMs = player.getCurrentPosition();
        if (timeline == null || timeline.isEmpty()) return positionMs;
        return positionMs + timeline.getWindow(player.getCurrentMediaItemIndex(), window).getPositionInFirstPeriodMs();
    }

    /**
     * 新しいプレイリストの開始時刻（マイクロ秒）。日付タグがなければ、前のプレイリストとの連番の差から求める。
     */
    public static long calcPlaylistStartTime(@Nullable HlsMediaPlaylist previous, HlsMediaPlaylist current) {
        if (current.hasProgramDateTime || previous == null) return current.startTimeUs;
        long offset = current.mediaSequence - previous.mediaSequence;
        if (0 <= offset && offset < previous.segments.size()) {
            return previous.startTimeUs + previous.segments.get((int) offset).relativeStartTimeUs;
        }
        if (offset == previous.segments.size()) return previous.getEndTimeUs();
        return current.startTimeUs;
    }
}

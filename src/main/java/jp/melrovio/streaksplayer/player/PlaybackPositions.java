/*
 * Stateless static helpers that turn ExoPlayer positions, timelines and HLS playlists into the
 * positions and wall-clock times a player wrapper reports, and that attach a video output to a
 * player. SinglePlayer forwards several of its PlayerWrapper methods here and passes itself as the
 * wrapper. Callers supply Timeline.Period or Timeline.Window objects, which the timeline fills in
 * and which act as reusable scratch. Positions are in milliseconds, except playlist start times,
 * which are in microseconds.
 */
package jp.melrovio.streaksplayer.player;

import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 再生位置と時刻の計算。
 */
public final class PlaybackPositions {

    /**
     * Not instantiable; every member is static.
     */
    private PlaybackPositions() {}

    /**
     * コンテンツの再生位置（ミリ秒）を、今のピリオドの先頭からの位置で返す。
     */
    public static long getContentPositionMs(Player player, Timeline timeline, Timeline.Period period) {
        long positionMs = player.getContentPosition();
        if (timeline == null || timeline.isEmpty()) return positionMs;
        // Player positions are window-relative, so subtracting the period's offset in the window
        // makes the result period-relative: at window position 90000 in a period that starts 60000
        // into the window, this returns 30000. A null or empty timeline returns the raw position.
        return positionMs - timeline.getPeriod(player.getCurrentPeriodIndex(), period).getPositionInWindowMs();
    }

    /**
     * 再生位置（ミリ秒）を、今のピリオドの先頭からの位置で返す。
     */
    public static long getCurrentPositionMs(Player player, Timeline timeline, Timeline.Period period) {
        long positionMs = player.getCurrentPosition();
        if (timeline == null || timeline.isEmpty()) return positionMs;
        // Same shift as getContentPositionMs, but applied to the current position, which during an
        // ad is the position inside the ad.
        return positionMs - timeline.getPeriod(player.getCurrentPeriodIndex(), period).getPositionInWindowMs();
    }

    /**
     * 再生位置（ミリ秒）を、ウィンドウの最初のピリオドの先頭からの位置で返す。
     */
    public static long getApproximatePosition(Player player, Timeline timeline, Timeline.Window window) {
        long positionMs = player.getCurrentPosition();
        if (timeline == null || timeline.isEmpty()) return positionMs;
        // Adds the window's offset in its first period, so a live window starting 120000 ms into
        // that period at position 3000 yields 123000.
        return positionMs + timeline.getWindow(player.getCurrentMediaItemIndex(), window).getPositionInFirstPeriodMs();
    }

    /**
     * 新しいプレイリストの開始時刻（マイクロ秒）。日付タグがなければ、前のプレイリストとの連番の差から求める。
     */
    public static long calcPlaylistStartTime(@Nullable HlsMediaPlaylist previous, HlsMediaPlaylist current) {
        // A playlist that carries a program date-time, or that has no predecessor, already has a
        // start time of its own.
        if (current.hasProgramDateTime || previous == null) return current.startTimeUs;
        // Example: previous sequence 100 with 5 segments and current sequence 102 gives offset 2,
        // so the new start is the previous start plus the relative start of segment 2.
        long offset = current.mediaSequence - previous.mediaSequence;
        // The int cast below cannot overflow, because offset is below the segment count.
        if (0 <= offset && offset < previous.segments.size()) {
            return previous.startTimeUs + previous.segments.get((int) offset).relativeStartTimeUs;
        }
        // Offset equal to the segment count (105 in the example) means the new playlist begins
        // exactly where the previous one ends.
        if (offset == previous.segments.size()) return previous.getEndTimeUs();
        // A negative offset, or a gap beyond the previous end, leaves no overlap to chain from.
        return current.startTimeUs;
    }

    /**
     * 本編の最後から1秒より前に戻っていれば、完了フラグを戻してよい。
     */
    public static boolean canResetCompleteFlag(PlayerWrapper wrapper, Timeline timeline, Timeline.Period period) {
        long durationMs = wrapper.getDuration();
        // True only when a duration is known and the position is more than 1000 ms before it: with
        // a duration of 60000, position 58500 gives 59500 < 60000 (true), while 59000 gives 60000
        // (false). This is the exact complement of isContentComplete's 1000 ms test.
        return timeline != null && !timeline.isEmpty() && durationMs != C.TIME_UNSET
                && wrapper.getContentPosition() + 1000L < durationMs;
    }

    /**
     * 本編が終わりまで（最後の1秒以内まで）再生されたか。ライブは終わらない。
     */
    public static boolean isContentComplete(PlayerWrapper wrapper, Timeline timeline, Timeline.Period period) {
        // A null or empty timeline, or live content, is never complete.
        if (timeline == null || timeline.isEmpty() || wrapper.isLive()) return false;
        // The ENDED state counts as complete whatever the position or duration.
        if (wrapper.getVideoPlayer().getPlaybackState() == Player.STATE_ENDED) return true;
        long durationMs = wrapper.getDuration();
        // With a duration of 60000, position 59000 gives 60000 <= 60000, so content counts as
        // finished within its last second; a zero or unknown duration never does.
        return durationMs != C.TIME_UNSET && 0 < durationMs && durationMs <= wrapper.getContentPosition() + 1000L;
    }

    /**
     * UTC時刻（ミリ秒）をウィンドウ内の再生位置にする。ウィンドウの開始時刻が分からなければ-1。
     */
    public static long convertUtcToPosition(PlayerWrapper wrapper, long utcMs, Timeline timeline, Timeline.Window window) {
        if (timeline == null || timeline.isEmpty()) return -1L;
        // windowStartTimeMs is the wall-clock time of the window's start.
        long startMs = timeline.getWindow(wrapper.getVideoPlayer().getCurrentMediaItemIndex(), window).windowStartTimeMs;
        // Example: window start 1000000 and utcMs 1030000 give 30000. The result is not clamped,
        // so it can be negative or past the duration; SinglePlayer.seekToUtc range-checks it.
        return startMs == C.TIME_UNSET ? -1L : utcMs - startMs;
    }

    /**
     * 再生位置のUTC時刻（ミリ秒）。ウィンドウの開始時刻が分からなければ0。
     */
    public static long getCurrentPositionAsUtc(PlayerWrapper wrapper) {
        ExoPlayer player = wrapper.getVideoPlayer();
        // Reads the player's own current timeline rather than a caller's, and allocates a new
        // Window on each call.
        Timeline timeline = player.getCurrentTimeline();
        if (timeline.isEmpty()) return 0L;
        long startMs = timeline.getWindow(player.getCurrentMediaItemIndex(), new Timeline.Window()).windowStartTimeMs;
        // Window start plus current position, e.g. 1000000 + 30000 = 1030000; returns 0 for an
        // empty timeline or an unknown start.
        return startMs == C.TIME_UNSET ? 0L : startMs + player.getCurrentPosition();
    }

    /**
     * 広告の読み込みに使うMIMEタイプ: MediaSource.Factoryが扱えるコンテンツの種類（C.CONTENT_TYPE_*）ごとのもの。
     */
    public static List<String> getSupportedContentTypes(PlayerWrapper wrapper, int... types) {
        List<String> mimeTypes = new ArrayList<>();
        // Types are handled in argument order. A repeated type adds its MIME types again, and an
        // unmatched type adds nothing, so no types give an empty list.
        for (int type : types) {
            if (type == C.CONTENT_TYPE_DASH) {
                mimeTypes.add(MimeTypes.APPLICATION_MPD);
            } else if (type == C.CONTENT_TYPE_HLS) {
                mimeTypes.add(MimeTypes.APPLICATION_M3U8);
            } else if (type == C.CONTENT_TYPE_OTHER) {
                mimeTypes.addAll(Arrays.asList(MimeTypes.VIDEO_MP4, MimeTypes.VIDEO_WEBM, MimeTypes.VIDEO_H263,
                        MimeTypes.AUDIO_MP4, MimeTypes.AUDIO_MPEG));
            }
        }
        return mimeTypes;
    }

    public static void seekTo(PlayerWrapper wrapper, long positionMs) {
        // The position is inside the current media item.
        wrapper.getVideoPlayer().seekTo(positionMs);
    }

    /**
     * 映像の出力先をプレイヤーに付ける: SurfaceView、TextureView、Surfaceの順。
     */
    public static void setVideoView(PlayerWrapper wrapper, ExoPlayer player, @Nullable View view, @Nullable Surface surface) {
        // The view's runtime type decides the output, and the surface is used only when the view
        // is neither a SurfaceView nor a TextureView (including null). When nothing matches, the
        // player's current output is left as it is.
        if (view instanceof SurfaceView) {
            player.setVideoSurfaceView((SurfaceView) view);
        } else if (view instanceof TextureView) {
            player.setVideoTextureView((TextureView) view);
        } else if (surface != null) {
            player.setVideoSurface(surface);
        }
    }
}

/*
 * Shared helpers for user-agent strings, index-based list removal, conversion of player tracks
 * into the SDK's track model, and classification of playback errors as retryable.
 */
package jp.melrovio.streaksplayer.util;

import android.content.Context;
import android.webkit.WebSettings;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.util.Util;

import java.util.Collections;
import java.util.List;

import jp.melrovio.streaksplayer.model.STRFormat;
import jp.melrovio.streaksplayer.model.STRTrackGroup;
import jp.melrovio.streaksplayer.model.STRTrackGroupArray;

/**
 * SDK共通ユーティリティー。
 */
public final class STRUtil {

    private static final String APP_NAME = "StreaksPlayer";

    private STRUtil() {}

    /**
     * 通信に使うユーザーエージェント。contextがnullのときはSDK名のみ。
     */
    public static String getDefaultUserAgent(Context context) {
        // With a context, ExoPlayer's user-agent builder is used.
        return context == null ? APP_NAME : Util.getUserAgent(context, APP_NAME);
    }

    /**
     * X-Streaks-Clientヘッダーの値。
     */
    public static String getStreaksApiStreaksClient(Context context) {
        return APP_NAME + "/Android";
    }

    /**
     * indexesの位置の要素をlistから取り除く。
     */
    public static void clearListItem(List<Integer> indexes, List<?> list) {
        // Sorting in descending order removes higher positions first, so lower positions stay
        // valid: indexes [1,3] on [a,b,c,d] remove d, then b, giving [a,c]. Note that this sorts
        // the caller's index list in place.
        Collections.sort(indexes, Collections.reverseOrder());
        for (int index : indexes) {
            // Unboxing to int selects List.remove(int), which removes by position rather than by
            // value.
            list.remove(index);
        }
    }

    /**
     * WebViewのユーザーエージェント（広告リクエスト用）。
     */
    public static String getWebViewDefaultUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }

    /**
     * プレイヤーのトラック情報をSDKのトラック一覧に写す。
     */
    public static STRTrackGroupArray convertTracks(Tracks tracks) {
        List<Tracks.Group> groups = tracks.getGroups();
        STRTrackGroupArray.Group[] result = new STRTrackGroupArray.Group[groups.size()];
        // Groups keep the player's order, and each selected flag is parallel to its formats array.
        for (int i = 0; i < result.length; i++) {
            Tracks.Group group = groups.get(i);
            boolean[] selected = new boolean[group.length];
            STRFormat[] formats = new STRFormat[group.length];
            for (int j = 0; j < group.length; j++) {
                selected[j] = group.isTrackSelected(j);
                formats[j] = new STRFormat(group.getTrackFormat(j));
            }
            result[i] = new STRTrackGroupArray.Group(new STRTrackGroup(group.getType(), formats), selected, group.isAdaptiveSupported());
        }
        return new STRTrackGroupArray(result);
    }

    /**
     * 通信・読み込みのエラー（再試行で直りうるもの）ならtrue。
     */
    public static boolean isRetryableError(PlaybackException error) {
        // Half-open range: every IO error code is retryable, while codes below it and codes from
        // the first parsing code upward, such as decoding and DRM errors, are not.
        return error.errorCode >= PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                && error.errorCode < PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED;
    }
}

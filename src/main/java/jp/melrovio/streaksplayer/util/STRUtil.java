package jp.melrovio.streaksplayer.util;

import android.content.Context;

import com.google.android.exoplayer2.util.Util;

import java.util.Collections;
import java.util.List;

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
        Collections.sort(indexes, Collections.reverseOrder());
        for (int index : indexes) {
            list.remove(index);
        }
    }
}

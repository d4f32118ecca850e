/*
 * Non-instantiable holder for player-view constants; ShowFullScreenIcon has SOURCE retention, so
 * it is discarded at compile time and declares no values itself.
 */
package jp.melrovio.streaksplayer.widget.controller_view;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * プレイヤービューの定数。
 */
public final class STRPlayerViewConst {
    private STRPlayerViewConst() {}

    /**
     * 全画面アイコンの表示方法。
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ShowFullScreenIcon {}
}

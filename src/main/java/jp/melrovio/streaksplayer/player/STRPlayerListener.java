package jp.melrovio.streaksplayer.player;

import jp.melrovio.streaksplayer.enums.LifecycleEvent;
import jp.melrovio.streaksplayer.model.STRAd;

/**
 * プレイヤーのイベントを受け取るリスナー。必要なものだけ実装する。
 */
public interface STRPlayerListener {
    default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    }

    default void onAdEvent(STRAd ad) {
    }

    default void onReceiveLifecycleEvent(LifecycleEvent event) {
    }
}

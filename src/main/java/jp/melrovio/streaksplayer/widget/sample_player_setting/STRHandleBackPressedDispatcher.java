/*
 * Lets a screen handle the back press itself; the return value tells the caller whether the press
 * was handled.
 */
package jp.melrovio.streaksplayer.widget.sample_player_setting;

/**
 * 戻るボタンを処理する画面。処理した場合はtrueを返す。
 */
public interface STRHandleBackPressedDispatcher {
    boolean handleBackPressed();
}

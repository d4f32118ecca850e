/*
 * Callback for a subtitle file's outcome: success, or the exception along with the file's URL.
 */
package jp.melrovio.streaksplayer.subtitle;

/**
 * 字幕ファイルの解析結果を受けるリスナー。
 */
public interface OnSubtitleParseListener {
    /**
     * 字幕の表示準備ができた。
     */
    void onParseFinished();

    void onParseFailed(Exception e, String url);
}

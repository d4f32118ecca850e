/*
 * Callback given the URL whose image could not be loaded, plus the cause.
 */
package jp.melrovio.streaksplayer.subtitle;

/**
 * 画像字幕の読み込みを受けるリスナー。
 */
public interface ImageSubtitleListener {
    void onImageLoadFailed(String url, Exception e);
}

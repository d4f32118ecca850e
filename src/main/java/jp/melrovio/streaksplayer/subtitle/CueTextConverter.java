/*
 * Single-method hook that rewrites a cue's trimmed text before CueConverter adds any base URL.
 */
package jp.melrovio.streaksplayer.subtitle;

/**
 * キューの文字列（画像ファイル名）を書き換える。
 */
public interface CueTextConverter {
    String convert(String text);
}
